/*
 * Edits one date or time column of a DBClassElement. The value is kept as a string in
 * originalValue, and printDateValue derives the displayed text from it according to the column
 * data type. A tap does not edit in place: onClick turns the string into a Date and hands it, with
 * the view tag and data type, to the singleDateEditInterface host, which is expected to return the
 * chosen moment through setDate. Flow: setElementInfo, then loadInfo and printDateValue; then
 * onClick, callCalendar, setDate and printDateValue. getCurrentValue and canProceed read the
 * stored string, not the displayed text.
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
import androidx.core.content.ContextCompat;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;

import java.util.Date;

public class IesSingleDateEdit extends ConstraintLayout implements IesDynamicElement, View.OnClickListener {

    //DB info
    private DBClassColumns colInfo;
    private DBClassElement element;

    //inputs
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;

    private TextView elementRequired;

    //data
    private String originalValue;
    /**
     * Host callback that opens the picker. onClick calls it without a null check, so
     * setOnSingleDateEdit must be called before the user can tap.
     */
    private singleDateEditInterface mSingleDateEditInterface;

    public void setOnSingleDateEdit(singleDateEditInterface mSingleDateEditInterface) {
        this.mSingleDateEditInterface = mSingleDateEditInterface;
    }

    public IesSingleDateEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleDateEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleDateEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setElementRequired(boolean required) {
        if (elementRequired!=null){
            elementRequired.setVisibility(required?VISIBLE:GONE);
        }
    }

    /**
     * Besides inflating and looking up the views, this routes clicks from the input, the setDate
     * button and the whole row to onClick.
     */
    public void init(Context context){
        View view= LayoutInflater.from(context).inflate(R.layout.ies_single_date_edit,this,true);
        singleBoxTextInfo=view.findViewById(R.id.singleCheckedTextView);
        singleBoxInput=view.findViewById(R.id.noteText);
        singleBoxHintInfo=view.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired=view.findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired=view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);

        ((TextView)view.findViewById(R.id.setDate)).setOnClickListener(this);


        // The input is not focusable, so no keyboard opens and the text can only change through
        // setDate.
        singleBoxInput.setFocusable(false);
        singleBoxInput.setOnClickListener(this);
        view.setOnClickListener(this);
        //primary info
        loadInfo();
    }

    private void loadInfo(){
        if ((colInfo!=null) &(singleBoxHintInfo!=null)){
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(INVISIBLE);
            // For data types other than 4, printDateValue and canProceed call length() on this
            // string, so those columns need a non-null elaborated value or default.
            originalValue=element.getElaboratedValue(colInfo.getName(),
                    MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()),
                    colInfo.getDefaultValue());
            printDateValue();
            // Data type 3 turns the field into a fixed four-line box aligned to the top.
            if (colInfo.getDataType()== 3) {
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);
            }
            // Only the styling changes here. Taps still reach onClick, which shows the read-only
            // toast instead of calling the host.
            if (colInfo.isReadOnly()){
                singleBoxInput.setFocusable(false);
                singleBoxInput.setTextColor(ContextCompat.getColor(getContext(), R.color.IesLightGray));
                singleBoxInput.setTypeface(null, Typeface.ITALIC);
            };

            // This is the per-column required indicator, separate from the elementRequired marker
            // driven by setElementRequired.
            if (colInfo.isRequired())
                singleCheckedTextViewRequired.setVisibility(VISIBLE);
            else
                singleCheckedTextViewRequired.setVisibility(GONE);
        }
    }

    /**
     * Type 4 shows the whole string. Other types show a slice: for a 19-character value, type 5
     * shows characters 0 to 9, and any other type shows characters 11 to 18.
     */
    private void printDateValue() {
        if (colInfo.getDataType()== 4) {
            singleBoxInput.setText(originalValue);
        }
        else {
            // For types other than 4, a value of 10 characters or fewer shows as empty, though it
            // stays in originalValue.
            if (originalValue.length() > 10) {
                if (colInfo.getDataType() == 5)
                    singleBoxInput.setText(originalValue.substring(0, 10));
                else
                    singleBoxInput.setText(originalValue.substring(11));
            } else
                singleBoxInput.setText("");

        }
    }

    /**
     * Only info and el are stored. Display and picker calls take the data type from colInfo, not
     * from columnType.
     */
    public void setElementInfo (DBClassColumns info, DBClassElement el, boolean isNew, int columnType){
        colInfo=info;
        element=el;
        loadInfo();
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    /**
     * Stores the Common.get_TimeSQL form of the chosen Date, which getCurrentValue later returns,
     * and refreshes the visible slice.
     */
    public void setDate(Date data_inizio) {
        originalValue=Common.get_TimeSQL(data_inizio);
        printDateValue();
    }

    @Override
    public String getCurrentValue() {
        return originalValue;
    }

    @Override
    public Boolean canProceed() {
        // For a required column, an empty stored string blocks progress; optional columns always
        // pass.
        return colInfo.isRequired()?originalValue.length()>0:true;
    }

    @Override
    public void onClick(View v) {
        if (colInfo.isReadOnly())
        {
            IesToast.ShowIesToast(getContext(),"Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
        // The picker starts from the current stored value. The view's tag, cast to String, lets
        // the host find this field among others when it calls setDate.
        Date d1=Common.Get_Date_FromSql(originalValue);
        mSingleDateEditInterface.callCalendar(d1, (String)getTag(), colInfo.getDataType());
    }

    /**
     * Implemented by the host screen: the arguments are the start date, this view's tag and the
     * column data type.
     */
    public interface singleDateEditInterface {
        void callCalendar(Date dataCorrente,String tag, int dataType);
    }
}
