/*
 * Edits one text or numeric column of a DBClassElement in an EditText. setElementInfo stores the
 * column and element, then loadInfo fills the field and configures it from colInfo. It makes the
 * field four lines for data type 3, switches to decimal input for type 2 and signed integers for
 * type 1, and shows or hides the required indicator. colInfo.getLength serves two purposes: for
 * non-type-2 columns it is a hard character limit with a warning toast, and for type 2 it is the
 * number of digits kept after the decimal point. The TextWatcher side enforces both on every
 * change, and getCurrentValue returns the raw text.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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

public class IesSingleTextEdit extends ConstraintLayout implements IesDynamicElement, View.OnClickListener, TextWatcher {

    //DB info
    private DBClassColumns colInfo;
    private DBClassElement element;

    //inputs
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;

    private TextView elementRequired;

    private boolean isNew;
    private int dataType;


    public IesSingleTextEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleTextEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The watcher is attached here, before any binding, and afterTextChanged reads colInfo, so
     * setElementInfo must precede any text change. The loadInfo call has no effect during
     * construction.
     */
    public void init(Context context){
        View view= LayoutInflater.from(context).inflate(R.layout.ies_single_text_edit,this,true);
        singleBoxTextInfo=view.findViewById(R.id.singleCheckedTextView);
        singleBoxInput=view.findViewById(R.id.noteText);
        singleBoxHintInfo=view.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired=view.findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired=view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);
        singleBoxInput.addTextChangedListener(this);
        //primary info
        loadInfo();
    }

    private void loadInfo(){
        if ((colInfo!=null) &(singleBoxHintInfo!=null)){
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(INVISIBLE);
            String origValue=element.getElaboratedValue(colInfo.getName(),
                    MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()),
                    colInfo.getDefaultValue());
            // The watcher is already attached, so this setText runs afterTextChanged with the new
            // colInfo. For type 2, the decimal trim can already happen here.
            singleBoxInput.setText(origValue);
            if (colInfo.getDataType()== 3) {
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);
            }
            // The click listener is attached only for read-only columns, so a tap on the
            // non-focusable field shows the read-only toast.
            if (colInfo.isReadOnly()){
                singleBoxInput.setFocusable(false);
                singleBoxInput.setOnClickListener(this);
                singleBoxInput.setTextColor(getResources().getColor(R.color.IesLightGray));
                singleBoxInput.setTypeface(null, Typeface.ITALIC);
            };

            if (colInfo.isRequired())
                singleCheckedTextViewRequired.setVisibility(VISIBLE);
            else
                singleCheckedTextViewRequired.setVisibility(GONE);
            //Setto il tipo di dato
            int cType=colInfo.getDataType();
            // Input types are set after the text, and only for types 2 and 1. Other types keep
            // whatever input type the field already has.
            if (cType== 2){
                singleBoxInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (cType== 1){
                singleBoxInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            //setto la lunghezza esatta se specificata
            if (colInfo.getLength()>0) {
                // Type 2 gets no length filter, because there the length limits decimal places
                // rather than total characters.
                if ((colInfo.getDataType()!= 2)) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(colInfo.getLength());
                    singleBoxInput.setFilters(FilterArray);
                }
            }
            //Limito i decimali
            if (colInfo.getDataType()== 2){
                // Trims the loaded value's decimals. found > 0 requires at least one character
                // before the point, so a value with no point, or with the point first, is left as
                // loaded.
                String val=singleBoxInput.getText().toString();
                int found= val.indexOf('.');
                if (found>0){
                    //conto le cifre
                    cutFloat(val, found);
                }
            }

        }
    }

    private void cutFloat(String val, int found) {
        // This keeps getLength digits after the point. For example, with val "3.14159", found 1
        // and length 2, the result is "3.14". Length 0 sets no limit, so nothing is cut.
        if ((colInfo.getLength()>0) && (found+ colInfo.getLength())<val.length()){
            // The +1 keeps the point itself in the prefix before the allowed digits.
            String cutter = val.substring(0, found + colInfo.getLength()+1);
            if (cutter.charAt(cutter.length()-1)=='.') cutter=cutter.substring(0,cutter.length()-1);
            // This setText re-enters afterTextChanged. The trimmed text passes the length test
            // there, so the recursion stops after one round.
            singleBoxInput.setText(cutter);
        }
    }

    /**
     * Stores the column, element, new flag and type, then redraws. Calling it again rebinds the
     * field.
     */
    public void setElementInfo (DBClassColumns info, DBClassElement el, boolean isNew, int columnType){
        colInfo=info;
        element=el;
        this.isNew=isNew;
        dataType=columnType;
        loadInfo();
    }

    @Override
    public void setElementRequired(boolean required){
        if (elementRequired!=null){
            elementRequired.setVisibility(required?VISIBLE:GONE);
        }
    }

    @Override
    public String getCurrentValue() {
        // Returns the text exactly as shown, with no conversion by data type.
        return singleBoxInput.getText().toString();
    }

    @Override
    public Boolean canProceed() {
        // A required column blocks progress while the field is empty; optional columns always
        // pass.
        return colInfo.isRequired()?singleBoxInput.getText().toString().length()>0:true;
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    /**
     * Reached only from the listener set for read-only columns, so it does no more than show the
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (colInfo.isReadOnly())
        {
            IesToast.ShowIesToast(getContext(),"Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String val=s.toString();
        // Shows the warning on every change while a non-type-2 value is longer than the limit. The
        // text itself is not changed here.
        if ((colInfo.getLength()>0) && (val.length()>colInfo.getLength())
                && (colInfo.getDataType()!= 2))
            IesToast.ShowIesToast(getContext(),String.format("Questo campo ha una lunghezza massima di %d valori",
                    colInfo.getLength()), Toast.LENGTH_SHORT).show();
        // For type 2, cuts extra decimals as they are typed: with length 2, "3.145" has found 1
        // and 5 - 1 = 4 > 3, so it becomes "3.14". "3.14" gives 3, which is not above 3, so it
        // stays.
        if (colInfo.getDataType()== 2){
            int found= val.indexOf('.');
            if (found>0){
                //conto le cifre
                if ((val.length()-found)>colInfo.getLength()+1) cutFloat(val, found);
            }
        }
    }
}
