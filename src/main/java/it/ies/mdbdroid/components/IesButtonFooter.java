package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import it.ies.mdbdroid.R;

/**
 * OK / Cancel bar at the bottom of a form.
 */
public class IesButtonFooter extends LinearLayout {

    public interface IesBottonButtonWatcher {
        void okButtonClicked();

        void cancelButtonClicked(int currentOtherTab);
    }

    private Button ok, cancel;
    private IesBottonButtonWatcher watcher;

    public IesButtonFooter(Context context) {
        super(context);
        init(context);
    }

    public IesButtonFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesButtonFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ies_mdb_button_footer, this, true);
        ok = findViewById(R.id.buttonFooterOk);
        cancel = findViewById(R.id.buttonFooterCancel);
        ok.setOnClickListener(v -> {
            // Clicks made before a watcher is set are ignored.
            if (watcher != null) watcher.okButtonClicked();
        });
        cancel.setOnClickListener(v -> {
            // Cancel always reports tab 0; this footer keeps no tab of its own.
            if (watcher != null) watcher.cancelButtonClicked(0);
        });
    }

    public void setTextButton(String okText, String cancelText) {
        ok.setText(okText);
        cancel.setText(cancelText);
    }

    public void setIesBottonButtonWatcher(IesBottonButtonWatcher w) {
        watcher = w;
    }

    public void DisableButton() {
        // Only OK is disabled. Cancel stays usable, and nothing in this class enables OK again.
        ok.setEnabled(false);
    }
}
