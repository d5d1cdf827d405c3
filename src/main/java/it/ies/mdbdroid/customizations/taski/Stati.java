/*
 * Maps a state id to its description and builds the SQL that creates and fills the
 * schede_eseguito_stati lookup table.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stati {

    public int id;
    public String descrizione;

    @Override
    public String toString() {
        return "schede_eseguito_stati{" +
                "id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                '}';
    }

    /**
     * Emits one tuple per entry with no id deduplication, so repeated ids are all inserted; the
     * table declares no primary key, so nothing rejects them. Both values come from getValueOrNull
     * without added quotes.
     */
    public static String getSqlInsert(JSONArray jsonArray) {

        if (jsonArray.length() == 0)
            return "";

        StringBuilder sql = new StringBuilder("INSERT INTO schede_eseguito_stati(id,descrizione) VALUES ");

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject item_json = jsonArray.getJSONObject(i);

                sql.append(String.format("(%s,%s),",
                        Utils.getValueOrNull(item_json, "id"),
                        Utils.getValueOrNull(item_json, "descrizione")));
            } catch (JSONException e) {
                // A JSON error drops only this entry and the loop goes on.
                e.printStackTrace();
            }
        }

        // Removes the comma after the last tuple.
        String text = sql.toString();
        return text.substring(0, text.length() - 1);
    }


    /**
     * id is NOT NULL but not a key, so this table can hold duplicate ids.
     */
    public static String getSqlCreation() {

        return "  CREATE TABLE IF NOT EXISTS schede_eseguito_stati(\n" +
                "  id INTEGER NOT NULL\n" +
                "  ,descrizione VARCHAR(255) NOT NULL\n" +
                ");";
    }
}
