package it.ies.mdbdroid.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;

/**
 * TextView that shows Font Awesome glyphs.
 */
public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context) {
        super(context);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All constructors end here, so views built in code and views inflated from XML both get the
     * font.
     */
    private void init() {
        // In the layout editor preview the font is not loaded.
        if (!isInEditMode()) setTypeface(ResourcesCompat.getFont(getContext(), R.font.fa_solid));
    }
}
