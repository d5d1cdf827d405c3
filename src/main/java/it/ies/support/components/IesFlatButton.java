/*
 * Compound button that inflates a layout with a button, an icon text and a description text,
 * configured from XML attributes read without a namespace (title, icon, tag, disabled, color).
 * init copies those values into the views, paints the button's background shape with the color
 * resource, and captures the default text colors so setDisabled can restore them. The setters
 * update both the field and, once it is inflated, the view.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.support.R;

public class IesFlatButton extends RelativeLayout {

    private Button buttonText;
    private TextView txtIcon;
    private TextView txtDesc;
    /**
     * These defaults hold only for the one- and three-argument constructors. The attribute
     * constructor replaces them with null when an attribute is absent.
     */
    private String icon = "";
    private String title = "";
    private String tag = "TAG";
    private boolean disabled;
    private int color = R.color.White;
    private ColorStateList buttonTextColors;
    private ColorStateList iconColors;
    private ColorStateList descColors;

    public IesFlatButton(Context context) {
        super(context);
        init(context);
    }

    public IesFlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = attrs.getAttributeValue(null, "title");
        icon = attrs.getAttributeValue(null, "icon");
        tag = attrs.getAttributeValue(null, "tag");
        // Only presence is tested, so any value, even "false", disables the button.
        disabled = attrs.getAttributeValue(null, "disabled") != null;
        // The color attribute is read as a plain integer and then used in init as a color resource
        // id.
        color = attrs.getAttributeIntValue(null, "color", R.color.White);

        init(context);
    }

    /**
     * With this constructor and the single-argument one, color keeps its default R.color.White.
     */
    public IesFlatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Must run after the fields are set, because it pushes them into the views. The cast below
     * requires the button's background to be a GradientDrawable.
     */
    public void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.ies_flat_button, this,true);

        txtIcon = (TextView) v.findViewById(R.id.textImage);
        txtDesc = (TextView) v.findViewById(R.id.textButton);
        buttonText = (Button) v.findViewById(R.id.btnFlat);

        buttonText.setTag(tag);

        txtIcon.setText(icon);
        txtDesc.setText(title);

        GradientDrawable d1 = (GradientDrawable)buttonText.getBackground();
        d1.setColor(ContextCompat.getColor(context, color));

        // The enabled colors are captured before setDisabled runs. Capturing them afterward would
        // store the grey and lose the originals.
        buttonTextColors = buttonText.getTextColors();
        iconColors = txtIcon.getTextColors();
        descColors = txtDesc.getTextColors();

        setDisabled(disabled);
    }

    public void setTitle(String value) {
        title = value;

        if(txtDesc != null)
            txtDesc.setText(title);
    }

    public void setIcon(String value) {
        icon = value;
        if(txtIcon != null)
            txtIcon.setText(icon);
    }


    public void setOnButtonClickListener(OnClickListener listener)
    {
            // The listener goes on the inner button. The tag set in init lets a shared listener
            // identify it.
            buttonText.setOnClickListener(listener);
    }

    /**
     * Only greys the texts out: clicks still reach the listener, and passing false brings the
     * colors back.
     */
    public void setDisabled(boolean _disabled)
    {
        disabled = _disabled;
        if (!disabled)
        {
            buttonText.setTextColor(buttonTextColors);
            txtIcon.setTextColor(iconColors);
            txtDesc.setTextColor(descColors);
        }
        else
        {
            buttonText.setTextColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
            txtIcon.setTextColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
            txtDesc.setTextColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
        }
    }

    public boolean isDisabled()
    {
        return disabled;
    }
}
