package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;

/**
 * Table TipiTurniInfo (id, descrizione) of the Taski database, filled from the server's JSON array.
 */
public class TipiTurniInfo {

    public static String getSqlInsert(JSONArray jsonArray) {
        return PackagesInfo.getSqlInsert("TipiTurniInfo", jsonArray);
    }

    /**
     * Same (id, descrizione) schema as PackagesInfo; IF NOT EXISTS lets it run again on an
     * existing table.
     */
    public static String getSqlCreation() {
        return PackagesInfo.getSqlCreation("TipiTurniInfo");
    }
}
