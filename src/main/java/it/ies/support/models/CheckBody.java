/*
 * Request body for a check record, linking a user's operator and a vehicle to a device code, a
 * date string and numeric mode and origin IDs.
 */
package it.ies.support.models;

import java.io.Serializable;

public class CheckBody implements Serializable {

    public Integer id_operatore;
    public Integer id_mezzo;
    public String codice_dispositivo;
    public Integer id_tipo_modalita;
    public Integer id_tipo_origine;
    public String data;


    public CheckBody() {
    }

    /**
     * user and mezzo must not be null, and id_operatore stays null when the user has no operatore
     * attached.
     */
    public CheckBody(User user, Mezzo mezzo,String data,String codice_dispositivo,int checkIn,int originePIA) {

        this.id_operatore = user.operatore != null? user.operatore.ID: null;
        this.id_mezzo = mezzo.ID;
        this.codice_dispositivo = codice_dispositivo;
        this.id_tipo_modalita = checkIn;
        this.id_tipo_origine = originePIA;
        this.data = data;

    }
}
