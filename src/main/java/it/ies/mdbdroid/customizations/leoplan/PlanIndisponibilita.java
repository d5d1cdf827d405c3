/*
 * Data holder whose fields can all be null: start and end Dates, seven two-letter Boolean flags mo
 * through su, all_day, separation and recurrence_exception_expr.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.Date;

public class PlanIndisponibilita {
    public Integer id;
    public Integer separation;
    public Boolean we;
    public Integer id_evento;
    public Boolean th;
    public Boolean fr;
    public String recurrence_exception_expr;
    public String description;
    public Date start_date;
    public Date end_date;
    public Integer id_tipo;
    public Boolean tu;
    public Boolean mo;
    public Boolean sa;
    public Boolean su;
    public Boolean all_day;
}
