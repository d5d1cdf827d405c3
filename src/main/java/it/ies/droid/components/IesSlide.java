/*
 * Custom view pairing a title and description with a Switch. Text and enabled state come from XML
 * attributes before init inflates the layout. Any change of the switch is forwarded as a click on
 * this view. Status and enabled setters post to the UI thread, so the Context must be an Activity.
 */
package it.ies.droid.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.droid.R;

public class IesSlide extends ConstraintLayout implements CompoundButton.OnCheckedChangeListener {
    private String  title;
    private String  description;
    private boolean slideEnabled;
    /**
     * Only read in init, so the switch always starts unchecked.
     */
    private boolean slideStatus = false;
    TextView textTitle;
    TextView textDescription;
    Switch switchSlide;
    private View rootLayout;
    private Context ctx;
    private iesSlideInterface iesSlideInterface;

    /**
     * Without attributes slideEnabled stays false, so the switch starts disabled, as in the
     * three-argument constructor.
     */
    public IesSlide(Context context) { super(context); init(context);}

    public IesSlide(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.title = attributeSet.getAttributeValue(null, "title");
        this.description = attributeSet.getAttributeValue(null, "description");
        String disabled = attributeSet.getAttributeValue(null, "disabled");
        // Enabled unless the disabled attribute is exactly "true"; an absent attribute leaves it
        // enabled.
        this.slideEnabled = !(disabled != null && disabled.equals("true"));

        init(context);
    }

    public IesSlide(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View constraintLayout = inflater.inflate(R.layout.ies_slide_element, this, true);
        this.ctx = context;

        textTitle = (TextView) constraintLayout.findViewById(R.id.textTitle);
        textDescription = (TextView) constraintLayout.findViewById(R.id.textDescription);
        switchSlide = (Switch) constraintLayout.findViewById(R.id.switchSlide);
        textTitle.setText(title);
        textDescription.setText(description);
        switchSlide.setEnabled(slideEnabled);

        rootLayout = constraintLayout;
        switchSlide.setChecked(slideStatus);
        // The listener is attached after setChecked, so the initial state does not fire a click.
        switchSlide.setOnCheckedChangeListener(this);
    }

    /**
     * Writes only the TextView; the title field keeps its attribute value.
     */
    public void setTitle(String title) {
        this.textTitle.setText(title);
    }

    public void setDescription(String description) {
        this.textDescription.setText(description);
    }

    /**
     * A ctx that is not an Activity throws ClassCastException. A real change of state fires
     * onCheckedChanged and so a click.
     */
    public void setSlideStatus(boolean checked) {
        ((Activity)ctx).runOnUiThread(()->{
            switchSlide.setChecked(checked);
        });
    }

    public boolean isChecked(){
        return switchSlide.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both user and programmatic toggles reach any OnClickListener set on this view; with no
        // listener, callOnClick does nothing.
        callOnClick();
    }

    public void setOnIesSlideInterface(IesSlide.iesSlideInterface iesSlideInterface) {
        this.iesSlideInterface = iesSlideInterface;
    }

    public void setDisabled(boolean disabled) {
        ((Activity)ctx).runOnUiThread(()->{
            switchSlide.setEnabled(!disabled);
        });
    }

    public interface iesSlideInterface {
        public void slideMoved(Boolean status);
    }
}
