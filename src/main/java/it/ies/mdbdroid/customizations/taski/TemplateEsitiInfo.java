/*
 * Holds one template-to-outcome-type link as three string fields and turns server JSON rows into
 * SQL for a local TemplateEsitiInfo table. getSqlCreation gives the table definition and
 * getSqlInsert builds one multi-row INSERT from a JSONArray. Their column lists agree, so a column
 * added to one must be added to the other; the accessors share no state with the static builders.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateEsitiInfo
{

    private String id_template;
    private String id;
    private String id_tipo_esito;

    public String getId_template ()
    {
        return id_template;
    }

    public void setId_template (String id_template)
    {
        this.id_template = id_template;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getId_tipo_esito ()
    {
        return id_tipo_esito;
    }

    public void setId_tipo_esito (String id_tipo_esito)
    {
        this.id_tipo_esito = id_tipo_esito;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [id_template = "+ id_template +", id = "+ id +", id_tipo_esito = "+ id_tipo_esito +"]";
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        // Empty input gives an empty string rather than an INSERT with no tuples, so callers can
        // test for "" before executing.
        if(rowCollection.length() == 0)
        {
            return "";
        }

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TemplateEsitiInfo(id,id_template,id_tipo_esito) VALUES ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                // getInt on id throws when the key is absent or not numeric; String.format
                // evaluates all its arguments before append runs, so a failing row adds nothing
                // and the loop goes on with the next one.
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                insert.append(String.format(
                        "(%s,%s,%s),",
                        fetchedRow.getInt("id"),
                        Utils.getValueOrNull(fetchedRow, "id_template"),
                        Utils.getValueOrNull(fetchedRow, "id_tipo_esito")));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String query = insert.toString();
        // Every tuple ends with a comma, so dropping the last character closes the list: two rows
        // give "... VALUES (1,4,7),(2,4,8)".
        query = query.substring(0, query.length() - 1);

        return query;
    }

    public static String getSqlCreation()
    {
        return ("  CREATE TABLE IF NOT EXISTS TemplateEsitiInfo(\n" +
                "  id            INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_template   INTEGER  NOT NULL\n" +
                "  ,id_tipo_esito INTEGER  NOT NULL\n" +
                ");");
    }
}
