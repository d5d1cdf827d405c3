/*
 * Holds one record from the MezziInfo table and builds the SQL that creates that table and
 * bulk-fills it from a JSON array. getSqlInsert fills defaults for the required columns, escapes
 * the string fields and joins all rows into one INSERT. That INSERT needs the table from
 * getSqlCreation to exist.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MezziInfo {
    private String descrizione;
    private String categoria;
    private String rispetta_vincoli;
    private String societa;
    private String id;

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;

    }
    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;

    }


    public void setRispetta_vincoli(String rispetta_vincoli) {
        this.rispetta_vincoli = rispetta_vincoli;

    }
    public void setSocieta(String societa) {
        this.societa = societa;

    }
    public void setTarga(String targa) {
        this.targa = targa;

    }


    private String targa;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A null targa is shown as the placeholder text, while toString still prints the raw null.
     */
    public String getTarga() {
        if ( this.targa == null ) {
            return "( no targa )";
        }

        return this.targa;
    }

    @Override
    public String toString() {
        return "ClassPojo [descrizione = " + descrizione + ", categoria = " + categoria + ", rispetta_vincoli = " + rispetta_vincoli + ", societa = " + societa + ", id = " + id + ", targa = " + targa + "]";
    }



    public static String getSqlInsert(JSONArray jsonArray) {
        // An empty array yields an empty string, so the caller can skip execution.
        if ( jsonArray.length() == 0){
            return "";
        }
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("INSERT INTO MezziInfo(id,categoria,descrizione,targa,societa,rispetta_vincoli) VALUES ");
        for ( int i= 0 ; i < jsonArray.length(); i++ ){
            try {
                JSONObject esitazioniInfoObj = jsonArray.getJSONObject(i);

                // categoria and descrizione are NOT NULL in the table, so missing keys get 0 and
                // "ND". The put writes into the caller's own JSON objects.
                if ( ! esitazioniInfoObj.has("categoria")) {
                    esitazioniInfoObj.put("categoria", 0);
                }
                if ( ! esitazioniInfoObj.has("descrizione")) {
                    esitazioniInfoObj.put("descrizione", "ND");
                }

                // For example, {id:7, targa:"XY000"} becomes (7,0,'ND','XY000',NULL,NULL), with
                // its trailing comma. A record without an integer id throws and is left out.
                sqlB.append(String.format("(%s,%s,%s,%s,%s,%s)," ,
                        esitazioniInfoObj.getInt("id")
                        ,esitazioniInfoObj.getInt("categoria")
                        ,sqlValueOrNull(esitazioniInfoObj, "descrizione")
                        ,sqlValueOrNull(esitazioniInfoObj, "targa")
                        ,sqlValueOrNull(esitazioniInfoObj, "societa")
                        ,sqlValueOrNull(esitazioniInfoObj, "rispetta_vincoli")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        String sql =  sqlB.toString();
        // Removes the final comma after the last tuple.
        return sql.substring(0 , sql.length() -1 );
    }

    /**
     * Missing or JSON-null keys become the bare literal NULL. Other values are quoted and escaped
     * with DatabaseUtils.sqlEscapeString.
     */
    private static String sqlValueOrNull(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return "NULL";
        }
        return DatabaseUtils.sqlEscapeString(json.getString(key));
    }


    /**
     * Only targa, societa and rispetta_vincoli are nullable, matching the fields getSqlInsert may
     * send as NULL.
     */
    public static String getSqlCreation() {
        String sql =  "  CREATE TABLE IF NOT EXISTS MezziInfo(\n" +
                "    id               INTEGER  NOT NULL PRIMARY KEY\n" +
                "    ,categoria        INTEGER  NOT NULL\n" +
                "    ,descrizione      VARCHAR(255) NOT NULL\n" +
                "  ,targa            VARCHAR(255) \n" +
                "  ,societa          VARCHAR(255)\n" +
                "  ,rispetta_vincoli VARCHAR(255)\n" +
                ");";


        return sql;
    }




}
