package it.ies.support.services.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.ies.support.R;
import stubs.license.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class UninstallDataServiceTest {

    /** A host app's uninstall service: backs its data up, then reports the uninstall done. */
    public static class HostUninstallService extends UninstallDataService {
        int uninstallRuns;

        /**
         * Left empty; the test needs only the uninstall flow.
         */
        @Override
        public void initService() {
        }

        @Override
        public void startUninstall() {
            uninstallRuns++;
            restoreUtils.startRestore(this::doneUninstallCreation);
        }
    }

    @Test
    public void releasesTheSeatWipesDataAndReportsTheUninstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The licence stub listens at the soap_licensing_server address, so the seat release
        // reaches it.
        LicenseServer.start(app.getString(R.string.soap_licensing_server));
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        prefs.edit().putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta")
                .putString("IES_DEVICENAME", "palmare 2").putString("IES_LICENZA", "{\"messaggio\":\"OK\"}")
                .putString("BBOX_LICENSE", "{\"LicenseSerial\":\"S-1\",\"messaggio\":\"OK\"}").commit();
        // Only mdb_data.db is deleted; photo.jpg in the same folder must survive.
        File db = new File(app.getExternalFilesDir(null), "mdb_data.db");
        File other = new File(app.getExternalFilesDir(null), "photo.jpg");
        assertTrue(db.createNewFile() && other.createNewFile());

        HostUninstallService service = Robolectric.buildService(HostUninstallService.class).create().startCommand(0, 1).get();

        assertEquals(1, service.uninstallRuns);
        for (String key : new String[]{"IES_USER", "IES_PASSWORD", "IES_DEVICENAME", "IES_LICENZA"})
            assertEquals(key, "", prefs.getString(key, null));
        assertFalse(db.exists());
        assertTrue(other.exists());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // the seat release goes to the licence server stand-in, which refuses it; the refusal is logged
        String refusal = null;
        // The seat release answers off the main thread, so poll the log for up to 500 × 20 ms = 10
        // s.
        for (int i = 0; i < 500 && refusal == null; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UNINSTALL_SERVICE"))
                if (item.msg.startsWith("UNCHEK ERRROR")) refusal = item.msg;
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(refusal), refusal != null && refusal.contains(LicenseServer.REFUSAL));

        // data recovery statuses, then the uninstall report
        List<String> statuses = new ArrayList<>();
        Intent done = null;
        for (int i = 0; i < 500 && done == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sent-broadcast list holds everything since the start, so the statuses are
            // rebuilt from it on each pass.
            statuses.clear();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("it.ies.droid.RESTORE_DATA".equals(sent.getAction())) statuses.add(sent.getStringExtra("STATUS"));
                if ("it.ies.droid.UNINSTALL_INFO".equals(sent.getAction())) done = sent;
            }
            Thread.sleep(20);
        }
        assertEquals(List.of("START", "DONE_FILE_CREATION", "UPLOADING"), statuses.subList(0, 3));
        // The upload may end either way here, so both final statuses are accepted.
        assertTrue(statuses.toString(), statuses.get(3).equals("DONE") || statuses.get(3).equals("ERROR"));
        assertEquals("DONE_UNINSTALL", done.getStringExtra("STATUS"));
        assertEquals(app.getPackageName(), done.getStringExtra("FROM"));
    }
}
