package it.ies.mdbdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.ies.mdbdroid.components.MDBDocumentActivity;
import it.ies.mdbdroid.components.SyncDataInfo;
import it.ies.mdbdroid.components.Utils;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.components.sign.SignFragment;
import it.ies.mdbdroid.components.sign.SignModel;
import it.ies.mdbdroid.fragments.AddDocumentFragment;
import it.ies.mdbdroid.fragments.AdditionalSettings;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.fragments.ClassesListFragment;
import it.ies.mdbdroid.fragments.DocumentsFragment;
import it.ies.mdbdroid.fragments.GeoFragment;
import it.ies.mdbdroid.fragments.OtherGroupActivityFragment;
import it.ies.mdbdroid.fragments.SingleClassListFragment;
import it.ies.mdbdroid.fragments.SingleElementFragment;
import it.ies.mdbdroid.fragments.StatusFragment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.services.FusedGps;
import it.ies.mdbdroid.services.FusedReceiver;
import it.ies.mdbdroid.services.UsbGps;
import it.ies.support.Interface.IesBase;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.drawer.IesNavigationDrawerFragment;
import it.ies.support.drawer.ObjectDrawerItem;
import it.ies.support.gps.GPSActivity;
import it.ies.support.gps.GpsParams;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.User;

/**
 * The MDB library's start and example: the shortest host of its screens. Started by
 * support Utils.startMainApp with the licence (extra LICENSE_INFO, custom data URL_MDBAPI or URL_WS,
 * USERNAME(_WS), PASSWORD(_WS), MDB_STARTING_CLASSES = [{TableName, Filter, KeyFields}]), it runs
 * the operator login when the licence enables it, then downloads or reloads the data DB and shows the
 * class list; the drawer leads to the status/sync screen, the photo setting and the signature. Its
 * position comes from the external receiver set in the droid GPS settings, else from the fused one.
 */
public class MDBHostActivity extends IesDrawerActivity implements MDB.MDBListener,
        ClassesListFragment.OnClassFragmentListener,
        SingleClassListFragment.OnSingleClassListFragmentListener,
        SingleElementFragment.OnSingleElementFragmentInteractionListener,
        OtherGroupActivityFragment.OnOtherGroupActivityFragmentListener,
        DocumentsFragment.OnFragmentInteractionListener,
        AddDocumentFragment.OnAddDocumentFragmentInteractionListener,
        StatusFragment.OnStatusFragmentListener,
        MDBDocumentActivity, GPSActivity, IesBase, IesDrawerManager, SignFragment.OnNewFirmaListener, FusedReceiver {

    public static final String AUTHORITY = "it.ies.droid.mdbfileprovider";
    static final int MENU_CLASSES = 0, MENU_STATUS = 1, MENU_SETTINGS = 2, MENU_SIGN = 3, MENU_LOGIN = 4, MENU_EXIT = 5;
    static final int PICK_DOCUMENT_CODE = 6790;

    private IesThemeInfo themeInfo = new IesThemeInfo(R.style.IesDialogTheme, R.color.IesDarkGreen, R.color.IesDarkGray, R.drawable.ic_lock_solid, "MDB");
    JsonLicenseResponse licence;
    MDB mdb;
    LoginUserManager loginManager;
    private List<DBStartingClass> startingClasses;
    private boolean loaded, askedLogin, dataRequested;
    private String user, pwd;
    private Location currentLocation;
    private Uri photoUri;
    private SignModel lastSign;

    ClassesListFragment classesFragment;
    SingleClassListFragment classListFragment;
    SingleElementFragment elementFragment;
    AddDocumentFragment addDocumentFragment;
    StatusFragment statusFragment;
    private DBClass currentClass;
    private DBClassFilters currentFilter;
    private DBClassElement currentElement;
    private FusedGps fusedGps;

    @Override
    protected void onDestroy() {
        if (fusedGps != null) fusedGps.stopLocationRequest();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        licence = (JsonLicenseResponse) getIntent().getSerializableExtra("LICENSE_INFO");
        if (licence == null) {
            finish();
            return;
        }
        DrawerLayout layout = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.container);
        layout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout drawerFrame = new FrameLayout(this);
        drawerFrame.setId(View.generateViewId());
        layout.addView(drawerFrame, new DrawerLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(layout);

        LoginUserManager.setFilterOpertori(true);
        loginManager = new LoginUserManager(this, licence);
        String url = !licence.GetCustomData("URL_MDBAPI").isEmpty() ? licence.GetCustomData("URL_MDBAPI") : licence.GetCustomData("URL_WS");
        user = !licence.GetCustomData("USERNAME").isEmpty() ? licence.GetCustomData("USERNAME") : licence.GetCustomData("USERNAME_WS");
        pwd = !licence.GetCustomData("PASSWORD").isEmpty() ? licence.GetCustomData("PASSWORD") : licence.GetCustomData("PASSWORD_WS");
        SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        GpsParams gps = new GpsParams(settings);
        if (gps.getGpsEnabled())
            new UsbGps(this, this, gps.getGpsBaudRate(), gps.getRtkEnabled(), gps.getRtkIp(), gps.getRtkPort(), gps.getRtkMountPoint(), gps.getRtkUser(), gps.getRtkPwd());
        else
            fusedGps = new FusedGps(this, this);
        mdb = new MDB(this, url + "/", user, pwd, null, settings.getString("IES_DEVICENAME", ""), 300);
        mdb.setLicenseInfo(licence);
        mdb.setMDBListener(this);
        String classesJson = licence.GetCustomData("MDB_STARTING_CLASSES");
        startingClasses = DBStartingClass.createStartClassList(classesJson.isEmpty() ? "[]" : classesJson);

        IesNavigationDrawerFragment drawer = new IesNavigationDrawerFragment();
        getSupportFragmentManager().beginTransaction().add(drawerFrame.getId(), drawer).commitNow();
        drawer.setUp(drawerFrame.getId(), layout);

        // the data DB waits for the operator: the login's users DB is downloaded and unpacked in the same folder
        if (licence.IsModuleEnable("Login", false) && !LoginUserManager.isUserLogged())
            loginManager.openLoginFragment();
        else
            loadData();
    }

    private void loadData() {
        dataRequested = true;
        mdb.sliceOrInitSQL(startingClasses, false);
    }

    @Override
    public void setCurrentUser(User user) {
        super.setCurrentUser(user);
        if (mdb != null && !dataRequested) loadData();
    }

    // region drawer

    @Override
    public ArrayList<ObjectDrawerItem> getMenuItems() {
        ArrayList<ObjectDrawerItem> items = new ArrayList<>();
        for (String name : Arrays.asList("Classi", "Stato", "Impostazioni", "Firma", "Operatore"))
            items.add(new ObjectDrawerItem(R.drawable.ic_drawer, name, false, R.color.White, R.color.IesLowGray2));
        items.add(new ObjectDrawerItem(R.drawable.ic_lock_solid, "Esci", false, R.drawable.ic_drawer));
        return items;
    }

    @Override
    public int getExitMenuItem() {
        return MENU_EXIT;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (mdb == null) return;
        switch (position) {
            case MENU_CLASSES:
                showClasses();
                break;
            case MENU_STATUS:
                showStatus();
                break;
            case MENU_SETTINGS:
            case 99: // the drawer's settings entry
                show(AdditionalSettings.newInstance(themeInfo), "settings");
                break;
            case MENU_SIGN:
                SignModel model = new SignModel();
                model.signHeaderText = "Firma";
                model.signInfoText = "";
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, SignFragment.newInstance(model, themeInfo, false), "sign").commit();
                break;
            case MENU_LOGIN:
                goToMDBUserLogin();
                break;
            case MENU_EXIT:
                finish();
                break;
        }
    }

    @Override
    public String getAppName() {
        return "MDB";
    }

    @Override
    public String getAppVersion() {
        return "1";
    }

    @Override
    public int getAppLogo() {
        return R.drawable.ic_lock_solid;
    }

    @Override
    public String getAdditionalInfoBigText() {
        return mdb == null ? "" : String.valueOf(mdb.getObjectToSync());
    }

    @Override
    public String getAdditionalInfoSmallText() {
        return "da sincronizzare";
    }

    @Override
    public String getAdditionalInfoLogo() {
        return "\uf021";
    }

    @Override
    public String getAdditionalInfoPerc() {
        return null;
    }

    @Override
    public boolean showUserInfo() {
        return true;
    }

    @Override
    public void goToAdditionalInfo() {
        showStatus();
    }

    @Override
    public void goToMDBUserLogin() {
        loginManager.openLoginFragment();
    }

    @Override
    public void setIesThemeInfo(IesThemeInfo iesThemeInfo) {
        themeInfo = iesThemeInfo;
    }

    @Override
    public IesThemeInfo getIesThemeInfo() {
        return themeInfo;
    }

    @Override
    public void deleteAllDataAndGoToLogin() {
        loginManager.DeleteCurrentStatus();
        LoginUserManager.logout();
        loginManager.openLoginFragment();
    }

    @Override
    public void sectionAttached(int sectionNumber) {
    }

    @Override
    public void updateTitleAndMenu(int position) {
        invalidateOptionsMenu();
    }

    @Override
    public String getMockLocProvider() {
        return null;
    }

    private void show(Fragment f, String tag) {
        it.ies.support.utils.Utils.showAFragment(this, f, tag);
    }

    // endregion

    // region MDB

    @Override
    public void onLoadingDone(String message) {
        loaded = true;
        // once the data is there, the MDB session (its token signs the writes of the sync)
        if (!askedLogin) {
            askedLogin = true;
            mdb.askLogin(user, pwd, false);
        }
        runOnUiThread(() -> {
            if (statusFragment != null && statusFragment.isAdded()) {
                statusFragment.onLoadingDone(message);
                statusFragment.setSyncView(mdb.getObjectToSync(), mdb.getAttachToSync(), mdb.getSegnToSync());
            }
            if (classesFragment != null && classesFragment.isAdded())
                classesFragment.loadClassesList(mdb.getStartingDBClasses());
        });
    }

    @Override
    public void onLoadingDoneWithError(Throwable error, Boolean result) {
        runOnUiThread(() -> {
            if (statusFragment != null && statusFragment.isAdded())
                statusFragment.onLoadingDoneWithError(error, result);
            else
                IesToast.ShowIesToast(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onProgressUpdate(String message) {
        if (statusFragment != null && statusFragment.isAdded()) statusFragment.onProgressUpdate(message);
    }

    @Override
    public void onProgressUpdate(double newProgress) {
        if (statusFragment != null && statusFragment.isAdded()) statusFragment.onProgressUpdate(newProgress);
    }

    @Override
    public void onProgressPercentUpdate(double newProgress) {
        if (statusFragment != null && statusFragment.isAdded()) statusFragment.onProgressPercentUpdate(newProgress);
    }

    @Override
    public void openFile(File f) {
        Uri uri = FileProvider.getUriForFile(this, AUTHORITY, f);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(view, f.getName()));
    }

    @Override
    public void onLDAPCheck(Boolean result, String password) {
    }

    @Override
    public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> mex, String intestazione) {
        if (statusFragment != null && statusFragment.isAdded()) statusFragment.onSentWithMDBEndUserException(mex, intestazione);
    }

    // endregion

    // region classes, elements

    void showClasses() {
        classesFragment = ClassesListFragment.newInstance();
        show(classesFragment, "classes");
        if (loaded) classesFragment.loadClassesList(mdb.getStartingDBClasses());
    }

    @Override
    public void onClassClicked(DBClass clickedClass, DBClassFilters filter) {
        currentClass = clickedClass;
        currentFilter = filter;
        classListFragment = SingleClassListFragment.newInstance(
                new ArrayList<>(Arrays.asList(R.menu.menu_gestione, R.menu.mdb_host_list_menu)), null, 0, 0, 0);
        classListFragment.loadClassInfo(clickedClass, filter);
        show(classListFragment, "class");
        reloadList();
    }

    private void reloadList() {
        SingleClassListFragment fragment = classListFragment;
        new Thread(() -> {
            List<DBClassElement> list = mdb.getSingleClassList(currentClass, fragment, currentFilter);
            runOnUiThread(() -> fragment.loadSingleClassList(list, currentClass, currentFilter));
        }).start();
    }

    @Override
    public void onMenuClassListClicked(Integer id) {
        if (id == R.id.ordina_config) {
            classListFragment.sortList();
        } else if (id == R.id.filtro_ente) {
            classListFragment.showAdvancedFilter(themeInfo);
        } else if (id == R.id.mdbNewElement) {
            DBClass cls = mdb.setInitValues(currentClass);
            DBClassElement el = new DBClassElement(cls.getDescriptionTemplate(), cls.getTooltipFields(), cls.getEmptyCols(), true);
            el.setColumnsProcessedValue(mdb.getElaboratedInitValue(el, cls));
            showElement(mdb.getSingleElement(el, cls), cls, true);
        }
    }

    @Override
    public void onSearchBoxInserted(String searchText) {
    }

    @Override
    public void onAdvancedFilterSelected(int geoPosition, int attachPosition, int notePosition) {
    }

    @Override
    public void onElementClicked(DBClassElement itemTag) {
        showElement(mdb.getSingleElement(itemTag, currentClass), currentClass, false);
    }

    private void showElement(DBClassElement el, DBClass cls, boolean isNew) {
        currentElement = el;
        elementFragment = SingleElementFragment.newInstance(new ArrayList<>(), themeInfo);
        elementFragment.loadSingleElement(el, cls, isNew);
        show(elementFragment, "element");
    }

    @Override
    public boolean saveCurrentObject(DBClassElement element, DBClass classSaving, boolean isNew) {
        boolean saved = mdb.saveDBClassElement(element, classSaving, isNew);
        if (saved) reloadList();
        else IesToast.ShowIesToast(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
        return saved;
    }

    @Override
    public void goToObjectList(int item) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMenuSingleElementClicked(Integer idMenu) {
    }

    @Override
    public void headerIconClicked() {
    }

    @Override
    public void otherGroupClicked(String tag, Location currentLocation) {
        switch (tag) {
            case "GEOREFERENCE":
                elementFragment.putOtherFragment(GeoFragment.newInstance(currentLocation != null ? currentLocation : getCurrentLocation()), "GEO");
                break;
            case "FOTOGRAFIE":
                addDocumentFragment = AddDocumentFragment.newInstance(currentClass, themeInfo);
                elementFragment.putOtherFragment(addDocumentFragment, "PHOTO");
                break;
            case "DOCUMENTI":
                DocumentsFragment documents = DocumentsFragment.newInstance(themeInfo);
                documents.loadElement(currentClass, currentElement);
                elementFragment.putOtherFragment(documents, "DOCUMENTI");
                break;
            case "NOTE":
            case "INFO_CONTRATTO":
                elementFragment.goToMainTab();
                break;
            default:
                IesToast.ShowIesToast(this, getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_SHORT).show();
        }
    }

    // endregion

    // region documents and photos

    @Override
    public void openNewDocument() {
        addDocumentFragment = AddDocumentFragment.newInstance(currentClass, themeInfo);
        elementFragment.putOtherFragment(addDocumentFragment, "PHOTO");
    }

    @Override
    public void addNewAttachment(List<Attachment> attList) {
        List<Attachment> all = new ArrayList<>(currentElement.getAttachments() == null ? Collections.emptyList() : currentElement.getAttachments());
        all.addAll(attList);
        elementFragment.addNewAttachment(all);
        elementFragment.goToMainTab();
    }

    @Override
    public void closeAddDocumentView() {
        elementFragment.goToMainTab();
    }

    @Override
    public void selectDocument() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pick, PICK_DOCUMENT_CODE);
    }

    @Override
    public void selectFromCamera() {
        // the camera does not echo the request extras: the result is the file the request named
        photoUri = Utils.runPhotoIntent(this, AUTHORITY, currentClass == null ? "" : currentClass.getDescription(), "foto");
    }

    @Override
    public void downloadDocument(DBClassDocuments doc) {
        mdb.downloadDocument(doc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || addDocumentFragment == null) return;
        if (requestCode == Utils.TAKE_PHOTO_CODE && photoUri != null)
            addDocumentFragment.putNewAttach(photoUri);
        else if (requestCode == PICK_DOCUMENT_CODE && data != null && data.getData() != null)
            addDocumentFragment.putNewAttach(data.getData());
    }

    // endregion

    // region status and sync

    void showStatus() {
        List<SyncDataInfo> data = new ArrayList<>();
        data.add(new SyncDataInfo("Dati", "DATA", mdb.getLatestSync()));
        statusFragment = StatusFragment.newInstance(new ArrayList<>(Collections.singletonList(R.menu.status_menu)), false, data, false);
        show(statusFragment, "status");
        getSupportFragmentManager().executePendingTransactions();
        statusFragment.setSyncView(mdb.getObjectToSync(), mdb.getAttachToSync(), mdb.getSegnToSync());
        statusFragment.setLatestUpload(mdb.getLatestSync());
        statusFragment.setAvanzateText(mdb.getSyncDescription());
    }

    @Override
    public void redoSync(boolean currentSync, boolean isSyncNew) {
        String quality = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE).getString("PHOTO_QUALITY", "LOW");
        int width = quality.equals("HIGH") ? 1920 : quality.equals("MEDIUM") ? 1280 : 640;
        new Thread(() -> {
            try {
                mdb.StartSyncSql(null, width, 80, 0);
            } catch (Exception e) {
                onLoadingDoneWithError(e, false);
            }
        }).start();
    }

    @Override
    public void doRecover() {
        mdb.InitSQL(startingClasses, false);
    }

    @Override
    public void doDownloadData(List<SyncDataInfo> listToDownload) {
        mdb.InitSQL(startingClasses, false);
    }

    @Override
    public void onMenuStatusClicked(int menuId) {
    }

    // endregion

    // region GPS, signature

    @Override
    public void newGpsPosition(Location location) {
        currentLocation = location;
    }

    @Override
    public void newFusedPosition(Location location) {
        newGpsPosition(location);
    }

    @Override
    public void newNtripData(String data) {
    }

    @Override
    public void OnNewPosition() {
    }

    @Override
    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onNewFirmaResponseOperation(SignModel pSignModel) {
        lastSign = pSignModel;
        IesToast.ShowIesToast(this, "Firma acquisita: " + pSignModel.firmatario, Toast.LENGTH_SHORT).show();
        getFragmentManager().popBackStack();
        showClasses();
    }

    SignModel getLastSign() {
        return lastSign;
    }

    // endregion
}
