/*
 * A ConstraintLayout that inflates the starting_classes layout into itself. Only the constructor
 * taking just a Context calls initControl. The two constructors that take an AttributeSet, which
 * are the ones used when the view comes from XML, call only the superclass and add no child views.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.mdbdroid.R;

public class StartingClasses  extends ConstraintLayout {

    public StartingClasses(@NonNull Context context) {
        super(context);
        initControl(context);
    }

    public StartingClasses(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StartingClasses(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initControl(@NonNull Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.starting_classes,this,true);
    }

}
