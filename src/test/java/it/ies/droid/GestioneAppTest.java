package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.stubs.releases.ReleasesServer;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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

@RunWith(RobolectricTestRunner.class)
public class GestioneAppTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ReleasesServer server;
    /**
     * Shared by every caller of releasesFolder, which fills it again each time.
     */
    static final byte[] APK = new byte[150_000];

    /** The releases server's folder: it.ies.alpha 1.0.0 (10) and 1.0.1 (11), it.ies.gamma 2.0.0 (20). */
    static File releasesFolder(TemporaryFolder tmp) throws Exception {
        File folder = tmp.newFolder("releases");
        write(new File(folder, "it.ies.alpha/product.json"), "{\"PublicName\":\"Alpha\",\"Description\":\"Alpha app\"}");
        write(new File(folder, "it.ies.alpha/10.json"), "{\"Release\":\"1.0.0\",\"Type\":\"Stable\",\"ReleaseDate\":\"2026-01-01\"}");
        write(new File(folder, "it.ies.alpha/11.json"), "{\"Release\":\"1.0.1\",\"Type\":\"Test\",\"ReleaseDate\":\"2026-02-01\"}");
        write(new File(folder, "it.ies.gamma/product.json"), "{\"PublicName\":\"Gamma\",\"Description\":\"Gamma app\"}");
        write(new File(folder, "it.ies.gamma/20.json"), "{\"Release\":\"2.0.0\",\"Type\":\"Stable\",\"ReleaseDate\":\"2026-03-01\"}");
        // A byte pattern that varies, so a shifted or truncated download would differ.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
        // Only it.ies.gamma has an APK to download.
        Files.write(new File(folder, "it.ies.gamma/20.apk").toPath(), APK);
        return folder;
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    /**
     * Up to 400 × 25 ms = 10 s, idling the main looper between checks; the final idle and assert
     * fail the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // the port of R.string.json_licensing_endpoint
        server = new ReleasesServer(releasesFolder(tmp), 18090, "local", "local").start();
        DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
        // An empty licence set before any screen starts.
        app.setCurrentLicense(new JsonLicenseResponse());
        AccountManager am = AccountManager.get(app);
        // The account the screens read as the logged-in user, with password pwd1.
        Account account = new Account("user1", "it.ies.authenticator");
        shadowOf(am).addAccount(account);
        am.setPassword(account, "pwd1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsInstalledIesAppsAndServerProductsNotInstalled() throws Exception {
        RecuperoDatiTest.installApp("it.ies.alpha", "1.0.0");
        RecuperoDatiTest.installApp("com.other.app", "1.0.0");
        GestioneApp a = Robolectric.buildActivity(GestioneApp.class).setup().get();
        ListView installed = a.findViewById(R.id.listAPP);
        ListView missing = a.findViewById(R.id.listAPPInstallabitli);
        // The not-installed list only gets its adapter once the server has answered.
        waitFor(() -> missing.getAdapter() != null);

        // com.other.app is not counted; only it.ies packages are listed.
        assertEquals("INSTALLATE (2)", ((TextView) a.findViewById(R.id.textViewGestione)).getText().toString()); // it.ies.droid, it.ies.alpha
        assertEquals("NON INSTALLATE (1)", ((TextView) a.findViewById(R.id.textViewGestioneInsttalabi)).getText().toString());
        assertNotNull(((DroidApplication) a.getApplication()).getCurrentReleases());
        for (int i = 0; i < installed.getAdapter().getCount(); i++) {
            if (((ApplicationInfoRestore) installed.getAdapter().getItem(i)).applicationInfo.packageName.equals("it.ies.alpha")) {
                TextView description = installed.getAdapter().getView(i, null, installed).findViewById(R.id.descriptionText);
                // Release 11 on the server is newer than the installed 1.0.0.
                assertEquals("Aggiornamento disponibile", description.getText().toString()); // 1.0.1 > 1.0.0
                installed.performItemClick(null, i, i);
                Intent info = shadowOf(a).getNextStartedActivity();
                assertEquals(InfoApp.class.getName(), info.getComponent().getClassName());
                assertEquals("it.ies.alpha", info.getStringExtra("APP"));
                assertEquals("Alpha app", info.getStringExtra("APP_DESCRIPTION"));
            }
        }
        // Gamma is the only server product not installed, so it is row 0.
        TextView gamma = missing.getAdapter().getView(0, null, missing).findViewById(R.id.textAppName);
        assertEquals("Gamma (Versione 2.0.0)", gamma.getText().toString());
        missing.performItemClick(null, 0, 0);
        Intent update = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateApp.class.getName(), update.getComponent().getClassName());
        assertEquals("it.ies.gamma", update.getStringExtra("APP"));
        assertEquals("2.0.0", update.getStringExtra("APP_VERSION"));
        assertEquals("Gamma", update.getStringExtra("APP_NAME"));
    }

    @Test
    public void backWithoutNetworkTheNotInstalledRowsShownCanBeTapped() throws Exception {
        RecuperoDatiTest.installApp("it.ies.alpha", "1.0.0");
        ActivityController<GestioneApp> controller = Robolectric.buildActivity(GestioneApp.class).setup();
        GestioneApp a = controller.get();
        ListView missing = a.findViewById(R.id.listAPPInstallabitli);
        waitFor(() -> missing.getAdapter() != null);
        assertEquals(1, missing.getAdapter().getCount()); // it.ies.gamma

        // the user leaves the screen, the network goes away, the user comes back
        controller.pause();
        // No active network when the screen comes back.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // every not-installed row the screen still shows can be tapped
        for (int i = 0; i < missing.getAdapter().getCount(); i++)
            missing.performItemClick(null, i, i);
        // The header count must match the rows still shown.
        assertEquals("NON INSTALLATE (" + missing.getAdapter().getCount() + ")",
                ((TextView) a.findViewById(R.id.textViewGestioneInsttalabi)).getText().toString());
    }
}
