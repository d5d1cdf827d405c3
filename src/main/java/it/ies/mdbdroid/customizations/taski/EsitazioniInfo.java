/*
 * Turns a JSON array of outcome records into one multi-row INSERT for the EsitazioniInfo table,
 * and supplies that table's DDL. Each record is keyed by its activity id, taken from id_attivita
 * or else id_tronco. Only the first record for each id is kept.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsitazioniInfo {

    public static  String getSqlInsert(JSONArray jsonArray) {
        if ( jsonArray.length() == 0){
            return "";
        }
        // Holds the ids already written. A record whose id is in this list is skipped, so the
        // first occurrence in the array wins.
        ArrayList<Integer> idAttivitaList = new ArrayList<Integer>(); // we want uniques
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("INSERT INTO EsitazioniInfo(id_attivita, id_missione, id_missioni_scheda, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito) VALUES ");
        for ( int i= 0 ; i < jsonArray.length(); i++ ){
            try {
                Integer idAttivita;
                JSONObject esitazioniInfoObj = jsonArray.getJSONObject(i);
                // id_attivita takes precedence over id_tronco, and a record with neither produces
                // no row.
                if ( esitazioniInfoObj.has("id_attivita") ) {
                    idAttivita =  esitazioniInfoObj.getInt("id_attivita");
                }else if ( esitazioniInfoObj.has("id_tronco") ) {
                    idAttivita =  esitazioniInfoObj.getInt("id_tronco");
                }else{
                    continue;
                }
                if ( idAttivitaList.contains(idAttivita) ){
                    continue;
                }
                idAttivitaList.add(idAttivita);


                // Missing scheda ids default to 0, not NULL, unlike id_tipo_segnalazione below.
                Integer idMissioniScheda = 0;
                if ( esitazioniInfoObj.has("id_missioni_scheda")) {
                    idMissioniScheda =  esitazioniInfoObj.getInt("id_missioni_scheda");
                }

                Integer id_missioni_scheda_eseguito = 0;
                if ( esitazioniInfoObj.has("id_missioni_scheda_eseguito")) {
                    id_missioni_scheda_eseguito =  esitazioniInfoObj.getInt("id_missioni_scheda_eseguito");
                }

                // id_missione and id_tipo_esito are required: if either is absent, getInt throws
                // and the record is dropped. For example, {id_tronco:5, id_missione:9,
                // id_tipo_esito:2} becomes (5,9,0,2, NULL, 0).
                sqlB.append(String.format("(%s,%s,%s,%s, %s, %s)," ,
                        idAttivita , esitazioniInfoObj.getInt("id_missione"), idMissioniScheda
                        ,esitazioniInfoObj.getInt("id_tipo_esito")
                        , esitazioniInfoObj.has("id_tipo_segnalazione")?  esitazioniInfoObj.getInt("id_tipo_segnalazione"): "NULL"
                        , id_missioni_scheda_eseguito
                        ));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        String sql =  sqlB.toString();
        return sql.substring(0 , sql.length() -1 );
    }


    /**
     * The insert does not fill the id column. As an INTEGER PRIMARY KEY it takes an automatically
     * assigned rowid in SQLite, and id_attivita holds either source id.
     */
    public static String getSqlCreation() {
        String sql =
                "CREATE TABLE IF NOT EXISTS EsitazioniInfo(\n" +
                        "   id                              INTEGER  NOT NULL PRIMARY KEY \n" +
                        "  ,id_attivita                     INTEGER  NOT NULL\n" +
                        "  ,id_missione                     INTEGER\n" +
                        "  ,id_missioni_scheda              INTEGER\n" +
                        "  ,id_tipo_esito                   INTEGER  NOT NULL\n" +
                        "  , id_tipo_segnalazione           INTEGER\n" +
                        "  ,id_missioni_scheda_eseguito     INTEGER\n" +
                        ");\n"  ;
        return sql;
    }




}
