/*
 * Custom row view showing a peripheral's title, image and status text. Each setter stores its
 * value and calls loadInfo, which returns early until init has inflated the layout. After that,
 * each call redraws every view from the fields. Status text is "Abilitato" or "Disabilitato" from
 * isActive, or "Non disponibile" when disabled, plus an optional " (Predefinita)" suffix.
 */
package it.ies.droid.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.ies.droid.R;

public class IesPeriferica extends ConstraintLayout implements CompoundButton.OnCheckedChangeListener {
    private String title;
    private String description;
    private Drawable drawable;

    private boolean disabled;
    /**
     * Read only inside loadInfo, so setPredefinita shows its effect on the next redraw.
     */
    private boolean isPredefinita;
    private boolean isActive;

    /**
     * These stay null until init runs, and loadInfo uses textTitle as its marker for that.
     */
    TextView textTitle;
    TextView textDescription;
    ImageView imageElement;
    private ImageView switchSlide;

    public IesPeriferica(Context context) { super(context); init(context);}

    /**
     * Attributes are read with a null namespace, so the XML uses plain names such as title,
     * disabled, active and image. Only the exact text "true" turns disabled or active on. The
     * setters run before init, so their loadInfo calls return early and init does the first real
     * redraw.
     */
    public IesPeriferica(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setTitle(attributeSet.getAttributeValue(null, "title"));
        setDescription(attributeSet.getAttributeValue(null, "description"));
        String disabled = attributeSet.getAttributeValue(null, "disabled");
        String active = attributeSet.getAttributeValue(null, "active");
        setDisabled((disabled == null ? "false" : disabled).equals("true"));
        setSlide("true".equals(active));

        String drawable = attributeSet.getAttributeValue(null, "image");

        // The image attribute is a drawable resource name, resolved to an id in the app's package.
        int drawableRes = getResources().getIdentifier(drawable, "drawable", context.getPackageName());
        setImage(ContextCompat.getDrawable(getContext(), drawableRes));

        init(context);
    }

    /**
     * Changes only the stored state and status text; the switch image is set separately through
     * setSlideDrawable.
     */
    public void setSlide(boolean f) {
        this.isActive = f;
        loadInfo();
    }

    public void setImage(Drawable drawable) {
        this.drawable = drawable;
        loadInfo();
    }

    public void setDisabled(boolean drawable) {
        this.disabled = drawable;
        loadInfo();
    }

    public boolean isDisabled(){
        return disabled;
    }

    public void setDescription(String description) {
        this.description = description;

        loadInfo();
    }

    public void setTitle(String title) {
        this.title = title;

        loadInfo();
    }

    /**
     * This constructor reads no attributes, so all text stays null and flags stay false.
     */
    public IesPeriferica(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this view itself (attach true), so the children become its own.
        View constraintLayout = inflater.inflate(R.layout.ies_periferica_element, this, true);
        textTitle = (TextView) constraintLayout.findViewById(R.id.textTitle);
        textDescription = (TextView) constraintLayout.findViewById(R.id.textDescription);
        imageElement = (ImageView) constraintLayout.findViewById(R.id.imageElement);
        switchSlide = (ImageView) constraintLayout.findViewById(R.id.switchSlide);

        // loadInfo runs right after and sets IesLightGray on a disabled title, so this color is
        // replaced.
        if(disabled) {
            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.IesLowGray));
        }

        loadInfo();
    }

    public void loadInfo() {
        if(textTitle == null) return;
        textTitle.setText(title);
        // The status text below overwrites this, so the description field does not show once
        // loadInfo finishes.
        textDescription.setText(description);
        imageElement.setImageDrawable(drawable);

        textDescription.setText(isActive ? "Abilitato" : "Disabilitato");

        // Disabling turns off all four child views and forces "Non disponibile"; this branch never
        // turns them back on.
        if(disabled) {
            textTitle.setEnabled(false);
            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.IesLightGray));
            textDescription.setEnabled(false);
            textDescription.setText("Non disponibile");
            imageElement.setEnabled(false);
            switchSlide.setEnabled(false);
        }
        else {
            textDescription.setText(!isActive ? "Disabilitato" : "Abilitato");
        }

        // Every redraw sets the text fresh first, so the suffix is added only once per call.
        if(isPredefinita)
            textDescription.append(" (Predefinita)");
    }

    /**
     * Updates only the status text from isChecked; isActive is not changed, so a later loadInfo
     * shows the stored state again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!disabled) {
            textDescription.setText(isChecked ? "Abilitato" : "Disabilitato");
        }
        else {
            textDescription.setText("Non disponibile");
        }
    }

    /**
     * Takes a drawable resource id; a call before init is ignored.
     */
    public void setSlideDrawable(int drawable) {
        if(switchSlide != null) {
            switchSlide.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
        }
    }

    public void setPredefinita(boolean predefinita) {
        isPredefinita = predefinita;
    }
}
