/*
 * Displays the geographic point of a DBClassElement as latitude and longitude text, and hands
 * editing to a host map screen. loadInfo, run by setElementInfo, takes the point from
 * element.getGeoLocation rather than from the column value, and uses colInfo only for the label,
 * hint and flags. A tap asks the singleGeometryEditInterface host, if one is set, to open a map
 * for the element, and the host reports the result through setGeoPoint. The point is held as a
 * Location in originalValue: getCurrentValue returns an empty string, and canProceed checks only
 * whether a Location is present.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.components.IesToast;

public class IesSingleGeometryEdit extends ConstraintLayout implements IesDynamicElement, View.OnClickListener {

    //DB info
    private DBClassColumns colInfo;
    private DBClassElement element;

    //inputs
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;

    private TextView elementRequired;

    //context
    private Context ctx;

    private boolean isNew;
    private int dataType;

    //data
    private Location originalValue;

    /**
     * Optional host callback. onClick skips it when it is null, so a tap without a listener does
     * nothing on an editable column.
     */
    private singleGeometryEditInterface singleGeometryEditInterface;

    public void setOnSingleGeometryEdit(IesSingleGeometryEdit.singleGeometryEditInterface singleGeometryEditInterface) {
        this.singleGeometryEditInterface = singleGeometryEditInterface;
    }

    private TextView setWorld;

    public IesSingleGeometryEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleGeometryEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleGeometryEdit(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Keeps the context, inflates the layout and routes clicks from the world button, the input
     * and the whole row to onClick. The input is not focusable, so it never opens a keyboard.
     */
    public void init(Context context){
        ctx=context;
        View view= LayoutInflater.from(context).inflate(R.layout.ies_single_geometry_edit,this,true);
        singleBoxTextInfo=view.findViewById(R.id.singleCheckedTextView);
        singleBoxInput=view.findViewById(R.id.noteText);
        singleBoxHintInfo=view.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired=view.findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired=view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);
        setWorld=view.findViewById(R.id.getWorld);
        setWorld.setOnClickListener(this);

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
            // The location comes from the element as a whole, not from the column named by
            // colInfo.
            originalValue=element.getGeoLocation();
            printGeoValue();
            // The read-only styling is applied to the label. The row's clicks still reach onClick,
            // which shows the toast.
            if (colInfo.isReadOnly()){
                singleBoxTextInfo.setFocusable(false);
                singleBoxTextInfo.setTextColor(getResources().getColor(R.color.IesLightGray));
                singleBoxTextInfo.setTypeface(null, Typeface.ITALIC);
            };

            if (colInfo.isRequired())
                singleCheckedTextViewRequired.setVisibility(VISIBLE);
            else
                singleCheckedTextViewRequired.setVisibility(GONE);
        }
    }

    /**
     * Formats latitude then longitude with five decimals, separated by a space: 45.123456 and
     * 9.87654 give "45.12346 9.87654". String.format uses the default locale, so the decimal
     * separator can be a comma. A null location shows as empty.
     */
    private void printGeoValue() {
        if (originalValue != null)
            singleBoxInput.setText(String.format("%.5f %.5f",originalValue.getLatitude(),originalValue.getLongitude()));
        else
            singleBoxInput.setText("");
    }

    /**
     * Stores the column, element, new flag and type, then redraws from them.
     */
    public void setElementInfo (DBClassColumns info, DBClassElement el, boolean isNew, int columnType){
        colInfo=info;
        element=el;
        this.isNew=isNew;
        dataType=columnType;
        loadInfo();
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    /**
     * Called by the host after the map returns. Passing null clears the text and makes a required
     * column fail canProceed.
     */
    public void setGeoPoint(Location location) {
        originalValue=location;
        printGeoValue();
    }

    @Override
    public String getCurrentValue() {
        return "";
    }

    @Override
    public Boolean canProceed() {
        // A required column passes only once a Location is set; optional columns always pass.
        return colInfo.isRequired()?originalValue!=null:true;
    }

    @Override
    public void onClick(View v) {
        if (colInfo.isReadOnly())
        {
            IesToast.ShowIesToast(getContext(),"Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hands over the element itself, the view tag in the colName slot and the column data
        // type, so the host can update the element and find this view again.
        if (singleGeometryEditInterface !=null)
            singleGeometryEditInterface.callMap(element,(String) getTag(), colInfo.getDataType());
    }

    public interface singleGeometryEditInterface {
        void callMap(DBClassElement geoElement, String colName, int colType);
    }
}
