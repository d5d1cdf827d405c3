/*
 * Shows one database column as a tappable check row bound to a DBClassColumns description and a
 * DBClassElement record. The constructors inflate the layout, but loadInfo does nothing until
 * setElementInfo supplies the column and element, and onClick reads colInfo, so setElementInfo has
 * to come before the first tap. The stored value, read as text through getElaboratedValue, sets
 * the checked state, and getCurrentValue turns that state back into "TRUE" or "FALSE". Taps toggle
 * the state unless the column is read-only, in which case only a short toast appears.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.components.IesToast;

public class IesSingleCheckBox extends ConstraintLayout implements IesDynamicElement, View.OnClickListener {

    //DB info
    private DBClassColumns colInfo;
    private DBClassElement element;

    //inputs
    private CheckedTextView singleBoxTextInfo;
    private TextView singleBoxHintInfo;
    private boolean isNew;

    private TextView elementRequired;


    public IesSingleCheckBox(Context context) {
        super(context);
        init(context);
    }

    public IesSingleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this view, looks up the child views and hides the required marker
     * by default. The loadInfo call here has no effect during construction, because colInfo is
     * still null then.
     */
    public void init(Context context){
        View view= LayoutInflater.from(context).inflate(R.layout.ies_single_check_box,this,true);
        singleBoxTextInfo=view.findViewById(R.id.singleCheckedTextView);
        singleBoxHintInfo=view.findViewById(R.id.singleHintCheckedTextView);
        singleBoxTextInfo.setOnClickListener(this);
        elementRequired=view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);
        //primary info
        loadInfo();
    }

    private void loadInfo(){
        // Both operands of the non-short-circuit & are always evaluated, which is harmless here
        // since each is only a null test.
        if ((colInfo!=null) &(singleBoxHintInfo!=null)){
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());
            // INVISIBLE rather than GONE hides a hint that would only repeat the label while
            // keeping its space in the layout.
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(INVISIBLE);
            // Only the exact, case-sensitive string "TRUE" checks the box. Any other text, or
            // null, leaves it unchecked, so "true" or "1" show as unchecked.
            String origValue=element.getElaboratedValue(colInfo.getName(),
                    MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()),
                    colInfo.getDefaultValue());
            if (origValue!=null) {
                singleBoxTextInfo.setChecked(origValue.equals("TRUE"));
            }
            else singleBoxTextInfo.setChecked(false);
            // The click listener is already attached in init, so taps on a read-only row still
            // reach onClick and produce the toast instead of a toggle. The grey italic text only
            // signals the state.
            if (colInfo.isReadOnly()){
                singleBoxTextInfo.setOnClickListener(this);
                singleBoxTextInfo.setFocusable(false);
                singleBoxTextInfo.setTextColor(getResources().getColor(R.color.IesLightGray));
                singleBoxTextInfo.setTypeface(null, Typeface.ITALIC);
            }
        }
    }

    /**
     * Can be called again to rebind the view to another column or element, since loadInfo rereads
     * everything from the new pair.
     */
    public void setElementInfo (DBClassColumns info, DBClassElement el, boolean isNew){
        colInfo=info;
        element=el;
        this.isNew=isNew;
        loadInfo();
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    @Override
    public String getCurrentValue()
    {
        // Produces the same two strings that loadInfo accepts, so a value written back and
        // reloaded keeps its state.
        return singleBoxTextInfo.isChecked()?"TRUE":"FALSE";
    }

    /**
     * Always passes, because a check box has no empty state to reject.
     */
    @Override
    public Boolean canProceed() {
        return true;
    }

    /**
     * Controls only the separate elementRequired marker, independently of colInfo.isRequired.
     */
    @Override
    public void setElementRequired(boolean required) {
        if (elementRequired!=null){
            elementRequired.setVisibility(required?VISIBLE:GONE);
        }
    }
    @Override
    public void onClick(View v) {
        if (colInfo.isReadOnly())
        {
            IesToast.ShowIesToast(getContext(),"Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
        singleBoxTextInfo.setChecked(!singleBoxTextInfo.isChecked());
    }
}
