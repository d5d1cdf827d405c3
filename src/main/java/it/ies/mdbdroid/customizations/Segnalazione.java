/*
 * Fills one record from a JSON object at construction time, then serves it through getters and
 * setters. Five keys are required; the two code flags, the reference table and the closed state
 * are optional and fall back to false or null. The closed state is decided once, by comparing
 * data_fine with the current time.
 */
package it.ies.mdbdroid.customizations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Segnalazione {

    private static final String TAG = "SEGNALAZIONE";
    private int id;
    private String descrizione;
    private String colore;
    private String titolo;
    private String immagine;
    private String tabella_riferimento;
    private Boolean isClosed;
    private Boolean codiceVisibile;
    private Boolean codiceObbligatorio;

    /**
     * Fields are filled in order. A missing or mistyped required key (id through immagine) jumps
     * to the outer catch: earlier fields keep their values, later ones keep defaults (id 0,
     * strings null), and the three Boolean flags stay null rather than false.
     */
    public Segnalazione(JSONObject seg) {
        try {
            this.id = seg.getInt("id");
            this.descrizione = seg.getString("descrizione");
            this.colore = seg.getString("colore");
            this.titolo = seg.getString("titolo");
            this.immagine = seg.getString("immagine");
            // Both flags are read together. If either key is missing, both become false:
            // codice_visibile "true" without codice_obbligatorio ends with codiceVisibile false.
            // Matching ignores case, so "TRUE" counts.
            try {
                this.codiceVisibile = seg.getString("codice_visibile").equalsIgnoreCase("true");
                this.codiceObbligatorio = seg.getString("codice_obbligatorio").equalsIgnoreCase("true");
            }catch (Exception e){
                this.codiceVisibile = false;
                this.codiceObbligatorio = false;
            }
            this.isClosed = false;
            try {
               // A missing tabella_riferimento is allowed and is stored as null.
               this.tabella_riferimento = seg.getString("tabella_riferimento");
            }catch (JSONException ex){
               this.tabella_riferimento = null;
            }
            try {
                String dataFI = seg.getString("data_fine");
                // Read to the minute in the device's default zone, and trailing seconds are
                // ignored by parse. The record is closed only when that instant is already past; a
                // missing or unreadable data_fine leaves it open.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm" );
                isClosed = dateFormat.parse(dataFI).getTime() < new Date().getTime();
            }catch (JSONException | ParseException ex){
                this.isClosed = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Timber.tag(TAG).d("BIG ERROR IN SEGNALAZIONE CREATION");
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getImmagine() {
        return immagine;
    }

    public void setImmagine(String immagine) {
        this.immagine = immagine;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getTabella_riferimento() {
        return tabella_riferimento;
    }

    public void setTabella_riferimento(String tabella_riferimento) {
        this.tabella_riferimento = tabella_riferimento;
    }

    /**
     * Fixed at construction, so a record built before data_fine stays open afterwards; it is null
     * if the constructor stopped on a required key.
     */
    public Boolean getClosed() {
        return isClosed;
    }

    public Boolean getCodiceVisibile() {
        return codiceVisibile;
    }

    public Boolean getCodiceObbligatorio() {
        return codiceObbligatorio;
    }
}
