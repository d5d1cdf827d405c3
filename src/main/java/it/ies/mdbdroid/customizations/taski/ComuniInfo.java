/*
 * Holds one row of a two-column query as an item of a selectable checkbox list. The cursor
 * constructor reads id and description and starts the item selected, and the interface methods
 * hand the description and the selected flag to the list.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

public class ComuniInfo implements IIdDescrizioneCheckbox {
    public boolean selected = false;

    //region Properties
    private String id;
    public void setId(int id){

    }
    public String getId(){
        return id;
    }
    private String descrizione;

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }


    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId() {
        // The description doubles as the unique id, so two rows with the same description count as
        // one item.
        return getDescrizione();
    }


    //endregion


    //region Constructor
    public ComuniInfo(Cursor c){
        this.id           = c.getString(0);
        this.descrizione  = c.getString(1);
        this.selected     = true;
    }
    //endregion

    @Override
    public String getDescription() {
        return descrizione;
    }

    @Override
    public String getLongDescription() {
        return descrizione;
    }

    @Override
    public void setSetSelected(boolean b) {
        selected = b;
    }

}
