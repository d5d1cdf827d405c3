/*
 * A document type read from server JSON: its id, its name, a string of allowed file extensions and
 * a maximum preview size. Its name is shown as both description and name through DescriptionItem.
 */
package it.ies.mdbdroid.managers.dataobjects;

import it.ies.mdbdroid.adapters.DescriptionItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DBDocumentTypes implements DescriptionItem {

    private int ID;
    private String Name;
    private String Extentions;
    private int MaxPreviewSize;



    public DBDocumentTypes(JSONObject item) {
        // Keys are read in order. A failure on one key leaves that field and all later fields at
        // their defaults (0 or null), and the error is only printed.
        try {
            this.ID = item.getInt("ID");
            this.Name = item.getString("Name");
            // The JSON key must be spelled exactly "Extentions" to be found.
            this.Extentions = item.getString("Extentions");
            this.MaxPreviewSize = item.getInt("MaxPreviewSize");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getID() {
        return ID;
    }

    /**
     * Returns the value of the assignment, which is the id just stored.
     */
    public int setID(int id) {
        return this.ID = id;
    }


    @Override
    public String getDescription() {
        return this.Name;
    }

    @Override
    public String getName() {
        return this.Name;
    }

    @Override
    public String getId() {
        return String.valueOf(this.ID);
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getExtentions() {
        return Extentions;
    }

    public void setExtentions(String extentions) {
        Extentions = extentions;
    }

    public int getMaxPreviewSize() {
        return MaxPreviewSize;
    }

    public void setMaxPreviewSize(int maxPreviewSize) {
        MaxPreviewSize = maxPreviewSize;
    }
}
