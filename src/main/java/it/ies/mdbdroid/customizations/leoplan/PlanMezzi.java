/*
 * Data holder for one entry with id, descrizione, targa and category, two assignment flags, and a
 * list of SchedeInfo under altre_schede.
 */
package it.ies.mdbdroid.customizations.leoplan;

import it.ies.mdbdroid.customizations.taski.SchedeInfo;

import java.util.List;

public class PlanMezzi {
    public Integer id;
    public String descrizione;
    public String targa;
    public String desc_categoria;
    public Boolean assegnato_scheda;
    public Boolean assegnato_altre_schede;
    public List<SchedeInfo> altre_schede;

}
