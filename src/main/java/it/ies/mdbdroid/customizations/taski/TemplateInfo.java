package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;

/**
 * Table TemplateInfo (id, descrizione) of the Taski database, filled from the server's JSON array.
 */
public class TemplateInfo {

    /**
     * Same rules as PackagesInfo: duplicate ids and rows without an id are skipped, and "" is
     * returned when nothing is left.
     */
    public static String getSqlInsert(JSONArray jsonArray) {
        return PackagesInfo.getSqlInsert("TemplateInfo", jsonArray);
    }

    public static String getSqlCreation() {
        return PackagesInfo.getSqlCreation("TemplateInfo");
    }
}
