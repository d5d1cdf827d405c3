/*
 * Wraps a description and a selection flag for the IIdDescrizioneCheckbox interface. The
 * description serves as the unique id and as both descriptions, so two items with the same text
 * share one id.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

public class TipologiaMissioneInfo implements IIdDescrizioneCheckbox {

    public TipologiaMissioneInfo(String descrizione, boolean selected) {
        this.descrizione = descrizione;
        this.selected = selected;
    }

    private String descrizione;
    /**
     * Public, and also set through setSetSelected.
     */
    public boolean selected;

    @Override
    public boolean getSelected() {
        return this.selected;
    }

    @Override
    public String getUniqueId() {
        return this.descrizione;
    }

    @Override
    public String getDescription() {
        return this.descrizione;
    }

    @Override
    public String getLongDescription() {
        return this.descrizione;
    }

    @Override
    public void setSetSelected(boolean selected) {
        this.selected=selected;
    }
}
