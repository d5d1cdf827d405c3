/*
 * Holds one saved filter definition (a numeric id, a name, a parametric flag, a description and
 * the query text), either read from a server JSON object or filled field by field through the
 * setters. It is exposed to list adapters through DescriptionItem, with the id and description
 * shown to the user.
 */
package it.ies.mdbdroid.managers.dataobjects;

import it.ies.mdbdroid.adapters.DescriptionItem;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBClassFilters implements DescriptionItem {
    private int ID;
    private String Name;
    private boolean IsParametric;
    private String Description;
    private String Query;
    private final static String TAG = "DB_CLASS_DOCUMENTS";

    private final static List<String> knowMembers = Arrays.asList("DataType","ID","Name","IsParametric","Description","Query");

    public DBClassFilters() {
    }

    /**
     * constructor
     * @param item
     */
    public DBClassFilters(JSONObject item) {

        // All five keys are read in one try block. If a key is missing or has the wrong type, the
        // stack trace is printed and that field and every later one keep their defaults (0, null
        // or false), so a half-filled object is still returned.
        try {
            this.ID = item.getInt("ID");
            this.Name = item.getString("Name");
            // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false" in
            // any case; any other value throws and stops the reads that follow.
            this.IsParametric = item.getBoolean("IsParametric");
            this.Description = item.getString("Description");
            this.Query =  item.getString("Query");;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isParametric() {
        return IsParametric;
    }

    public void setParametric(boolean parametric) {
        IsParametric = parametric;
    }

    public String getDescription() {
        return Description;
    }

    /**
     * Returns the numeric ID as text for the DescriptionItem contract, so an ID of 7 becomes "7"
     * and an ID never set becomes "0".
     */
    public String getId() {
        return String.valueOf(this.ID);
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getQuery() {
        return Query;
    }

    public void setQuery(String query) {
        Query = query;
    }
}
