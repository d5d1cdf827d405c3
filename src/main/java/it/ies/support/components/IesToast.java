/*
 * Builds a Toast for the given text, keeping at most one line break. Below API level 30 it also
 * tints the toast background with the app's toast colour and makes the message white. The toast is
 * returned without being shown, so the caller must call show().
 */
package it.ies.support.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.ies.support.R;

public class IesToast {

    public static Toast ShowIesToast(Context context, String text,int duration ) {

        // Removing every separator shortens the text by one character per occurrence, so the
        // length difference counts them: "a\nb\nc" gives 5 - 3 = 2.
        int riReturns = text.length() - text.replaceAll(System.getProperty("line.separator") , "").length() ;

        // keep only the first line break, drop the following ones
        if(riReturns>1){
            // The +1 keeps the first separator inside part1: for "a\nb\nc", part1 is "a\n", part2
            // "b\nc" becomes "bc", giving "a\nbc".
            int firstReturn = text.indexOf(System.getProperty("line.separator")) +1;
            String part1 = text.substring(0,firstReturn);
            String part2= text.substring(firstReturn);

            part2 = part2.replaceAll(System.getProperty("line.separator") , "");

            text = part1 + part2 ;
        }

        Toast toast = Toast.makeText(context,text,duration);
        // From API 30 a plain text toast's getView returns null, so this styling only applies on
        // older systems.
        if(Build.VERSION.SDK_INT<30) {
            View toastView = toast.getView();
            if (toastView != null) {
                toastView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.toastBackground), PorterDuff.Mode.SRC_IN);
                toastView.getBackground().setAlpha(254);
                toastView.setAlpha(1);

                TextView textMessage = toastView.findViewById(android.R.id.message);
                textMessage.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
        return toast;
    }
}
