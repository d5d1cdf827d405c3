/*
 * Contract made only of getters, with no setters, for a record that carries device, service,
 * customer and contract identifiers, dates, status and error details, notes, attached file names,
 * category values and address fields. getPosizione is the one getter that takes an argument, a
 * String, and it returns an android Location.
 */
package it.ies.support.Interface;

import android.location.Location;

import java.util.List;

public interface Elementi_Segnalazione
{
    String getID_Dispositivo();
    String getTipoServizio();
    Integer getID_Servizio();
    String getDataInserimento();
    String getIdCliente();
	String getIdContratto();
    int getID();
    String getDataEsecuzione();
    String getDatiSegnalazione();
    String getDescStato();
    boolean getUploaded();
    String getDescErrore();
    Location getPosizione(String tipo);
    boolean getErrore();
    String getNote();
    List<String> getFileAllegati();
    int getIdTipologia();
    Integer getIdCategoria();
    List<String> getValoriRapidi();
    String getCivico_intervento();
    String getCodeComune();
    String getDenominazione();
    String getCodeVia();
    String getCodice_Letto();

}
