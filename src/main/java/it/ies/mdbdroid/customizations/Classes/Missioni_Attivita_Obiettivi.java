/*
 * Serializable summary of a mission's activities and objectives: date, type, name, operator and
 * vehicle lists, counts and completion percentage.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Missioni_Attivita_Obiettivi implements Serializable {

    public Date data;
    public Integer id_missioni_tipi, id_ente_rendicontazione;
    /**
     * Private, and reached only through the accessors below.
     */
    private Integer id_missione, id;
    public String nome, descrizione_categoria;
    private String Tipo_Turno;
    public Integer numero_obiettivi, numero_attivita, fatte, pianificata, percentuale_completamento;
    public List<String> mezziS = new ArrayList<>();
    public List<String> operatoriS = new ArrayList<>();
    public String valori_rapidi;

    public void setTipo_Turno(String tipo_Turno){
        Tipo_Turno = tipo_Turno;
    }
    public String Get_Tipo_Turno(){
        return (Tipo_Turno == null) ? null : Tipo_Turno;
    }

    /**
     * The record's own id is exposed as the id of the mission sheets table, and id_missione as the
     * id of the mission table; the names differ from the fields, so use these accessors.
     */
    public void Set_id_Tabella_Missioni_Schede(Integer id){
        this.id = id;
    }
    public Integer Get_id_Tabella_Missioni_Schede(){
        return id;
    }

    public Integer Get_id_Tabella_Missioni(){
        return id_missione;
    }
    public void Set_id_Tabella_Missioni(Integer id_missione){
        this.id_missione = id_missione;
    }
}
