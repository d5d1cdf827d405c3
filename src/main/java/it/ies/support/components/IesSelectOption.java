/*
 * Option button view that inflates a layout with an icon image, a title, a description and a
 * button, configured from namespace-less XML attributes or from setters. init pushes the fields
 * into the views, hides the description when the system font scale is above 1.8, and paints the
 * button's background shape with the color resource. setDisabled greys the button text, the title
 * and the icon background.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.support.R;

public class IesSelectOption extends RelativeLayout {

    private Button buttonText;
    private ImageView imgIcon;
    private TextView txtTitle;
    private TextView txtDescription;
    /**
     * -1 means no icon. init sets a drawable only for a positive resource id.
     */
    private int icon = -1;
    private String title = "";
    private String description = "";
    private String tag = "TAG";
    private boolean disabled;
    private int color = R.color.White;

    public IesSelectOption(Context context) {
        super(context);
        init(context);
    }

    public IesSelectOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = attrs.getAttributeValue(null, "title");
        description = attrs.getAttributeValue(null, "description");
        // Read as a resource reference. An absent attribute keeps -1, so the layout's own image
        // stays.
        icon = attrs.getAttributeResourceValue(null, "icon", -1);
        tag = attrs.getAttributeValue(null, "tag");
        // Presence alone counts, so disabled="false" also disables.
        disabled = attrs.getAttributeValue(null, "disabled") != null;
        // Read as a plain int and used as a color resource id; the other constructors keep the
        // White default.
        color = attrs.getAttributeIntValue(null, "color", R.color.White);
        init(context);
    }

    /**
     * Ignores attrs, so the view keeps the field defaults: empty texts, no icon, White, and tag
     * "TAG".
     */
    public IesSelectOption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.ies_select_option, this,true);

        imgIcon = (ImageView) v.findViewById(R.id.imgButton);
        txtDescription = (TextView) v.findViewById(R.id.textDescription);
        txtTitle = (TextView) v.findViewById(R.id.textTtitle);
        buttonText = (Button) v.findViewById(R.id.btnText);

        buttonText.setTag(tag);

        if (icon > 0)
            imgIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));

        txtTitle.setText(title);
        txtDescription.setText(description);

        // with very large fonts the description is hidden
        Configuration configuration = getResources().getConfiguration();
        // At a font scale of 2.0 the description is removed with GONE. At exactly 1.8 it stays.
        if (configuration.fontScale > 1.8 ) {
            txtDescription.setVisibility(View.GONE);
        }

        // The cast requires the button's background to be a GradientDrawable.
        GradientDrawable d1 = (GradientDrawable)buttonText.getBackground();
        d1.setColor(ContextCompat.getColor(context, color));

        setDisabled(disabled);
    }

    public void setTitle(String value) {
        title = value;

        if(txtTitle != null)
            txtTitle.setText(title);
    }

    public void setDescription(String value) {
        description = value;

        if(txtDescription != null)
            txtDescription.setText(description);
    }

    /**
     * Unlike init, this does not check for a positive id before resolving the drawable.
     */
    public void setIcon(int value) {
        icon = value;
        if(imgIcon != null) {
            imgIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        }
    }


    public void setOnButtonClickListener(OnClickListener listener)
    {
            buttonText.setOnClickListener(listener);
    }

    /**
     * Only the disabled branch changes colors, so passing false later keeps the grey. Clicks still
     * reach the listener either way.
     */
    public void setDisabled(boolean _disabled)
    {
        disabled = _disabled;
        if (disabled)
        {
            buttonText.setTextColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
            imgIcon.setBackgroundColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
            txtTitle.setTextColor(ContextCompat.getColor(this.getContext(),  R.color.IesLowGray2));
        }

    }

    public boolean isDisabled()
    {
        return disabled;
    }
}
