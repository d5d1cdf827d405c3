/*
 * Shows a labelled, non-editable text box whose value is chosen outside the view, either from a
 * lookup table or through a read action. The host binds a column description and a data element
 * with setElementInfo, which fills in the label, hint, text, required marker and read-only
 * styling. Taps on the component, the box or the options button all reach onClick. It either hands
 * the label, the current text and the view tag to the registered listener, or shows a read-only
 * toast. The host writes the choice back with setSelectedLookupInfo or setReadValue, and
 * getCurrentValue maps the shown description back to its lookup code.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.components.IesToast;

import java.util.List;

public class IesSingleTextEditLookup extends ConstraintLayout implements IesDynamicElement,View.OnClickListener {

    /**
     * Null until setOnSingleEditLookupChange is called; while it is null, taps on an editable
     * field do nothing.
     */
    private singleEditLookupInterface mSingleEditLookupInterface;
    private TextView singleBoxTextInfo;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private TextView moreOptions;
    private TextView elementRequired;
    private EditText singleBoxInput;
    private int dataType;
    private DBClassColumns colInfo;
    private DBClassElement element;
    private boolean isNew;

    public void setOnSingleEditLookupChange(singleEditLookupInterface listener){
        this.mSingleEditLookupInterface = listener;
    }

    /**
     * The elemTag argument is this view's tag, which lets one listener tell which of several
     * lookups was tapped.
     */
    public interface singleEditLookupInterface {
        void readOptionsClicked(String title, String value, String elemTag);
        void moreOptionsClicked(List<MDBHelper.LookUpTable> lookupTable, String codiceLookup, String title, String value, String elemTag);
    }

    public IesSingleTextEditLookup(Context context) {
        super(context);
        init(context);
    }

    public IesSingleTextEditLookup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleTextEditLookup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns this layout itself, so the click listener
        // set on view below covers the whole component.
        View view = inflater.inflate(R.layout.ies_single_text_edit_lookup,this,true);

        singleBoxTextInfo = view.findViewById(R.id.singleCheckedTextView);
        singleBoxInput = view.findViewById(R.id.noteText);
        singleBoxHintInfo = view.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = view.findViewById(R.id.singleCheckedTextViewRequired);

        moreOptions = view.findViewById(R.id.moreOptions);
        moreOptions.setOnClickListener(this);
        singleBoxInput.setOnClickListener(this);

        elementRequired = view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);

        view.setOnClickListener(this);
        // At construction colInfo is still null, so this call changes nothing; the views are
        // actually filled when setElementInfo runs.
        loadInfo();
    }

    private void loadInfo(){
        // Skips all work until colInfo is bound and the views are inflated.
        if (!(colInfo == null)&singleBoxHintInfo != null) {
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());
            // The element formats the stored value from the column name, the type resolved from
            // its int code and the column default.
            singleBoxInput.setText(element.getElaboratedValue(colInfo.getName(), MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getDefaultValue()));
            if (isNew&&colInfo.getInitValue()!=null&&colInfo.getInitValue().length()>0) singleBoxInput.setText(element.getElaboratedValue(colInfo.getName(), MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getDefaultValue()));
            // INVISIBLE hides a hint that only repeats the label, while keeping its space in the
            // layout.
            if (colInfo.getLabel().equals(colInfo.getDescription())) singleBoxHintInfo.setVisibility(INVISIBLE);
            // Data type code 3 gets a fixed four-line box with its text anchored at the top.
            if (colInfo.getDataType() == 3) {
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);
            }
            // The box never takes focus, so no keyboard opens. Its text changes only through
            // setSelectedLookupInfo and setReadValue, and taps go to onClick.
            singleBoxInput.setFocusable(false);

            // Read-only columns and the three marker defaults get grey italic text and a distinct
            // glyph on the options button. For <SmartCode> the button is re-enabled and the text
            // darker, because onClick still serves that marker unless the column itself is
            // read-only.
            if (colInfo.isReadOnly()||colInfo.getDefaultValue().equals("<CALSQL>")||colInfo.getDefaultValue().equals("<CAL>")||colInfo.getDefaultValue().equals("<SmartCode>")){
                moreOptions.setEnabled(false);
                singleBoxInput.setFocusable(false);
                singleBoxInput.setTextColor( getResources().getColor( R.color.IesLightGray ) );
                singleBoxInput.setTypeface(null, Typeface.ITALIC);
                if (colInfo.getDefaultValue().equals("<CALSQL>")||colInfo.getDefaultValue().equals("<CAL>")) {
                    moreOptions.setText("\uf005");
                }else if (colInfo.getDefaultValue().equals("<SmartCode>")) {
                    moreOptions.setText("\uf464");
                    moreOptions.setEnabled(true);
                    singleBoxInput.setTextColor( getResources().getColor( R.color.IesDarkGray ) );
                }else{
                    moreOptions.setText("\uf0c9");
                }
            }
            // This marker follows the column metadata; elementRequired is a separate indicator
            // that only setElementRequired changes.
            if (colInfo.isRequired()){
                singleCheckedTextViewRequired.setVisibility(VISIBLE);

            }else{
                singleCheckedTextViewRequired.setVisibility(GONE);
            }
        }
    }

    /**
     * Must run before onClick, getCurrentValue, myLookupIs or canProceed, because each of them
     * dereferences colInfo.
     */
    public void setElementInfo(DBClassColumns currentColInfo, DBClassElement activeElement, boolean newItem, int dataType){
        colInfo = currentColInfo;
        element = activeElement;
        isNew = newItem;
        this.dataType = dataType;
        loadInfo();
    }

    @Override
    public String getCurrentValue(){
        String retval = null;
        if (colInfo.getDefaultValue().equals("<SmartCode>")) {
            retval = singleBoxInput.getText().toString();
        }else{
            List<MDBHelper.LookUpTable> lookupCodes = element.getLookupTable(colInfo.getDefaultValueQuery());
            for (MDBHelper.LookUpTable to:lookupCodes) {
                if (to.getDescrizione().equals(singleBoxInput.getText().toString())) {
                    retval = to.getCodice();
                    break;
                }
            }
        }
        return retval;
    }

    @Override
    public String getCurrentElaboratedValue(){
        String retval = null;
        retval = singleBoxInput.getText().toString();
        return retval;
    }

    @Override
    public void onClick(View v) {
        // Only columns that are neither read-only nor marked <CALSQL> or <CAL> reach the listener.
        if (!colInfo.isReadOnly()&&!colInfo.getDefaultValue().equals("<CALSQL>")&&!colInfo.getDefaultValue().equals("<CAL>")) {
            if (this.mSingleEditLookupInterface != null) {
                String testo = singleBoxInput.getText().toString();
                if (colInfo.getDefaultValue().equals("<SmartCode>")) {
                    // getTag is cast to String, so a tag of any other type throws
                    // ClassCastException here.
                    this.mSingleEditLookupInterface.readOptionsClicked(colInfo.getLabel(), testo, (String) getTag());
                } else {
                    // The lookup rows are fetched again on each tap and passed along with the
                    // query key that selects them.
                    this.mSingleEditLookupInterface.moreOptionsClicked(element.getLookupTable(colInfo.getDefaultValueQuery()), colInfo.getDefaultValueQuery(), colInfo.getLabel(), testo, (String) getTag());
                }
            }
        } else {
            // Marker fields get a longer message saying the value may change only after
            // synchronizing; plain read-only columns get a short one.
            if (colInfo.getDefaultValue().equals("<CALSQL>")||colInfo.getDefaultValue().equals("<CAL>")) {
                Toast toast = IesToast.ShowIesToast(getContext(), "Campo speciale in sola lettura. Il valore potrebbe essere aggiornato solo dopo aver sincronizzato", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = IesToast.ShowIesToast(getContext(), "Valore in sola lettura", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    public String myLookupIs(){
        return colInfo.getDefaultValueQuery();
    }

    /**
     * Only the description is shown; getCurrentValue later recovers the code by matching this text
     * against the lookup rows.
     */
    public void setSelectedLookupInfo(MDBHelper.LookUpTable to){
        singleBoxInput.setText(to.getDescrizione());
    }

    public void setReadValue(String text){
        singleBoxInput.setText(text);
    }

    @Override
    public Boolean canProceed(){
        if (colInfo.isRequired()){
            return (singleBoxInput.getText().toString().length()>0);
        }else{
            return true;
        }
    }

    @Override
    public void setElementRequired(boolean required) {
        if (elementRequired!=null) elementRequired.setVisibility(required==true?VISIBLE:GONE);
    }

}
