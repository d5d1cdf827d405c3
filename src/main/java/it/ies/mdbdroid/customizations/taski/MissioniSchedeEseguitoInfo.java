/*
 * Represents one executed mission sheet, filled from an API JSON object or through setters, and
 * supplies the SQL for the local missioni_schede_eseguito table. The JSON constructor requires id
 * and id_missione and reads dates, counters, state and total km only when their keys are present.
 * Operator and vehicle ids travel as comma-separated text: getSqlInsert joins the JSON arrays with
 * commas, and setOperatori and setMezzi split such text back into integer lists. getSqlInsert also
 * builds relation inserts through MissioniSchedeRelazioni, so both tables must exist before its
 * queries run.
 */
package it.ies.mdbdroid.customizations.taski;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;
import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissioniSchedeEseguitoInfo {

    private Integer id;
    private Integer id_stato;
    private Integer id_missione;
    private Integer id_missioni_schede;
    private Date data_inizio;

    /**
     * The JSON constructor creates these lists, and setOperatori and setMezzi replace them; the
     * no-argument constructor leaves them null.
     */
    private List<Integer> operatori;
    private List<Integer> mezzi;
    private Integer num_attivita_esitate;
    private Integer num_tronchi_esitati;


    private Integer perc_completamento;
    /**
     * Kilometre values from the km_eseguito_* JSON keys; m_eseguito_totali feeds
     * getPerc_completamento.
     */
    private float m_eseguito_servizio;
    private float m_eseguito_totali;

    private String m_nome_missione;
    private String m_tipo_missione;

    private Date data_fine;

    public MissioniSchedeEseguitoInfo(){}

    public MissioniSchedeEseguitoInfo(JSONObject scheda) throws JSONException {
        operatori = new ArrayList<>();
        mezzi = new ArrayList<>();
        // getInt throws JSONException when id or id_missione is missing or not numeric, so
        // construction fails; every later field is optional.
        id = scheda.getInt("id");
        id_missione = scheda.getInt("id_missione");
        // per data non solo data-time, ma dinamica in base a timezone

        if(scheda.has("data_fine")) {
            data_fine = Common.DateFromJsonDateWithTimeZone(scheda.getString("data_fine"));
        }
        if(scheda.has("data_inizio")){
            data_inizio = Common.DateFromJsonDateWithTimeZone(scheda.getString("data_inizio"));
        }

        if(scheda.has("num_attivita_esitate")) {
            num_attivita_esitate = scheda.getInt("num_attivita_esitate");
        }
        if(scheda.has("num_tronchi_esitati")) {
            num_tronchi_esitati = scheda.getInt("num_tronchi_esitati");
        }
        if(scheda.has("perc_completamento")) {
            perc_completamento = scheda.getInt("perc_completamento");
        }

        if(scheda.has("id_stato")) {
            id_stato = scheda.getInt("id_stato");
        }
        // The total km goes into m_eseguito_totali; km_eseguito_servizio is not read here and
        // stays 0.
        if (scheda.has("km_eseguito_totale")) {
            m_eseguito_totali = (float) scheda.getDouble("km_eseguito_totale");
        }
    }

    public int getStato(){ return id_stato == null ? 0 : id_stato; } // 0 = default

    public void setStato(int value){ this.id_stato = value; }

    public int getID(){
        return this.id;
    }
    public void setID(int id){
        this.id = id;
    }

    public void setIDMissione(int id){
        this.id_missione = id;
    }

    /**
     * A null or empty argument leaves the current data_inizio unchanged instead of clearing it.
     */
    public void setData_inizio(String data_time){
        if(data_time != null && data_time.length() > 0) {
            data_inizio = Common.DateFromJsonDateWithTimeZone(data_time);
        }
    }

    /**
     * As in setData_inizio, a null or empty value keeps the previous data_fine.
     */
    public void setData_fine(String data_time){
        if(data_time != null && data_time.length() > 0) {
            data_fine = Common.DateFromJsonDateWithTimeZone(data_time);
        }
    }

    public List<Integer> get_Operatori(){
        return operatori;
    }

    public List<Integer> get_Mezzi(){
        return mezzi;
    }

    public Typeface getLogoFont(Context context) { return ResourcesCompat.getFont(context, R.font.fa_solid); }

    public int getNum_attivita_esitate(){ return num_attivita_esitate; }

    public String getLogo(Context context){ return  context.getString(it.ies.mdbdroid.R.string.logo_calendar); }

    public String get_SubTitle(){ return String.format("ID Scheda Eseguito %s", id); }

    public String get_Data_inizio(){
        return Common.StringFromDate(data_inizio);
    }

    public Date getDate_Data_inizio(){
        return data_inizio;
    }

    public Date getDate_Data_fine(){
        return data_fine;
    }

    /**
     * With a start date the title is weekday, day number and month name, e.g. "Monday - 05 March"
     * in an English locale; without one it falls back to the sheet id.
     */
    public String get_Title(){
        if(data_inizio != null){
            return String.format("%s - %s %s", DateFormat.format("EEEE", data_inizio), DateFormat.format("dd", data_inizio), DateFormat.format("MMMM", data_inizio));
        }else {      //ritornare qualcosa
            return String.format("Id Scheda eseguito %s", id);
        }
    }

    /**
     * Parses comma-separated ids as stored by getSqlInsert, e.g. "4,7" gives [4, 7], and an empty
     * string gives an empty list. Any non-numeric piece, including the empty one left by a doubled
     * comma, makes Integer.valueOf throw NumberFormatException.
     */
    public void setOperatori(String value){
        operatori = new ArrayList<>();
        if(value.length() == 0){
            return;
        }
        for(String str_id : value.split(",")){
            operatori.add(Integer.valueOf(str_id));
        }
    }

    /**
     * Same parsing as setOperatori, for vehicle ids.
     */
    public void setMezzi(String value){
        mezzi = new ArrayList<>();
        if(value.length() == 0){
            return;
        }
        for(String str_id : value.split(",")){
            mezzi.add(Integer.valueOf(str_id));
        }
    }

    public void setNum_attivita_esitate(int value){ this.num_attivita_esitate = value; }

    public void setIDMissioneScheda(int id){
        this.id_missioni_schede = id;
    }

    public int getIDMissioneScheda(){ return this.id_missioni_schede; }

    public int getIDMissione(){
        return this.id_missione;
    }

    public void setPerc_completamento(int value){ this.perc_completamento = value; }

    /**
     * With tot_km 0 the stored percentage is returned. Otherwise it is recomputed from total km
     * done, e.g. 2.5 of 10 gives 25; km above the total give more than 100.
     */
    public int getPerc_completamento(float tot_km){
        if (tot_km == (float) 0) {
            return this.perc_completamento;
        }

        return Math.round((this.m_eseguito_totali * 100) / tot_km);
    }

    public void set_m_eseguito_servizio(float km){this.m_eseguito_servizio = km;}

    public float get_m_eseguito_servizio(){return this.m_eseguito_servizio;}

    public void set_m_eseguito_totali(float km){this.m_eseguito_totali = km;}

    public float get_m_eseguito_totali(){
        return this.m_eseguito_totali;
    }

    public void setNomeMissione(String value) { this.m_nome_missione = value; }

    public String getNomeMissione() { return this.m_nome_missione; }

    public void setDescCategoriaMissione(String value) { this.m_tipo_missione = value; }

    public String getDescCategoriaMissione() { return this.m_tipo_missione; }

    /**
     * Returns the relation inserts first, in input order, and the single insert for this table
     * last; an empty input list gives an empty list.
     */
    public static List<String> getSqlInsert(List<JSONArray> missioni) {
        List<String> queries = new ArrayList<>();

        if (missioni.size() == 0) {
            return queries;
        }

        StringBuilder sql = new StringBuilder("INSERT INTO missioni_schede_eseguito" +
                "(id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, " +
                "num_tronchi_esitati, perc_completamento, id_missioni_schede, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine) VALUES ");

        for (int i = 0; i < missioni.size(); i++) {
            JSONArray array = missioni.get(i);
            for (int t = 0; t < array.length(); t++) {
                try {
                    // Operator and vehicle arrays become comma-joined text, which setOperatori and
                    // setMezzi read back; a missing key stores an empty string.
                    String operatori = array.getJSONObject(t).has("operatori") ? array.getJSONObject(t).getJSONArray("operatori").join(",") : "";
                    String mezzi = array.getJSONObject(t).has("mezzi") ? array.getJSONObject(t).getJSONArray("mezzi").join(",") : "";
                    // Missing counters default to 0, a missing id_missioni_schede to SQL null and
                    // missing dates to an empty quoted string, which keeps the NOT NULL columns
                    // filled. id_stato is read with getDouble, so 2 is written as 2.0.
                    sql.append(String.format("(%s,%s,'%s','%s','%s',%s,%s,%s,%s,%s,%s, %s, '%s'),",
                            array.getJSONObject(t).getInt("id"),
                            array.getJSONObject(t).getInt("id_missione"),
                            array.getJSONObject(t).has("data_inizio") ? array.getJSONObject(t).getString("data_inizio").replace("'", "''") : "",
                            operatori.replace("'", "''"),
                            mezzi.replace("'", "''"),
                            array.getJSONObject(t).has("num_attivita_esitate") ? array.getJSONObject(t).getInt("num_attivita_esitate") : "0",
                            array.getJSONObject(t).has("num_tronchi_esitati") ? array.getJSONObject(t).getInt("num_tronchi_esitati") : "0",
                            array.getJSONObject(t).has("perc_completamento") ? array.getJSONObject(t).getInt("perc_completamento") : "0",
                            array.getJSONObject(t).has("id_missioni_schede") ? array.getJSONObject(t).getInt("id_missioni_schede") : "null",
                            array.getJSONObject(t).has("km_eseguito_servizio") ? array.getJSONObject(t).getDouble("km_eseguito_servizio") : "0",
                            array.getJSONObject(t).has("km_eseguito_totale") ? array.getJSONObject(t).getDouble("km_eseguito_totale") : "0",
                            array.getJSONObject(t).has("id_stato") ? array.getJSONObject(t).getDouble("id_stato") : "0",
                            array.getJSONObject(t).has("data_fine") ? array.getJSONObject(t).getString("data_fine").replace("'", "''") : ""));

                    // Explicit relation ids take precedence. Otherwise a present
                    // id_missioni_schede is wrapped in a one-element array so one relation row
                    // still links this sheet to it. An empty relation array adds an empty string
                    // to the list.
                    if(array.getJSONObject(t).has("id_missioni_schede_relazioni")){
                        queries.add(MissioniSchedeRelazioni.getSqlInsert(array.getJSONObject(t).getInt("id"), array.getJSONObject(t).getJSONArray("id_missioni_schede_relazioni")));
                    }else {
                        if(array.getJSONObject(t).has("id_missioni_schede")){
                            JSONArray array_implicito = new JSONArray();
                            array_implicito.put(array.getJSONObject(t).getInt("id_missioni_schede"));
                            queries.add(MissioniSchedeRelazioni.getSqlInsert(array.getJSONObject(t).getInt("id"), array_implicito));
                        }
                    }
                } catch (JSONException e) {
                    // A failing element is logged and skipped; if the failure comes after its row
                    // was appended, that row stays in the main insert.
                    e.printStackTrace();
                }
            }
        }

        String sql_s = sql.toString();

        // le righe sono state generate con una , (virgola) finale quindi la rimuove prima di restituire la query risultante
        queries.add(sql_s.substring(0, sql_s.length() - 1));

        return queries;
    }

    public static String getSqlCreation() {
        // getSqlInsert fills every NOT NULL counter through its 0 defaults; dates and id lists are
        // kept as text.
        return "  CREATE TABLE IF NOT EXISTS missioni_schede_eseguito(\n" +
                "  id                       INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_missione             INTEGER  NOT NULL\n" +
                "  ,data_inizio             TEXT\n" +
                "  ,operatori               TEXT\n" +
                "  ,mezzi                   TEXT\n" +
                "  ,num_attivita_esitate    INTEGER  NOT NULL\n" +
                "  ,num_tronchi_esitati     INTEGER  NOT NULL\n" +
                "  ,perc_completamento      INTEGER NOT NULL\n" +
                "  ,id_missioni_schede      INTEGER\n" +
                "  ,km_eseguito_servizio    FLOAT\n" +
                "  ,km_eseguito_totale      FLOAT\n" +
                "  ,id_stato                INTEGER\n" +
                "  ,data_fine               TEXT);";
    }

    @Override
    public String toString()
    {
        // Returns fixed text with no field values.
        return "ClassPojo";

    }
}
