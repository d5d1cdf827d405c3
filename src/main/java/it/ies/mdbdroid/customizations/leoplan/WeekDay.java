/*
 * Holds a Date, day number and two descriptions in package-private fields.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.Date;

public class WeekDay {
    Date date;
    String descrizione;
    Integer dayNum;
    String descrizioneBreve;
}
