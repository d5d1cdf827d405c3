/*
 * Lists the elements of one database class in a RecyclerView, showing a loading panel with a
 * progress count until the element list arrives. Users can then filter by search text and by three
 * advanced criteria, and menu picks, searches, filter choices and element clicks are reported to
 * the host activity. Data may arrive before or after the view exists: loadClassInfo,
 * loadSingleClassList and setBrokenFilter store their input in fields and touch views only when
 * those are present, and onCreateView replays what was stored. The search text and advanced-filter
 * positions live in static fields, written by newInstance and by the filter dialog, so every
 * instance shares them. Adapter items are mapped back to the original elements by matching ids.
 */
package it.ies.mdbdroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.SingleClassUpdateElement;
import it.ies.mdbdroid.adapters.DescriptionSubDescriptionBoxArrowItemAdapter;
import it.ies.mdbdroid.adapters.DescriptionSubSizeItem;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.components.IesSearchBox;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.support.common.IesThemeInfo;

import java.util.ArrayList;
import java.util.List;

public class SingleClassListFragment extends Fragment implements SingleClassUpdateElement,TextWatcher,
        DescriptionSubDescriptionBoxArrowItemAdapter.OnClickElementListener, IesHeader.OnClickBackListener {
    private static final String ARG_MENUS = "menus";
    private static final String TAG = "SINGLE_CLASS_LIST";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Static, so these are shared by every instance. The values are spinner positions, where 0 is
     * "Tutti", 1 means with and 2 means without.
     */
    private static int attachSelected=0;
    private static int noteSelected=0;
    private static int geoSelected=0;

    private String searchText;
    private String actualFilter;

    /**
     * Static search text from newInstance. It is pushed into the search box and the adapter
     * whenever the view or the list becomes available.
     */
    private static String filter;
    private IesHeader header;
    private IesSearchBox searchBox;
    private RecyclerView.LayoutManager layoutManager;
    private List<Integer> menus;
    private RecyclerView classesList;
    private Location lastKnowLocation;
    private OnSingleClassListFragmentListener mListener;
    private DBClassFilters classFilter;
    /**
     * Holds the elements as delivered and is used to map adapter items back by id. It starts
     * empty, so lookups before loading find nothing.
     */
    private List<DBClassElement> originalList=new ArrayList<>();
    private DescriptionSubDescriptionBoxArrowItemAdapter listAdapter;
    private LinearLayout loadingClassesList;
    private LinearLayout classesListDone;
    private DBClass currentItem;
    private ProgressBar loadingProgressBar;
    private TextView loadingTextInfo;
    /**
     * Records that a null list was delivered, so onCreateView can show the error even if the view
     * did not exist at that time.
     */
    private boolean brokenFilter;

    public SingleClassListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SingleClassListFragment.
     */
    public static SingleClassListFragment newInstance(ArrayList<Integer> menuIds,String filterString,
                                                      int geoPosition,int attachPosition,int notePosition) {
        SingleClassListFragment fragment = new SingleClassListFragment();
        // Writes the static fields directly, so calling newInstance also changes the state seen by
        // existing instances. Only the menu ids go into the arguments bundle.
        filter=filterString;
        geoSelected=geoPosition;
        attachSelected=attachPosition;
        noteSelected=notePosition;
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_MENUS,menuIds);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            menus = getArguments().getIntegerArrayList(ARG_MENUS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each id is a menu resource inflated into the same menu, so the items of all of them are
        // merged.
        if(menus!=null)
        for(Integer subMenu:menus){
            inflater.inflate(subMenu,menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Every item is forwarded to the host, and true is returned for every item, so the host
        // handles all option clicks.
        if (mListener != null) {
            mListener.onMenuClassListClicked(item.getItemId());
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_single_class_list, container, false);
        classesList = (RecyclerView) rootView.findViewById(R.id.singleClassList);
        header = (IesHeader) rootView.findViewById(R.id.headerClassIES);
        searchBox = (IesSearchBox) rootView.findViewById(R.id.searchClassBox);
        classesList.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(getActivity());
        classesList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(this.getActivity(),DividerItemDecoration.HORIZONTAL);
        classesList.addItemDecoration(dividerItemDecoration);
        header.setHeaderProperty(true,true,"#8fe11a");
        header.SetHeaderText("CARICAMENTO IN CORSO...",0,false,null);
        header.setOnClickBackListener(this);
        searchBox.addSearchTextChangedListener(this);
        loadingClassesList=(LinearLayout)rootView.findViewById(R.id.loadingClassesList);
        classesListDone=(LinearLayout)rootView.findViewById(R.id.classesListDone);
        loadingProgressBar=(ProgressBar)rootView.findViewById(R.id.loadingProgressBar);
        loadingTextInfo=(TextView)rootView.findViewById(R.id.loadingTextInfo);
        // Replays state stored before the view existed: first the broken-filter message, then the
        // class's count and colour.
        if(brokenFilter)
            setBrokenFilter();
        if(currentItem!=null) {
            // Integer.parseInt throws NumberFormatException if the count is not a decimal integer;
            // the count becomes the progress bar's maximum.
            loadingProgressBar.setMax(Integer.parseInt(currentItem.getCount()));
            header.setHeaderProperty(true,true, currentItem.getIconColor());
        }
        // The loading panel is the default and is swapped below only if the list has already
        // arrived.
        loadingClassesList.setVisibility(View.VISIBLE);
        classesListDone.setVisibility(View.GONE);

        if(filter!=null)
            doFilter(filter);
        if(listAdapter!=null){
            loadingClassesList.setVisibility(View.GONE);
            classesListDone.setVisibility(View.VISIBLE);
            listAdapter.addElementClickListener(this);
            classesList.setAdapter(listAdapter);
            if(filter!=null)
                listAdapter.filter(filter);
            // listAdapter is non-null only after loadSingleClassList, which also sets currentItem,
            // so currentItem is not null here.
            header.setHeaderProperty(true,true, currentItem.getIconColor());
            setHeaderInfo();
        }
        // Without setHasOptionsMenu, onCreateOptionsMenu would never be called and the menus would
        // not be inflated.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Takes the count from the adapter (the filtered size) once one exists, otherwise from the
     * class's declared count. For example, a class count of "120" filtered down to 7 items shows
     * 7. Requires currentItem to be set.
     */
    private void setHeaderInfo() {
        Integer numElements;
        if(listAdapter==null){
            numElements=Integer.parseInt(currentItem.getCount());
        } else {
            numElements=listAdapter.getItemCount();
        }
        header.SetHeaderText((String.format("%s",currentItem.getDescription())),numElements,true,null);
        // With a filter present, the second call overwrites the first, adding the filter name or a
        // fallback label when the name is empty.
        if(classFilter!=null)
            header.SetHeaderText((String.format("%s",currentItem.getDescription())),numElements,true
                    ,classFilter.getName().length()>0?classFilter.getName():"Filtro Senza Descrizione");
    }

    /**
     * Stores the class and filter. The progress maximum is updated now only if the view exists;
     * otherwise onCreateView sets it.
     */
    public void loadClassInfo(DBClass dbClassInfo, DBClassFilters dbfilter){
        currentItem=dbClassInfo;
        classFilter=dbfilter;
        if(loadingProgressBar!=null) {
            loadingProgressBar.setMax(Integer.parseInt(currentItem.getCount()));
        }

    }

    public void loadSingleClassList(List<DBClassElement> dbClassElementList,DBClass dbClassInfo, DBClassFilters dbfilter){
        // A null list means the filter could not be applied. The broken state is set, and the
        // loading panel and any previous adapter are left as they are.
        if(dbClassElementList==null) {
            setBrokenFilter();
            return;
        }
        if(loadingClassesList!=null){
            loadingClassesList.setVisibility(View.GONE);
            classesListDone.setVisibility(View.VISIBLE);
        }
        currentItem=dbClassInfo;
        originalList=(dbClassElementList);
        classFilter=dbfilter;
        // Each call builds a new adapter that replaces the earlier one, and the stored search text
        // is applied before it is attached.
        listAdapter=new DescriptionSubDescriptionBoxArrowItemAdapter((List) dbClassElementList);
        listAdapter.addElementClickListener(this);
        // getResources needs the fragment to be attached to a context, and throws
        // IllegalStateException otherwise.
        listAdapter.setClassColor( currentItem.getIconColor(),getResources().getColor(R.color.IesLightGray));
        if(filter!=null)
            listAdapter.filter(filter);
        // Seeds searchText with the static filter, so the advanced-filter dialog combines with it
        // even before the user types.
        searchText=filter;
        // If the view does not exist yet, onCreateView attaches this adapter and fills the header
        // later.
        if(classesList!=null){
            classesList.setAdapter(listAdapter);
            header.setHeaderProperty(true,true,currentItem.getIconColor());
            setHeaderInfo();
        }
    }

    private void setBrokenFilter() {
        // loadingTextInfo exists only after onCreateView, which shows the message once it does.
        brokenFilter=true;
        if(loadingTextInfo==null)
            return;
        loadingTextInfo.setText("Il filtro contiene errori di sintassi e non pu\u00f2 essere applicato");
        loadingTextInfo.setTextColor(getResources().getColor(R.color.IesRed));
    }

    private void doFilter(String filter) {
        if(searchBox!=null)
            searchBox.setTextSearch(filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSingleClassListFragmentListener) {
            mListener = (OnSingleClassListFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSingleClassListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The adapter is filtered on every change. Empty text is reported as null, so the listener
        // sees a single value for "no search".
        searchText=s.toString();
        if(listAdapter!=null)
            listAdapter.filter(searchText);
        if (mListener != null) {
            if(searchText!=null && searchText.length()>0) {
                mListener.onSearchBoxInserted(searchText);
            } else {
                mListener.onSearchBoxInserted(null);
            }
        }
    }

    @Override
    public void dataSetChanged(String filter) {
        // Refreshes the header count after the adapter's content changes, and keeps the filter so
        // that getActualFilter can return it.
        setHeaderInfo();
        actualFilter=filter;
    }

    @Override
    public void onClick(DescriptionSubSizeItem item) {
        Log.d(TAG,"Element clicked "+item.getDescription());
        if (mListener != null) {
            DBClassElement clickedItem=null;
            // A linear search where, if several elements share an id, the last one wins. Ids are
            // compared with equals, so element ids must not be null.
            for(DBClassElement element:originalList){
                if(element.getId().equals(item.getId()))
                    clickedItem=element;
            }
            if(clickedItem!=null)
                mListener.onElementClicked(clickedItem);
        }
    }

    @Override
    public void updateList(List<DBClassElement> dbClassElementList){

    }

    /**
     * The location is forwarded only to the adapter that exists at the time of the call.
     */
    public void setLastKnowLocation(Location dbLocation){
        lastKnowLocation=dbLocation;
        if(listAdapter!=null)
            listAdapter.setLastKnowLocation(dbLocation);
    }

    @Override
    public void onBackClick() {
        getActivity().onBackPressed();

    }

    /**
     * For each item the adapter currently shows, collects every original element with the same id,
     * in the adapter's order. Before any list is loaded, the result is empty.
     */
    public List<DBClassElement> getCurrentList(){
        List<DBClassElement> foundeItems=new ArrayList<>();
        if(listAdapter!=null){
            List<DescriptionSubSizeItem> originalItems=listAdapter.getCurrentItems();
            for (DescriptionSubSizeItem listItem : originalItems) {
                for (DBClassElement aClass : originalList) {
                    if (aClass.getId().equals(listItem.getId())) {
                        foundeItems.add(aClass);
                    }
                }
            }
        }
        return foundeItems;
    }

    public String getActualFilter() {
        return actualFilter;
    }

    public void sortList() {
        if(listAdapter!=null){
            listAdapter.sortList();
        }
    }

    public void sortByDistance(Location location) {
        if(listAdapter!=null){
            listAdapter.sortByDistance(location);
        }
    }

    @Override
    public void updateElement(int currentIndex){
        if(loadingProgressBar!=null){
            loadingProgressBar.setProgress(currentIndex);
            if(currentItem!=null) {
                getActivity().runOnUiThread(()->{
                    loadingTextInfo.setText(String.format("Caricamento elemento %d di %d",currentIndex,Integer.parseInt(currentItem.getCount())));});
            }

        }
    }

    /**
     * Dereferences listAdapter without a check, so it must only be called after
     * loadSingleClassList. It resets the adapter and the static selections to 0, tells the
     * listener there is no search and no filter, and empties the search box.
     */
    public void showAll() {
        listAdapter.setAdvancedFilter(0,0,0,null);
        noteSelected=0;
        attachSelected=0;
        geoSelected=0;
        if(mListener!=null) {
            mListener.onSearchBoxInserted(null);
            mListener.onAdvancedFilterSelected(0,0,0);
        }
        if(searchBox!=null) {
            searchBox.setTextSearch(null);
        }
    }

    /**
     * Builds three spinners whose positions mean 0 all, 1 with and 2 without, preselected from the
     * static fields so the last choice is shown again.
     */
    public void showAdvancedFilter(IesThemeInfo actualTheme) {
        List<String> geoList = new ArrayList<String>();
        geoList.add("Tutti"); //0
        geoList.add("Georeferiti"); //1
        geoList.add("Senza georeferenziazione"); //2

        ArrayAdapter<String> geoAdapter = new ArrayAdapter<String>( getActivity(),
                android.R.layout.simple_spinner_dropdown_item, geoList);
        geoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        List<String> attachList = new ArrayList<String>();
        attachList.add("Tutti");
        attachList.add("Con documenti allegati");
        attachList.add("Senza documenti allegati");
        ArrayAdapter<String> attachAdapter = new ArrayAdapter<String>( getActivity(),
                android.R.layout.simple_spinner_dropdown_item, attachList);
        geoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        List<String> noteList = new ArrayList<String>();
        noteList.add("Tutti");
        noteList.add("Con note allegate");
        noteList.add("Senza note allegate");
        ArrayAdapter<String> noteAdapter = new ArrayAdapter<String>( getActivity(),
                android.R.layout.simple_spinner_dropdown_item, noteList);
        geoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Inflated with a null root because the dialog supplies the container.
        View form = getActivity().getLayoutInflater().inflate(R.layout.fragment_advanced_filter_fragment_dialog, null);
        Spinner geoSpin = form.<Spinner>findViewById(R.id.geoSpinner);
        geoSpin.setAdapter(geoAdapter);
        Spinner attachSpin = form.<Spinner>findViewById(R.id.attachSpinner);
        attachSpin.setAdapter(attachAdapter);
        Spinner noteSpin = form.<Spinner>findViewById(R.id.noteSpinner);
        noteSpin.setAdapter(noteAdapter);

        noteSpin.setSelection(noteSelected);
        attachSpin.setSelection(attachSelected);
        geoSpin.setSelection(geoSelected);

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity(),actualTheme.getDialogTheme());
        alertDlg.setTitle("Info");
        alertDlg.setView(form);
        // Cancelling keeps nothing, so the stored selections stay as they were.
        alertDlg.setNegativeButton("Annulla", null);
        alertDlg.setPositiveButton("Conferma",
                (DialogInterface dialog, int which)->{
                    int geoPosition= geoSpin.getSelectedItemPosition();
                    int attachPosition= attachSpin.getSelectedItemPosition();
                    int notePosition = noteSpin.getSelectedItemPosition();
                    noteSelected=notePosition;
                    attachSelected=attachPosition;
                    geoSelected=geoPosition;
                    if(mListener!=null) {
                        mListener.onAdvancedFilterSelected(geoPosition,attachPosition,notePosition);
                    }
                    if(listAdapter!=null) {
                        listAdapter.setAdvancedFilter(geoPosition, attachPosition, notePosition, searchText);
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
        // Runs after show(), once the dialog's views have been created.
        actualTheme.getDialogDivider(alert,getActivity());
    }


    // This interface must be implemented by activities that contain this
    // fragment to allow an interaction in this fragment to be communicated
    // to the activity and potentially other fragments contained in that
    // activity.
    public interface OnSingleClassListFragmentListener {
        void onMenuClassListClicked(Integer id);
        void onSearchBoxInserted(String searchText);
        void onElementClicked(DBClassElement itemTag);
        /**
         * Positions use the same 0, 1, 2 meaning as the dialog's spinner lists.
         */
        void onAdvancedFilterSelected(int geoPosition,int attachPosition,int notePosition);
    }


}
