/*
 * Shows one group of a database record as a vertical stack of editor widgets, one per visible
 * column, and copies the edited values back into the record. loadGroup stores the record, its
 * class, the group key and the new-entry flag, and takes that group's visible columns; buildGui
 * then adds a widget per column to stackLayout, tagged with the column name. That tag is the key
 * that getUpdatedElement, the lookup and read result setters and the date picker listener use to
 * find the widget again. Lookup, read and map requests go to the listener, whose answers return
 * through the public setters. A date request opens a picker and keeps the asking tag in
 * currentDateTag.
 */
package it.ies.mdbdroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.api.utils.OnSwipeTouchListener;
import it.ies.mdbdroid.components.IesAttachEdit;
import it.ies.mdbdroid.components.IesDynamicElement;
import it.ies.mdbdroid.components.IesSingleCheckBox;
import it.ies.mdbdroid.components.IesSingleDateEdit;
import it.ies.mdbdroid.components.IesSingleGeometryEdit;
import it.ies.mdbdroid.components.IesSingleTextEdit;
import it.ies.mdbdroid.components.IesSingleTextEditLookup;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimeListener;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimePicker;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.Date;
import java.util.List;

/**
 * Each lookup, date and geometry widget is given this fragment as its callback, so widget requests
 * arrive in the interface methods below.
 */
public class SingleGroupItemFragment extends Fragment implements IesSingleTextEditLookup.singleEditLookupInterface, IesSingleDateEdit.singleDateEditInterface, IesSingleGeometryEdit.singleGeometryEditInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "SINGLE_GROUP_FRAGMENT";

    /**
     * Set on the layout and on every widget so swipes over any widget are caught; each handler
     * only logs the direction.
     */
    OnSwipeTouchListener swipeTouchListener;
    private LinearLayout stackLayout;
    private DBClassElement singleElement;
    private List<DBClassColumns> fragmentElements;
    private DBClass classElement;
    private Object classTag;
    private boolean isNew;
    private float upX;
    private float downX;

    /**
     * Set to true by either a lookup or a read request; lookUpInfoAsked keeps the tag of the last
     * lookup request.
     */
    private boolean lookUpAsked;
    private String lookUpInfoAsked;
    /**
     * Tag of the date widget that opened the picker, or null when no picker is pending.
     */
    private String currentDateTag;
    private String mParam1;
    private String mParam2;

    private OnSingleGroupItemFragmentListener mListener;
    /**
     * One listener serves every picker opened by callCalendar.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        // The date goes only to the date editor whose tag is equal to currentDateTag.
        @Override
        public void onDateTimeSet(Date date) {
            if (currentDateTag != null) {
                int ccount = stackLayout.getChildCount();
                for (int i = 0; i < ccount; i++) {
                    View view1 = stackLayout.getChildAt(i);
                    if (view1 instanceof IesSingleDateEdit) {
                        String currentTag;
                        currentTag = (String) view1.getTag();
                        if (currentTag.equals(currentDateTag)) {
                            IesSingleDateEdit currentDate = (IesSingleDateEdit) view1;
                            currentDate.setDate(date);
                        }
                    }
                }
            }
            // Cleared after each result, so a later callback with no new callCalendar updates
            // nothing.
            currentDateTag = null;
        }

        @Override
        public void onDateTimeCancel() {
            currentDateTag = null;
        }

    };

    public SingleGroupItemFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty, so onCreate finds arguments but no param keys and mParam1 and mParam2
     * stay null.
     */
    public static SingleGroupItemFragment newInstance() {
        SingleGroupItemFragment fragment = new SingleGroupItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_single_group_item, container, false);
        swipeTouchListener = new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeLeft() {
                Log.d(TAG, "LEFT");
            }

            @Override
            public void onSwipeRight() {
                Log.d(TAG, "RIGHT");
            }

            @Override
            public void onSwipeTop() {
                Log.d(TAG, "TOP");
            }

            @Override
            public void onSwipeBottom() {
                Log.d(TAG, "BOTTOM");
            }
        };
        // The layout has to exist before buildGui; if loadGroup already ran, its columns are built
        // into the new layout here.
        stackLayout = view.findViewById(R.id.stackLayout);
        stackLayout.setOnTouchListener(swipeTouchListener);
        buildGui();
        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment, else the host context, must implement the listener, otherwise
        // attaching fails with a RuntimeException.
        if (getParentFragment() instanceof OnSingleGroupItemFragmentListener) {
            mListener = (OnSingleGroupItemFragmentListener) getParentFragment();
        } else if (context instanceof OnSingleGroupItemFragmentListener) {
            mListener = (OnSingleGroupItemFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSingleGroupItemFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Forwarding methods check for null, so requests made after detaching are dropped.
        mListener = null;
    }

    /**
     * Works whether or not the view exists yet: without a layout the columns are stored and built
     * later in onCreateView.
     */
    public void loadGroup(DBClassElement currentElement, DBClass currentClass, Object groupName, boolean pisNew) {
        singleElement = currentElement;
        classElement = currentClass;
        classTag = groupName;
        isNew = pisNew;
        fragmentElements = classElement.getVisibleElementsByGroup(classTag);
        buildGui();
    }

    private void buildGui() {
        // Runs only once both the layout and the column list exist, which lets onCreateView and
        // loadGroup come in either order.
        if (stackLayout == null|| fragmentElements == null) {
            return;
        }
        for (DBClassColumns element : fragmentElements) {
            int dataType = element.getDataType();
            // Calculated columns take the text path as type 3 whatever their stored type;
            // getDefaultValue must not be null here.
            if (element.getDefaultValue().equals("<CALSQL>") || element.getDefaultValue().equals("<CAL>")) {
                dataType = 3;
            }
            switch (dataType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                    // A plain text editor is used only when the column has an empty default-value
                    // query and is not a SmartCode. For example, a type 1 column with query "" and
                    // default "x" gets IesSingleTextEdit, while the same column with a non-empty
                    // query gets the lookup editor.
                    if (element.getDefaultValueQuery().equals("") && !element.getDefaultValue().equals("<SmartCode>")) {
                        IesSingleTextEdit currentText = new IesSingleTextEdit(getActivity());
                        currentText.setTag(element.getName());
                        currentText.setElementInfo(element, singleElement, isNew, dataType);
                        currentText.setOnTouchListener(swipeTouchListener);
                        stackLayout.addView(currentText);
                        // Leaving the switch here skips the lookup editor below.
                        break;
                    }
                    IesSingleTextEditLookup currentTextLookUp = new IesSingleTextEditLookup(getActivity());
                    currentTextLookUp.setTag(element.getName());
                    currentTextLookUp.setElementInfo(element, singleElement, isNew, dataType);
                    currentTextLookUp.setOnSingleEditLookupChange(this);
                    currentTextLookUp.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(currentTextLookUp);
                    break;
                case 4:
                case 5:
                case 6:
                    // Types 4, 5 and 6 share one date widget, which is passed the type; its date
                    // button reaches callCalendar.
                    IesSingleDateEdit currentDate = new IesSingleDateEdit(getActivity());
                    currentDate.setTag(element.getName());
                    currentDate.setElementInfo(element, singleElement, isNew, dataType);
                    currentDate.setOnSingleDateEdit(this);
                    currentDate.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(currentDate);
                    break;
                case 8:
                    IesSingleGeometryEdit currentGeom = new IesSingleGeometryEdit(getActivity());
                    currentGeom.setTag(element.getName());
                    currentGeom.setElementInfo(element, singleElement, isNew, dataType);
                    currentGeom.setOnSingleGeometryEdit(this);
                    currentGeom.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(currentGeom);
                    break;
                case 9:
                    IesSingleCheckBox checkBox = new IesSingleCheckBox(getActivity());
                    checkBox.setTag(element.getName());
                    // Unlike the other widgets, the checkbox is not passed the data type.
                    checkBox.setElementInfo(element, singleElement, isNew);
                    checkBox.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(checkBox);
                    break;
                case 99:
                    IesAttachEdit attachEdit = new IesAttachEdit(getActivity());
                    attachEdit.setTag(element.getName());
                    attachEdit.setElementInfo(element, singleElement, isNew, dataType);
                    // Weight 1 with match-parent size lets the attachment widget take the space
                    // left in the stack.
                    attachEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    attachEdit.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(attachEdit);
                    // A column of any other type gets no widget, so getUpdatedElement never writes
                    // it.
                    break;
            }
        }
        // Only new entries are checked, right after their widgets are added.
        if (isNew) {
            checkMissingRequired();
        }
    }

    /* Set the missing required fields for isnew entry */
    private void checkMissingRequired() {
        if (stackLayout == null) {
            return;
        }
        int childCount = stackLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = stackLayout.getChildAt(i);
            if (view instanceof IesDynamicElement) {
                IesDynamicElement iesDinamicElement = (IesDynamicElement) view;
                // A widget that cannot proceed yet is flagged as required.
                boolean canProceed = iesDinamicElement.canProceed();
                iesDinamicElement.setElementRequired(!canProceed);
            }
        }

    }


    /**
     * Returns the same object that loadGroup stored, changed in place, not a copy. Without a
     * layout it comes back unchanged.
     */
    public DBClassElement getUpdatedElement() {
        DBClassElement updatedElement = singleElement;
        if (stackLayout != null) {
            int childCount = stackLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = stackLayout.getChildAt(i);
                if (view instanceof IesDynamicElement) {
                    IesDynamicElement iesDinamicElement = (IesDynamicElement) view;
                    String currentValue = iesDinamicElement.getCurrentValue();
                    String currentElaboratedValue = iesDinamicElement.getCurrentElaboratedValue();
                    // The tag is the column name given in buildGui, so it picks out this widget's
                    // column.
                    String tag = (String) view.getTag();
                    DBClassColumns currentColumn = null;
                    for (DBClassColumns currColumn : fragmentElements) {
                        if (currColumn.getName().equals(tag)) {
                            currentColumn = currColumn;
                            break;
                        }
                    }
                    // A widget whose tag matches no column of this group is skipped.
                    if (currentColumn != null) {
                        updatedElement.setElaboratedValue(currentValue, currentElaboratedValue, tag, currentColumn);
                    }
                }
            }
        }
        return updatedElement;
    }

    @Override
    public void moreOptionsClicked(List<MDBHelper.LookUpTable> lookUpResult, String currentTag, String currentQuery, String tagRead, String tagWrite) {
        // The tag is kept before the listener starts the search; the answer comes back through
        // setLookupAskedResult.
        lookUpAsked = true;
        lookUpInfoAsked = currentTag;
        if (mListener != null) {
            mListener.doLookupSearch(lookUpResult, currentTag, currentQuery, tagRead, tagWrite);
        }
    }

    @Override
    public void readOptionsClicked(String currentTag, String tagRead, String tagWrite) {
        // The answer to this request comes back through setReadAskedResult.
        lookUpAsked = true;
        if (mListener != null) {
            mListener.doReadSearch(tagRead, tagWrite);
        }
    }

    /**
     * Needs the view to exist, since stackLayout is read without a null check. Only a lookup
     * widget whose lookup id equals currentTag and whose tag equals tag gets the selection.
     */
    public void setLookupAskedResult(MDBHelper.LookUpTable selected, String currentTag, String tag) {
        int childCount = stackLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = stackLayout.getChildAt(i);
            if (view instanceof IesSingleTextEditLookup) {
                IesSingleTextEditLookup currentEdit = (IesSingleTextEditLookup) view;
                String myLookUp = currentEdit.myLookupIs();
                String myTag = (String) view.getTag();
                if (myLookUp.equals(currentTag)) {
                    if (myTag.equals(tag)) {
                        currentEdit.setSelectedLookupInfo(selected);
                    }
                }
            }
        }
    }

    /**
     * Matches lookup widgets by tag alone and gives the read value to each one that matches.
     */
    public void setReadAskedResult(String readValue, String tag) {
        int childCount = stackLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = stackLayout.getChildAt(i);
            if (view instanceof IesSingleTextEditLookup) {
                String myTag = (String) view.getTag();
                if (myTag.equals(tag)) {
                    IesSingleTextEditLookup currentEdit = (IesSingleTextEditLookup) view;
                    currentEdit.setReadValue(readValue);
                }
            }
        }
    }

    /**
     * Asks every attachment widget in the stack to reload its attachments; the view must exist.
     */
    public void updateAttachElement() {
        int childCount = stackLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = stackLayout.getChildAt(i);
            if (view instanceof IesAttachEdit) {
                IesAttachEdit singleAttach = (IesAttachEdit) view;
                singleAttach.updateAttachElements();
            }
        }
    }

    @Override
    public void callCalendar(Date date, String tag, int type) {
        // Must be set before the picker shows, since the listener uses it to pick which widget
        // gets the date.
        currentDateTag = tag;
        // The 24-hour picker opens on the widget's current date and takes the widget's type.
        SlideDateTimePicker slideDateTimePicker = new SlideDateTimePicker.Builder(getFragmentManager())
                .setListener(listener)
                .setIs24HourTime(true)
                .setInitialDate(date)
                .setIndicatorColor(R.color.Viole)
                .setType(type)
                .build();
        slideDateTimePicker.show();

    }

    @Override
    public void callMap(DBClassElement pSingleElement, String pTag, int pDataType) {
        // The point is picked by the listener; nothing here writes a result back to the widget.
        if (mListener != null) {
            mListener.doGeoRefPoint(pSingleElement, pTag, pDataType);
        }
    }

    /**
     * Implemented by the parent fragment or the host, as chosen in onAttach, to do the searches
     * and map picking this fragment asks for.
     */
    public interface OnSingleGroupItemFragmentListener {
        void doLookupSearch(List<MDBHelper.LookUpTable> currentList, String currentTag, String currentQuery, String tagRead, String pTagWrite);

        void doReadSearch(String tagRead, String tagWrite);

        void doGeoRefPoint(DBClassElement pSingleElement, String pTag, int pDataType);
    }
}
