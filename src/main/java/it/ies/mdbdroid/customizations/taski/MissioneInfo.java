/*
 * Holds one mission built from a Missioni_Attivita_Obiettivi record and supplies the SQL that
 * creates and fills the local MissioneInfo table from API JSON. The constructor copies ids,
 * counters and turno from the record. It parses vehicle and operator id strings only for planned
 * missions, then recomputes the completion percentage from completed activities. The type
 * predicates classify the mission by id_missioni_tipi. getSqlCreation must run before the insert
 * built by getSqlInsert, and the instance accessors do not touch the database.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.customizations.Classes.Missioni_Attivita_Obiettivi;
import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissioneInfo {

    public MissioniSchedeEseguitoInfo scheda_eseguito_selezionata;

    private String tipo_scheda_descrizione;
    private int tipo_scheda_priorita;

    public List<MissioniSchedeEseguitoInfo> lista_schede_eseguito = new ArrayList<>();

    private Integer id;
    private int id_ente_rendicontazione;
    private int id_missione;
    private final int numero_attivita;
    private final int numero_obiettivi;
    private int id_missioni_tipi = 0;
    private String note;
    private float lunghezza;
    private String nome;
    private final int pianificata;
    private Date data;
    private float percentuale_completamento;
    private final String desc_categoria;
    private int id_schedaEseguito;
    private int id_schedaEseguitoRecupero;
    private int Num_schedaEseguito;
    private int stato;
    private final List<Integer> mezzi;
    private final List<Integer> operatori;
    private final String turno;

    private String comuni; // salvati come stringa json array
    private String materiali;

    public Integer getId() {
        return id;
    }

    public String getTurno() {
        // Null or empty turno yields an empty string; otherwise the value passed through
        // Common.Taglia_Testo with 14 is prefixed with "Turno ".
        if (turno == null || turno.length() == 0) {
            return "";
        }
        return String.format("Turno %s", Common.Taglia_Testo(turno, 14));
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String toString()
    {
        // Only nome and id are filled in; the other labels in the text get no values.
        return "ClassPojo [data_creazione =, id_missioni_tipi_turni =, nome = "+nome+", id = "+id+", id_missioni_tipi =]";
    }

    /**
     * Funzione che genera la query di INSERT per l'array di missioni ricevuto in input (json array)
     *
     * @param missioni array json delle missioni ricevute dalla API
     * @return la query di INSERT, oppure stringa vuota se l'array è vuoto
     */
    public static String getSqlInsert(JSONArray missioni) {

        int n_missioni = missioni.length();

        if (n_missioni == 0) {
            return "";
        }

        // Holds the ids already written in this call, so a repeated mission id in the input array
        // is skipped and the primary key is not inserted twice.
        ArrayList<Integer> elenco_id_missioni = new ArrayList<>();

        StringBuilder sql = new StringBuilder("INSERT INTO MissioneInfo(id,id_missioni_tipi,nome,num_obiettivi,num_attivita," +
                "num_attivita_esitate,perc_completamento, pianificata, id_missioni_categorie, " +
                "id_ente_rendicontazione, comuni, materiali, lunghezza) VALUES ");

        for (int i = 0; i < n_missioni; i++) {

            try {
                // fonte
                JSONObject src = missioni.getJSONObject(i);

                JSONObject missione = src.getJSONObject("missione");

                int id = missione.getInt("id");

                if (elenco_id_missioni.contains(id)) {
                    continue; // missione già inserita
                }

                // The id is recorded before the other fields are read, so if a field below throws,
                // a later entry with the same id is still skipped.
                elenco_id_missioni.add(id);

                int num_obiettivi = src.getInt("num_obiettivi");

                // A positive num_tronchi replaces num_obiettivi: num_obiettivi 3 with num_tronchi
                // 8 stores 8, while a missing or zero num_tronchi keeps 3.
                int num_tronchi = src.has("num_tronchi") ? src.getInt("num_tronchi") : 0;

                if (num_tronchi > 0) {
                    num_obiettivi = num_tronchi;
                }

                double lunghezza = 0.0;

                // Length is read only for mission type 4 and only when the key is present; every
                // other row stores 0.0.
                if (missione.getInt("id_missioni_tipi") == 4 && missione.has("lunghezza")) {
                    lunghezza = missione.getDouble("lunghezza");
                }

                // The materiali array becomes a string list so it can be stored as one
                // comma-joined text value.
                List<String> materiali = jsonUtils.getStringArrayFromJSONArray(src.getJSONArray("materiali"));

                // Arguments follow the column order of the INSERT header. comuni is stored as JSON
                // array text and materiali as the joined list, both with single quotes doubled so
                // they stay inside the quoted literal, and pianificata is written as 1 or 0.
                sql.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s, %s, %s, '%s', '%s', %s),",
                        missione.getInt("id"),
                        missione.getInt("id_missioni_tipi"),
                        Utils.getValueOrNull(missione, "nome"),
                        num_obiettivi,
                        src.getInt("num_attivita"),
                        src.getInt("num_attivita_esitate"),
                        src.getDouble("perc_completamento"),
                        src.getBoolean("pianificata") ? "1" : "0",
                        missione.getInt("id_missioni_categorie"),
                        missione.getInt("id_ente_rendicontazione"),
                        src.getJSONArray("comuni").toString().replace("'", "''"),
                        String.join(",", materiali).replace("'", "''"),
                        lunghezza)
                );

            } catch (JSONException e) {
                // A missing key or wrong type drops only this mission's row, and the loop goes on
                // with the next element.
                e.printStackTrace();
            }
        }

        String sql_s = sql.toString();

        // le righe sono state generate con una , (virgola) finale quindi la rimuove prima di restituire la query risultante
        return sql_s.substring(0, sql_s.length() - 1);
    }

    public int getId_missione() {
        return id_missione;
    }

    public void setId_missione(int id) {
        this.id_missione = id;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public int getNumero_Attivita() {
        return numero_attivita;
    }

    public int getNumero_obiettivi() {
        return numero_obiettivi;
    }

    public int getTipoMissione() {
        return id_missioni_tipi;
    }

    /**
     * Types 1 and 4 count as tronchi missions.
     */
    public boolean isMissioneTronchi() {
        return id_missioni_tipi == 1 || id_missioni_tipi == 4;
    }

    public boolean isMissioneSemplice() {
        return id_missioni_tipi ==  5;
    }

    public boolean isMissioneObiettivi() {
        return id_missioni_tipi == 2 || id_missioni_tipi == 3;
    }

    /**
     * Types 1 and 3 are percorso missions, so this overlaps isMissioneTronchi for type 1 and
     * isMissioneObiettivi for type 3.
     */
    public boolean isMissionePercorso() { return id_missioni_tipi == 1 || id_missioni_tipi == 3; }

    public String getNote() { return note; }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLunghezza(float lunghezza) {
        this.lunghezza = lunghezza;
    }

    public float getLunghezza() {
        return lunghezza;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getStato() {
        return stato;
    }

    public float getPercentuale_completamento() {
        // Rounds down, so a stored 66.67 is reported as 66.0.
        return (float)Math.floor(percentuale_completamento);
    }

    public void setPercentuale_completamento(int value) {
        this.percentuale_completamento = value;
    }

    public String getNome() { return nome; }

    public String getDescrizione_Categoria() {
        return desc_categoria;
    }

    public MissioneInfo(Missioni_Attivita_Obiettivi mso) {
        // id comes from the schede table id and id_missione from the missioni table id, as
        // returned by the record's getters.
        id = mso.Get_id_Tabella_Missioni_Schede();
        id_missione = mso.Get_id_Tabella_Missioni();
        // A null numero_attivita becomes 0.
        numero_attivita = mso.numero_attivita == null ? 0 : mso.numero_attivita;
        pianificata = mso.pianificata;
        turno = mso.Get_Tipo_Turno();
        List<Integer> mezzi_tmp = new ArrayList<>();
        List<Integer> operatori_tmp = new ArrayList<>();

        // Vehicle and operator ids are parsed only for planned missions (pianificata 1); otherwise
        // both lists stay empty and data is the current time.
        if (pianificata == 1) {
            for (String mezzo : mso.mezziS) {
                // Empty entries are skipped; any other entry must be a decimal integer, or
                // Integer.parseInt throws NumberFormatException and construction fails.
                if (mezzo.equals("")) continue;
                mezzi_tmp.add(Integer.parseInt(mezzo));
            }

            for (String operatore : mso.operatoriS) {
                if (operatore.equals("")) continue;
                operatori_tmp.add(Integer.parseInt(operatore));
            }

            // A planned mission without a date falls back to now.
            if (mso.data == null) {
                data = new Date();
            } else {
                data = mso.data;
            }
        } else {
            data = new Date();
        }

        mezzi = mezzi_tmp;
        operatori = operatori_tmp;
        nome = mso.nome;
        numero_obiettivi = mso.numero_obiettivi;
        // Starts from the record's own percentage truncated to an integer, which the final block
        // may replace.
        percentuale_completamento = mso.percentuale_completamento.intValue();
        desc_categoria = mso.descrizione_categoria;
        Integer def_n_obiettivi = mso.fatte;

        id_missioni_tipi = mso.id_missioni_tipi;
        id_ente_rendicontazione = mso.id_ente_rendicontazione;

        // When fatte is above 0 the percentage becomes fatte over numero_attivita times 100, e.g.
        // 3 of 12 gives 25.0; the float cast keeps the division from truncating to 0.
        if (def_n_obiettivi > 0)
            percentuale_completamento = ((float)def_n_obiettivi/numero_attivita) * 100;
    }

    public List<Integer> getOperatori() {
        return operatori;
    }

    public List<Integer> getMezziNice() {
        return mezzi;
    }

    public int getPianificata() {
        return pianificata;
    }

    public String getComuni() {
        return comuni;
    }

    public void setComuni(String comuni) {
        this.comuni = comuni;
    }

    public String getMateriali() {
        return materiali;
    }

    public void setMateriali(String materiali) {
        this.materiali = materiali;
    }

    public int get_id_ente_rendicontazione() { return id_ente_rendicontazione; }

    public int getId_schedaEseguito() {
        return id_schedaEseguito;
    }

    public void setId_schedaEseguito(int id) {
        this.id_schedaEseguito = id;
    }

    public int getId_schedaEseguitoRecupero() {
        return id_schedaEseguitoRecupero;
    }

    public void setId_schedaEseguitoRecupero(int value) {
        this.id_schedaEseguitoRecupero = value;
    }

    public void set_Num_schedaEseguito(int num) {
        this.Num_schedaEseguito = num;
    }

    public int get_Num_schedaEseguito() {
        return Num_schedaEseguito;
    }

    public void setTipoSchedaPriorita(int priorita) { this.tipo_scheda_priorita = priorita; }
    public int getTipoSchedaPriorita() { return this.tipo_scheda_priorita; }

    public int Priorita_Privata() { // 1 se mezzi e/o operatori non vuoti
        // The constructor fills mezzi and operatori only for planned missions, so an unplanned
        // mission returns 0 unless the returned lists are changed later.
        if (getMezziNice().size() > 0 || getOperatori().size() > 0) {
            return 1;
        }
        return 0; // default = 0
    }

    public void setTipoSchedaDescrizione(String value) { this.tipo_scheda_descrizione = value; }
    public String getTipoSchedaDescrizione() { return this.tipo_scheda_descrizione; }

    public static String getSqlCreation() {
        // Column names match the INSERT header of getSqlInsert; the BOOLEAN pianificata column
        // receives the 1 or 0 written there.
        return "  CREATE TABLE IF NOT EXISTS MissioneInfo(\n" +
                "  id                       INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,nome                    VARCHAR(255) NOT NULL\n" +
                "  ,num_obiettivi           INTEGER  NOT NULL\n" +
                "  ,num_attivita            INTEGER  NOT NULL\n" +
                "  ,num_attivita_esitate    INTEGER  NOT NULL\n" +
                "  ,perc_completamento      FLOAT  NOT NULL\n" +
                "  ,pianificata             BOOLEAN\n" +
                " , id_missioni_categorie   INTEGER NOT NULL\n" +
                " , id_missioni_tipi        INTEGER NOT NULL\n" +
                " , id_ente_rendicontazione INTEGER\n" +
                "   ,comuni                  TEXT\n" +
                "  ,materiali               TEXT\n" +
                "  ,lunghezza               FLOAT);";
    }
}
