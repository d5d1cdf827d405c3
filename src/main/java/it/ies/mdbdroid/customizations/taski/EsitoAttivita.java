/*
 * Collects the outcome of one activity as recorded on the device and serialises it to JSON. The
 * constructor fills identifiers from the chosen outcome, the mission and the optional activity,
 * stamps the current time and sets placeholder values. Callers then add position, notes or device
 * id through setters before calling getJsonObject or getJsonObjectTronchi. Most optional
 * identifiers are written only when greater than zero, so zero defaults and -1 placeholders are
 * left out of the payload.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.common.Common;

import java.util.Date;

import org.json.JSONObject;

import timber.log.Timber;

public class EsitoAttivita {

    /**
     * Null unless the constructor recognised an extra activity; getJsonObject treats null as
     * false.
     */
    private Boolean AttivitaExtra;

    public int getIdMezzo() {
        return IdMezzo;
    }

    public void setIdMezzo(int idMezzo) {
        IdMezzo = idMezzo;
    }

    public int getIdOperatore() {
        return IdOperatore;
    }

    public void setIdOperatore(int idOperatore) {
        IdOperatore = idOperatore;
    }

    private int IdOperatore;
    private int IdMezzo;


    /**
     * Held for callers, but neither serialiser writes it.
     */
    private JSONObject CampiRegistrazione;


    public JSONObject getCampiRegistrazione() {
        return CampiRegistrazione;
    }

    public void setCampiRegistrazione(JSONObject campiRegistrazione) {
        CampiRegistrazione = campiRegistrazione;
    }

    public String getDataEsecuzione() {
        return DataEsecuzione;
    }

    public void setDataEsecuzione(String dataEsecuzione) {
        DataEsecuzione = dataEsecuzione;
    }

    private String DataEsecuzione;

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    private String Note;



    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    private String DeviceID;

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
    public Double getLng() {return lng;    }

    public Double getLat() {
        return lat;
    }

    /**
     * Coordinates stay null until set. The serialisers send them only when both are non-null and
     * non-zero.
     */
    private Double lat;
    private Double lng;






    private int IdMissioniScheda;
    private int IdMissione;

    public int getIdMissioniScheda() {
        return IdMissioniScheda;
    }

    public int getIdMissione() {
        return IdMissione;
    }

    public void setIdMissioniScheda(int idMissioniScheda) {
        IdMissioniScheda = idMissioniScheda;
    }

    public void setIdMissione(int idMissione) {
        IdMissione = idMissione;
    }


    /**
     * Plain ints default to 0, which the serialisers treat as absent for every field guarded by a
     * > 0 check.
     */
    private int IdTipoSegnalazione;
    private int IdTipoEsito;
    private int Id;
    private int id_obiettivo;
    private int IdMissioniSchedaEseguito;


    public int getIdMissioniSchedaEseguito() {
        return IdMissioniSchedaEseguito;
    }

    public void setIdMissioniSchedaEseguito(int idMissioniSchedaEseguito) {
        IdMissioniSchedaEseguito = idMissioniSchedaEseguito;
    }


    public int getIdTipoSegnalazione() {
        return IdTipoSegnalazione;
    }

    public void setIdTipoSegnalazione(int idTipoSegnalazione) {
        IdTipoSegnalazione = idTipoSegnalazione;
    }

    public int getIdTipoEsito() {
        return IdTipoEsito;
    }

    public void setIdTipoEsito(int idTipoEsito) {
        IdTipoEsito = idTipoEsito;
    }

    public int getId() {
        return Id;
    }

    public int getIdObiettivo() {
        return id_obiettivo;
    }

    public void setIdObiettivo(int id_obiettivo) {
        this.id_obiettivo = id_obiettivo;
    }


    public void setId(int id) {
        Id = id;
    }


    private String CodiceDispositivo;
    private int IdTipoMotivazione;
    private String Descrizione;

    /**
     * esito and missioneInfo are dereferenced and must not be null. attivita may be null, which
     * leaves Id at 0 and AttivitaExtra null.
     */
    public EsitoAttivita(EsitiInfo esito, MissioneInfo missioneInfo,
                         AttivitaInfo attivita
            , String codiceDispositivo
            , int id_operatore
            , int id_mezzo) {
        //verifico se si ha un'attività in input
        if (attivita != null) {

            // When the reference key is missing or "-1", getJsonObject sends this activity's
            // IdObiettivo instead of its Id.
            if ( attivita.getChiave_riferimento() == null || attivita.getChiave_riferimento().equals("-1")) {
                // caso in cui la attività è una "attività obiettivo extra"
                setIdObiettivo(attivita.getId_obiettivo());
                setAttivitaExtra(true);
            }
            // Id is set for extra activities too, so getJsonObjectTronchi still reports it as
            // IdEsitoOrig.
            setId(attivita.getId());
        }

        // Note starts as an empty string, so the Note key is always present in the JSON.
        this.setNote("");
        this.setIdMezzo(id_mezzo);
        this.setIdOperatore(id_operatore);

        // The execution time is the moment this object is built, not the moment it is sent.
        this.setDataEsecuzione(Common.Date_ToJsonFormat(new Date()));

        this.setIdTipoEsito(esito.id);
        // -1 keeps motivation and report type out of the JSON until a caller sets a positive
        // value.
        this.setIdTipoMotivazione(-1);
        this.setIdTipoSegnalazione(-1);
        // Exactly one of IdMissioniScheda and IdMissione is filled here. For example, a mission
        // whose getId() is 0 and getId_missione() is 42 serialises with idMissione 42 and no
        // IdMissioniScheda.
        if (missioneInfo.getId() > 0) {
            this.setIdMissioniScheda(missioneInfo.getId());
        } else {
            this.setIdMissione(missioneInfo.getId_missione());
        }
        // The executed-sheet id is copied only when positive; otherwise it stays 0 and is omitted.
        if (missioneInfo.getId_schedaEseguito() > 0) {
            this.setIdMissioniSchedaEseguito(missioneInfo.getId_schedaEseguito());
        }
        this.setCodiceDispositivo(codiceDispositivo);
    }

    public Boolean getAttivitaExtra() {
        return this.AttivitaExtra;
    }

    public void setAttivitaExtra(Boolean AttivitaExtra) {
        this.AttivitaExtra = AttivitaExtra;
    }

    public void setCodiceDispositivo(String CodiceDispositivo) {
        this.CodiceDispositivo = CodiceDispositivo;
    }

    public int getIdTipoMotivazione() {
        return IdTipoMotivazione;
    }

    public void setIdTipoMotivazione(int IdTipoMotivazione) {
        this.IdTipoMotivazione = IdTipoMotivazione;
    }

    public void setDescrizione(String Descrizione) {
        this.Descrizione = Descrizione;

    }

    public String getDescrizione() {
        return this.Descrizione;

    }

    public String getCodiceDispositivo() {
        return this.CodiceDispositivo;
    }


    /**
     * Debug text only: it leaves out lat, lng, IdMezzo, IdMissione, the objective, the executed
     * sheet and DeviceID.
     */
    @Override
    public String toString() {
        return "ClassPojo [" +
                "AttivitaExtra = " + AttivitaExtra
                + ", IdOperatore = " + IdOperatore
                + ", CampiRegistrazione = " + CampiRegistrazione
                + ", DataEsecuzione = " + DataEsecuzione
                + ", Note = " + Note + ", IdMissioniScheda = "
                + IdMissioniScheda
                + ", IdTipoSegnalazione = " + IdTipoSegnalazione
                + ", IdTipoEsito = " + IdTipoEsito
                + ", Id = " + Id
                + ", CodiceDispositivo = " + CodiceDispositivo
                + ", IdTipoMotivazione = " + IdTipoMotivazione + "]";

    }


    public JSONObject getJsonObject() {

        JSONObject external = new JSONObject();
        try {

            // Extra activities are identified by IdObiettivo and all others by Id, which is
            // written even when it is 0.
            if (this.getAttivitaExtra() != null && this.getAttivitaExtra()) {
                external.put("IdObiettivo", this.getIdObiettivo());
            } else {
                external.put("Id", this.getId());
            }
            // Both mission keys appear only if a caller set both through setters, since the
            // constructor sets one. The second key is the lower-case idMissione.
            if ( this.getIdMissioniScheda() > 0) {
                external.put("IdMissioniScheda", this.getIdMissioniScheda());
            }
            if ( this.getIdMissione() > 0 ) {
                external.put("idMissione", this.getIdMissione());
            }
            // The origin type is the fixed value 7 in both serialisers.
            external.put("IdTipoOrigine", 7);
            // org.json drops a key put with a null value, so AttivitaExtra is sent only when the
            // constructor set it.
            external.put("AttivitaExtra", this.getAttivitaExtra());
            external.put("DataEsecuzione", this.getDataEsecuzione());
            external.put("CodiceDispositivo", this.getCodiceDispositivo());
            if ( this.getIdOperatore() > 0 ) {
                external.put("IdOperatore", this.getIdOperatore());
            }
            if ( this.getIdMezzo() > 0 ) {
                external.put("IdMezzo", this.getIdMezzo());
            }
            // A coordinate of exactly 0 on either axis is treated as missing, and then both are
            // left out.
            if (this.getLng() != null && this.getLat() != null && this.getLng() != 0 && this.getLat() != 0) {
                external.put("lat", this.getLat());
                external.put("lng", this.getLng());
            }

            // IdTipoEsito comes from esito.id; a non-positive outcome id is not sent.
            if (this.getIdTipoEsito() > 0) {
                external.put("IdTipoEsito", this.getIdTipoEsito());
            }
            if (this.getIdTipoMotivazione() > 0) {
                external.put("IdTipoMotivazione", this.getIdTipoMotivazione());
            }
            if (this.getIdTipoSegnalazione() > 0) {
                external.put("IdTipoSegnalazione", this.getIdTipoSegnalazione());
            }
            if (this.getIdMissioniSchedaEseguito() > 0 ) {
                external.put("IdMissioniSchedaEseguito", this.getIdMissioniSchedaEseguito());
            }
            external.put("Note", this.getNote());
            // A null or empty device id is omitted rather than sent blank.
            if (this.getDeviceID() != null && !this.getDeviceID().equals("") ) {
                external.put("DeviceID", this.getDeviceID());
            }

        } catch (Exception e) {
            // Any failure is only logged, and the partly filled object is still returned.
            Timber.d(String.format("Esito_Attivita / %s", e.getMessage()));
        }

        return external;
    }






    /**
     * Builds the alternative payload keyed by IdTronco. It sends the activity id as IdEsitoOrig
     * and the objective id as IdTronco, both unconditionally, and has no AttivitaExtra key. The
     * other guards match getJsonObject, but IdMissioniSchedaEseguito is written before the
     * motivation fields.
     */
    public JSONObject getJsonObjectTronchi() {

        JSONObject external = new JSONObject();
        try {
            external.put("IdEsitoOrig", this.getId());
            external.put("IdTronco", this.getIdObiettivo());

            if (this.getIdMissioniScheda() > 0) {
                external.put("IdMissioniScheda", this.getIdMissioniScheda());
            }
            if (this.getIdMissione() > 0) {
                external.put("idMissione", this.getIdMissione());
            }
            external.put("IdTipoOrigine", 7);
            external.put("DataEsecuzione", this.getDataEsecuzione());
            external.put("CodiceDispositivo", this.getCodiceDispositivo());

            if (this.getIdOperatore() > 0) {
                external.put("IdOperatore", this.getIdOperatore());
            }
            if (this.getIdMezzo() > 0) {
                external.put("IdMezzo", this.getIdMezzo());
            }

            if (this.getLng() != null && this.getLat() != null && this.getLng() != 0 && this.getLat() != 0) {
                external.put("lat", this.getLat());
                external.put("lng", this.getLng());
            }
            if (this.getIdTipoEsito() > 0) {
                external.put("IdTipoEsito", this.getIdTipoEsito());
            }

            if (this.getIdMissioniSchedaEseguito() > 0) {
                external.put("IdMissioniSchedaEseguito", this.getIdMissioniSchedaEseguito());
            }

            if (this.getIdTipoMotivazione() > 0) {
                external.put("IdTipoMotivazione", this.getIdTipoMotivazione());
            }
            if (this.getIdTipoSegnalazione() > 0) {
                external.put("IdTipoSegnalazione", this.getIdTipoSegnalazione());
            }
            external.put("Note", this.getNote());
            if (this.getDeviceID() != null && !this.getDeviceID().equals("")) {
                external.put("DeviceID", this.getDeviceID());
            }

        } catch (Exception e) {
            // Errors are handled as in getJsonObject: logged, with the partial object returned.
            Timber.d(String.format("getJsonObjectTronchi / %s", e.getMessage()));
        }

        return external;
    }


}
