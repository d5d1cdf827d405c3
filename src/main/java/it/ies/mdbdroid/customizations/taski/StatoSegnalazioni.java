/*
 * Represents a report state as a selectable list item: the IIdDescrizioneCheckbox methods expose
 * the id as text, the description and a selection flag that starts false unless given. It is
 * Serializable, so it can be passed around whole.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import java.io.Serializable;

public class StatoSegnalazioni implements Serializable, IIdDescrizioneCheckbox {


    public int id;
    public String descrizione;
    public boolean selected = false;

    public StatoSegnalazioni() {
    }

    public StatoSegnalazioni(int id, String descrizione, boolean selected) {
        this.id = id;
        this.descrizione = descrizione;
        this.selected = selected;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId() {
        return String.valueOf(id);
    }


    /**
     * Returns the same text as getUniqueId.
     */
    public String getId() {
        return String.valueOf(id);
    }


    @Override
    public String getDescription() {
        return descrizione;
    }

    /**
     * The only setter for the selection flag.
     */
    @Override
    public void setSetSelected(boolean b) {
        selected = b;
    }

    @Override
    public String getLongDescription() {
        return "";
    }


}
