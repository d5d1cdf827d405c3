/*
 * Holds one mission target row and builds the SQL that fills and creates the ObiettiviInfo table.
 * JSON arrays of targets go through getSqlInsert or getSqlInsert_List, which fill defaults and
 * produce INSERT text for the columns declared by getSqlCreation. Rows are read back through the
 * Cursor constructor, whose column positions depend on which query produced the cursor. Getters
 * shape values for display, turning blank notes into a dash and null address parts into empty
 * strings. Distance is not stored in the table; callers set it after loading and can then order
 * lists with SortByDistanza.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.text.TextUtils;

import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObiettiviInfo {
    private String descrizione;
    private int id_missione;
    private String geometry;
    private int id;
    private String comune;
    private String via;
    private double lunghezza;
    /**
     * The final fields here and below are assigned only in the Cursor constructor, so every branch
     * there must set each of them or the class does not compile.
     */
    private final int sequenza_passaggio;
    private final String civico;
    private String note;
    private final String note_utente;
    private final String valori_rapidi;
    private final int numero_utenze;
    private int id_tipo_esito;
    private final String data_eliminazione;
    private String immagine;
    private String colore;
    private int numero_attivita;
    private final int done;
    private int id_tipo_attivita;
    /**
     * Not read by the constructor; stays 0 until set_Id_Attivita_Allegati is called.
     */
    private int Id_Attivita_Allegati;

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Not filled by the constructor; stays 0 until setDistanza, so sorting before that treats
     * every target as equally near.
     */
    private float distanza;

    /**
     * Null, empty and whitespace-only notes all come back as "-", so "   " gives "-" and callers
     * always get non-empty text to show.
     */
    public String getNote() {
        if (TextUtils.isEmpty(note) || TextUtils.getTrimmedLength(note) == 0)
            return "-";
        else
            return note;
    }

    public String getValori_Rapidi() {
        return valori_rapidi;
    }

    /**
     * Same blank-to-dash rule as getNote, applied to the user's note.
     */
    public String getNote_utente() {
        if (TextUtils.isEmpty(note_utente) || TextUtils.getTrimmedLength(note_utente) == 0)
            return "-";
        else
            return note_utente;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipoEsito() {
        return id_tipo_esito;
    }

    public void setDistanza(Float distanza) {
        this.distanza = distanza;
    }

    public float getDistanza() {
        return distanza;
    }

    /**
     * Orders targets by ascending distance; Double.compare on the widened floats puts NaN after
     * every number.
     */
    public static class SortByDistanza implements Comparator<ObiettiviInfo> {
        @Override
        public int compare(ObiettiviInfo a, ObiettiviInfo b) {
            return Double.compare(a.getDistanza(), b.getDistanza());
        }
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    /**
     * Null or empty dates give null; any other text is parsed as a JSON-style date and reformatted
     * by the Common helpers.
     */
    public String get_data_eliminazione() {
        if (data_eliminazione == null || data_eliminazione.isEmpty())
            return null;
        else
            return Common.StringFromDate(Common.DateFromJsonDate(data_eliminazione));
    }

    /**
     * The constructor already replaces a null column with a placeholder, so null here only follows
     * setComune(null).
     */
    public String getComune() {
        if (comune == null)
            return "";
        else
            return comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    public int getId_missione() {
        return id_missione;
    }

    public void setId_missione(int id_missione) {
        this.id_missione = id_missione;
    }

    public String getGeometry() {
        return geometry;
    }


    /**
     * Only the total-layout constructor branch reads this, so it stays 0 for rows loaded with the
     * other layout.
     */
    public double getLunghezza() {
        return lunghezza;
    }

    public int getId() {
        return id;

    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * Copied straight from column 7 with no placeholder, so a null column is turned into an empty
     * string here.
     */
    public String getCivico() {
        if (civico == null)
            return "";
        else
            return civico;
    }

    /**
     * Like lunghezza, this is read only in the total layout and stays 0 otherwise.
     */
    public int getId_tipo_attivita() {
        return id_tipo_attivita;
    }

    public String getVia() {
        if (via == null)
            return "";
        else
            return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    @Override
    public String toString() {
        return "ClassPojo [descrizione = " + descrizione + ", comune = " + comune + ", id_missione = " + id_missione + ", geometry = " + geometry + ", id = " + id + ", civico = " + civico + ", via = " + via + "]";
    }

    /**
     * Reads a row by column position, so the query must select columns in the order the indexes
     * assume: 0 id, 1 id_missione, 3 descrizione, 4 sequenza_passaggio, 5 comune, 6 via, 7 civico,
     * 9 geometry; columns 2 and 8 are not read. isObbiettiviTotal picks the layout of the
     * remaining columns, and hasObiettiviPadre matters only when it is false.
     */
    public ObiettiviInfo(Cursor cursor, boolean hasObiettiviPadre, boolean isObbiettiviTotal) {
        this.id = cursor.getInt(0);
        this.id_missione = cursor.getInt(1);
        this.descrizione = cursor.getString(3);
        this.sequenza_passaggio = cursor.getInt(4);
        // A null street or municipality becomes the "(Nessuna descrizione)" placeholder, so their
        // getters only return "" after a setter stores null.
        if (cursor.getString(6) != null)
            this.via = cursor.getString(6);
        else
            this.via = "(Nessuna descrizione)";

        if (cursor.getString(5) != null)
            this.comune = cursor.getString(5);
        else
            this.comune = "(Nessuna descrizione)";

        this.civico = cursor.getString(7);
        this.geometry = cursor.getString(9);
        // Total layout: columns 10 to 18 map one-to-one, while immagine, colore and
        // numero_attivita keep their defaults of null and 0.
        if (isObbiettiviTotal) {
            this.done = cursor.getInt(10);
            this.note = cursor.getString(11);
            this.note_utente = cursor.getString(12);
            this.valori_rapidi = cursor.getString(13);
            this.data_eliminazione = cursor.getString(14);
            this.lunghezza = cursor.getDouble(15);
            this.numero_utenze = cursor.getInt(16);
            this.id_tipo_esito = cursor.getInt(17);
            this.id_tipo_attivita = cursor.getInt(18);
        } else {
            this.immagine = cursor.getString(11);
            this.colore = cursor.getString(12);
            // Column 13 holds the user count when rows have parent targets and the activity count
            // otherwise; because numero_utenze is final, the else branch must still assign it 0.
            if (hasObiettiviPadre) {
                this.numero_utenze = cursor.getInt(13);
            } else {
                this.numero_utenze = 0;
                this.numero_attivita = cursor.getInt(13);
            }
            this.done = cursor.getInt(15);

            this.note = cursor.getString(16);
            this.note_utente = cursor.getString(17);
            this.valori_rapidi = cursor.getString(18);
            this.data_eliminazione = cursor.getString(19);
        }
    }


    /**
     * Builds one INSERT ... SELECT statement per target instead of a single multi-row insert. Each
     * statement adds zero rows when the id is already in the table, so re-running it does not hit
     * the primary key. fromNomi picks the nome_comune and nome_via keys instead of comune and via,
     * and only then are lunghezza and id_tipo_attivita taken from the JSON; otherwise both are 0.
     * Entries that carry data_eliminazione produce no statement.
     */
    public static List<String> getSqlInsert_List(JSONArray jsonArray, boolean fromNomi) {

        if (jsonArray.length() == 0)
            return new ArrayList<>();

        List<String> comandi_sql = new ArrayList<>();
        // Ids seen in this call, so only the first entry with a given id is kept.
        List<Integer> ids = new ArrayList<>();

        if (jsonArray.length() == 0)
            return new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject objettivo_json = jsonArray.getJSONObject(i);

                Integer id_obbiettivo = objettivo_json.getInt("id");

                // The id is recorded before the deletion check, so a later entry with the same id
                // is skipped even when the first one was marked deleted.
                if (!ids.contains(id_obbiettivo)) {
                    ids.add(id_obbiettivo);
                } else
                    continue;

                if (objettivo_json.has("data_eliminazione"))
                    continue;

                // The put calls here and below change the caller's JSON objects too, since
                // getJSONObject hands back the object held in the array.
                if (!objettivo_json.has("note_utente"))
                    objettivo_json.put("note_utente", "");

                // The description is spliced in as SQL text, so the default carries its own single
                // quotes. When getValueOrNull gives the text NULL and the geometry text starts
                // with 'LINESTRING, a numbered name is built from the array index: i = 7 gives
                // 'Tronco strada 007'. The index counts every position, including skipped entries.
                String descrizione = "'(Nessuna descrizione)'";

                if (!Utils.getValueOrNull(objettivo_json, "descrizione").equals("NULL"))
                    descrizione = Utils.getValueOrNull(objettivo_json, "descrizione");
                else {
                    String geometry = Utils.getValueOrNull(objettivo_json, "geometry");
                    //es: geometry.equals("'LINESTRING'") o es: geometry.equals("'LINESTRING Z'")
                    if (Utils.getValueOrNull(objettivo_json, "geometry").startsWith("'LINESTRING"))
                        descrizione = String.format("'Tronco strada %03d'", i);
                }

                // Defaults of parent 0, type 1 and sequence 0 let the getInt calls below succeed;
                // without them getInt throws and the catch drops the entry.
                if (!objettivo_json.has("id_obiettivo_padre"))
                    objettivo_json.put("id_obiettivo_padre", 0);

                if (!objettivo_json.has("id_tipo_obiettivo"))
                    objettivo_json.put("id_tipo_obiettivo", 1);
                if (!objettivo_json.has("sequenza_passaggio"))
                    objettivo_json.put("sequenza_passaggio", 0);

                // The inner select turns the formatted literals into a one-row table a, and the
                // left join with "b.id is null" keeps that row only when no existing row has its
                // id. Values from getValueOrNull are placed without added quotes, so they must
                // already be SQL literals.
                String comando_sql = "INSERT INTO ObiettiviInfo(id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, lunghezza, id_tipo_attivita) " +
                        String.format("select a.id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, lunghezza, id_tipo_attivita from " +
                                        "(select %s as id,%s as id_missione,%s as id_tipo_obiettivo,%s as chiave_riferimento,%s as sequenza_passaggio,%s as descrizione,%s as geometry,%s as data_inizio,%s as comune,%s as via,%s as civico,%s as id_obiettivo_padre, %s as note, %s as note_utente, %s as valori_rapidi, %s as lunghezza,%s as id_tipo_attivita) a " +
                                        "left join " +
                                        "( select id from ObiettiviInfo ) b " +
                                        "on b.id = a.id " +
                                        "where b.id is null ",

                                objettivo_json.getInt("id"),
                                objettivo_json.getInt("id_missione"),
                                objettivo_json.getInt("id_tipo_obiettivo"),
                                Utils.getValueOrNull(objettivo_json, "chiave_riferimento"),
                                objettivo_json.getInt("sequenza_passaggio"),
                                descrizione,
                                Utils.getValueOrNull(objettivo_json, "geometry"),
                                Utils.getValueOrNull(objettivo_json, "data_inizio"),
                                fromNomi ? Utils.getValueOrNull(objettivo_json, "nome_comune") : Utils.getValueOrNull(objettivo_json, "comune"),
                                fromNomi ? Utils.getValueOrNull(objettivo_json, "nome_via") : Utils.getValueOrNull(objettivo_json, "via"),
                                Utils.getValueOrNull(objettivo_json, "civico"),
                                objettivo_json.getInt("id_obiettivo_padre"),
                                Utils.getValueOrNull(objettivo_json, "note"),
                                Utils.getValueOrNull(objettivo_json, "note_utente"),
                                Utils.getValueOrNull(objettivo_json, "valori_rapidi"),
                                fromNomi ? (objettivo_json.has("lunghezza") ? objettivo_json.getDouble("lunghezza") : 0) : 0,
                                fromNomi ? (objettivo_json.has("id_tipo_attivita") ? objettivo_json.getInt("id_tipo_attivita") : 0) : 0
                        );
                comandi_sql.add(comando_sql);

            } catch (Exception e) {
                // malformed entries are skipped
            }
        }
        // Empty when every entry was a duplicate, deleted or malformed.
        return comandi_sql;
    }

    /**
     * Builds one multi-row INSERT ... VALUES statement for all targets. Unlike getSqlInsert_List,
     * it keeps entries that carry data_eliminazione and stores that value. It has no guard against
     * ids already in the table, and id is the primary key, so the table must not yet hold these
     * ids.
     */
    public static String getSqlInsert(JSONArray jsonArray, boolean fromNomi) {

        if (jsonArray.length() == 0)
            return "";

        List<Integer> ids = new ArrayList<>();
        StringBuilder sql = new StringBuilder("INSERT INTO ObiettiviInfo(id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, data_eliminazione, lunghezza, id_tipo_attivita) VALUES ");

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject objettivo_json = jsonArray.getJSONObject(i);
                Integer id_obbiettivo = objettivo_json.getInt("id");
                // Only the first entry with a given id is kept in the statement.
                if (ids.contains(id_obbiettivo))
                    continue;
                else
                    ids.add(id_obbiettivo);

                // A missing deletion date is stored as an empty string, which
                // get_data_eliminazione later reads back as null.
                if (!objettivo_json.has("data_eliminazione"))
                    objettivo_json.put("data_eliminazione", "");
                if (!objettivo_json.has("note_utente"))
                    objettivo_json.put("note_utente", "");

                // Same description fallback as in getSqlInsert_List, including the numbered
                // street-segment name.
                String descrizione = "'(Nessuna descrizione)'";
                if (!Utils.getValueOrNull(objettivo_json, "descrizione").equals("NULL"))
                    descrizione = Utils.getValueOrNull(objettivo_json, "descrizione");
                else {
                    String geometry = Utils.getValueOrNull(objettivo_json, "geometry");
                    //es: geometry.equals("'LINESTRING'")  o  es: geometry.equals("'LINESTRING Z'")
                    if (Utils.getValueOrNull(objettivo_json, "geometry").startsWith("'LINESTRING"))
                        descrizione = String.format("'Tronco strada %03d'", i);
                }

                if (!objettivo_json.has("id_obiettivo_padre"))
                    objettivo_json.put("id_obiettivo_padre", 0);

                if (!objettivo_json.has("id_tipo_obiettivo"))
                    objettivo_json.put("id_tipo_obiettivo", 1);
                if (!objettivo_json.has("sequenza_passaggio"))
                    objettivo_json.put("sequenza_passaggio", 0);

                // Each tuple ends with a comma that is trimmed at the end; its 18 placeholders
                // follow the 18 columns listed in the statement head.
                sql.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s, %s, %s, %s, %s,%s,%s),", objettivo_json.getInt("id"),
                        objettivo_json.getInt("id_missione"),
                        objettivo_json.getInt("id_tipo_obiettivo"),
                        Utils.getValueOrNull(objettivo_json, "chiave_riferimento"),
                        objettivo_json.getInt("sequenza_passaggio"),
                        descrizione,
                        Utils.getValueOrNull(objettivo_json, "geometry"),
                        Utils.getValueOrNull(objettivo_json, "data_inizio"),
                        fromNomi ? Utils.getValueOrNull(objettivo_json, "nome_comune") : Utils.getValueOrNull(objettivo_json, "comune"),
                        fromNomi ? Utils.getValueOrNull(objettivo_json, "nome_via") : Utils.getValueOrNull(objettivo_json, "via"),
                        Utils.getValueOrNull(objettivo_json, "civico"),
                        objettivo_json.getInt("id_obiettivo_padre"),
                        Utils.getValueOrNull(objettivo_json, "note"),
                        Utils.getValueOrNull(objettivo_json, "note_utente"),
                        Utils.getValueOrNull(objettivo_json, "valori_rapidi"),
                        Utils.getValueOrNull(objettivo_json, "data_eliminazione"),
                        fromNomi ? (objettivo_json.has("lunghezza") ? objettivo_json.getDouble("lunghezza") : 0) : 0,
                        fromNomi ? (objettivo_json.has("id_tipo_attivita") ? objettivo_json.getInt("id_tipo_attivita") : 0) : 0));
            } catch (JSONException e) {
                // On a JSON error the entry is left out and the loop goes on to the next one.
                e.printStackTrace();
            }
        }
        // Drops the comma after the last tuple, so "VALUES (..),(..)," becomes "VALUES (..),(..)".
        String text = sql.toString();
        return text.substring(0, text.length() - 1);
    }

    public int getSequenza_passaggio() {
        return sequenza_passaggio;
    }

    public String getImmagine() {
        return immagine;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    public void set_Id_Attivita_Allegati(int id_attivita_allegati) {
        this.Id_Attivita_Allegati = id_attivita_allegati;
    }

    public int get_Id_Attivita_Allegati() {
        return Id_Attivita_Allegati;
    }

    public int getNumero_utenze() {
        return numero_utenze;
    }

    public int getDone() {
        return done;
    }

    public int getNumero_attivita() {
        return numero_attivita;
    }

    /**
     * A positive sequence is shown as its number, so 3 gives "3"; 0 or a negative value gives "-".
     */
    public String getSynteticSeq() {
        int seq = getSequenza_passaggio();
        if (seq > 0)
            return String.valueOf(seq);
        else
            return "-";
    }

    /**
     * IF NOT EXISTS lets this run on every start. descrizione is NOT NULL, which is why both
     * insert builders always supply a description text.
     */
    public static String getSqlCreation() {
        return "CREATE TABLE IF NOT EXISTS ObiettiviInfo(\n" +
                "    id                 INTEGER  NOT NULL PRIMARY KEY\n" +
                "    ,id_missione        INTEGER  NOT NULL\n" +
                "    ,id_tipo_obiettivo  INTEGER  NOT NULL\n" +
                "    ,chiave_riferimento VARCHAR(255)  \n" +
                "    ,sequenza_passaggio INTEGER  \n" +
                "    ,descrizione        VARCHAR(255) NOT NULL\n" +
                "  ,geometry           VARCHAR(2047) \n" +
                "  ,data_inizio        VARCHAR(255) \n" +
                "  ,comune             VARCHAR(255)\n" +
                "  ,via                VARCHAR(255)\n" +
                "  ,civico             VARCHAR(255)\n" +
                "  ,note                VARCHAR(255)\n" +
                "  ,note_utente         VARCHAR(255)\n" +
                "  ,valori_rapidi         VARCHAR(255)\n" +
                "  ,data_eliminazione         VARCHAR(255)\n" +
                "  ,lunghezza         DOUBLE\n" +
                "  ,id_obiettivo_padre INTEGER\n" +
                "  ,id_tipo_attivita INTEGER" +
                ");";
    }
}
