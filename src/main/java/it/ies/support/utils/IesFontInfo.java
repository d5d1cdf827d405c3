/*
 * Picks an icon font and a one-character glyph string from a descriptor of the form name#U+hex. It
 * falls back to the iessa font and a default glyph when the descriptor is null or has no
 * separator.
 */
package it.ies.support.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

public class IesFontInfo {

    /**
     * #U+0000
     */

    private Typeface font;
    private String code =  new String(Character.toChars(Integer.parseInt("E97c",16)));

    public IesFontInfo(Context ctx, String info){

        if(info == null){

            font = ResourcesCompat.getFont(ctx,R.font.iessa);

        }else {

            // split takes a regex, so "#U+" matches # followed by one or more U and leaves the
            // plus in the second part. For "x#U+41" the parts are "x" and "+41"; parseInt accepts
            // the sign and gives 65, the glyph A, with fa_solid because "x" lacks iessa. Non-hex
            // text throws NumberFormatException.
            String[] parts = info.split("#U+");

            if(parts.length < 2){

                font = ResourcesCompat.getFont(ctx, R.font.iessa);

            }else{

                if(parts[0].contains("iessa")){

                    font = ResourcesCompat.getFont(ctx, R.font.iessa);

                }else{

                    font = ResourcesCompat.getFont(ctx, R.font.fa_solid);
                }

                int unicode = Integer.parseInt(parts[1],16);
                code = new String(Character.toChars(unicode));

            }
        }
    }

    public Typeface getFont() {

        return font;
    }

    public void setFont(Typeface font) {

        this.font = font;
    }

    public String getCode() {

        return code;
    }

    public void setCode(String code) {

        this.code = code;
    }
}
