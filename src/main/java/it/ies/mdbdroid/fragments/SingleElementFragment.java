/*
 * Shows one database element for viewing or editing. The host passes the element and its class
 * through loadSingleElement, and it is rendered into a header and a TabLayout. The untagged tab at
 * position 0 opens a panel of extra tools, and each tab tagged with a group name loads a fresh
 * SingleGroupItemFragment into groupContainerView. Edits travel back through singleElement: the
 * group fragment's updated copy is pulled on every tab change, save or cancel, and
 * checkAfterOtherChange merges data from an open GEO or PHOTO tool fragment. Saving checks
 * required columns and then hands the element to the host listener. Cancelling compares the
 * element with the values captured at load. The configuration setters must run before the view is
 * created or the element is loaded, because loadInformation reads them.
 */
package it.ies.mdbdroid.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import it.ies.mdbdroid.Customizations;
import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.DescriptionArrowItemAdapter;
import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.components.IesBigHeader;
import it.ies.mdbdroid.components.IesButtonFooter;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.components.IesSearchBox;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.identificazione.IdentificazioneFragment;
import it.ies.support.gps.GpsUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingleElementFragment extends Fragment implements TabLayout.OnTabSelectedListener, SingleGroupItemFragment.OnSingleGroupItemFragmentListener, OtherGroupActivityFragment.OnOtherGroupActivityFragmentListener, IesButtonFooter.IesBottonButtonWatcher, TextWatcher, DescriptionArrowItemAdapter.OnClickElementListener, IesBigHeader.bigHeaderInterface, IdentificazioneResponse {
    /**
     * Argument keys; newInstance and onCreate only write and read ARG_MENUS.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_MENUS = "menus";

    private static final String TAG = "SINGLE_ELEMENT_FRAGMENT";

    private String mParam1;
    private String mParam2;
    /**
     * Menu resource ids, each inflated into the options menu; null when the fragment has no
     * arguments.
     */
    private List<Integer> menus;

    private IesBigHeader bigHeader;
    private TabLayout tabLayout;
    private IesButtonFooter buttonFooter;

    /**
     * Last tab handled by onTabSelected; putOtherFragment reads its tag to tell whether a tool was
     * opened from a group tab (tagged) or from the other tab (untagged).
     */
    private TabLayout.Tab latestTab;

    private SingleGroupItemFragment singleGroupItemFragment;
    private OtherGroupActivityFragment otherGroupActivityFragment;

    /**
     * Live element that the group fragments edit; replaced by getUpdatedElement on tab changes,
     * save and cancel.
     */
    private DBClassElement singleElement;
    /**
     * Snapshot of the element taken at load, used to restore it on discarded edits and to compare
     * attachment counts.
     */
    private DBClassElement originalSingleElement;
    private DBClass classElement;
    /**
     * Column values as they were at load ("" for every key of a new element); compareElements
     * checks the live values against it, and a successful save refreshes it.
     */
    private HashMap<String, Object> originalObject = new HashMap<>();

    private LinearLayout groupContainerView;

    //Variabli per gli altri campi
    private String currentOther = null;
    private String otherFragemntType;
    /**
     * Non-null while a tool fragment (typed by currentOther, e.g. "GEO" or "PHOTO") replaces the
     * group container; checkAfterOtherChange reads data back from it, and cancel steps back
     * instead of leaving.
     */
    private Fragment currentOtherFragment;
    private TabLayout.Tab otherTabItem;
    private boolean missingField = false;

    private List<Uri> fileList = new ArrayList<>();

    /**
     * True when the tool fragment was opened while a group tab was selected, so cancel reselects
     * that tab; false sends cancel back to the other-group panel.
     */
    private boolean comeFromInnerTab;
    private boolean isNew;
    /**
     * Latest position from the host; used for the header box info, for stamping customized
     * elements and for the simple-interface GPS indicator.
     */
    private Location lastKnowLocation;
    private DescriptionArrowItemAdapter listAdapter;

    private LinearLayout lookupLayout;
    private LinearLayout layoutLettori;
    private LinearLayout standardLayout;

    private IesHeader lookupHeader;
    private RecyclerView lookupList;
    private IesSearchBox lookupSearch;

    /**
     * Lookup request state, kept between doLookupSearch/doReadSearch and the answer, so the result
     * can be passed back to the group fragment with the field info and tag that asked.
     */
    private String lookUpInfoAsked;
    private String lookUpElementName;
    private boolean lookUpAsked;
    private String lookUpTagAsked;

    private LinearLayoutManager layoutManager;
    private List<MDBHelper.LookUpTable> originalList;

    /**
     * Deferred action: while true, onTabSelected ignores selections; loadInformation clears it,
     * selects tab 0 and puts the stored fragment with its title into the container.
     */
    private boolean doActionAfterLoad;
    private Fragment fragment;
    private String fragemntType;

    private boolean isShowOtherGroup = true;


    /**
     * Tool button visibilities, forwarded to OtherGroupActivityFragment only once
     * setButtonVisibility has set visibilitySetted.
     */
    private boolean noteVisibility;
    private boolean documentVisibility;
    private boolean infoVisibility;
    private boolean geoVisibility;
    private boolean fotoVisibility;
    private boolean visibilitySetted;

    /**
     * When true, tabs are hidden and the header shows the class description with a GPS-quality
     * icon.
     */
    private boolean simpleInterface;
    /**
     * Tab indicator and lookup highlight colour; 0 means unset, so defaults apply.
     */
    private int tabColor;

    private ConstraintLayout customHeader;
    private boolean setCustomHeader = false;
    private IdentificazioneFragment identFragment;
    private boolean hideFooter = false;
    private boolean passToMenu = true;

    private OnSingleElementFragmentInteractionListener mListener;

    /**
     * Static, so newInstance sets it for every instance; null falls back to default dialog
     * builders and skips divider styling.
     */
    private static IesThemeInfo ThemeInfo = null;

    public SingleElementFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param menuList MenuResIds.
     * @return A new instance of fragment SingleElementFragment.
     */
    public static SingleElementFragment newInstance(ArrayList<Integer> menuList,  IesThemeInfo themeInfo) {
        SingleElementFragment fragment = new SingleElementFragment();
        // The theme goes into the static field, not the Bundle; only the menu list travels in the
        // arguments.
        ThemeInfo = themeInfo;
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_MENUS, menuList);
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
    public void onResume() {
        Log.e("DEBUG", "onResume of LoginFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.e("DEBUG", "OnPause of loginFragment");
        super.onPause();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each listed menu resource is inflated into the same menu, in list order.
        if(menus != null){
            for (Integer resId: menus) {
                inflater.inflate(resId, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With passToMenu false, every item is consumed without notifying the host.
        if (!passToMenu)
            return true;

        int id = item.getItemId();

        if(mListener != null){
            mListener.onMenuSingleElementClicked(item.getItemId());
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, starts with the lookup overlay hidden, then calls loadInformation so an
        // element loaded before view creation gets rendered now.
        View view = inflater.inflate(R.layout.fragment_single_element, container, false);
        bigHeader = view.findViewById(R.id.singleElementBigHeader);
        tabLayout = view.findViewById(R.id.result_tabs);
        groupContainerView = view.findViewById(R.id.groupContainerView);
        buttonFooter = view.findViewById(R.id.buttonsBottom);
        lookupLayout = view.findViewById(R.id.lookupLayout);
        standardLayout = view.findViewById(R.id.standardLayout);
        lookupHeader = view.findViewById(R.id.lookupHeader);
        lookupSearch = view.findViewById(R.id.lookupSearch);
        lookupList = view.findViewById(R.id.lookupList);
        layoutLettori = view.findViewById(R.id.layoutLettori);

        lookupLayout.setVisibility(View.GONE);
        standardLayout.setVisibility(View.VISIBLE);
        lookupHeader.setHeaderProperty(false,false, "#8fe11a");
        // Typing in the lookup search box reaches afterTextChanged, which filters the list.
        lookupSearch.addSearchTextChangedListener(this);


        lookupList.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        lookupList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.HORIZONTAL);
        lookupList.addItemDecoration(itemDecoration);

        ViewGroup tabStripFirst = (ViewGroup) tabLayout.getChildAt(0);

        tabLayout.addOnTabSelectedListener(this);

        // Footer buttons call back okButtonClicked and cancelButtonClicked on this fragment.
        buttonFooter.setTextButton("Salva","Annulla");
        buttonFooter.setIesBottonButtonWatcher(this);
        loadInformation();

        // Options menu is requested only here, so doNotPassMenu must be called before the view is
        // created.
        if (passToMenu)
            setHasOptionsMenu(true);
        return view;
    }

    /**
     * Only stored; takes effect the next time loadOtherFragment builds the panel.
     */
    public void setButtonVisibility(boolean foto, boolean geo, boolean info, boolean note, boolean doc){
        fotoVisibility = foto;
        geoVisibility = geo;
        infoVisibility = info;
        noteVisibility = note;
        documentVisibility = doc;
        visibilitySetted = true;
    }

    /**
     * Branches on isNew. For an existing element the header shows its description and
     * sub-description flattened to one line (each \n and \r becomes a space) plus box info
     * computed from lastKnowLocation.
     */
    private void loadInformation(){
        if(isNew){
            loadNewInfo();
        }else{
            if(bigHeader != null && singleElement != null) {
                bigHeader.SetHeaderInformation(classElement.getIcon(),
                        classElement.getIconColor(),
                        singleElement.getDescription().replace("\n", " ").replace("\r", " "),
                        singleElement.getSubDescription().replace("\n", " ").replace("\r", " "),
                        singleElement.getBoxInfo(lastKnowLocation));
            }


            if(tabLayout != null && classElement != null){
                //controllare la configurazione della classe per capire quali campi escludere
                if(isShowOtherGroup) {
                    otherTabItem = tabLayout.getTabAt(0);
                    // Returning here also skips tab building, the deferred action and the custom
                    // header.
                    if (otherTabItem == null)
                        return;

                    otherTabItem.setCustomView(R.layout.custom_other_tab);
                }else{
                    tabLayout.removeTabAt(0);
                }

                // One tab per group, tagged with the group name; the non-null tag is what
                // onTabSelected uses to tell group tabs from the other tab.
                List<String> exportableGroups = classElement.getGroups(false);
                for (String value: exportableGroups) {
                    TabLayout.Tab tabItem = tabLayout.newTab();
                    tabItem.setText(value);
                    tabItem.setTag(value);
                    tabLayout.addTab(tabItem);
                }

                if(tabColor != 0){
                    tabLayout.setSelectedTabIndicatorColor(tabColor);
                }

                if(exportableGroups.size() == 0){
                    Toast.makeText(getActivity(), "Nessun gruppo abilitato o nessun campo abilitato ( vedi valori di Exportable della classe )",Toast.LENGTH_LONG).show();
                }
                // Selects position 1, the first group tab, so the form opens on data rather than
                // on the tool panel.
                if (tabLayout.getTabCount() > 1 && isShowOtherGroup) {
                    TabLayout.Tab tabItem = tabLayout.getTabAt(1);
                    if (tabItem != null) {
                        tabItem.select();
                    }
                }

                // Fewer than four tabs share the width; e.g. other tab plus two groups gives 3,
                // fixed, while four or more scroll.
                if(tabLayout.getTabCount() <4) {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                }else{
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }

                if(simpleInterface){
                    tabLayout.setVisibility(View.GONE);
                }else{
                    tabLayout.setVisibility(View.VISIBLE);
                }

                if(hideFooter){
                    buttonFooter.setVisibility(View.GONE);
                }
            }
            // The flag is cleared before restoreMoreTab so that selecting tab 0 reaches
            // onTabSelected and builds the panel; putOtherFragment then replaces it, since
            // latestTab is now the untagged tab.
            if(doActionAfterLoad && isShowOtherGroup){
                doActionAfterLoad = false;
                restoreMoreTab();
                putOtherFragment(fragment, fragemntType);
            }
            // The custom header goes at index 0 of standardLayout, above the rest; hideHeader sets
            // the flag without a header, which only hides the big header.
            if(setCustomHeader && standardLayout != null){
                if(customHeader != null){
                    standardLayout.addView(customHeader,0);
                }
                bigHeader.hide(true);
            }
        }
    }


    /**
     * Header setup for a new element runs only when header and element exist; the tab building
     * below runs whenever tabs and class are set.
     */
    private void loadNewInfo(){
        if(bigHeader != null && singleElement != null) {

            if(isShowOtherGroup) {
                otherTabItem = tabLayout.getTabAt(0);
                otherTabItem.setCustomView(R.layout.custom_other_tab);
            }else{
                tabLayout.removeTabAt(0);
            }

            bigHeader.SetHeaderInformation(classElement.getIcon(),
                    classElement.getIconColor(),
                    "Nuovo Elemento",
                    "Compila i campi",
                    "");

            // A cloned element gets the copy message; otherwise, with class customization on,
            // complex classes get the advanced report message and others the plain one.
            if(singleElement.isCloned()){
                IesToast.ShowIesToast(getActivity(),"nuovo oggetto copiato", Toast.LENGTH_SHORT).show();
            }else if(classElement.isCustomizationOn()){
                String newMessage;
                if(Customizations.isComplexClass(classElement)){
                    newMessage = "nuova segnalazione avanzata";
                }else{
                    newMessage = "nuova segnalazione";
                }
                IesToast.ShowIesToast(getActivity(),newMessage, Toast.LENGTH_SHORT).show();
            }

            if(tabColor != 0){
                tabLayout.setSelectedTabIndicatorColor(tabColor);
            }
            if(setCustomHeader && standardLayout != null){
                if(customHeader != null){
                    standardLayout.addView(customHeader,0);
                }
                bigHeader.hide(true);
            }
            checkSimpleInterface();
        }

        if(tabLayout != null && classElement != null){
            //controllare la configurazione della classe per capire quali campi escludere
            List<String> exportableGroups = classElement.getGroups(false);

            for (String value: exportableGroups) {
                TabLayout.Tab tabItem = tabLayout.newTab();
                tabItem.setText(value);
                tabItem.setTag(value);
                tabLayout.addTab(tabItem);
            }

            // Same tab 1 selection as for existing elements, but without a null check on the tab.
            if (tabLayout.getTabCount() > 1 && isShowOtherGroup) {
                TabLayout.Tab tabItem = tabLayout.getTabAt(1);
                tabItem.select();
            }
            if(tabLayout.getTabCount() <4) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }else {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            if(simpleInterface) {
                tabLayout.setVisibility(View.GONE);
            }else {
                tabLayout.setVisibility(View.VISIBLE);
            }

            if(hideFooter){
                buttonFooter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For customized classes the element's position is overwritten with the last known location
     * whenever one is available.
     */
    private void checkCustomizationPreferences(){
        if(classElement.isCustomizationOn()){
            if(singleElement != null) {
                if (lastKnowLocation != null) {
                    singleElement.setGeoLocation(lastKnowLocation);
                }
            }
        }
    }


    /**
     * Only in simple mode. A position counts as set when either coordinate is non-zero, e.g.
     * latitude 0 and longitude 12.5 gives the grey icon; a missing position or (0,0) gives red
     * plus a reduced-precision toast.
     */
    private void checkSimpleInterface(){
        if(bigHeader != null && singleElement != null && simpleInterface) {
            bigHeader.setOnBigHeaderInterface(this);
            bigHeader.setShowHeaderUnderline(true);
            bigHeader.setShowExtraIcon(true);
            if(singleElement.getGeoLocation() != null &&
                    (singleElement.getGeoLocation().getLatitude() != 0 ||
                            singleElement.getGeoLocation().getLongitude() != 0)){
                bigHeader.setExtraBgIconColor(R.color.IesLightGray);
            }else{
                bigHeader.setExtraBgIconColor(R.color.IesRed);
                IesToast.ShowIesToast(getActivity(),"Precisione GPS ridotta", Toast.LENGTH_LONG).show();
            }


            bigHeader.SetHeaderInformation(classElement.getIcon(),
                    classElement.getIconColor(),
                    classElement.getDescription(),
                    classElement.getTooltipFields(),
                    "");


            bigHeader.setBackgroundColor(getResources().getColor(
                    R.color.IesVeryLightGray)
            );
        }
    }

    /**
     * Selects tab 0 only when it is not already selected, since select() on the selected tab fires
     * onTabReselected, which only logs.
     */
    public void restoreMoreTab(){
        if(tabLayout.getSelectedTabPosition() != 0){
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            tab.select();
        }
    }



    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnSingleElementFragmentInteractionListener) {
            mListener = (OnSingleElementFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSingleElementFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSingleElementFragmentInteractionListener) {
            mListener = (OnSingleElementFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSingleElementFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks check mListener for null, so actions after detach become no-ops.
        mListener = null;
    }

    /**
     * Keeps the element by reference, and takes a snapshot through a Gson JSON round trip, which
     * yields a separate object holding the state Gson serializes at this moment.
     */
    public void loadSingleElement(DBClassElement element, DBClass objectClass, boolean newElement){

        Gson gson = new Gson();
        singleElement = element;
        originalSingleElement = gson.fromJson(gson.toJson(element), DBClassElement.class);

        isNew = newElement;
        classElement = objectClass;

        // For a new element every key maps to "", so a null or blank value still compares equal;
        // e.g. a null "note" becomes "" against "", while typing "abc" makes it differ.
        for (Map.Entry<String, Object> entry  : element.getColumnsValue().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(newElement){
                originalObject.put(key,"");
            }else{
                originalObject.put(key,value);
            }

        }

        // When the view already exists this renders immediately; otherwise onCreateView renders
        // later.
        loadInformation();
    }

    /**
     * Applies the location to the element and header only while visible; otherwise it is just
     * stored for the next load.
     */
    public void setLastKnowLocation(Location loc){
        lastKnowLocation = loc;
        if(isVisible()) {
            checkCustomizationPreferences();
            checkSimpleInterface();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(doActionAfterLoad)
            return;

        Log.d("SINGLE_ELEMENT_FRAGMENT","Selected Tab " + tab.getTag());
        latestTab = tab;
        if(singleElement != null && singleGroupItemFragment != null)
            singleElement = singleGroupItemFragment.getUpdatedElement();

        checkAfterOtherChange();
        if(tab.getTag() != null){
            // Cleared after checkAfterOtherChange has consumed the tool data, so cancel no longer
            // steps back to a tool.
            currentOther = null;
            currentOtherFragment = null;
            singleGroupItemFragment = SingleGroupItemFragment.newInstance();
            singleGroupItemFragment.loadGroup(
                    singleElement,
                    classElement,
                    tab.getTag(),
                    isNew);

            buttonFooter.setVisibility(View.VISIBLE);

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.groupContainerView, singleGroupItemFragment)
                    .commit();

        }else{
            loadOtherFragment();
        }
        // Re-hides the footer that the group branch just made visible.
        if(hideFooter){
            buttonFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Merges data from an open tool fragment into singleElement. For GEO, the first point sets the
     * position and, for each column the element has, fills altitude (quota), fix type
     * (correzione), timestamp (data) and device id (id_dispositivo). For PHOTO, the attachment
     * list is replaced.
     */
    private void checkAfterOtherChange(){
        if(currentOther != null && currentOther.equals("GEO")){
            if(currentOtherFragment != null && currentOtherFragment instanceof GeoFrag){
                List<Location> points = ((GeoFrag)currentOtherFragment).getGeoPoint();
                if(points.size() > 0){
                    singleElement.updateGeoLocation(points.get(0));
                    for (Map.Entry<String, Object> entry : singleElement.getColumnsValue().entrySet()) {
                        String key = entry.getKey();
                        if(key.equals("quota") && points.get(0).hasAltitude()){
                            singleElement.setAltitude(points.get(0).getAltitude());
                        }

                        if(key.equals("correzione")){
                            // Default fix code is 11 when the point has non-zero altitude and 10
                            // otherwise; a "diffStatus" extra overrides it. The code is then
                            // formatted to two digits, e.g. 5 becomes "05", to match lookup ids.
                            int fixPoint = (points.get(0).hasAltitude() ? (points.get(0).getAltitude() != 0 ? 11 : 10)  : 10);
                            if(points.get(0).getExtras() != null && points.get(0).getExtras().containsKey("diffStatus")) {

                                fixPoint = points.get(0).getExtras().getInt("diffStatus", 0);
                            }

                            //Carico tutte le informazioni sulla riga dell'elemento da aggiornare
                            for (DBClassColumns cols :   classElement.getObjectCols()) {
                                if(cols.getName().equals("correzione")){
                                    // Searches the correzione column's lookup table for the first
                                    // id equal to the code; on a match the fix type is set with
                                    // that description, otherwise it stays unchanged.
                                    List<MDBHelper.LookUpTable> wLoockTable = singleElement.getLookupTable(cols.getDefaultValueQuery());
                                    for (int i=0; i < wLoockTable.size(); i++){
                                        DescriptionItem iValue = wLoockTable.get(i);
                                        if(iValue.getId().equals(String.format("%02d",fixPoint))) {
                                            singleElement.setFixType(String.format("%02d",fixPoint),  iValue.getDescription());
                                            break;
                                        }
                                    }
                                    break;
                                }

                            }
                        }

                        if(key.equals("data")){
                            // A non-positive point time falls back to the current time; the string
                            // uses the pattern yyyy-MM-dd HH:mm:ss.
                            long timestamp = points.get(0).getTime();
                            Date d = new Date();
                            if(timestamp > 0) {
                                d = new Date(points.get(0).getTime());
                            }
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String strData = sdf.format(d);
                            singleElement.setDateTime(strData);

                        }
                        if(key.equals("id_dispositivo")){
                            // Device name comes from the user_data preferences under
                            // IES_DEVICENAME, or "" when absent.
                            SharedPreferences spf = getContext().getSharedPreferences(getContext().getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
                            String deviceId = spf.getString("IES_DEVICENAME","");
                            singleElement.setIdDevice(deviceId);
                        }
                    }

                }
            }
        }
        if(currentOther != null && currentOther.equals("PHOTO")){
            if(currentOtherFragment != null && currentOtherFragment instanceof FotoFrag){
                List<Attachment> attaches = ((FotoFrag)currentOtherFragment).getAttachments();
                singleElement.setAttachments(attaches);
            }
        }
    }

    /**
     * Merges pending tool data, then builds a new panel with the configured button visibilities
     * and the element's position. currentOtherFragment is cleared so a cancel from the panel goes
     * on to the unsaved-changes check.
     */
    private void loadOtherFragment(){
        checkAfterOtherChange();
        otherGroupActivityFragment = OtherGroupActivityFragment.newInstance();
        if(visibilitySetted){
            otherGroupActivityFragment.setButtonVisibility(fotoVisibility, geoVisibility, infoVisibility, noteVisibility, documentVisibility);
        }
        otherGroupActivityFragment.setLocation(singleElement.getGeoLocation());
        currentOtherFragment = null;
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.groupContainerView, otherGroupActivityFragment)
                .commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Log.d("SINGLE_ELEMENT_FRAGMENT","UnSelected Tab " + tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.d("SINGLE_ELEMENT_FRAGMENT","ReSelected Tab " + tab.getTag());
    }

    @Override
    public void okButtonClicked() {
        if(singleElement != null && singleGroupItemFragment != null)
            singleElement = singleGroupItemFragment.getUpdatedElement();

        if (!GpsUtilities.isGPSOn(getActivity())){
            GpsUtilities.showGPSAlert(getActivity(), ThemeInfo);
            return;
        }

        if(mListener != null) {
            checkAfterOtherChange();
            if(!canProceed()){
                AlertDialog dialog = (ThemeInfo != null
                        ? new AlertDialog.Builder(getActivity(), ThemeInfo.getDialogTheme())
                        : new AlertDialog.Builder(getActivity()))
                        .setTitle("Attenzione")
                        .setMessage("Ci sono campi obbligatori non compilati, ricontrollare tutte le schede")
                        .setPositiveButton("Ok", null)
                        .create();
                dialog.show();
                if (ThemeInfo != null) {
                    ThemeInfo.getDialogDivider(dialog, getActivity());
                }
            }else {
                // A false return leaves the fragment open with the edits intact.
                if (mListener.saveCurrentObject(singleElement, classElement, isNew)) {
                    for (Map.Entry<String, Object> entry : singleElement.getColumnsValue().entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        originalObject.put(key, value);
                    }
                    buttonFooter.DisableButton();
                    getActivity().onBackPressed();
                }
            }
        }
    }

    public void addNewAttachment(List<Attachment> attaches){
        this.singleElement.setAttachments(attaches);
    }

    /**
     * Checks only columns that are both required and exportable and stops at the first failure.
     * Point columns need a set geo point; other values fail when null, empty, whitespace only,
     * "null" or "-1", e.g. "  " fails while "0" passes.
     */
    private boolean canProceed(){
        boolean proceed = true;
        for (DBClassColumns cols: classElement.getObjectCols()) {
            if(cols.isRequired() && cols.isExportable()){

                // 8 is the point data type
                if(cols.getDataType() == 8){
                    proceed = singleElement.isGeoPointSetted();
                }else{
                    String val = singleElement.getValue(cols.getName(), MDBHelper.DataTypes.getTypeFromInt(cols.getDataType()));
                    if(val == null || val.isEmpty() || val.trim().isEmpty() || val.equals("null") || val.equals("-1")){
                        proceed = false;
                    }
                }
                if(!proceed) {
                    break;
                }
            }
        }
        missingField = true;

        return proceed;
    }


    @Override
    public void cancelButtonClicked(int currentOtherTab) {
        if(singleElement != null && singleGroupItemFragment != null)
            singleElement = singleGroupItemFragment.getUpdatedElement();

        if(currentOtherFragment != null){
            if (comeFromInnerTab) {
                // Calls onTabSelected directly for the current tab, which rebuilds its group
                // fragment after merging and clearing the tool data.
                TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                onTabSelected(tab);
            } else {
                loadOtherFragment();
            }
            return;
        }
        if(lookupLayout != null && lookupLayout.getVisibility() == View.VISIBLE) {
            lookupLayout.setVisibility(View.GONE);
            standardLayout.setVisibility(View.VISIBLE);
            return;
        }

        //controllare se modifiche non salvate
        if(compareElements(singleElement.getColumnsValue(), originalObject) && !hasNewAttach()){
            Log.d("SINGLE_ELEMENT_FRAGMENT","NO_CHANGE");
            if(mListener != null){
                mListener.goToObjectList(currentOtherTab);
            }
        }else{
            Log.d("SINGLE_ELEMENT_FRAGMENT","UNSAVED_INFO");
            AlertDialog dialog = (ThemeInfo != null
                    ? new AlertDialog.Builder(getActivity(), ThemeInfo.getDialogTheme())
                    : new AlertDialog.Builder(getActivity()))
                    .setTitle("Attenzione")
                    .setMessage("Ci sono modifiche non salvate, se continui perderai le modifiche")
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        // "Annulla" has an empty handler, so the dialog just closes and editing
                        // continues.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton("Esci", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the element from the load-time values and snapshot before
                            // leaving, so discarded edits do not remain in the shared object.
                            singleElement.restoreElement(originalObject, originalSingleElement, classElement);
                            if(mListener != null){
                                mListener.goToObjectList(currentOtherTab);
                            }
                        }
                    })
                    .create();

            dialog.show();
            if (ThemeInfo != null) {
                ThemeInfo.getDialogDivider(dialog, getActivity());
            }


        }


    }

    /**
     * Compares only list sizes, and only when both lists exist, e.g. 2 against 3 is a change,
     * while a null list on either side, or equal counts, counts as no change.
     */
    private boolean hasNewAttach(){
        boolean retVal = false;
        if(singleElement.getAttachments() != null && originalSingleElement.getAttachments() != null){
            if(singleElement.getAttachments().size() != originalSingleElement.getAttachments().size()){
                retVal = true;
            }
        }

        return retVal;
    }

    @Override
    public void otherGroupClicked(String currentClicked, Location copyPos) {
        Log.d("SINGLE_ELEMENT_FRAGMENT","BUTTON_OTHER_CLICKED " + currentClicked);
    }

    /**
     * Puts a tool fragment into the group container and records its type and instance for
     * checkAfterOtherChange. comeFromInnerTab records whether a group tab was active. Nothing
     * happens while latestTab is null. commitAllowingStateLoss lets this run after state has been
     * saved.
     */
    public void putOtherFragment(Fragment instanceFragment, String fragType){
        this.otherFragemntType = fragType;
        if(latestTab != null && latestTab.getTag() == null) {
            currentOther = fragType;
            currentOtherFragment = instanceFragment;
            comeFromInnerTab = false;
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.groupContainerView, instanceFragment)
                    .commitAllowingStateLoss();
        }
        if(latestTab != null && latestTab.getTag() != null){
            currentOther = fragType;
            currentOtherFragment = instanceFragment;
            comeFromInnerTab = true;
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.groupContainerView, instanceFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSingleElementFragmentInteractionListener {

        /**
         * Returns true when the save succeeded; only then does the fragment close.
         */
        boolean saveCurrentObject(DBClassElement element, DBClass classSaving, boolean isNew);
        /**
         * Receives the tab index that cancelButtonClicked was given.
         */
        void goToObjectList(int item);
        void onMenuSingleElementClicked(Integer idMenu);
        void headerIconClicked();
    }

    @Override
    public void doReadSearch(String tag, String tagFieldAsk) {
        lookUpAsked = true;
        lookUpTagAsked = tagFieldAsk;
        lookupHeader.SetHeaderText(String.format("Leggi codice"),0,false, null);
        lookupLayout.setVisibility(View.VISIBLE);
        standardLayout.setVisibility(View.GONE);
        lookupList.setVisibility(View.GONE);
        lookupSearch.setVisibility(View.GONE);
        layoutLettori.setVisibility(View.VISIBLE);

        FragmentManager fragManager = getFragmentManager();
        FragmentTransaction fragTran = fragManager.beginTransaction();
        FragmentTransaction fragTran2 = fragManager.beginTransaction();

        layoutLettori.removeAllViews();


        identFragment = IdentificazioneFragment.newInstance(ThemeInfo, this,false);
        fragTran.add(R.id.layoutLettori,identFragment);
        fragTran.commit();
    }

    @Override
    public void doLookupSearch(List<MDBHelper.LookUpTable> list, String infoField, String elementInfo, String actuallValue, String tagFieldAsk) {
        lookUpAsked = true;
        lookUpInfoAsked = infoField;
        lookUpTagAsked = tagFieldAsk;
        lookUpElementName = elementInfo;

        lookupHeader.SetHeaderText(String.format("Scelta \"%s\"",elementInfo), list.size(),true, null);
        lookupLayout.setVisibility(View.VISIBLE);
        standardLayout.setVisibility(View.GONE);
        lookupList.setVisibility(View.VISIBLE);
        lookupSearch.setVisibility(View.VISIBLE);
        layoutLettori.setVisibility(View.GONE);

        originalList = list;


        int posToScroll = 0;
        // No break, so the last item whose description equals the current value wins.
        for (int i=0; i< list.size(); i++) {
            if (((DescriptionItem) list.get(i)).getDescription().equals(actuallValue)) {
                posToScroll = i;
            }
        }
        listAdapter = new DescriptionArrowItemAdapter((List) list);
        listAdapter.addElementClickListener(this);
        lookupList.setAdapter(listAdapter);
        // Scroll and highlight happen only for an index above 0, so a current value in the first
        // row is not marked; the highlight uses tabColor or the default violet.
        if(posToScroll > 0){
            layoutManager.scrollToPositionWithOffset(posToScroll,20);
            listAdapter.setSelected(actuallValue);
            if(tabColor != 0){
                listAdapter.setSelectedColor(tabColor);
            }else{
                listAdapter.setSelectedColor(getResources().getColor(R.color.Viole));
            }
        }
    }

    @Override
    public void doGeoRefPoint(DBClassElement singleElement, String tagField, int idField) {
        Log.d("SINGLE_ELEMENT_FRAGMENT","GEO_ASKED");
    }

    @Override
    public void PosizioneGPS() {

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Same filtering as typing in the search box; a no-op before any lookup has created the
     * adapter.
     */
    public void doFilter(String toFilter){
        if(listAdapter != null){
            listAdapter.filter(toFilter);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Filters with the full current text on every change.
        String filter = s.toString();
        if(listAdapter != null){
            listAdapter.filter(filter);
        }
    }

    @Override
    public void dataSetChanged(String filterField) {
        lookupHeader.SetHeaderText(String.format("Scelta \"%s\"",lookUpElementName), listAdapter.getItemCount(),true,null);
    }

    @Override
    public void onClick(DescriptionItem desc) {
        MDBHelper.LookUpTable lkVal = new MDBHelper.LookUpTable(desc.getId(), desc.getDescription());
        singleGroupItemFragment.setLookupAskedResult(lkVal,lookUpInfoAsked,lookUpTagAsked);

        lookupLayout.setVisibility(View.GONE);
        standardLayout.setVisibility(View.VISIBLE);
    }

    public void closeLookupView(){
        lookupLayout.setVisibility(View.GONE);
        standardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before loadInformation runs; the action only happens for an existing element
     * with the other group shown.
     */
    public void doActionAfterLoad(DocumentsFragment fragment, String title){
        doActionAfterLoad = true;
        this.fragment = fragment;
        fragemntType = title;
    }

    public void setSimpleInterface(boolean value){
        simpleInterface = value;
    }
    public boolean getSimpleInterface(){ return simpleInterface;}

    @Override
    public void iconClicked() {
        if(mListener != null)
            mListener.headerIconClicked();
    }

    /**
     * Calls onTabSelected for tab 1 directly, without selecting it in the TabLayout, so the
     * indicator stays on the previously selected tab.
     */
    public void goToMainTab() {
        onTabSelected(tabLayout.getTabAt(1));
    }

    /**
     * Adds to the element's attachments and asks the group fragment to refresh its attachment
     * view.
     */
    public void putAttach(Attachment attach) {
        singleElement.addAttachments(attach);
        if(singleGroupItemFragment != null){
            singleGroupItemFragment.updateAttachElement();
        }
    }

    public void showOtherGroup(boolean isToShow){
        isShowOtherGroup = isToShow;
    }

    /**
     * Stores the header and reruns loadInformation so it is shown straight away when the view
     * exists.
     */
    public void loadCustomHeader(ConstraintLayout header){
        setCustomHeader = true;
        customHeader = header;

        loadInformation();
    }


    public void hideHeader(){
        setCustomHeader = true;
        loadInformation();
    }

    public void setTabColor(int color){
        tabColor = color;
    }
    public int getTabColor(){ return tabColor;}

    @Override
    public void processReadCode(String code) {
        // Passes the read code to the current group fragment for the field tagged at request time,
        // then closes the overlay.
        singleGroupItemFragment.setReadAskedResult(code, lookUpTagAsked);
        lookupLayout.setVisibility(View.GONE);
        standardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Read by loadInformation, onTabSelected and onCreateView, so these flags must be set before
     * loading.
     */
    public void hideBottomButton(){
        hideFooter = true;
    }

    public void hideTabs(){
        simpleInterface = true;
    }

    public void doNotPassMenu(){
        passToMenu = false;
    }





    /**
     * Compares only the keys of first, as strings, with null read as ""; keys present only in
     * second are ignored. E.g. {a: 1} against {a: "1"} is equal, and {a: null} against {} is
     * equal.
     */
    private boolean compareElements(HashMap<String, Object> first, HashMap<String, Object> second ){
        Iterator<String> keyIterator = first.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Object objValued = first.get(key);
            Object objValueo = second.get(key);
            String valued = "";
            String valueo = "";
            if(objValued != null){
                valued = objValued.toString();
            }
            if(objValueo != null){
                valueo = objValueo.toString();
            }

            if (!valued.equals(valueo)) {
                return  false;
            }
        }
        return true;
    }
}
