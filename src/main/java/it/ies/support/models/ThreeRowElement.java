/*
 * Contract for list items with three text rows, an integer ID, and a logo string drawn with a
 * Typeface looked up from a Context, plus a color.
 */
package it.ies.support.models;

import android.content.Context;
import android.graphics.Typeface;

public interface ThreeRowElement {
    public String getTitle();
    public String getSubTitle();
    public String getSubSubTitle();
    public int getID();
    public Typeface getLogoFont(Context ctx);
    public String getLogo();
    public int getLogoColor();
}
