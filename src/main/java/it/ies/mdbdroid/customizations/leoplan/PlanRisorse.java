/*
 * Bundles the PlanOperatori and PlanMezzi lists with two per-scheda Integer limits.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.List;

public class PlanRisorse {
    public List<PlanOperatori> operatori;
    public List<PlanMezzi> mezzi;
    public Integer limiteOperatoriScheda;
    public Integer limiteMezziScheda;
}
