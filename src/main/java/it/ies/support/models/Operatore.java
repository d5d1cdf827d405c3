/*
 * Operator shown as a three-row list item: Titolo, Descrizione and cod_fiscale fill the rows, and
 * the logo uses the fa_solid font with a null glyph and color 0.
 */
package it.ies.support.models;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

import java.io.Serializable;

public class Operatore implements Serializable, ThreeRowElement {
    public String ID;
    public String Titolo;
    public String Descrizione;
    public String cod_fiscale;

    @Override
    public String getTitle() {
        return Titolo;
    }

    @Override
    public String getSubTitle() {
        return Descrizione;
    }

    @Override
    public String getSubSubTitle() {
        return cod_fiscale;
    }

    /**
     * ID is kept as a string and parsed on each call, so a null or non-numeric ID throws
     * NumberFormatException.
     */
    @Override
    public int getID() {
        return Integer.parseInt(ID);
    }

    @Override
    public Typeface getLogoFont(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.fa_solid);
    }

    @Override
    public String getLogo() {
        return null;
    }

    @Override
    public int getLogoColor() {
        return 0;
    }
}
