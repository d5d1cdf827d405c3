package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.mdbdroid.R;

/**
 * Element header: class glyph in its colour, title, subtitle, box text, an optional underline and
 * an optional extra icon that reports clicks.
 */
public class IesBigHeader extends LinearLayout {

    public interface bigHeaderInterface {
        void iconClicked();
    }

    private TextView iconText, titleText, subText, boxText, extraIcon;
    private View underline;
    private bigHeaderInterface listener;

    public IesBigHeader(Context context) {
        super(context);
        init(context);
    }

    public IesBigHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesBigHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ies_mdb_big_header, this, true);
        iconText = findViewById(R.id.mdbBigHeaderIcon);
        titleText = findViewById(R.id.mdbBigHeaderTitle);
        subText = findViewById(R.id.mdbBigHeaderSub);
        boxText = findViewById(R.id.mdbBigHeaderBox);
        extraIcon = findViewById(R.id.mdbBigHeaderExtra);
        underline = findViewById(R.id.mdbBigHeaderUnderline);
        // The listener is read at click time, so it can be set after init or cleared with null.
        extraIcon.setOnClickListener(v -> {
            if (listener != null) listener.iconClicked();
        });
    }

    public void SetHeaderInformation(String glyph, String colorHex, String title, String sub, String box) {
        iconText.setText(glyph);
        // A null or empty colour keeps the current text colour.
        if (colorHex != null && !colorHex.isEmpty()) {
            try {
                // parseColor throws on text it cannot read, e.g. "red1". The colour then stays
                // unchanged.
                iconText.setTextColor(Color.parseColor(colorHex));
            } catch (IllegalArgumentException ignored) {
            }
        }
        titleText.setText(title);
        subText.setText(sub);
        boxText.setText(box);
        // Only the box hides on null or empty text; the title and subtitle stay visible even when
        // empty.
        boxText.setVisibility(box == null || box.isEmpty() ? GONE : VISIBLE);
    }

    public void hide(boolean hide) {
        setVisibility(hide ? GONE : VISIBLE);
    }

    public void setOnBigHeaderInterface(bigHeaderInterface l) {
        listener = l;
    }

    public void setShowHeaderUnderline(boolean show) {
        underline.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowExtraIcon(boolean show) {
        extraIcon.setVisibility(show ? VISIBLE : GONE);
    }

    /** Takes a colour resource id. */
    public void setExtraBgIconColor(int colorResId) {
        // An id that names no colour resource throws Resources.NotFoundException here.
        extraIcon.setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }
}
