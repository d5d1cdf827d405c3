/*
 * Represents a material type as a selectable item through IIdDescrizioneCheckbox and also turns
 * server JSON rows into SQL for a local TipiMateriali table. Instances are built from a database
 * Cursor, reading the table's three columns by position, and start selected. The interface methods
 * expose id_tipo_materiale as the unique id and desc_materiale as both short and long description.
 * getSqlInsert supplies a default colour when a row has none, in line with the NOT NULL colore
 * column in getSqlCreation.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiMateriali implements IIdDescrizioneCheckbox {

    /**
     * Public, so it can also be set directly; setSetSelected and getSelected work on this same
     * field.
     */
    public boolean selected = false;

    private String id_tipo_materiale;

    private String desc_materiale;

    private String colore;

    /**
     * Columns are read by index, so the cursor must sit on a row whose first three columns are id,
     * description and colour in that order, the same order getSqlCreation declares.
     */
    public TipiMateriali(Cursor cursor) {

        this.id_tipo_materiale = cursor.getString(0);
        this.desc_materiale = cursor.getString(1);
        this.colore = cursor.getString(2);

        // Every item loaded from a cursor begins selected, overriding the false initializer.
        this.selected = true;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    @Override
    public String toString()
    {
        return "TipiMateriali{" +
                "id_tipo_materiale='" + id_tipo_materiale + '\'' +
                ", desc_materiale='" + desc_materiale + '\'' +
                ", colore='" + colore + '\'' +
                '}';
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        if(rowCollection.length() == 0)
        {
            return "";
        }

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TipiMateriali" +
                "(id_tipo_materiale,desc_materiale,colore) VALUES ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                // Default used when the row has no colore key; it is already wrapped in single
                // quotes so it can be placed in the SQL text as a literal.
                String colore = "'#FF9B20'";

                if(fetchedRow.has("colore"))
                {
                    colore = Utils.getValueOrNull(fetchedRow, "colore");
                }

                // The first row lacking desc_materiale ends the loop through break, so it and
                // every later row are left out: for rows A, B (no description), C only A is
                // inserted.
                if(fetchedRow.has("desc_materiale"))
                {
                    insert.append(String.format(
                            "(%s,%s,%s),",
                            Utils.getValueOrNull(fetchedRow, "id_tipo_materiale"),
                            Utils.getValueOrNull(fetchedRow, "desc_materiale"),
                            colore));
                }
                else
                {
                    break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String query = insert.toString();
        query = query.substring(0, query.length() - 1);

        return query;
    }

    public String getId_tipo_materiale() {
        return id_tipo_materiale;
    }

    public void setId_tipo_materiale(String id_tipo_materiale) {
        this.id_tipo_materiale = id_tipo_materiale;
    }

    public String getDesc_materiale() {
        return desc_materiale;
    }

    public void setDesc_materiale(String desc_materiale) {
        this.desc_materiale = desc_materiale;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId()
    {
        return this.id_tipo_materiale;
    }

    @Override
    public String getDescription()
    {
        return this.desc_materiale;
    }

    @Override
    public String getLongDescription() {
        // Returns the same text as getDescription; the class keeps no separate long description.
        return this.desc_materiale;
    }

    @Override
    public void setSetSelected(boolean value)
    {
        this.selected = value;
    }

    public static String getSqlCreation()
    {
        // No primary key is declared, so the table itself accepts repeated id_tipo_materiale
        // values, and getSqlInsert does not filter them.
        return("  CREATE TABLE IF NOT EXISTS TipiMateriali(\n" +
                "  id_tipo_materiale VARCHAR(255) NOT NULL\n" +
                "  ,desc_materiale VARCHAR(255) NOT NULL\n" +
                "  ,colore      VARCHAR(255) NOT NULL\n" +
                ");");
    }
}
