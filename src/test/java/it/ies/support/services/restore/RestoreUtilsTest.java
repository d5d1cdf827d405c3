package it.ies.support.services.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import it.ies.stubs.releases.ReleasesServer;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreUtilsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs one restore and returns the STATUS of each RESTORE_DATA broadcast, in order.
     */
    private List<String> run(JsonLicenseResponse licence, String url, File data) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> statuses = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Every status broadcast must name the sending package in FROM.
                assertEquals(ctx.getPackageName(), i.getStringExtra("FROM"));
                statuses.add(i.getStringExtra("STATUS"));
            }
        };
        ctx.registerReceiver(r, new IntentFilter("it.ies.droid.RESTORE_DATA"), Context.RECEIVER_EXPORTED);
        // startRestore gives a thread; the join waits at most 10 s. The null argument means no
        // completion callback.
        new RestoreUtils(ctx, url, new File[]{data}, licence).startRestore(null).join(10000);
        // Deliver the broadcasts queued on the main looper before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        ctx.unregisterReceiver(r);
        return statuses;
    }

    @Test
    public void dataIsZippedUploadedAndEachStepBroadcast() throws Exception {
        File folder = tmp.newFolder("server");
        File db = tmp.newFile("app.db");
        Files.write(db.toPath(), "rows".getBytes());
        ReleasesServer server = new ReleasesServer(folder, 0, "local", "local").start();
        try {
            JsonLicenseResponse licence = new JsonLicenseResponse();
            licence.devicename = "dev1";
            String url = "http://localhost:" + server.getPort() + "/";
            assertEquals(Arrays.asList("START", "DONE_FILE_CREATION", "UPLOADING", "DONE"), run(licence, url, db));
            File[] uploads = new File(folder, "restore").listFiles();
            assertEquals(1, uploads.length);
            // The upload is named by package, then device name, then an underscore.
            assertTrue(uploads[0].getName().startsWith("it.ies.droid_dev1_"));
            try (ZipFile zip = new ZipFile(uploads[0])) {
                // 4 is the byte count of "rows", written into app.db.
                assertEquals(4, zip.getEntry("app.db").getSize());
            }
            // no licence: nothing is sent
            assertEquals(Arrays.asList("START", "ERROR"), run(null, url, db));
        } finally {
            server.stop();
        }
        // server down
        JsonLicenseResponse licence = new JsonLicenseResponse();
        // The server is stopped, so the same port refuses the connection: the zip is still built,
        // and the upload fails.
        assertEquals(Arrays.asList("START", "DONE_FILE_CREATION", "UPLOADING", "ERROR"),
                run(licence, "http://localhost:" + server.getPort() + "/", db));
    }
}
