/*
 * Menu entry view that inflates a layout with a title, a description and an optional icon text,
 * configured from namespace-less XML attributes or from setters. The disabled state is a string
 * that is non-null when disabled, and it only recolors the title.
 */
package it.ies.support.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.ies.support.R;

public class IesMore extends ConstraintLayout {

    private String title;
    /**
     * Any non-null value means disabled, including "false" from XML.
     */
    private String disabled;
    private String description;
    private String image;

    TextView textTitle;
    TextView textDescription;
    private TextView textImage;

    public interface iesMoreInterface{
        void nextClicked();
    }

    public IesMore(Context context) {
        super(context);
        init(context);
    }

    public IesMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = attrs.getAttributeValue(null, "title");
        description = attrs.getAttributeValue(null, "description");
        disabled = attrs.getAttributeValue(null, "disabled");
        image = attrs.getAttributeValue(null, "image");
        init(context);
    }

    /**
     * This constructor ignores attrs, so the view starts with empty texts and a hidden icon.
     */
    public IesMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        View customView = LayoutInflater.from(context).inflate(R.layout.ies_more_element, this,true);

        textTitle  = customView.findViewById(R.id.textTitle);
        textDescription  = customView.findViewById(R.id.textDescription);
        textImage  = customView.findViewById(R.id.textImage);

        // A missing or empty image hides the icon with GONE. setImage can make it visible again
        // later.
        if (image != null && !image.equals("")) {
            textImage.setText(image);
        }else{
            textImage.setVisibility(View.GONE);
        }

        textTitle.setText(title);
        textDescription.setText(description);

        // Only the title turns grey; the description keeps its color.
        if (disabled != null){
            textTitle.setTextColor(ContextCompat.getColor(this.getContext(), R.color.IesLowGray2));
        }


    }

    public void setTitle(String _title) {
        title = _title;

        if(textTitle != null)
            textTitle.setText(title);
    }

    public void setDescription(String _description) {
        description = _description;

        if(textDescription != null)
            textDescription.setText(description);
    }

    /**
     * Unlike init, this shows the icon even for an empty or null string.
     */
    public void setImage(String _image) {
        image = _image;

        if(textImage != null)
        {
            textImage.setText(image);
            textImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Re-enabling sets Black, not the layout's original title color. A null Boolean throws when
     * unboxed.
     */
    public void setDisabled(Boolean _disabled) {

        disabled =  _disabled ? "true" : null;

        if ( _disabled) {
            textTitle.setTextColor(ContextCompat.getColor(this.getContext(), R.color.IesLowGray2));
        }else {
            textTitle.setTextColor(ContextCompat.getColor(this.getContext(), R.color.Black));
        }
    }

    /**
     * Passing false leaves any lock icon already set in place.
     */
    public void setAdminIcon(boolean value) {
        if(value) {
            textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_solid,0 , 0,0);
        }
    }

}
