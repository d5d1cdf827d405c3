/*
 * Holds a comune code and description and builds SQL for the Comuni table from a JSONArray. It
 * writes one multi-row INSERT, with values spliced in as Utils.getValueOrNull returns them.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comuni {
    public String CodeComune;
    public String DescComune;

    @Override
    public String toString() {
        return "Comuni{" +
                "CodeComune='" + CodeComune + '\'' +
                ", DescComune='" + DescComune + '\'' +
                '}';
    }

    public static String getSqlInsert(JSONArray jsonArray) {

        if (jsonArray.length() == 0) return "";


        String sqlInsert = "INSERT INTO Comuni(CodeComune,DescComune) VALUES ";

        // There is no duplicate check: every readable object becomes a tuple, and the table has no
        // primary key, so repeats are stored.
        for(int i = 0; i<jsonArray.length(); i++){
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                sqlInsert += String.format("(%s,%s),",Utils.getValueOrNull(obj, "CodeComune"),
                        Utils.getValueOrNull(obj, "DescComune"));
            } catch (JSONException e) {
                // A bad object is logged and skipped.
                e.printStackTrace();
            }
        }

        // Removes the comma after the last tuple.
        sqlInsert = sqlInsert.substring(0,sqlInsert.length()-1);

        return sqlInsert;
    }

    public static String getSqlCreation(){
        String sql ="  CREATE TABLE IF NOT EXISTS Comuni(\n";
        sql+="  CodeComune VARCHAR(255) NOT NULL\n";
        sql+="  ,DescComune VARCHAR(255) NOT NULL\n";
        sql+=");";
        return sql;
    }
}
