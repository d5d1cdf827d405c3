/*
 * Groups one WeekDay with its list of PianificazioniSchede records.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.List;

public class PianificazioniInfo {
    public WeekDay weekDay;
    public List<PianificazioniSchede> schede;
}
