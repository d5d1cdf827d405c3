/*
 * Data holder shaped like PlanMezzi for a nome and cognome entry; altre_schede has package access,
 * unlike the public fields, so outside code cannot read it directly.
 */
package it.ies.mdbdroid.customizations.leoplan;

import it.ies.mdbdroid.customizations.taski.SchedeInfo;

import java.util.List;

public class PlanOperatori {
    public Integer id;
    public String nome;
    public String cognome;
    public String iniziali;
    public String desc_categoria;
    public Boolean assegnato_altre_schede;
    public Boolean assegnato_scheda;
    List<SchedeInfo> altre_schede;

}
