/*
 * Callback for a chosen date and time; overriding cancel is optional, since by default it does
 * nothing.
 */
package it.ies.mdbdroid.components.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    abstract public void onDateTimeSet(Date date);
    public void onDateTimeCancel() {};
}
