package it.ies.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.ies.droid.api.Releases;
import it.ies.stubs.releases.ReleasesServer;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs on Robolectric, so activity, dialogs, looper and started intents are all shadowed and can
 * be inspected.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks a row, checks the confirmation dialog's title, then confirms it. The check relies on
     * the click having opened a new dialog, which becomes the latest one.
     */
    private static void confirm(ListView list, int position, String title) {
        list.performItemClick(null, position, position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void releaseIsDownloadedAndHandedToTheInstallerAndAFailedDownloadInstallsNothing() throws Exception {
        // Release server on port 18090. It is stopped in the finally block so a failed assert does
        // not leave the port bound for later tests.
        ReleasesServer server = new ReleasesServer(GestioneAppTest.releasesFolder(tmp), 18090, "local", "local").start();
        try {
            DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
            app.setCurrentLicense(new JsonLicenseResponse());
            // as GestioneApp leaves them; release 99 is not on the server
            app.setCurrentReleases(new Gson().fromJson("{\"Products\":[{\"ProductName\":\"it.ies.gamma\",\"PublicName\":\"Gamma\",\"Releases\":["
                    + "{\"Release\":\"2.0.0\",\"ReleaseID\":20,\"Type\":\"Stable\",\"ReleaseDate\":\"2026-03-01\"},"
                    + "{\"Release\":\"1.9.0\",\"ReleaseID\":99,\"Type\":\"Test\",\"ReleaseDate\":\"2026-02-01\"}]}]}", Releases.class));
            UpdateApp a = Robolectric.buildActivity(UpdateApp.class, new Intent().putExtra("APP", "it.ies.gamma")
                    .putExtra("APP_NAME", "Gamma").putExtra("APP_VERSION", "2.0.0")).setup().get();
            ListView list = a.findViewById(R.id.listAPPInstallabitli);
            // Builds the row for position 1 directly: the second release, of type Test, which must
            // show the debug chip.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("1.9.0", ((TextView) row.findViewById(R.id.textAppName)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.debugChip).getVisibility());

            confirm(list, 0, "Conferma installazione");
            // The download finishes off the main thread, so this polls until an activity has been
            // started.
            GestioneAppTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
            Uri uri = install.getData();
            assertEquals("it.ies.droid.fileprovider", uri.getAuthority());
            // The mask isolates the read-grant bit, so other flags on the intent do not affect the
            // check.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            assertArrayEquals(GestioneAppTest.APK, Files.readAllBytes(new File(a.getExternalFilesDir(null), "app.apk").toPath()));

            confirm(list, 1, "Conferma installazione");
            // Runs posted main-thread work so the progress dialog exists before it is taken as the
            // latest.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            GestioneAppTest.waitFor(() -> !progress.isShowing());
            // Release 99 is not on the server, so once the progress dialog closes no installer
            // intent may have been started.
            assertEquals(null, shadowOf(a).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
