/*
 * Describes the reasons that can be attached to an outcome type and turns server JSON rows into
 * SQL for a local TipiMotivazioniInfo table. getSqlInsert builds one multi-row INSERT whose six
 * columns follow the order declared in getSqlCreation, keeping only the first row for each id. The
 * string fields and their accessors are separate from the two static methods.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiMotivazioniInfo
{


    private String descrizione;

    private String visibile_dispositivo;

    private String note_obbligatorie;

    private String id;

    private String id_tipo_esito;

    private String attivo;

    public String getDescrizione ()
    {
        return descrizione;
    }

    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }

    public String getVisibile_dispositivo ()
    {
        return visibile_dispositivo;
    }

    public void setVisibile_dispositivo (String visibile_dispositivo)
    {
        this.visibile_dispositivo = visibile_dispositivo;
    }

    public String getNote_obbligatorie ()
    {
        return note_obbligatorie;
    }

    public void setNote_obbligatorie (String note_obbligatorie)
    {
        this.note_obbligatorie = note_obbligatorie;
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

    public String getAttivo ()
    {
        return attivo;
    }

    public void setAttivo (String attivo)
    {
        this.attivo = attivo;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [descrizione = "+ descrizione +
                ", visibile_dispositivo = "+ visibile_dispositivo +
                ", note_obbligatorie = "+ note_obbligatorie +
                ", id = "+ id +
                ", id_tipo_esito = "+ id_tipo_esito +
                ", attivo = "+ attivo
                +"]";
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        // Empty input yields "" rather than an INSERT with no tuples.
        if(rowCollection.length() == 0)
        {
            return "";
        }

        // Ids emitted so far; for ids 2, 2, 5 the second row is skipped and two tuples are
        // written.
        ArrayList<Integer> checkedIds = new ArrayList<>();

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TipiMotivazioniInfo(id,id_tipo_esito,descrizione,attivo,visibile_dispositivo,note_obbligatorie) VALUES ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                // getInt on id throws for a row without a numeric id, so that row is skipped
                // before anything is recorded.
                if(!checkedIds.contains(fetchedRow.getInt("id")))
                {
                    // The id is marked before id_tipo_esito is read, so a row with an id but no
                    // numeric id_tipo_esito is dropped and also blocks any later row sharing its
                    // id.
                    checkedIds.add(fetchedRow.getInt ("id"));

                    // id and id_tipo_esito are required numbers; the other four pass through
                    // Utils.getValueOrNull and are placed in the text as that helper returns them.
                    insert.append(String.format(
                            "(%s,%s,%s,%s,%s,%s),",
                            fetchedRow.getInt("id"),
                            fetchedRow.getInt("id_tipo_esito"),
                            Utils.getValueOrNull(fetchedRow, "descrizione"),
                            Utils.getValueOrNull(fetchedRow, "attivo"),
                            Utils.getValueOrNull(fetchedRow, "visibile_dispositivo"),
                            Utils.getValueOrNull(fetchedRow, "note_obbligatorie")));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String query = insert.toString();
        // Each tuple ends with a comma, so cutting the last character closes the VALUES list.
        query = query.substring(0, query.length() - 1);

        return query;
    }

    public static String getSqlCreation()
    {
        // Every column is NOT NULL, so the four text values must reach the database as non-null
        // literals for a row to be stored.
        return ("  CREATE TABLE IF NOT EXISTS TipiMotivazioniInfo(\n" +
                "  id                   INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_tipo_esito        INTEGER  NOT NULL\n" +
                "  ,descrizione          VARCHAR(255) NOT NULL\n" +
                "  ,attivo               VARCHAR(255) NOT NULL\n" +
                "  ,visibile_dispositivo VARCHAR(255)  NOT NULL\n" +
                "  ,note_obbligatorie    VARCHAR(255)  NOT NULL\n" +
                ");"
        );
    }
}
