/*
 * Builds SQL for the missioni_categorie_tipi_attivita table from a JSONArray. getSqlCreation
 * defines three NOT NULL integer columns, and getSqlInsert writes one multi-row INSERT holding
 * only the objects that carry id_tipo_attivita_extra.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categorie_Attivita {

    public static String getSqlInsert(JSONArray jsonArray) {

        if (jsonArray.length() == 0) return "";

        String sqlInsert = "INSERT INTO missioni_categorie_tipi_attivita(id, id_missioni_categorie, id_tipo_attivita_extra) VALUES ";

        // Set once any tuple is added; without it, an input with no usable objects would return a
        // statement ending in VALUES.
        boolean cont = false;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Objects lacking the key are skipped rather than stored with a null.
                if (obj.has("id_tipo_attivita_extra")) {
                    sqlInsert += String.format("( %s, %s, %s) ,",
                            obj.getInt("id"),
                            obj.getInt("id_missioni_categorie"),
                            obj.getInt("id_tipo_attivita_extra"));
                    cont = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Stops at the first bad object; tuples already added are still returned.
                break;
            }
        }

        if (cont) {
            // Removing the last character drops the final comma, leaving a harmless trailing
            // space.
            sqlInsert = sqlInsert.substring(0, sqlInsert.length() - 1);
            return sqlInsert;
        } else return "";
    }

    public static String getSqlCreation() {
        String sql = "CREATE TABLE IF NOT EXISTS missioni_categorie_tipi_attivita(\n";
        sql += "id                             INTEGER  NOT NULL PRIMARY KEY " +
                " ,id_missioni_categorie        INTEGER  NOT NULL\n" +
                " ,id_tipo_attivita_extra       INTEGER  NOT NULL\n" +
                "" +
                ");\n";
        return sql;
    }

}
