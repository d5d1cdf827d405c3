/*
 * Describes activity types, with reference and reporting table names, registration class and
 * method, image and colour, and turns server JSON rows into SQL for a local TipiAttivitaInfo
 * table. getSqlInsert builds one multi-row INSERT that skips repeated ids, and getSqlCreation
 * gives the matching table definition. The instance fields and their accessors are independent of
 * both static methods, which neither read nor fill them.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiAttivitaInfo
{


    private String tabella_riferimento;

    private String descrizione;

    private String tabella_rendicontazione;

    private String registrazione_classe;

    private String colore;

    private String id;

    private String immagine;

    public String getTabella_riferimento ()
    {
        return tabella_riferimento;
    }

    public void setTabella_riferimento (String tabella_riferimento)
    {
        this.tabella_riferimento = tabella_riferimento;
    }

    public String getDescrizione ()
    {
        return descrizione;
    }

    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }

    public String getTabella_rendicontazione ()
    {
        return tabella_rendicontazione;
    }

    public void setTabella_rendicontazione (String tabella_rendicontazione)
    {
        this.tabella_rendicontazione = tabella_rendicontazione;
    }

    public String getRegistrazione_classe ()
    {
        return registrazione_classe;
    }

    public void setRegistrazione_classe (String registrazione_classe)
    {
        this.registrazione_classe = registrazione_classe;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getImmagine ()
    {
        return immagine;
    }

    public void setImmagine (String immagine)
    {
        this.immagine = immagine;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    /**
     * registrazione_metodo is declared below its accessors; field position in the class does not
     * affect them.
     */
    public String getRegistrazione_metodo() {
        return registrazione_metodo;
    }

    public void setRegistrazione_metodo(String registrazione_metodo) {
        this.registrazione_metodo = registrazione_metodo;
    }

    private String registrazione_metodo;

    @Override
    public String toString()
    {
        return "ClassPojo " +
                "[tabella_riferimento = "+ tabella_riferimento +
                ", descrizione = "+ descrizione +
                ", tabella_rendicontazione = "+
                tabella_rendicontazione +
                ", registrazione_classe = "+
                registrazione_classe +
                ", id = "+ id +
                ", immagine = "+ immagine +
                ", colore = "+ colore +
                ", registrazione_metodo = "+ registrazione_metodo
                +"]";
    }

    public static String getSqlInsert(JSONArray rowCollection)
    {
        // Empty input yields "" so no header-only statement is produced.
        if(rowCollection.length() == 0)
        {
            return "";
        }

        // Ids already emitted in this call; contains scans the list, so checking n rows costs on
        // the order of n² comparisons.
        ArrayList<Integer> checkedIds = new ArrayList<>();

        StringBuilder insert = new StringBuilder();
        // gestore_rendicontazione is read from JSON and inserted although no field of this class
        // holds it; the column list and the nine-value format below must stay in the same order.
        insert.append("INSERT INTO TipiAttivitaInfo(id,descrizione,tabella_riferimento,tabella_rendicontazione,gestore_rendicontazione,immagine,colore,registrazione_classe,registrazione_metodo) VALUES ");

        for(int i = 0;i< rowCollection.length();i++)
        {
            try
            {
                JSONObject fetchedRow = (JSONObject) rowCollection.getJSONObject(i);

                // The first row with a given id wins: for ids 4, 7, 4 only the first two rows
                // produce tuples. A row with no numeric id throws here and is skipped without
                // marking anything.
                if(!checkedIds.contains(fetchedRow.getInt("id")))
                {
                    checkedIds.add(fetchedRow.getInt("id"));

                    // Every column but id goes through Utils.getValueOrNull, so only id must be
                    // present; what that helper returns is placed into the SQL text unchanged.
                    insert.append(String.format(
                            "(%s,%s,%s,%s,%s,%s,%s,%s,%s),",
                            fetchedRow.getInt("id"),
                            Utils.getValueOrNull(fetchedRow, "descrizione"),
                            Utils.getValueOrNull(fetchedRow, "tabella_riferimento"),
                            Utils.getValueOrNull(fetchedRow, "tabella_rendicontazione"),
                            Utils.getValueOrNull(fetchedRow, "gestore_rendicontazione"),
                            Utils.getValueOrNull(fetchedRow, "immagine"),
                            Utils.getValueOrNull(fetchedRow, "colore"),
                            Utils.getValueOrNull(fetchedRow, "registrazione_classe"),
                            Utils.getValueOrNull(fetchedRow, "registrazione_metodo")
                    ));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String query = insert.toString();
        // Each tuple ends with a comma, so dropping the last character closes the list.
        query = query.substring(0, query.length() - 1);

        return query;
    }

    public static String getSqlCreation()
    {
        // tabella_riferimento and immagine are the only text columns declared NOT NULL.
        return("  CREATE TABLE IF NOT EXISTS TipiAttivitaInfo(\n" +
                "  id                      INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,descrizione             VARCHAR(255)\n" +
                "  ,tabella_riferimento     VARCHAR(255) NOT NULL\n" +
                "  ,tabella_rendicontazione VARCHAR(255)\n" +
                "  ,gestore_rendicontazione VARCHAR(255)\n" +
                "  ,immagine                VARCHAR(255) NOT NULL\n" +
                "  ,colore                  VARCHAR(255)\n" +
                "  ,registrazione_classe    VARCHAR(255)\n" +
                "  ,registrazione_metodo    VARCHAR(255)\n" +
                ");"
        );
    }
}
