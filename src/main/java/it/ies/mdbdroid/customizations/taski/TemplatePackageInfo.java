/*
 * Carries template-to-package data as string fields and turns server JSON rows into SQL for a
 * local TemplatePackageInfo table. getSqlCreation defines seven columns and getSqlInsert fills
 * them in a single multi-row INSERT. The tuple order in the format string must follow the column
 * list id, id_template, id_package, obbligatorio, ordine, avviso, informativa. The instance fields
 * play no part in either static method.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatePackageInfo
{


    private String id_template;

    private String id;

    /**
     * Has accessors but no column in the table and no place in the INSERT.
     */
    private String descrizione;

    private String id_package;

    private String obbligatorio;

    private String avviso;

    private String informativa;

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

    public String getId_package ()
    {
        return id_package;
    }

    public void setId_package (String id_package)
    {
        this.id_package = id_package;
    }

    public String getObbligatorio ()
    {
        return obbligatorio;
    }

    public String getInformativa() {
        return informativa;
    }

    public void setInformativa(String informativa) {
        this.informativa = informativa;
    }

    public String getAvviso() {
        return avviso;
    }

    public void setAvviso(String avviso) {
        this.avviso = avviso;
    }

    public void setObbligatorio (String obbligatorio)
    {
        this.obbligatorio = obbligatorio;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [id_template = "+ id_template +", id = "+ id +", id_package = "+ id_package + ", obbligatorio = "+ obbligatorio +"]";
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        // Empty input yields "" instead of a bare INSERT header.
        if(rowCollection.length() == 0)
        {
            return "";
        }

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TemplatePackageInfo(id,id_template,id_package,obbligatorio,ordine, avviso, informativa) VALUES  ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                // id, id_template, id_package and ordine are read with getInt, so each must be
                // present and numeric; a row missing any of them raises JSONException and is left
                // out whole, because every format argument is read before anything is appended.
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                // The three nullable columns go through Utils.getValueOrNull and are spliced into
                // the text as it returns them; the integer columns print in decimal through %s.
                insert.append(String.format(
                        "(%s,%s,%s,%s,%s, %s, %s),",
                        fetchedRow.getInt("id"),
                        fetchedRow.getInt("id_template"),
                        fetchedRow.getInt ("id_package"),
                        Utils.getValueOrNull(fetchedRow, "obbligatorio"),
                        fetchedRow.getInt("ordine"),
                        Utils.getValueOrNull(fetchedRow, "avviso"),
                        Utils.getValueOrNull(fetchedRow, "informativa")
                ));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String query = insert.toString();
        // Each tuple ends with a comma, so removing the last character closes the VALUES list.
        query = query.substring(0, query.length() - 1);

        return query;
    }

    public static String getSqlCreation() {
        // ordine is NOT NULL, in line with its getInt read in getSqlInsert; avviso, informativa
        // and obbligatorio may be null.
        return("  CREATE TABLE IF NOT EXISTS TemplatePackageInfo(\n" +
                "  id           INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_template  INTEGER  NOT NULL\n" +
                "  ,id_package   INTEGER  NOT NULL\n" +
                "  ,ordine   INTEGER  NOT NULL\n" +
                "  ,avviso VARCHAR(255)\n" +
                "  ,informativa VARCHAR(255)\n" +
                "  ,obbligatorio VARCHAR(255)\n" +
                ");");
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }
}
