package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.mdbdroid.R;

/**
 * List header: back glyph, title, element count, optional subtitle and a coloured underline.
 */
public class IesHeader extends LinearLayout {

    public interface OnClickBackListener {
        void onBackClick();
    }

    protected TextView backText, iconText, titleText, countText, subText;
    protected View underline;
    private OnClickBackListener backListener;
    /**
     * It starts true, so counts show until setHeaderProperty turns them off.
     */
    private boolean countAllowed = true;

    public IesHeader(Context context) {
        super(context);
        init(context);
    }

    public IesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ies_mdb_header, this, true);
        backText = findViewById(R.id.mdbHeaderBack);
        iconText = findViewById(R.id.mdbHeaderIcon);
        titleText = findViewById(R.id.mdbHeaderTitle);
        countText = findViewById(R.id.mdbHeaderCount);
        subText = findViewById(R.id.mdbHeaderSub);
        underline = findViewById(R.id.mdbHeaderUnderline);
        backText.setOnClickListener(v -> {
            if (backListener != null) backListener.onBackClick();
        });
    }

    public void setHeaderProperty(boolean showBack, boolean showCount, String colorHex) {
        backText.setVisibility(showBack ? VISIBLE : GONE);
        // Every later SetHeaderText shows the count only when both this flag and its own showCount
        // are true.
        countAllowed = showCount;
        // A null or empty colour, or one parseColor rejects, leaves the underline colour as it
        // was.
        if (colorHex != null && !colorHex.isEmpty()) {
            try {
                underline.setBackgroundColor(Color.parseColor(colorHex));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void SetHeaderText(String title, int count, boolean showCount, String sub) {
        titleText.setText(title);
        countText.setText(String.valueOf(count));
        countText.setVisibility(showCount && countAllowed ? VISIBLE : GONE);
        subText.setText(sub);
        // An empty string still shows the subtitle; only null hides it.
        subText.setVisibility(sub != null ? VISIBLE : GONE);
    }

    public void setOnClickBackListener(OnClickBackListener listener) {
        backListener = listener;
    }
}
