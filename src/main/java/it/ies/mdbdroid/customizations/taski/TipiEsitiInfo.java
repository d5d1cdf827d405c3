/*
 * Describes outcome types per activity type and turns server JSON rows into SQL for a local
 * TipiEsitiInfo table. getSqlInsert walks the array once, skips repeated ids, converts the boolean
 * flags chiuso and motivazioni_obbligatorie to 0 or 1 and defaults a missing id_tipo_attivita to
 * 0, so the NOT NULL columns declared by getSqlCreation receive a value. The string fields and
 * accessors are not touched by the static methods.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiEsitiInfo
{



    private String descrizione;

    private String visibile_dispositivo;

    private String id;

    private String id_tipo_attivita;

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


    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getId_tipo_attivita ()
    {
        return id_tipo_attivita;
    }

    public void setId_tipo_attivita (String id_tipo_attivita)
    {
        this.id_tipo_attivita = id_tipo_attivita;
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
                ", visibile_dispositivo = "+ visibile_dispositivo
                +", id = "+ id
                +", id_tipo_attivita = "+ id_tipo_attivita
                +", attivo = "+ attivo
                +"]";
    }

    public static String getSqlInsert(JSONArray rowCollection) {
        // Empty input yields "" rather than a bare INSERT header.
        if(rowCollection.length() == 0)
        {
            return "";
        }

        // Ids already emitted in this call; a repeated id keeps only its first row.
        ArrayList<Integer> checkedIds = new ArrayList<>();

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO TipiEsitiInfo(id,id_tipo_attivita,descrizione,attivo,visibile_dispositivo, colore, motivazioni_obbligatorie, esito_tronchi, chiuso) VALUES ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                if(!checkedIds.contains(fetchedRow.getInt("id")))
                {
                    // The id is marked before chiuso, motivazioni_obbligatorie and
                    // id_tipo_attivita are read, so if one of those reads throws, this row is
                    // dropped and any later row with the same id is skipped as well.
                    checkedIds.add(fetchedRow.getInt("id"));
                    // Defaults used when a key is absent: 0 for each, which satisfies the NOT NULL
                    // on id_tipo_attivita and motivazioni_obbligatorie.
                    int motivazioni_obbligatorie = 0;
                    int id_tipo_attivita = 0;
                    int chiuso = 0;

                    // chiuso becomes 1 only when the key exists and is true; absent or false both
                    // give 0. getBoolean also accepts the strings "true" and "false" and throws
                    // for other values.
                    if(fetchedRow.has("chiuso") && fetchedRow.getBoolean("chiuso")){
                        chiuso = 1;
                    }

                    // Example: "motivazioni_obbligatorie": true gives 1, false gives 0, and a
                    // missing key keeps 0.
                    if(fetchedRow.has("motivazioni_obbligatorie")){
                        motivazioni_obbligatorie = fetchedRow.getBoolean("motivazioni_obbligatorie") ? 1 : 0;
                    }

                    if(fetchedRow.has("id_tipo_attivita")){
                        id_tipo_attivita = fetchedRow.getInt("id_tipo_attivita");
                    }

                    // The nine values follow the column order of the INSERT header; the three
                    // computed ints print as plain numbers, the rest as Utils.getValueOrNull
                    // returns them.
                    insert.append(String.format(
                            "(%s,%s,%s,%s,%s,%s,%s,%s, %s),",
                            fetchedRow.getInt("id"),
                            id_tipo_attivita,
                            Utils.getValueOrNull(fetchedRow, "descrizione"),
                            Utils.getValueOrNull(fetchedRow, "attivo"),
                            Utils.getValueOrNull(fetchedRow, "visibile_dispositivo"),
                            Utils.getValueOrNull(fetchedRow, "colore"),
                            motivazioni_obbligatorie,
                            Utils.getValueOrNull(fetchedRow, "esito_tronchi"),
                            chiuso
                    ));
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
        // esito_tronchi and chiuso accept null while motivazioni_obbligatorie does not, which is
        // why getSqlInsert always supplies a number for it.
        return ("   CREATE TABLE IF NOT EXISTS TipiEsitiInfo(\n" +
                "  id                   INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_tipo_attivita     INTEGER  NOT NULL\n" +
                "  ,descrizione          VARCHAR(255) NOT NULL\n" +
                "  ,attivo               VARCHAR(255)\n" +
                "  ,visibile_dispositivo VARCHAR(255)\n" +
                "  ,colore VARCHAR(255)\n" +
                "  ,motivazioni_obbligatorie     INTEGER  NOT NULL\n" +
                "  ,esito_tronchi        INTEGER\n" +
                "  ,chiuso        INTEGER\n" +
                ");");
    }
}
