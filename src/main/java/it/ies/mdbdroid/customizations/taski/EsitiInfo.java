/*
 * Describes one outcome type, read from a cursor row: its id, activity type, description, display
 * color, and closed and mandatory-reason flags. Callers set template and step details afterwards.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.graphics.Color;

import java.util.List;

public class EsitiInfo {
    private Boolean Motivazioni_Obbligatorie;

    private Boolean hasMotivazione;
    private boolean hasTemplate;



    public boolean get_Chiuso() {
        return chiuso;
    }

    private boolean chiuso;
    public Integer id;
    public Integer id_tipo_attivita;
    public String descrizione;
    private String colore;
    private List<TemplatePackageInfo> templates;
    private int step_numbers;

    /**
     * Expects the columns id, id_tipo_attivita, descrizione, colore, mandatory-reason flag and
     * closed flag, in that order. An integer 1 means true and any other value false.
     */
    public EsitiInfo(Cursor c){
        this.id = c.getInt(0);
        this.id_tipo_attivita = c.getInt(1);
        this.descrizione = c.getString(2);
        this.colore = c.getString(3);
        setMotivazioni_Obbligatorie(c.getInt(4) == 1);
        this.chiuso = c.getInt(5)==1;
    }

    /**
     * Leaves colore and the boxed flags unset, so Motivazioni_Obbligatorie stays null here.
     */
    public EsitiInfo(int id, int id_tipo_attivita, String descrizione) {
        this.id = id;
        this.id_tipo_attivita = id_tipo_attivita;
        this.descrizione = descrizione;
    }

    /**
     * Parses the stored color string on each call with Color.parseColor, which throws
     * IllegalArgumentException for text it cannot parse.
     */
    public int getColore() {
        return Color.parseColor(this.colore);
    }

    /**
     * Boxed, and null until setHasMotivazione is called.
     */
    public Boolean getHasMotivazione() {
        return hasMotivazione;
    }
    public Boolean getMotivazioni_Obbligatorie() {
        return Motivazioni_Obbligatorie;
    }
    public void setMotivazioni_Obbligatorie(Boolean Motivazioni_Obbligatorie) {
        this.Motivazioni_Obbligatorie = Motivazioni_Obbligatorie;
    }


    public void setHasMotivazione(Boolean hasMotivazione) {
        this.hasMotivazione = hasMotivazione;
    }


    public void setHasTemplate(boolean hasTemplate) {
        this.hasTemplate = hasTemplate;
    }

    public boolean getHasTemplate() {
        return hasTemplate;
    }

    public void setTemplates(List<TemplatePackageInfo> templates) {
        this.templates = templates;
    }

    public List<TemplatePackageInfo> getTemplates() {
        return templates;
    }

    public void setStep_numbers(int step_numbers) {
        this.step_numbers = step_numbers;
    }

    public int getStep_numbers() {
        return step_numbers;
    }
}
