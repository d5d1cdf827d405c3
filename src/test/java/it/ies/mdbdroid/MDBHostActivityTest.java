package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.osmdroid.views.MapView;

import stubs.fused.ShadowLocationServices;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.components.IesSingleCheckBox;
import it.ies.mdbdroid.components.IesSingleGeometryEdit;
import it.ies.mdbdroid.components.IesSingleTextEdit;
import it.ies.mdbdroid.components.IesSingleTextEditLookup;
import it.ies.mdbdroid.fragments.AddDocumentFragment;
import it.ies.mdbdroid.fragments.AdditionalSettings;
import it.ies.mdbdroid.fragments.DocumentsFragment;
import it.ies.mdbdroid.fragments.GeoFragment;
import it.ies.mdbdroid.fragments.OtherGroupActivityFragment;
import it.ies.mdbdroid.fragments.SingleClassListFragment;
import it.ies.mdbdroid.fragments.SingleElementFragment;
import it.ies.mdbdroid.fragments.SingleGroupItemFragment;
import it.ies.mdbdroid.fragments.StatusFragment;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.stubs.mdb.MdbApiServer;
import it.ies.support.drawer.IesNavigationDrawerFragment;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

/** The MDB screens' jobs, each from the host started with a licence pointing at the MDB server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MDBHostActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MdbApiServer server;
    /** The device service's side of the reader link: records the client and answers it with codes. */
    private final List<Messenger> readerClients = new ArrayList<>();
    private final List<Integer> readerRequests = new ArrayList<>();
    private ActivityController<MDBHostActivity> controller;
    private MDBHostActivity host;

    private static String definitions() {
        String users = "{\"TableName\":\"$$S_Users\",\"Columns\":[{\"Name\":\"ID\",\"DataType\":1},{\"Name\":\"Name\",\"DataType\":0},"
                + "{\"Name\":\"Password\",\"DataType\":0},{\"Name\":\"Enabled\",\"DataType\":1},{\"Name\":\"FirstName\",\"DataType\":0},"
                + "{\"Name\":\"LastName\",\"DataType\":0},{\"Name\":\"EMAIL\",\"DataType\":0},{\"Name\":\"ID_LDAP_Source\",\"DataType\":1}],"
                + "\"Rows\":[{\"ID\":7,\"Name\":\"op1\",\"Password\":\"" + Utils.SHA1_Salted("segreta", "local-salt") + "\",\"Enabled\":1,"
                + "\"FirstName\":\"Anna\",\"LastName\":\"Bianchi\",\"EMAIL\":\"a@b.it\",\"ID_LDAP_Source\":0}]}";
        String mezzi = "{\"TableName\":\"p_anagraficamezzi\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"Descrizione\",\"DataType\":0},"
                + "{\"Name\":\"Targa\",\"DataType\":0},{\"Name\":\"tag1\",\"DataType\":0},{\"Name\":\"tag1_hex\",\"DataType\":0},{\"Name\":\"societa\",\"DataType\":0},"
                + "{\"Name\":\"id_societa\",\"DataType\":1},{\"Name\":\"categoria\",\"DataType\":1},{\"Name\":\"datainizio\",\"DataType\":0},{\"Name\":\"datafine\",\"DataType\":0}],"
                + "\"Rows\":[{\"id\":1,\"Descrizione\":\"Furgone\",\"Targa\":\"AB123CD\",\"tag1\":\"M1\",\"tag1_hex\":\"4D31\",\"id_societa\":1,\"categoria\":1}]}";
        String categorie = "{\"TableName\":\"p_categoriemezzi\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"nome\",\"DataType\":0}],"
                + "\"Rows\":[{\"id\":1,\"nome\":\"Furgoni\"}]}";
        String operatori = "{\"TableName\":\"operatori\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"id_user\",\"DataType\":1},"
                + "{\"Name\":\"nome\",\"DataType\":0},{\"Name\":\"cognome\",\"DataType\":0},{\"Name\":\"id_societa\",\"DataType\":1},{\"Name\":\"attivo\",\"DataType\":1}],"
                + "\"Rows\":[{\"id\":3,\"id_user\":7,\"nome\":\"Anna\",\"cognome\":\"Bianchi\",\"id_societa\":1,\"attivo\":1}]},"
                + "{\"TableName\":\"operatori_enti\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"id_operatore\",\"DataType\":1},{\"Name\":\"id_ente\",\"DataType\":1}],"
                + "\"Rows\":[{\"id\":1,\"id_operatore\":3,\"id_ente\":1}]},"
                + "{\"TableName\":\"enti\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"id_enti_tipologia\",\"DataType\":1}],"
                + "\"Rows\":[{\"id\":1,\"id_enti_tipologia\":3}]},"
                + "{\"TableName\":\"$$S_UsersAccessCodes\",\"Columns\":[{\"Name\":\"id\",\"DataType\":1},{\"Name\":\"UserID\",\"DataType\":1},{\"Name\":\"Codice\",\"DataType\":0}],"
                + "\"Rows\":[{\"id\":1,\"UserID\":7,\"Codice\":\"OP7\"}]}";
        return MdbFixture.DEFINITIONS.replace("\"users\":[", "\"users\":[{\"username\":\"svc\",\"password\":\"svcpw\",\"ID\":2,\"Name\":\"Servizio\",\"EMail\":\"svc@example.com\"},")
                .replaceFirst("(\"Name\":\"nome\"[^}]*\"Required\":)false", "$1true").replace("\"tables\":[", "\"tables\":[" + users + "," + mezzi + "," + categorie + "," + operatori + ",")
                .replace("{\"TableName\":\"$$S_Users\",\"Columns\":[{\"Name\":\"ID\",\"DataType\":1,\"IsKey\":true},{\"Name\":\"Name\",\"DataType\":0},"
                        + "{\"Name\":\"Password\",\"DataType\":0},{\"Name\":\"Enabled\",\"DataType\":9}],"
                        + "\"Rows\":[{\"ID\":7,\"Name\":\"op1\",\"Password\":\"x\",\"Enabled\":true}]}", "")
                .replace(",]", "]");
    }

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        Files.write(new File(folder, "definitions.json").toPath(), definitions().getBytes(StandardCharsets.UTF_8));
        server = new MdbApiServer(folder, 0, "svc", "svcpw").start();
        NetworkManager.clearInstance();
        LoginUserManager.logout();
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                readerRequests.add(msg.what);
                if (msg.replyTo != null) readerClients.add(msg.replyTo);
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"), new Messenger(service).getBinder());
    }

    @After
    public void tearDown() {
        server.stop();
        NetworkManager.clearInstance();
        LoginUserManager.logout();
    }

    /** The licence the host is started with: MDB server, its account and the classes to start from. */
    private JsonLicenseResponse licence(String modules, String extra) {
        return new Gson().fromJson("{\"extraData\":["
                + "{\"Name\":\"URL_MDBAPI\",\"Value\":\"http://127.0.0.1:" + server.getPort() + "/api\"},"
                + "{\"Name\":\"USERNAME\",\"Value\":\"svc\"},{\"Name\":\"PASSWORD\",\"Value\":\"svcpw\"},"
                + "{\"Name\":\"MDB_STARTING_CLASSES\",\"Value\":\"[{\\\"TableName\\\":\\\"Pozzetti\\\",\\\"Filter\\\":\\\"\\\",\\\"KeyFields\\\":[\\\"id\\\"]}]\"}"
                + extra + "],\"EnabledModules\":[{\"ModuleName\":\"Filtri\",\"ModuleID\":\"9\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}"
                + modules + "]}", JsonLicenseResponse.class);
    }

    private MDBHostActivity start(JsonLicenseResponse licence) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDBHostActivity.class).putExtra("LICENSE_INFO", licence);
        controller = Robolectric.buildActivity(MDBHostActivity.class, intent).setup();
        host = controller.get();
        return host;
    }

    /** Runs the main looper until the condition holds (background threads and the server at work). */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    private Fragment shown() {
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the class list is shown with its one class. */
    private void untilTheClassIsListed() throws InterruptedException {
        until("class list", () -> shown() == host.classesFragment && host.classesFragment.getView() != null
                && ((RecyclerView) host.classesFragment.getView().findViewById(R.id.classes_list)).getAdapter() != null
                && ((RecyclerView) host.classesFragment.getView().findViewById(R.id.classes_list)).getAdapter().getItemCount() == 1);
    }

    private MDBHostActivity startedWithClasses() throws InterruptedException {
        start(licence("", ""));
        untilTheClassIsListed();
        return host;
    }

    /** Taps the class row on the class list (filter -1) or one of the class's filters under it. */
    private SingleClassListFragment tapClass(int filter) {
        RecyclerView classes = host.classesFragment.getView().findViewById(R.id.classes_list);
        classes.measure(0, 0);
        classes.layout(0, 0, 1000, 2000);
        View row = classes.findViewHolderForAdapterPosition(0).itemView;
        ListView filters = row.findViewById(R.id.filterList);
        if (filter < 0) row.performClick();
        else filters.performItemClick(filters.getAdapter().getView(filter, null, filters), filter, 0);
        return host.classListFragment;
    }

    private View drawer() {
        for (Fragment f : host.getSupportFragmentManager().getFragments())
            if (f instanceof IesNavigationDrawerFragment) return f.getView();
        throw new AssertionError("no drawer");
    }

    private void tapDrawerRow(int position) {
        ListView rows = drawer().findViewById(R.id.listDrawer);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
    }

    @Test
    public void withoutALicenceTheHostDoesNotStart() {
        controller = Robolectric.buildActivity(MDBHostActivity.class).setup();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void classListLeadsToTheElementListWithSearchFilterAndSort() throws Exception {
        startedWithClasses();
        SingleClassListFragment list = tapClass(-1);
        until("element list", () -> shown() == list && list.getCurrentList().size() == 3);

        EditText search = list.getView().findViewById(R.id.searchClassBox).findViewById(R.id.mdbSearchText);
        search.setText("P2");
        assertEquals(1, list.getCurrentList().size());
        search.setText("");
        host.onMenuClassListClicked(R.id.ordina_config);
        assertEquals("P1", list.getCurrentList().get(0).getColumnsValue().get("nome"));

        // a class filter that the DB cannot run: the list stays hidden with the error
        tapDrawerRow(MDBHostActivity.MENU_CLASSES);
        until("class list again", () -> shown() == host.classesFragment && host.classesFragment.getView() != null);
        SingleClassListFragment broken = tapClass(1);
        until("broken filter", () -> shown() == broken && broken.getView() != null
                && ((android.widget.TextView) broken.getView().findViewById(R.id.loadingTextInfo)).getText().toString().contains("filtro"));
    }

    /**
     * Starts the host with the Login module in the given login mode (its operator stays logged in for no time), and taps
     * the operator's button on its login screen.
     */
    private void startedWithLogin(String mode) throws InterruptedException {
        start(licence(",{\"ModuleName\":\"Login\",\"ModuleID\":\"5\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}",
                ",{\"Name\":\"LOGIN_MODE\",\"Value\":\"" + mode + "\"},{\"Name\":\"LOGIN_MEZZO_MODE\",\"Value\":\"" + mode + "\"},"
                        + "{\"Name\":\"LOGIN_TIMEOUT\",\"Value\":\"0\"}"));
        until("login screen with the users", () -> shown() instanceof it.ies.mdbdroid.components.login.LoginFragment
                && host.loginManager.getUserNumber() == 1);
        shown().getView().findViewById(R.id.buttonOperatore).performClick();
        until("user selection", () -> shown() instanceof it.ies.mdbdroid.components.login.SelectUserFragment);
    }

    /** Goes to the class list from the drawer, and then starts the host again. */
    private void classesThenRestart() throws InterruptedException {
        tapDrawerRow(MDBHostActivity.MENU_CLASSES);
        untilTheClassIsListed();
        controller.pause().stop().destroy();
        LoginUserManager.logout();
        readerClients.clear();
    }

    @Test
    public void eachStartLogsTheOperatorInByPasswordReaderOrListAndShowsTheSameClasses() throws Exception {
        startedWithLogin("30"); // user name and password
        assertNull("the data DB waits for the operator", host.mdb.getCurrentDB());
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.tv_nome_utente)).setText("op1");
        ((EditText) form.findViewById(R.id.tv_password)).setText("sbagliata");
        form.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getCurrentUser());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password errati"));
        ((EditText) form.findViewById(R.id.tv_password)).setText("segreta");
        form.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bianchi A.", ((TextView) drawer().findViewById(R.id.drawerUsername)).getText().toString());
        classesThenRestart();

        // the next start, with the reader: a code from the barcode reader (message 44) selects the operator with that id
        startedWithLogin("20");
        assertNull(host.getCurrentUser());
        assertFalse(readerClients.isEmpty());
        Bundle read = new Bundle();
        read.putString("value", "7");
        for (Messenger client : readerClients) client.send(Message.obtain(null, 44, read));
        until("user from the reader", () -> host.getCurrentUser() != null);
        assertEquals("op1", host.getCurrentUser().Name);
        classesThenRestart();

        // and the one after, with the list of the operators
        startedWithLogin("10");
        Fragment users = shown();
        ListView list = users.getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("op1", host.getCurrentUser().Name);
        // then the vehicle, from the login screen opened again; back twice returns to the operators
        drawer().findViewById(R.id.layoutUsername).performClick();
        until("login screen again", () -> shown() instanceof it.ies.mdbdroid.components.login.LoginFragment);
        shown().getView().findViewById(R.id.buttonMezzo).performClick();
        until("vehicle selection", () -> shown() instanceof it.ies.mdbdroid.components.login.SelectUserFragment && shown() != users);
        assertEquals(host.getString(R.string.SelezionaMezzo), ((TextView) shown().getView().findViewById(R.id.textOperatore)).getText().toString());
        host.onBackPressed();
        host.onBackPressed();
        until("operators again", () -> shown() == users && users.getView() != null);
        assertEquals(host.getString(R.string.SelezionaRisorsa), ((TextView) users.getView().findViewById(R.id.textOperatore)).getText().toString());
        classesThenRestart();
    }

    private SingleElementFragment openElement(String nome) throws Exception {
        startedWithClasses();
        SingleClassListFragment list = tapClass(-1);
        until("element list", () -> shown() == list && list.getCurrentList().size() == 3);
        if (nome == null) {
            host.onMenuClassListClicked(R.id.mdbNewElement);
        } else {
            for (DBClassElement e : list.getCurrentList())
                if (nome.equals(e.getColumnsValue().get("nome"))) host.onElementClicked(e);
        }
        SingleElementFragment element = host.elementFragment;
        until("element form", () -> shown() == element && inner(element) instanceof SingleGroupItemFragment
                && inner(element).getView() != null);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return element;
    }

    private static Fragment inner(SingleElementFragment element) {
        element.getChildFragmentManager().executePendingTransactions();
        return element.getChildFragmentManager().findFragmentById(R.id.groupContainerView);
    }

    private static View row(SingleElementFragment element, String column) {
        return inner(element).getView().findViewWithTag(column);
    }

    @Test
    public void anElementIsViewedEditedAndCreatedThroughItsFormAndSaveReachesMdb() throws Exception {
        SingleElementFragment element = openElement("P2");
        assertTrue(row(element, "nome") instanceof IesSingleTextEdit);
        assertTrue(row(element, "tipo") instanceof IesSingleTextEditLookup);
        assertTrue(row(element, "profondita") instanceof IesSingleTextEdit);
        assertTrue(row(element, "attivo") instanceof IesSingleCheckBox);
        assertTrue(row(element, "geometry") instanceof IesSingleGeometryEdit);
        EditText nome = row(element, "nome").findViewById(R.id.noteText);
        assertEquals("P2", nome.getText().toString());
        nome.setText("P2 bis");
        // a decimal column with no length keeps the digits typed after the point
        EditText profondita = row(element, "profondita").findViewById(R.id.noteText);
        profondita.setText("2.75");
        assertEquals("2.75", profondita.getText().toString());
        element.getView().findViewById(R.id.buttonFooterOk).performClick();
        until("saved", () -> host.mdb.getObjectToSync() == 1);
        assertEquals("P2 bis", host.mdb.getSingleClassList(host.mdb.getStartingDBClasses().get(0), null, null).get(1).getColumnsValue().get("nome"));

        // a new element: the required "nome" missing is refused, then given it is saved
        host.onMenuClassListClicked(R.id.mdbNewElement);
        SingleElementFragment created = host.elementFragment;
        until("new element form", () -> shown() == created && inner(created) instanceof SingleGroupItemFragment && inner(created).getView() != null);
        created.getView().findViewById(R.id.buttonFooterOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.mdb.getObjectToSync());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((EditText) row(created, "nome").findViewById(R.id.noteText)).setText("N1");
        created.getView().findViewById(R.id.buttonFooterOk).performClick();
        until("inserted", () -> host.mdb.getObjectToSync() == 2);
        assertEquals(4, host.mdb.getSingleClassList(host.mdb.getStartingDBClasses().get(0), null, null).size());
    }

    @Test
    @Config(instrumentedPackages = {"com.google.android.gms.location"}, shadows = {ShadowLocationServices.class})
    public void theMapOfANewElementOpensAtTheDevicesPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9028);
        fix.setLongitude(12.4964);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        SingleElementFragment element = openElement(null);
        ((TabLayout) element.getView().findViewById(R.id.result_tabs)).getTabAt(0).select();
        until("other tab", () -> inner(element) instanceof OtherGroupActivityFragment && inner(element).getView() != null);
        inner(element).getView().findViewById(R.id.buttonGeorefernce).performClick();
        until("map", () -> inner(element) instanceof GeoFragment);
        MapView map = inner(element).getView().findViewById(R.id.mapview);
        assertEquals(41.9028, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(12.4964, map.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void theOtherTabOpensPhotosTheMapAndTheDocumentsWhichDownloadAndOpen() throws Exception {
        File stored = tmp.newFile("verbale.pdf");
        Files.write(stored.toPath(), "%PDF-1.4 verbale".getBytes(StandardCharsets.UTF_8));
        server.getStore().execSQL("INSERT INTO __documents (ClassCode, RecordKey, TypeID, FileName, Notes, Categories, path) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"Pozzetti", "1", 1, "verbale.pdf", "Verbale di posa", "1", stored.getPath()});
        SingleElementFragment element = openElement("P1");
        TabLayout tabs = element.getView().findViewById(R.id.result_tabs);
        tabs.getTabAt(0).select();
        until("other tab", () -> inner(element) instanceof OtherGroupActivityFragment && inner(element).getView() != null);
        inner(element).getView().findViewById(R.id.buttonGeorefernce).performClick();
        until("map", () -> inner(element) instanceof GeoFragment);
        assertNotNull(inner(element).getView().findViewById(R.id.mapview));
        element.getView().findViewById(R.id.buttonFooterCancel).performClick();
        until("other tab again", () -> inner(element) instanceof OtherGroupActivityFragment && inner(element).getView() != null);
        inner(element).getView().findViewById(R.id.buttonFotografie).performClick();
        until("photos", () -> inner(element) instanceof AddDocumentFragment && inner(element).getView() != null);
        inner(element).getView().findViewById(R.id.buttonFooterCancel).performClick();
        until("fields again", () -> inner(element) instanceof SingleGroupItemFragment);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        until("other tab again", () -> inner(element) instanceof OtherGroupActivityFragment && inner(element).getView() != null);
        inner(element).getView().findViewById(R.id.buttonDocument).performClick();
        until("documents", () -> inner(element) instanceof DocumentsFragment && inner(element).getView() != null);
        ListView documents = inner(element).getView().findViewById(R.id.documentList);
        assertEquals(1, documents.getAdapter().getCount());
        View document = documents.getAdapter().getView(0, null, documents);
        assertEquals("verbale.pdf", ((TextView) document.findViewById(R.id.noteText)).getText().toString());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps the roots of an authority in a static cache: drop those of earlier tests' folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        document.findViewById(R.id.noteText).performClick();
        until("downloaded and opened", () -> {
            Intent next = shadowOf(host).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent open = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        try (java.io.InputStream in = host.getContentResolver().openInputStream(open.getData())) {
            assertEquals("%PDF-1.4 verbale", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        inner(element).getView().findViewById(R.id.buttonNewDocument).performClick();
        until("new document", () -> inner(element) instanceof AddDocumentFragment);
    }

    @Test
    public void aDocumentIsAddedWithTypeAndCategoryFromAFileAndFromTheCamera() throws Exception {
        SingleElementFragment element = openElement("P1");
        host.otherGroupClicked("FOTOGRAFIE", null);
        until("add document", () -> inner(element) instanceof AddDocumentFragment && inner(element).getView() != null);
        AddDocumentFragment add = (AddDocumentFragment) inner(element);
        GridView grid = add.getView().findViewById(R.id.gridAttach);
        assertEquals(2, grid.getAdapter().getCount());

        File picked = tmp.newFile("verbale.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        host.selectDocument();
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(3, grid.getAdapter().getCount());

        // the camera gives back no extras: the photo is the file the request named
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.selectFromCamera();
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File[] shot = new File(host.getCacheDir(), "export").listFiles();
        assertEquals(1, shot.length);
        Files.write(shot[0].toPath(), new byte[]{4, 5, 6, 7});
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(4, grid.getAdapter().getCount());

        // no type: refused; with a type and a category the files go to the element
        add.getView().findViewById(R.id.buttonFooterOk).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((EditText) add.getView().findViewById(R.id.typeText)).setText("Foto");
        add.getView().findViewById(R.id.layoutType).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        add.getView().findViewById(R.id.buttonFooterOk).performClick();
        until("attached", () -> host.elementFragment != null && inner(element) instanceof SingleGroupItemFragment);
        element.getView().findViewById(R.id.buttonFooterOk).performClick();
        until("saved with attachments", () -> host.mdb.getAttachToSync() == 2);
    }

    /** P3 edited and saved, then Stato from the drawer: one change waits to be sent. */
    private View statusWithOneChange() throws Exception {
        SingleElementFragment element = openElement("P3");
        ((EditText) row(element, "nome").findViewById(R.id.noteText)).setText("P3 bis");
        element.getView().findViewById(R.id.buttonFooterOk).performClick();
        until("saved", () -> host.mdb.getObjectToSync() == 1);
        tapDrawerRow(MDBHostActivity.MENU_STATUS);
        until("status", () -> shown() instanceof StatusFragment && shown().getView() != null);
        return shown().getView();
    }

    @Test
    public void aSyncThatCannotReachTheServerShowsItsError() throws Exception {
        View status = statusWithOneChange();
        server.stop();
        status.findViewById(R.id.buttonSincronizza).performClick();
        until("error shown", () -> "Allineamento Fallito".equals(((TextView) status.findViewById(R.id.textStatusTitle)).getText().toString()));
        assertEquals(1, host.mdb.getObjectToSync());
    }

    @Test
    public void statusShowsTheCountsRunsTheSyncAndDownloadsTheData() throws Exception {
        View status = statusWithOneChange();
        assertEquals("Dati da inviare", ((TextView) status.findViewById(R.id.textStatusTitle)).getText().toString());
        status.findViewById(R.id.buttonSincronizza).performClick();
        until("synced", () -> host.mdb.getObjectToSync() == 0);
        until("server has it", () -> {
            try (Cursor c = server.getStore().rawQuery("SELECT nome FROM pozzetti WHERE nome = 'P3 bis'", null)) {
                return c.getCount() == 1;
            }
        });

        server.getStore().execSQL("UPDATE pozzetti SET nome = 'P1 server' WHERE nome = 'P1'");
        ListView list = status.findViewById(R.id.syncList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        status.findViewById(R.id.buttonScarica).performClick();
        until("downloaded", () -> {
            try { // the DB is swapped while the download ends
                List<DBClassElement> now = host.mdb.getSingleClassList(host.mdb.getStartingDBClasses().get(0), null, null);
                return !now.isEmpty() && "P1 server".equals(now.get(0).getColumnsValue().get("nome"));
            } catch (RuntimeException swapping) {
                return false;
            }
        });
    }

    @Test
    public void photoResolutionIsSetAndTheSignatureReturnsToTheHost() throws Exception {
        startedWithClasses();
        // the row of the screen shown at start is the highlighted one
        ListView rows = drawer().findViewById(R.id.listDrawer);
        TextView classes = rows.getAdapter().getView(MDBHostActivity.MENU_CLASSES, null, rows).findViewById(R.id.drawerItemName);
        assertTrue(classes.getTypeface() != null && classes.getTypeface().getStyle() == Typeface.BOLD);
        drawer().findViewById(R.id.layoutSetting).performClick();
        until("settings", () -> shown() instanceof AdditionalSettings && shown().getView() != null);
        shown().getView().findViewById(R.id.text_photo_resolution).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("HIGH", host.getSharedPreferences(host.getString(R.string.user_data), Context.MODE_PRIVATE).getString("PHOTO_QUALITY", null));

        tapDrawerRow(MDBHostActivity.MENU_SIGN);
        host.getFragmentManager().executePendingTransactions();
        android.app.Fragment sign = host.getFragmentManager().findFragmentByTag("sign");
        View v = sign.getView();
        ((EditText) v.findViewById(R.id.editIntestario)).setText("Mario Rossi");
        View pad = v.findViewById(R.id.firmaView);
        pad.layout(0, 0, 400, 300);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 60, 0));
        v.findViewById(R.id.buttonFirmaConferma).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mario Rossi", host.getLastSign().firmatario);
        assertNotNull(host.getLastSign().firmImg);
    }
}
