/*
 * Frame container whose only behavior is inflating the list fragment layout into itself. All three
 * constructors keep the inflater and run the same inflation.
 */
package it.ies.support.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import it.ies.support.R;

public class IesLista extends FrameLayout {

    private final LayoutInflater mInflater;

    public IesLista(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    public IesLista(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        loadViews();

    }

    public IesLista(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    private void loadViews() {
        // Using this as the root attaches the layout's views as children of this frame.
        this.mInflater.inflate(R.layout.fragment_lista,this);
    }

}
