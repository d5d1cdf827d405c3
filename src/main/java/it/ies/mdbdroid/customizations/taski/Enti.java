/*
 * Maps rows of the Enti table to selectable checkbox items and builds the SQL that creates and
 * fills that table. Server data arrives as a JSON array and goes through getSqlInsert into one
 * multi-row INSERT. It is later read back through a cursor into Enti objects. getSqlCreation must
 * have run first so that the table exists.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.database.DatabaseUtils;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enti  implements IIdDescrizioneCheckbox{
    public boolean selected = false;

    //region Properties
    private String id;
    private String descrizione;
    private String id_enti_tipologia;


    //endregion

    @Override
    public String toString() {
        return "Enti{" +
                "id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                ", id_enti_tipologia='" + id_enti_tipologia + '\'' +
                '}';
    }


    //region Constructor
    public Enti(Cursor c){
        // The query's column order must be id, descrizione, id_enti_tipologia, and every loaded
        // item starts selected.
        this.id           = c.getString(0);
        this.descrizione  = c.getString(1);
        this.id_enti_tipologia  = c.getString(2);
        this.selected     = true;
    }
    //endregion

    public static String getSqlInsert(  JSONArray entiArray ) {

        // An empty array yields an empty string rather than a statement, so the caller can skip
        // execution when the result is empty.
        if ( entiArray.length() == 0){
            return "";
        }
        StringBuilder sqlB = new StringBuilder();

        sqlB.append("INSERT INTO Enti(id,descrizione,id_enti_tipologia) VALUES ");
        for ( int i= 0 ; i < entiArray.length(); i++ ){
            // An element that is not an object, or that lacks an integer id or id_enti_tipologia,
            // throws here. It is logged and left out of the insert.
            try {
                JSONObject entiJson = entiArray.getJSONObject(i);
                // Numbers are written raw and the description is quoted and escaped. For example,
                // {id:3, descrizione:"Nord", id_enti_tipologia:2} becomes (3,'Nord',2), with a
                // trailing comma.
                sqlB.append(String.format(
                "(%s,%s,%s),"
                        ,entiJson.getInt("id")
                        ,sqlValueOrNull(entiJson, "descrizione")
                        ,entiJson.getInt("id_enti_tipologia")
                        ) );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sql =  sqlB.toString();
        // Drops the comma left after the last row tuple.
        return sql.substring(0 , sql.length() -1 );
    }

    private static String sqlValueOrNull(JSONObject json, String key) throws JSONException {
        // Absent keys and JSON nulls both become the unquoted SQL literal NULL.
        if (!json.has(key) || json.isNull(key)) {
            return "NULL";
        }
        return DatabaseUtils.sqlEscapeString(json.getString(key));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getId_enti_tipologia() {
        return id_enti_tipologia;
    }

    public void setId_enti_tipologia(String id_enti_tipologia) {
        this.id_enti_tipologia = id_enti_tipologia;
    }


    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId() {
        return getDescrizione();
    }

    @Override
    public String getDescription() {
        return descrizione;
    }

    @Override
    public String getLongDescription() {
        return descrizione;
    }

    @Override
    public void setSetSelected(boolean b) {
        selected = b;
    }

    public static String getSqlCreation() {
        String sql =
                "  CREATE TABLE IF NOT EXISTS Enti(\n" +
                        "  id          INTEGER  NOT NULL PRIMARY KEY\n" +
                        "  ,descrizione VARCHAR(255) NOT NULL\n" +
                        "  ,id_enti_tipologia INTEGER NOT NULL\n" +
                        ");";
        return sql;
    }

}
