/*
 * Data holder pairing an id and descrizione with a colore string.
 */
package it.ies.mdbdroid.customizations.leoplan;

public class PlanTipoAnomalie {
    public Integer id;
    public String descrizione;
    public String colore;
}
