package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Header of an inner panel: the list header plus a coloured glyph before the title.
 */
public class IesInnerHeader extends IesHeader {

    public IesInnerHeader(Context context) {
        super(context);
    }

    public IesInnerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IesInnerHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeaderProperty(boolean showBack, boolean showCount, String glyph, int color) {
        // Passing null skips the parsed underline colour; the int colour is set on the underline
        // below instead.
        setHeaderProperty(showBack, showCount, null);
        iconText.setText(glyph);
        iconText.setTextColor(color);
        iconText.setVisibility(glyph != null ? VISIBLE : GONE);
        // color is a colour value, not a resource id. The underline gets it even when the glyph is
        // hidden.
        underline.setBackgroundColor(color);
    }
}
