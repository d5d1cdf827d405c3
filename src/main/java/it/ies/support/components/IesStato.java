/*
 * Status indicator that shows a text beside an icon area whose tint is chosen from a numeric state
 * code. init applies a placeholder state, and setStato builds the text from a description plus a
 * count and then picks the color.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.ies.support.R;

public class IesStato extends ConstraintLayout {

    TextView tv_text;
    LinearLayout ll_icona;

    public IesStato(Context context) {
        super(context);
        init(context);
    }

    public IesStato(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        View customView = LayoutInflater.from(context).inflate(R.layout.ies_stato, this,true);

        tv_text  = customView.findViewById(R.id.tv_text);
        ll_icona  = customView.findViewById(R.id.ll_icona);

        // State 0 falls to the default branch, so the view starts with the default color and the
        // text "--".
        setStato(0, "--", 0);
    }

    public void setText(String _text) {

        if(tv_text != null)
            tv_text.setText(_text);
    }


    /**
     * Takes a resolved color value, not a resource id, and replaces the icon area's background
     * tint.
     */
    public void setColor(int color) {
        if(ll_icona != null)
            ll_icona.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setStato(int stato, String descrizioneStato, int quantita)
    {
        String testo = descrizioneStato;
        // The count is appended only when above one: description "Open" with 3 gives "Open (3)",
        // and with 1 gives just "Open".
        if (quantita > 1)
            testo += String.format(" (%d)", quantita);

        setText( testo);

        // Codes 1, 2, 4, 5 and 6 have colors, with 2 and 4 sharing one. Any other code, such as 0
        // or 3, gets the default color, and its text built above is replaced with "--".
        switch (stato)
        {
            case 1:
                setColor(ContextCompat.getColor(this.getContext(), R.color.SemaforoVerde));
                break;
            case 2:
            case 4:
                setColor(ContextCompat.getColor(this.getContext(), R.color.SemaforoTerminato));
                break;
            case 5:
                setColor(ContextCompat.getColor(this.getContext(), R.color.SemaforoRosso));
                break;
            case 6:
                setColor(ContextCompat.getColor(this.getContext(), R.color.SemaforoGiallo));
                break;
            default:
                setColor(ContextCompat.getColor(this.getContext(), R.color.SemaforoDefault));
                setText("--");
                break;
        }
    }
}
