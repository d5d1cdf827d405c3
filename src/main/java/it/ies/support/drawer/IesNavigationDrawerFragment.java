/*
 * Hosts a navigation drawer whose menu, header, user details and progress panel all come from the
 * host activity, which must be an IesDrawerActivity, an AppCompatActivity and a
 * NavigationDrawerCallbacks. onCreate restores the selected position and reports it to the
 * activity. onCreateView fills the header and builds the list adapter from the activity's menu
 * items. The activity must then call setUp to bind the DrawerLayout and the action-bar toggle.
 * List taps, the settings row and restored state all go through selectItem, which marks the row,
 * closes the drawer and notifies the activity. redrawItems rebuilds the list and header without
 * notifying it.
 */
package it.ies.support.drawer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import it.ies.support.R;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class IesNavigationDrawerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "NAVIGRATION_DRAWER";
    /**
     * Bundle key used by onSaveInstanceState and read back in onCreate to restore the highlighted
     * row.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default-preferences key, set to true the first time the drawer is opened, that stops setUp
     * from opening the drawer automatically.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Set in onAttach and cleared in onDetach, so selectItem only notifies the activity while the
     * fragment is attached.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * mFragmentContainerView and mDrawerLayout stay null until setUp runs, so every use of them is
     * null-checked.
     */
    private View mFragmentContainerView;
    /**
     * Index of the highlighted row; it starts at 0 and is replaced by the saved value on
     * recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate found saved state; setUp uses it to avoid reopening the drawer after
     * a rotation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private TextView tv_additionalInfo_BigText;
    private TextView tv_additionalInfo_SmallText;
    private TextView tv_additionalInfo_Logo;

    private TextView textUsername;
    private TextView textFullName;
    private TextView drawerTruckerIcon;
    private RelativeLayout layoutUsername;
    private RelativeLayout layoutDatiInfo;
    private View vw_divisore;

    private ArrayList<ObjectDrawerItem> drawerItems;

    /**
     * Value from the activity, passed unchanged to every DrawerItemCustomAdapter built here.
     */
    private int exit_menu_item;

    private RoundCornerProgressBar tv_additionalInfo_ProgressBar;
    private TextView tv_additionalInfo_ProgressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step casts the activity, so nothing is read until one is attached.
        if(getActivity() == null) return;

        Timber.tag(TAG).d("CREATE");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        drawerItems = ((IesDrawerActivity)getActivity()).getMenuItems();
        exit_menu_item = ((IesDrawerActivity)getActivity()).getExitMenuItem();

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            Timber.tag(TAG).d("SAVED SELECTED STATE: %s", mCurrentSelectedPosition);
            mFromSavedInstanceState = true;
        }
        // onAttach has already run, so this reports the restored (or default 0) position to the
        // activity while the list view does not exist yet; only the callback fires.
        try {
            selectItem(mCurrentSelectedPosition);
        }catch (IOException e){
            throw new RuntimeException(e);
        }

    }

    public int getmCurrentSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment contribute to the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected are called and the drawer toggle can handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up below before the activity check returns, so with no activity the
        // bare layout is returned unfilled.
        ConstraintLayout v = (ConstraintLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        if(getActivity() == null) return v;

        drawerItems = ((IesDrawerActivity)getActivity()).getMenuItems();

        String appName = ((IesDrawerActivity)getActivity()).getAppName();
        int appLogo = ((IesDrawerActivity)getActivity()).getAppLogo();

        Timber.tag(TAG).d("CREATE_VIEW %s", drawerItems);

        mDrawerListView =  v.findViewById(R.id.listDrawer);
        ImageView img_logo = v.findViewById(R.id.imageLogo);
        TextView text_app_name = v.findViewById(R.id.textAppName);

        text_app_name.setText(appName);
        img_logo.setImageDrawable(ContextCompat.getDrawable(requireContext(), appLogo));

        drawerTruckerIcon = v.findViewById(R.id.drawerTruckerIcon);
        // Hidden by default; loadUsernameInfo shows it only when the activity reports a current
        // vehicle.
        drawerTruckerIcon.setVisibility(View.GONE);

        RelativeLayout layoutSetting = v.findViewById(R.id.layoutSetting);
        // The tags set here are the strings onClick compares against to route taps on the
        // settings, user and additional-info rows.
        layoutSetting.setTag("SETTING");
        layoutSetting.setOnClickListener(this);

        layoutUsername = v.findViewById(R.id.layoutUsername);
        layoutUsername.setTag("USERNAME");
        layoutUsername.setOnClickListener(this);
        textFullName = v.findViewById(R.id.drawerFullName);
        textUsername = v.findViewById(R.id.drawerUsername);

        layoutDatiInfo = v.findViewById(R.id.layoutDatiInfo);
        layoutDatiInfo.setTag("ADDITIONAL");
        layoutDatiInfo.setOnClickListener(this);

        vw_divisore = v.findViewById(R.id.vw_divisore);

        tv_additionalInfo_BigText = v.findViewById(R.id.tv_additionalInfo_BigText);
        tv_additionalInfo_SmallText = v.findViewById(R.id.tv_additionalInfo_SmallText);
        tv_additionalInfo_Logo = v.findViewById(R.id.tv_additionalInfo_Logo);
        tv_additionalInfo_ProgressBar = v.findViewById(R.id.tv_additionalInfo_progressBar);
        tv_additionalInfo_ProgressText = v.findViewById(R.id.tv_additionalInfo_progressText);

        // Both loaders need the view fields found above, so they must run after the lookups.
        loadUsernameInfo();
        LoadAdditionalInfo();

        mDrawerListView.setBackgroundResource(R.color.IesMenuBackground);
        Timber.tag(TAG).d("END INFLATE");

        // A tap on a list row goes through the full selectItem path, closing the drawer and
        // notifying the activity.
        mDrawerListView.setOnItemClickListener(
                (AdapterView.OnItemClickListener) (parent, view, position, id) -> {
                    try {
                        selectItem(position);
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                }
        );

        Timber.tag(TAG).d("CREATE_CUSTOM%s", drawerItems);

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(getActivity(), R.layout.drawer_list_item, drawerItems.toArray(new ObjectDrawerItem[0]), exit_menu_item);
        // The adapter is told the selection before it is attached, and the list's checked state is
        // set both before and after setAdapter, so the restored row shows as highlighted.
        adapter.selectItem(mCurrentSelectedPosition);

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setAdapter(adapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        Timber.tag(TAG).d("END_CREATE_VIEW");

        return v;
    }

    /**
     * The additional-info panel is shown only when the big text is non-null; the small text and
     * unit label are optional. A percentage of "75" sets the bar to 75 and the text to "75%"; a
     * null or non-numeric value makes parseInt throw NumberFormatException, leaving the bar
     * unchanged and showing "ND".
     */
    private void LoadAdditionalInfo(){
        if(getActivity() == null) return;

        String lblLabel = ((IesDrawerActivity)getActivity()).getAdditionalInfoBigText();
        String lblAdditional = ((IesDrawerActivity)getActivity()).getAdditionalInfoSmallText();
        String lblUM = ((IesDrawerActivity)getActivity()).getAdditionalInfoLogo();
        String additionalInfoPerc = ((IesDrawerActivity)getActivity()).getAdditionalInfoPerc();

        if(lblLabel == null){
            layoutDatiInfo.setVisibility(View.GONE);
        }else{
            layoutDatiInfo.setVisibility(View.VISIBLE);
            tv_additionalInfo_BigText.setText(lblLabel);

            if(lblAdditional == null){
                tv_additionalInfo_SmallText.setVisibility(View.GONE);
            }else{
                tv_additionalInfo_SmallText.setVisibility(View.VISIBLE);
                tv_additionalInfo_SmallText.setText(lblAdditional);
            }

            if(lblUM != null){
                tv_additionalInfo_Logo.setText(lblUM);
            }

            try {
                int progress = Integer.parseInt(additionalInfoPerc);
                tv_additionalInfo_ProgressBar.setProgress(progress);
                tv_additionalInfo_ProgressText.setText(progress + "%");
            }catch (NumberFormatException ignored){
                tv_additionalInfo_ProgressText.setText("ND");
            }
        }

        // The divider follows the panel, so hiding the panel also hides the line beneath it.
        vw_divisore.setVisibility(layoutDatiInfo.getVisibility());
    }

    /**
     * Row visibility is set from showUserInfo before the user check, so it applies even when there
     * is no user. With a vehicle, the full-name line is overwritten by its plate and the truck
     * icon is shown.
     */
    private void loadUsernameInfo(){
        if(getActivity() == null) return;

        if(((IesDrawerActivity)getActivity()).showUserInfo()){
            layoutUsername.setVisibility(View.VISIBLE);
        }else{
            layoutUsername.setVisibility(View.GONE);
        }

        User user = ((IesDrawerActivity)getActivity()).getCurrentUser();
        Mezzo mezzo = ((IesDrawerActivity)getActivity()).getCurrentMezzo();

        // With no user the text views keep their previous content.
        if(textUsername == null || textFullName == null || user == null) return;

        textUsername.setText(user.getDisplayName());
        textFullName.setText(user.Name);

        if(mezzo != null) {
            drawerTruckerIcon.setVisibility(View.VISIBLE);
            textFullName.setText(mezzo.getTarga());
        }
    }

    /**
     * Rebuilds the adapter from the activity's current menu items and refreshes both header
     * sections; it uses setItemSelected, so unlike selectItem it neither closes the drawer nor
     * calls the activity back.
     */
    public void redrawItems(int position) {
        if(getActivity() == null) return;

        Timber.tag(TAG).d("REDRAW NOW: %s", position);

        mCurrentSelectedPosition = position;
        drawerItems = ((IesDrawerActivity)getActivity()).getMenuItems();

        Timber.tag(TAG).d("RECREATE_CUSTOM%s", drawerItems);

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(getActivity(), R.layout.drawer_list_item, drawerItems.toArray(new ObjectDrawerItem[0]), exit_menu_item);
        mDrawerListView.setAdapter(adapter);
        setItemSelected(position);
        loadUsernameInfo();
        LoadAdditionalInfo();
    }

    public boolean isDrawerOpen() {
        // False before setUp, since mDrawerLayout is still null.
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    /**
     * Must be called by the activity after the view exists, with the id of the container holding
     * this fragment and the DrawerLayout that wraps it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        if(getActivity() == null) return;

        Timber.tag(TAG).d("SETUP %s", drawerItems);

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed; returning early avoids
                // using a missing activity.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                // Rebuilding the options menu lets onCreateOptionsMenu switch the action bar back
                // from its drawer-open state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                // The preference is written only once; from then on setUp no longer opens the
                // drawer on start.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        // On a fresh start by a user who has never opened the drawer, it is shown open once.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // syncState is posted so the indicator reflects the drawer's state after the layout has
        // restored it.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Position 99 is what the settings row sends: it skips updating the highlight and
     * mCurrentSelectedPosition, but still closes the drawer and is still passed to the activity.
     */
    public void selectItem(int position) throws IOException {
        Timber.tag(TAG).d("SET POSITION: %s", position);
        Timber.tag(TAG).d("ITEM SELECTED: %s", position);

        if (position != 99) {
            mCurrentSelectedPosition = position;
            // The list is null when called from onCreate, so only the stored position changes
            // then.
            if (mDrawerListView != null) {
                ((DrawerItemCustomAdapter) mDrawerListView.getAdapter()).selectItem(position);
                Timber.tag(TAG).d("SET ITEM CHECKED: %s", position);
                mDrawerListView.setItemChecked(position, true);
            }
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }

        Timber.tag(TAG).d("ITEM DONE: %s", position);
    }

    /**
     * Marks a row as selected without closing the drawer or notifying the activity; the stored
     * position changes only when the list exists.
     */
    public void setItemSelected(int position) {
        Timber.tag(TAG).d("SET POSITION: %s", position);
        Timber.tag(TAG).d("ITEM SELECTED: %s", position);

        if (mDrawerListView != null) {
            ((DrawerItemCustomAdapter) mDrawerListView.getAdapter()).selectItem(position);
            Timber.tag(TAG).d("SET ITEM CHECKED: %s", position);
            mCurrentSelectedPosition = position;
            mDrawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement the callback interface; otherwise attaching fails
            // at once.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having created mDrawerToggle before any configuration change reaches
        // this fragment.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the app title instead of the current
        // screen's.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items fall
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        if(getActivity() == null) return;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar == null)
            return;

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    public void setSyncNumber(Integer syncNumber) {
        Timber.tag(TAG).d("Set Sync number %s", syncNumber);
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position) throws IOException;
    }

    @Override
    public void onClick(View view) {
        if(getActivity() == null) return;

        // Each clickable row gets a String tag in onCreateView; the three checks below are
        // independent and at most one matches.
        final String tag = (String) view.getTag();
        if (tag.equals("SETTING")) {
            try{
                // Goes through selectItem with 99 so the drawer closes and the activity receives
                // 99 while the highlighted row stays unchanged.
                selectItem(99);
            }catch (IOException e){
                throw new RuntimeException(e);
            }
        }

        if (tag.equals("ADDITIONAL")) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            ((IesDrawerActivity)getActivity()).goToAdditionalInfo();
        }

        if (tag.equals("USERNAME")) {

            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            ((IesDrawerActivity)getActivity()).goToMDBUserLogin();
        }
    }

    /**
     * A code of zero or less is replaced by the black colour resource; any other value is treated
     * as a colour resource id, not an ARGB value.
     */
    public void setDividerColor(int dividerCode){
        if(dividerCode <= 0)
            dividerCode = R.color.Black;

        vw_divisore.setBackgroundColor(ContextCompat.getColor(requireContext(),dividerCode));
    }
}
