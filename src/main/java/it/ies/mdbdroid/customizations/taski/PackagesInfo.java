package it.ies.mdbdroid.customizations.taski;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table PackagesInfo (id, descrizione) of the Taski database, filled from the server's JSON array.
 */
public class PackagesInfo {

    public static String getSqlInsert(JSONArray jsonArray) {
        return getSqlInsert("PackagesInfo", jsonArray);
    }

    /**
     * One multi-row INSERT into an (id, descrizione) table (duplicate ids and rows without an id
     * skipped), or "" with no rows. TemplateInfo and TipiTurniInfo share it.
     */
    static String getSqlInsert(String table, JSONArray jsonArray) {
        List<Integer> seen = new ArrayList<>();
        // table is joined into the SQL as it is; the callers pass fixed table names.
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + "(id,descrizione) VALUES ");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                int id = item.getInt("id");
                // The first row per id wins, as a repeated id would break the primary key.
                if (seen.contains(id)) continue;
                seen.add(id);
                // A null descrizione is stored as NULL and any other value as quoted, escaped
                // text: id 7 with a'b gives (7,'a''b').
                sql.append(String.format("(%s,%s),", id,
                        item.isNull("descrizione") ? "NULL" : DatabaseUtils.sqlEscapeString(item.optString("descrizione"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no kept row this returns "" instead of an INSERT without values.
        if (seen.isEmpty()) return "";
        return sql.substring(0, sql.length() - 1);
    }

    public static String getSqlCreation() {
        return getSqlCreation("PackagesInfo");
    }

    static String getSqlCreation(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + "(id INTEGER NOT NULL PRIMARY KEY, descrizione VARCHAR(255));";
    }
}
