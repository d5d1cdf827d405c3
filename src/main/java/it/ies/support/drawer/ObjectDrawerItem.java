/*
 * Serializable data for one drawer row: a name, an icon, a selected flag and either a second icon
 * or a pair of colours.
 */
package it.ies.support.drawer;

import java.io.Serializable;

public class ObjectDrawerItem implements Serializable {

    public boolean selected;
    public String name;
    public int icon;
    public int void_icon;
    public int mainColor;
    public int voidColor;

    /**
     * Leaves mainColor and voidColor at 0.
     */
    public ObjectDrawerItem( int icon, String name, boolean selected, int void_icon) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.void_icon = void_icon;
    }

    /**
     * Leaves void_icon at 0.
     */
    public ObjectDrawerItem(int icon, String name, boolean selected, int mainColor, int voidColor) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.mainColor = mainColor;
        this.voidColor = voidColor;
    }

    public boolean getSelected() {
        return selected;
    }
}
