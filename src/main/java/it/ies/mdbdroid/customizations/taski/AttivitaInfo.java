/*
 * Maps rows of the local AttivitaInfo table to objects and builds the SQL that fills that table.
 * Static builders turn a JSONArray into INSERT text in two forms. One is a list with one INSERT
 * ... SELECT per object that leaves already stored ids untouched; the other is a single multi-row
 * VALUES statement. getNewSqlInsert adds one row with the next id, and getSqlCreation gives the
 * matching table. Instances come back from a Cursor whose column order the first constructor
 * fixes, or from a tipo attività row plus a parent ObiettiviInfo. Getters parse dati_aggiuntivi
 * and normalise note and data_eliminazione.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.text.TextUtils;

import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttivitaInfo {

    /**
     * Mutable, unlike id_obiettivo and the tipo fields; the second constructor sets it to -1
     * instead of a table id.
     */
    private int id;
    private final int id_obiettivo;
    private String descrizione;

    private final int id_tipo_attivita;
    private final String descrizione_tipo_attivita;
    private final String immagine;

    private String colore;

    /**
     * The esito and segnalazione fields are set only by the first constructor; entries built from
     * a tipo attività row keep 0 and null.
     */
    private int id_tipo_ultimo_esito;
    private String descrizione_esito;

    public String getChiave_riferimento() {
        return chiave_riferimento;
    }

    public String getCodice_1() {
        return codice_1;
    }

    public String getCodice_2() {
        return codice_2;
    }
    /**
     * Parses dati_aggiuntivi as brace-wrapped key:value pairs separated by commas. For example,
     * "{controllo_magazzino:1,id_tiposervizio:5}" gives "controllo_magazzino:1" and
     * "id_tiposervizio:5", so the method returns 1.
     */
    public int get_Controllo_Magazzino() {
        if (dati_aggiuntivi != null && !dati_aggiuntivi.isEmpty()) {
            String tmp = dati_aggiuntivi.substring(1, dati_aggiuntivi.length() - 1);   // Tira via le parentesi graffe
            // Both splits are plain, so a value holding a comma or colon is cut at that character.
            // Keys are compared without trimming, so a space before a key stops it matching.
            String[] values = tmp.split(",");
            for (String val : values) {
                String[] keyValue = val.split(":");
                String key = keyValue[0];
                if (key.equalsIgnoreCase("controllo_magazzino")) {
                    // parseInt throws NumberFormatException on non-numeric text, and nothing here
                    // catches it.
                    return Integer.parseInt(keyValue[1]);
                }
            }
        }
        // The result is 0 when the text is null, empty or lacks the key.
        return 0;
    }

    /**
     * Uses the same parse as get_Controllo_Magazzino, but returns the id_tiposervizio value as raw
     * text, or an empty String when the text is null, empty or lacks the key.
     */
    public String get_TipoServizio() {
        if (dati_aggiuntivi != null && !dati_aggiuntivi.isEmpty()) {
            String tmp = dati_aggiuntivi.substring(1, dati_aggiuntivi.length() - 1);   // Tira via le parentesi graffe
            String[] values = tmp.split(",");
            for (String val : values) {
                String[] keyValue = val.split(":");
                String key = keyValue[0];
                if (key.equalsIgnoreCase("id_tiposervizio")) {
                    return keyValue[1]; //If the key exists we return the related value
                }
            }
        }
        return "";
    }

    private String codice_1;
    private String codice_2;

    private String esitoColore;

    private int id_tipo_ultima_segnalazione;
    private String descrizione_segnalazione;

    private String chiave_riferimento;

    private Boolean modificabile;

    private String note;
    private Boolean da_riprogrammazione;
    /**
     * The insert builders remove double quotes from this value before storing it, which lets the
     * getters above compare bare keys.
     */
    private String dati_aggiuntivi;
    /**
     * Raw JSON date text; get_data_eliminazione converts it through Common's date parser and
     * formatter.
     */
    private String data_eliminazione;
    private String valori_rapidi;

    /**
     * Returns null for null or whitespace-only text. Otherwise every platform line separator
     * becomes ", ", so "a\nb" turns into "a, b" where the separator is "\n".
     */
    public String getNote() {
        if (note == null) return null;
        if (note.replaceAll("\\s+", "").isEmpty()) return null;
        if (note.contains(Objects.requireNonNull(System.getProperty("line.separator"))))
            return note.replace(Objects.requireNonNull(System.getProperty("line.separator")), ", ");
        return note;
    }

    /**
     * Not read from the cursor; it is only set through setNewCounter.
     */
    private Integer newCounter;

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

    public int getId_tipo_attivita() {
        return id_tipo_attivita;
    }

    /**
     * Null or empty text gives null; otherwise the JSON date is parsed with
     * Common.DateFromJsonDate and formatted again with Common.StringFromDate.
     */
    public String get_data_eliminazione() {
        if (this.data_eliminazione != null && !this.data_eliminazione.isEmpty()) {
            return Common.StringFromDate(Common.DateFromJsonDate(this.data_eliminazione));
        }
        return null;
    }

    public int getId_obiettivo() {
        return id_obiettivo;
    }

    public int getId_tipo_ultimo_esito() {
        return id_tipo_ultimo_esito;
    }

    /**
     * A null flag, as the second constructor leaves it, reads as false.
     */
    public boolean getModificabile() {
        return modificabile != null && modificabile;
    }

    @Override
    public String toString() {
        return "ClassPojo [chiave_riferimento = " + chiave_riferimento + ", descrizione = " + descrizione + ", id = " + id + ", id_tipo_attivita = " + id_tipo_attivita + ", id_obiettivo = " + id_obiettivo + ", id_tipo_ultimo_esito = " + id_tipo_ultimo_esito + "]";
    }

    /**
     * Reads columns by position 0 to 20 and never by name, so the query's select list must produce
     * them in exactly this field order.
     */
    public AttivitaInfo(Cursor c) {
        this.id = c.getInt(0);
        this.id_obiettivo = c.getInt(1);

        this.descrizione = c.getString(2);

        this.id_tipo_attivita = c.getInt(3);
        this.descrizione_tipo_attivita = c.getString(4);
        this.immagine = c.getString(5);
        this.colore = c.getString(6);
        this.id_tipo_ultimo_esito = c.getInt(7);
        this.descrizione_esito = c.getString(8);
        this.codice_1 = c.getString(9);
        this.codice_2 = c.getString(10);
        this.esitoColore = c.getString(11);
        this.id_tipo_ultima_segnalazione = c.getInt(12);
        this.descrizione_segnalazione = c.getString(13);
        this.chiave_riferimento = c.getString(14);
        // Column 15 is read as text: only the exact string "true" makes the entry modifiable,
        // while null, empty or "1" give false.
        this.modificabile = !TextUtils.isEmpty(c.getString(15)) && c.getString(15).equals("true");
        this.note = c.getString(16);
        // Column 17 holds the 0/1 integer the insert builders write; any value other than 1 is
        // false.
        this.da_riprogrammazione = c.getInt(17) == 1;
        this.dati_aggiuntivi = c.getString(18);
        this.data_eliminazione = c.getString(19);
        this.valori_rapidi = c.getString(20);
    }

    /**
     * Builds an entry from a tipo attività row under a parent ObiettiviInfo. id is -1 and
     * id_obiettivo comes from parent. Fields the row lacks keep Java defaults, which
     * getModificabile and getda_riprogrammazione read as false.
     */
    public AttivitaInfo(Cursor c, boolean onlyTipo, ObiettiviInfo parent) {

        this.id = -1;
        this.id_obiettivo = parent.getId();
        // descrizione , id_tipo_attivita , descrizione_tipo_attivita, immagine, colore
        this.id_tipo_attivita = c.getInt(0);
        this.descrizione = c.getString(1); //Dalla tabbella Tipo_attivita nella colonna 1 c'è dentro la descrizione del tipo obiettivo e lo facciamo combaciare con quello dell'obiettivo
        // Same column as descrizione, so both start equal until setDescrizione changes
        // descrizione.
        this.descrizione_tipo_attivita = c.getString(1);
        this.immagine = c.getString(2);
        this.colore = c.getString(3);
    }

    /**
     * Each statement is an INSERT ... SELECT from a one-row subquery, left-joined to the stored
     * AttivitaInfo ids. A row whose id is already present therefore inserts nothing instead of
     * clashing on the primary key.
     */
    public static List<String> getSqlInsert_List(JSONArray jsonArray) {

        List<String> sqlInsertList = new ArrayList<>();
        // Ids already turned into a statement; a later object with the same id is skipped, so the
        // first occurrence wins.
        List<Integer> idsToIgnore = new ArrayList<Integer>();

        // An empty array yields an empty list.
        if (jsonArray.length() == 0) return new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                JSONObject obj = jsonArray.getJSONObject(i);

                Integer id = obj.getInt("id");
                if (idsToIgnore.contains(id)) continue;

                // The default already carries SQL quotes because descrizione is spliced into the
                // statement without added quoting.
                String newDescrizione = "'(Nessuna descrizione)'";
                if (!obj.has("codice_1")) obj.put("codice_1", null);
                if (!obj.has("valori_rapidi")) obj.put("valori_rapidi", null);
                if (!obj.has("codice_2")) obj.put("codice_2", null);
                if (!obj.has("note")) obj.put("note", null);
                if (!obj.has("dati_aggiuntivi")) obj.put("dati_aggiuntivi", null);


                // Any object that has a data_eliminazione key, whatever its value, is left out
                // here. getSqlInsert instead stores such objects.
                boolean delete = obj.has("data_eliminazione");

                if (delete) continue;

                // A missing flag is written as 0.
                boolean riprogrammazione = obj.has("da_riprogrammazione") ? obj.getBoolean("da_riprogrammazione") : false;

                try {
                    // When Utils.getValueOrNull gives the text NULL, the quoted default stays in
                    // place.
                    if (!Utils.getValueOrNull(obj, "descrizione").equals("NULL")) {
                        newDescrizione = Utils.getValueOrNull(obj, "descrizione");
                    }

                    String sql = "INSERT INTO " +
                            "AttivitaInfo" +
                            "(" +
                            "id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, valori_rapidi" +
                            ")" +
                            "Select a.id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, valori_rapidi from (";

                    // Every %s receives already formatted text, so the quoting is whatever
                    // Utils.getValueOrNull produced; double quotes are removed from
                    // dati_aggiuntivi.
                    sql += String.format("select %s as id,%s as id_obiettivo,%s as id_tipo_attivita,%s as chiave_riferimento,%s as descrizione, %s as data_creazione, %s as codice_1, %s as codice_2, %s as note, %s as da_riprogrammazione, %s as dati_aggiuntivi, %s as valori_rapidi ) a ",
                            obj.getInt("id"),
                            obj.getInt("id_obiettivo"),
                            obj.getInt("id_tipo_attivita"),
                            Utils.getValueOrNull(obj, "chiave_riferimento"),
                            newDescrizione,
                            Utils.getValueOrNull(obj, "data_creazione"),
                            Utils.getValueOrNull(obj, "codice_1"),
                            Utils.getValueOrNull(obj, "codice_2"),
                            Utils.getValueOrNull(obj, "note"),
                            riprogrammazione ? 1 : 0,
                            Utils.getValueOrNull(obj, "dati_aggiuntivi").replaceAll("\"", ""),
                            Utils.getValueOrNull(obj, "valori_rapidi"));
                    // b.id is null only when no stored row has a.id. For example, if id 12 is
                    // already present the SELECT returns no row and the INSERT adds nothing.
                    sql += "left join ( select id from AttivitaInfo ) b ";
                    sql += "on b.id = a.id where b.id is null";
                    sqlInsertList.add(sql);
                    // The id is recorded only after its statement is built, so an object that
                    // throws is not marked and a later object with the same id can still be tried.
                    idsToIgnore.add(id);
                } catch (Exception ex) {
                }
            } catch (Exception e) {
            }

        }

        return sqlInsertList;
    }

    /**
     * Builds one multi-row INSERT ... VALUES statement that also writes data_eliminazione and
     * keeps objects carrying it. It has no check against stored ids, so the table must not already
     * hold any of them: a primary-key clash rejects the whole statement.
     */
    public static String getSqlInsert(JSONArray jsonArray) {

        // An empty array gives an empty String, not a statement.
        if (jsonArray.length() == 0) return "";

        List<Integer> idsToIgnore = new ArrayList<Integer>();

        String sqlInsert = "INSERT INTO AttivitaInfo(id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, data_eliminazione, valori_rapidi) VALUES ";

        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                JSONObject obj = jsonArray.getJSONObject(i);

                Integer id = obj.getInt("id");
                // For duplicate ids within the array, only the first object is written.
                if (idsToIgnore.contains(id)) continue;


                String newDescrizione = "'(Nessuna descrizione)'";
                if (!obj.has("codice_1")) obj.put("codice_1", null);
                if (!obj.has("valori_rapidi")) obj.put("valori_rapidi", null);
                if (!obj.has("codice_2")) obj.put("codice_2", null);
                if (!obj.has("note")) obj.put("note", null);
                if (!obj.has("dati_aggiuntivi")) obj.put("dati_aggiuntivi", null);
                if (!obj.has("data_eliminazione")) obj.put("data_eliminazione", null);


                boolean riprogrammazione = obj.has("da_riprogrammazione") ? obj.getBoolean("da_riprogrammazione") : false;

                if (!Utils.getValueOrNull(obj, "descrizione").equals("NULL")) {
                    newDescrizione = Utils.getValueOrNull(obj, "descrizione");
                }

                // Each tuple ends with a comma that is cut after the loop. For example, ids 4, 4
                // and 9 give the two tuples (4,...) and (9,...).
                sqlInsert += String.format("(%s,%s,%s,%s,%s, %s, %s, %s, %s, %s, %s, %s, %s),",
                        obj.getInt("id"),
                        obj.getInt("id_obiettivo"),
                        obj.getInt("id_tipo_attivita"),
                        Utils.getValueOrNull(obj, "chiave_riferimento"),
                        newDescrizione,
                        Utils.getValueOrNull(obj, "data_creazione"),
                        Utils.getValueOrNull(obj, "codice_1"),
                        Utils.getValueOrNull(obj, "codice_2"),
                        Utils.getValueOrNull(obj, "note"),
                        riprogrammazione ? 1 : 0,
                        Utils.getValueOrNull(obj, "dati_aggiuntivi").replaceAll("\"", ""),
                        Utils.getValueOrNull(obj, "data_eliminazione"),
                        Utils.getValueOrNull(obj, "valori_rapidi")
                );

                idsToIgnore.add(id);

            } catch (JSONException e) {
                // A malformed object is logged and left out; the other rows still go in.
                e.printStackTrace();
            }
        }

        // Drops the comma after the last tuple.
        sqlInsert = sqlInsert.substring(0, sqlInsert.length() - 1);

        return sqlInsert;
    }

    /**
     * The id is computed inside the database as max(id)+1, so stored ids 3 and 7 give 8.
     * chiave_riferimento is -1, data_creazione is the current moment in JSON date format, and both
     * codes are NULL.
     */
    public static String getNewSqlInsert(AttivitaInfo ai) {
        String aggiuntoIl = Common.Date_ToJsonFormat(new Date());
        String sqlInsert = "INSERT INTO AttivitaInfo(id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2) ";
        sqlInsert += String.format("select max(id)+1,%s,%s,-1,%s,%s, NULL, NULL from AttivitaInfo ",
                ai.getId_obiettivo(),
                ai.getId_tipo_attivita(),
                Utils.getValueOrNullString(ai.getDescrizione()),
                Utils.getValueOrNullString(aggiuntoIl));
        // Removes the trailing space after the table name.
        sqlInsert = sqlInsert.substring(0, sqlInsert.length() - 1);
        return sqlInsert;
    }

    public String getDescrizione_tipo_attivita() {
        return descrizione_tipo_attivita;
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

    public String getDescrizione_esito() {
        return descrizione_esito;
    }

    public String getEsitoColore() {
        return esitoColore;
    }

    public int getId_tipo_ultima_segnalazione() {
        return id_tipo_ultima_segnalazione;
    }

    public String getDescrizione_segnalazione() {
        return descrizione_segnalazione;
    }

    public void setNewCounter(Integer newCounter) {
        this.newCounter = newCounter;
    }

    public Integer getNewCounter() {
        return newCounter;
    }

    /**
     * Null reads as false, as with getModificabile.
     */
    public boolean getda_riprogrammazione() {
        return this.da_riprogrammazione != null && this.da_riprogrammazione;
    }

    public String getValori_Rapidi() {
        return this.valori_rapidi;
    }

    /**
     * With IF NOT EXISTS, an existing table is left as it is, with its old columns.
     * chiave_riferimento, descrizione and data_creazione reject NULL, so every insert must supply
     * them; this is why descrizione gets a quoted default.
     */
    public static String getSqlCreation() {
        String sql = "CREATE TABLE IF NOT EXISTS AttivitaInfo(\n";
        sql += "   id                   INTEGER  NOT NULL PRIMARY KEY \n";
        sql += "  ,id_obiettivo         INTEGER  NOT NULL\n";
        sql += "  ,id_tipo_attivita     INTEGER  NOT NULL\n";
        sql += "  ,chiave_riferimento   VARCHAR(255)  NOT NULL\n";
        sql += "  ,descrizione          VARCHAR(255) NOT NULL\n";
        sql += "  ,data_creazione       VARCHAR(255) NOT NULL\n";
        sql += "  ,data_eliminazione       VARCHAR(255)\n";
        sql += "  ,codice_1          VARCHAR(255)\n";
        sql += "  ,codice_2       VARCHAR(255)\n";
        sql += "  ,note       VARCHAR(255)\n";
        sql += "  ,da_riprogrammazione       INTEGER \n";
        sql += "  ,dati_aggiuntivi       VARCHAR(255)\n";
        sql += "  ,valori_rapidi       VARCHAR(255)\n";
        sql += ");\n";
        return sql;
    }
}
