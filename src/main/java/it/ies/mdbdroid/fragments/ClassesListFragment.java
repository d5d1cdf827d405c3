/*
 * Displays a searchable list of DBClass entries and reports the tapped class, and optionally one
 * of its filters, to the host activity. The list can arrive through loadClassesList before or
 * after the view exists. checkAdapter builds the adapter whenever an activity is attached but
 * binds it to the RecyclerView only once the view is there, and onCreateView completes the binding
 * otherwise. Text typed in the search box filters the adapter, and the adapter's dataSetChanged
 * callback refreshes the header count. The insertOnly flag is kept here and pushed into each
 * adapter that is built.
 */
package it.ies.mdbdroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.adapters.IconDescriptionBoxArrowItemAdapter;
import it.ies.mdbdroid.adapters.IconDescriptionSizeItem;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.components.IesSearchBox;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;

import java.util.List;

public class ClassesListFragment extends Fragment implements TextWatcher, IconDescriptionBoxArrowItemAdapter.OnClickElementListener {

    private static final String TAG = "CLASSES_LIST";
    private IesHeader header;
    private IesSearchBox searchBox;
    private RecyclerView classesList;

    private RecyclerView.LayoutManager layoutManager;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Shown in the header together with the item count; a change through setHeaderTitle appears
     * only when the header is next refreshed.
     */
    private String headerTitle = "RISULTATI";
    private String mParam1;
    private String mParam2;

    /**
     * Kept unfiltered so that clicked adapter items can be mapped back to their DBClass objects by
     * ID.
     */
    private List<DBClass> originalList;
    private IconDescriptionBoxArrowItemAdapter listAdapter;

    private OnClassFragmentListener mListener;
    private boolean insertOnly;

    public ClassesListFragment() {

    }

    public void setHeaderTitle(String hdrTitle){
        headerTitle = hdrTitle;
    }

    public static ClassesListFragment newInstance() {
        ClassesListFragment fragment = new ClassesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_classes_list, container, false);

        classesList = view.findViewById(R.id.classes_list);
        header = view.findViewById(R.id.headerIES);
        searchBox = view.findViewById(R.id.searchBox);

        classesList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());

        classesList.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                LinearLayoutManager.HORIZONTAL);
        classesList.addItemDecoration(dividerItemDecoration);

        header.setHeaderProperty(false, false, "#8fe11a");

        searchBox.addSearchTextChangedListener(this);

        // The adapter may already exist if loadClassesList ran with an activity attached; the
        // listener, adapter and header are set here because checkAdapter skips them while there is
        // no RecyclerView.
        if (originalList != null){
            if(listAdapter == null) {
               checkAdapter(originalList);
            }
            listAdapter.addElementClickListener(this);
            classesList.setAdapter(listAdapter);
            header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
        }

        return view;
    }


    /**
     * Both attach overrides apply the same check, and a host that does not implement
     * OnClassFragmentListener causes a RuntimeException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnClassFragmentListener) {
            mListener = (OnClassFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnClassFragmentListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnClassFragmentListener) {
            mListener = (OnClassFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnClassFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void loadClassesList(List<DBClass> classes){
          originalList = classes;

          // Clearing the adapter first means that, if no activity is attached yet, onCreateView
          // rebuilds it from originalList.
          listAdapter = null;
          checkAdapter(classes);
    }

    private void checkAdapter(List<?> objects){
        // Without an activity nothing is built, so listAdapter stays null when called from
        // loadClassesList.
        if(getActivity() != null ) {
            listAdapter = new IconDescriptionBoxArrowItemAdapter(getActivity(), (List) objects);
            listAdapter.setIsInsertOnly(insertOnly);
            // The RecyclerView exists only after onCreateView, so binding and setting the header
            // count wait until then.
            if (classesList != null) {
                listAdapter.addElementClickListener(this);
                classesList.setAdapter(listAdapter);
                header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
            }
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
        String txt = s.toString();
        // Typing does nothing until an adapter exists.
        if (listAdapter != null)  listAdapter.filter(txt);
    }

    @Override
    public void dataSetChanged() {
        // Adapter callback that refreshes the header with the adapter's current item count.
        header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
    }

    @Override
    public void onClick(IconDescriptionSizeItem classItem) {
        Log.d(TAG, "Element clicked "+classItem.getDescription());

        if(mListener != null) {
            DBClass clickedClass = null;
            // There is no break, so if several classes share an ID the last one in the list is
            // reported; nothing is reported when none matches.
            for (DBClass aClass : originalList) {
                if (aClass.getId() == classItem.getId()) clickedClass = aClass;
            }

            if(clickedClass != null){
                mListener.onClassClicked(clickedClass, null);
            }
        }
    }

    @Override
    public void onClickFiltered(IconDescriptionSizeItem classItem, DescriptionItem filterItem) {
        Log.d(TAG, "Element filter clicked " + classItem.getDescription() + " filter "+filterItem.getDescription());

        if(mListener != null){
        DBClass clickedClass = null;
        DBClassFilters clickedFilter = null;
        for (DBClass aClass : originalList) {
            if (aClass.getId() == classItem.getId()) clickedClass = aClass;
        }

        if(clickedClass != null){
            // The filter is looked up by ID within the matched class only; if none matches, the
            // class is reported with a null filter, as with a plain click.
            for(DBClassFilters f : clickedClass.getObjectFilters()){
              if(f.getId().equals(filterItem.getId())) clickedFilter = f;
            }

            mListener.onClassClicked(clickedClass, clickedFilter);
        }

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnClassFragmentListener {
        void onClassClicked(DBClass clickedClass, DBClassFilters filter);
    }

    public void setInsertOnly(boolean insertOnly){
        this.insertOnly = insertOnly;

        // With no adapter yet, one is built if a list is already loaded so the flag takes effect;
        // otherwise the flag waits for the next checkAdapter call.
        if(listAdapter == null){
            if (originalList != null) checkAdapter(originalList);
        }else{
            listAdapter.setIsInsertOnly(insertOnly);
        }

    }

    public boolean getInsertOnly() { return insertOnly; }
}
