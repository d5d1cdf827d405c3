/*
 * Compound view that inflates a layout holding a button container and fills it from a map of tag
 * to title. Every button gets an equal weight and the same click listener.
 */
package it.ies.support.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.ies.support.R;

import java.util.HashMap;
import java.util.Set;

public class IesBottomButtons extends LinearLayout {

    private Context ctx;

    private LinearLayout buttonsLayout;

    /**
     * This constructor is used when the view is built from code.
     */
    public IesBottomButtons(Context context) {
        super(context);
        init(context);
    }

    public IesBottomButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public IesBottomButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        View customView = LayoutInflater.from(ctx).inflate(R.layout.ies_bottom_button, this,true);

        buttonsLayout = customView.findViewById(R.id.buttonsLayout);

    }

    /**
     * Each key becomes a button's tag and each value its label, so one listener can tell buttons
     * apart with getTag(). Buttons follow HashMap iteration order, not insertion order.
     */
    public void addButtons(HashMap<String,String> buttonsMap, View.OnClickListener listener)
    {
        Set keys = buttonsMap.keySet();

        // Each button's weight is 1/n, for example 0.25 for four keys. An empty map gives 1/0 =
        // Infinity, but then no button is added.
        float parts = (float)(1.0 / keys.size());

        // One LayoutParams object is shared by all buttons. Width 0 lets the weights split the
        // space.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParam.weight = parts;

        for (Object key : keys) {
            String tagButton = (String) key;
            String tTitle = (String) buttonsMap.get(key);

            Button btn =  new Button(ctx, null, android.R.attr.borderlessButtonStyle);
            btn.setLayoutParams(layoutParam);
            btn.setTag(tagButton);
            btn.setText(tTitle);
            btn.setOnClickListener(listener);

            // Buttons are appended, so a second call adds to those already there, and each batch's
            // weights are computed on its own.
            buttonsLayout.addView(btn);
        }

    }
}
