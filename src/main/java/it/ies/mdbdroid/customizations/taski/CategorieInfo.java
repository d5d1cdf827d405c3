/*
 * Maps rows of the CategorieInfo table to selectable items through IIdDescrizioneCheckbox and
 * builds that table's SQL. getSqlCreation defines a two-column table and getSqlInsert turns a
 * JSONArray into one multi-row INSERT. The Cursor constructor reads rows back and marks each one
 * selected. The interface's description and unique-id methods all return descrizione, and the
 * selection flag is changed through setSetSelected or directly.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategorieInfo implements IIdDescrizioneCheckbox {

    private int id;
    private String descrizione;

    /**
     * Reads column 0 as id and column 1 as descrizione; every loaded category starts selected.
     */
    public CategorieInfo(Cursor c) {
        this.id = c.getInt(0);
        this.descrizione = c.getString(1);
        selected = true;
    }

    /**
     * An id is recorded before its row is formatted, so a later object with that id is skipped
     * even when the first failed on descrizione. For example, ids 2, 2 and 5 give the tuples
     * (2,...) and (5,...). An empty array gives an empty String.
     */
    public static String getSqlInsert(JSONArray jsonArray) {

        if (jsonArray.length() == 0) return "";

        List<Integer> idsToIgnore = new ArrayList<>();

        String sqlInsert = "INSERT INTO CategorieInfo(id,descrizione) VALUES ";

        for(int i = 0; i<jsonArray.length(); i++){
            try {
                Integer id = jsonArray.getJSONObject(i).getInt("id");
                if(idsToIgnore.contains(id)) continue;
                idsToIgnore.add(id);

                // single quotes doubled so the text stays inside the SQL literal
                sqlInsert += String.format("(%s,'%s'),",
                        jsonArray.getJSONObject(i).getInt("id"),
                        jsonArray.getJSONObject(i).getString("descrizione").replace("'", "''"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cuts the comma after the last tuple.
        sqlInsert = sqlInsert.substring(0,sqlInsert.length()-1);

        return sqlInsert;
    }

    public static String getSqlCreation(){
        String sql ="  CREATE TABLE IF NOT EXISTS CategorieInfo(\n";
        sql+="    id                     INTEGER  NOT NULL PRIMARY KEY\n";
        sql+="    ,descrizione                   VARCHAR(255) NOT NULL";
        sql+=");";
        return sql;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Public and also set by setSetSelected; it starts true in the Cursor constructor.
     */
    public boolean selected;


    @Override
    public boolean getSelected() {
        return selected;
    }

    /**
     * Uses descrizione rather than id, so two categories with the same text share one unique id.
     */
    @Override
    public String getUniqueId() {
        return descrizione;
    }

    @Override
    public String getDescription() {
        return this.descrizione;
    }

    @Override
    public String getLongDescription() {
        return this.descrizione;
    }

    @Override
    public void setSetSelected(boolean selected) {
        this.selected = selected;
    }
}
