/*
 * Plain data holder whose fields are all public reference types, so any can be null; it pairs ids
 * with descriptions for missione, ente esecutore and turno, and carries counts, operator and mezzi
 * text, and two Boolean anomaly flags.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.Date;

public class PianificazioniSchede {
    public Integer id_missione;
    public String desc_missione;

    public Integer id_scheda;
    public Date data;

    public Integer id_ente_esecutore;
    public String ente_esecutore_desc;

    public Integer id_turno;
    public String desc_turno;

    public String categoria;
    public Integer numero_attivita;
    public Integer num_anomalie;

    public String id_operatori;
    public String desc_operatori;
    public Boolean anomalia_operatore;

    public String desc_mezzi;
    public Boolean anomalia_mezzo;
}
