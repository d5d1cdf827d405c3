/*
 * A document category with an id and a name, built from a server JSON object. The name serves as
 * both the description and the name when the category is shown through DescriptionItem.
 */
package it.ies.mdbdroid.managers.dataobjects;

import it.ies.mdbdroid.adapters.DescriptionItem;

import org.json.JSONException;
import org.json.JSONObject;

public class DBDocumentCategories implements DescriptionItem {

    private int ID;
    private String Name;

    public DBDocumentCategories(JSONObject item) {
        // A missing or mistyped key only prints a stack trace; ID stays 0 and Name stays null.
        try {
            this.ID = item.getInt("ID");
            this.Name = item.getString("Name");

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
}
