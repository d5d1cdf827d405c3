/*
 * Represents one downloadable dataset as a selectable list entry through IIdDescrizioneCheckbox:
 * the tag serves as both unique id and id, and the title as description. Selection starts false
 * and changes only through setSetSelected. The long description reports the last download time, or
 * a fixed never text when lastSync is null.
 */
package it.ies.mdbdroid.components;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncDataInfo implements IIdDescrizioneCheckbox {

    private String title;
    private Date lastSync;
    private String tag;
    private boolean selected;

    public SyncDataInfo(String title, String tag, Date lastSync) {
        this.title = title;
        this.tag = tag;
        this.lastSync = lastSync;
        selected = false;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public Date getLastSync() {
        return lastSync;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId() {
        return tag;
    }

    public String getId() {
        return tag;
    }

    @Override
    public String getDescription() {
        return title;
    }

    @Override
    public String getLongDescription() {
        if (lastSync!=null) {
            // The pattern gives a two-digit day and month, a four-digit year and a 24-hour time,
            // joined as dd.MM.yyyy HH:mm.
            SimpleDateFormat sdt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return String.format("Ultimo scarico %s", sdt.format(lastSync));
        }
        return "Ultimo scarico mai";
    }

    @Override
    public void setSetSelected(boolean selected) {
        this.selected = selected;
    }
}
