/*
 * Relative layout that inflates a single-object layout into itself. Its click handler sends a back
 * press to the hosting Activity.
 */
package it.ies.support.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import it.ies.support.R;

public class IesPopover extends RelativeLayout implements View.OnClickListener {

    private final LayoutInflater mInflater;

    public IesPopover(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    public IesPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        loadViews();

    }

    public IesPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    private void loadViews() {
        this.mInflater.inflate(R.layout.ies_single_oggetto,this);
    }

    /**
     * Runs only where this object is set as a listener. It does nothing unless the root view's
     * context is an Activity.
     */
    @Override
    public void onClick(View v) {
        if(getRootView().getContext() instanceof Activity) {
            ((Activity)(getRootView().getContext())).onBackPressed();
        }
    }
}
