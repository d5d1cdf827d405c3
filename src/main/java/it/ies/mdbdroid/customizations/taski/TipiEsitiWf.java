/*
 * Converts server JSON rows describing transitions between outcome types into SQL for a local
 * TipiEsitiWf table. The columns id_tipo_esito_partenza and id_tipo_esito_destinazione take the
 * JSON keys id_step_origine and id_step_destinazione. getSqlInsert filters and deduplicates rows
 * and returns "" when none remain, and getSqlCreation defines the three-column table.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiEsitiWf
{



    private Integer id;

    private Integer id_tipo_esito_partenza;

    private Integer id_tipo_esito_destinazione;


    @Override
    public String toString()
    {
        return "ClassPojo []";
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        if(rowCollection.length() == 0)
        {
            return "";
        }

        ArrayList<Integer> checkedIds = new ArrayList<>();

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TipiEsitiWf(id,id_tipo_esito_partenza,id_tipo_esito_destinazione) VALUES ");
        // Records whether any tuple was appended, since rows can be filtered out below and a
        // header with no tuples must not be returned.
        boolean someValues = false;
        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                // Rows without id_step_origine are skipped before the id check, so they neither
                // produce a tuple nor mark their id.
                if (!fetchedRow.has("id_step_origine"))
                    continue;

                if(!checkedIds.contains(fetchedRow.getInt("id")))
                {
                    checkedIds.add(fetchedRow.getInt ("id"));

                    // id_step_destinazione is read with getInt, so a row that has an origin but no
                    // destination throws and is dropped; its id was already marked, so later rows
                    // with that id are skipped too.
                    insert.append(String.format(
                            "(%s,%s,%s),",
                            fetchedRow.getInt("id"),
                            fetchedRow.getInt("id_step_origine"),
                            fetchedRow.getInt("id_step_destinazione")
                    ));

                    someValues = true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Example: if every row lacks id_step_origine, someValues stays false and the method
        // returns "" even though the array was not empty.
        if (someValues) {

            String query = insert.toString();
            query = query.substring(0, query.length() - 1);

            return query;
        }
        else
            return "";
    }

    public static String getSqlCreation()
    {
        return ("   CREATE TABLE IF NOT EXISTS TipiEsitiWf(\n" +
                "  id                   INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_tipo_esito_partenza     INTEGER  NOT NULL\n" +
                "  ,id_tipo_esito_destinazione     INTEGER  NOT NULL\n" +
                ");");
    }
}
