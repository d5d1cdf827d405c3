package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.api.NetworkManager;
import it.ies.stubs.mdb.MdbApiServer;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The MDB server stand-in with the given customer data and MDB definitions, a licence whose custom data
 * points at it, and an MDB made from that licence on an activity, as the host makes it.
 */
public class CustomFixture {
    final MdbApiServer server;
    final MDB mdb;
    final Activity activity;
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * customer.json holds the customization data, such as tickets, CER data or plans.
     * definitions.json holds the MDB definitions. Both are written before the server starts.
     */
    CustomFixture(File folder, String definitions, String customer) throws Exception {
        Files.write(new File(folder, "definitions.json").toPath(), definitions.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "customer.json").toPath(), customer.getBytes(StandardCharsets.UTF_8));
        server = new MdbApiServer(folder, 0, "svc", "svcpw").start();
        // SRID here is 4326, while MdbFixture uses 3003.
        JsonLicenseResponse licence = new Gson().fromJson("{\"extraData\":["
                + "{\"Name\":\"URL_MDBAPI\",\"Value\":\"http://127.0.0.1:" + server.getPort() + "/api\"},"
                + "{\"Name\":\"USERNAME\",\"Value\":\"svc\"},{\"Name\":\"PASSWORD\",\"Value\":\"svcpw\"},{\"Name\":\"SRID\",\"Value\":\"4326\"}]}",
                JsonLicenseResponse.class);
        // The activity is kept so tests can pass it to syncHelpDesk and read its external files
        // dir.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkManager.clearInstance();
        mdb = new MDB(activity, licence.GetCustomData("URL_MDBAPI") + "/", licence.GetCustomData("USERNAME"),
                licence.GetCustomData("PASSWORD"), null, "DEV1", 20);
        mdb.setLicenseInfo(licence);
        mdb.setMDBListener(new MDB.MDBListener() {
            public void onProgressUpdate(String message) { }
            public void onProgressUpdate(double newProgress) { }
            public void onProgressPercentUpdate(double newProgress) { }
            // The message is appended after "DONE ", so an empty message gives exactly "DONE ",
            // which the tests compare.
            public void onLoadingDone(String message) { events.add("DONE " + message); }
            // Unlike MdbFixture, this records the throwable's toString, class name included.
            public void onLoadingDoneWithError(Throwable error, Boolean result) { events.add("ERROR " + error); }
            public void openFile(File f) { }
            public void onLDAPCheck(Boolean result, String password) { }
            public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> mex, String intestazione) {
                // Only the first rejected element is recorded. An empty list would throw inside
                // the callback.
                events.add("REJECTED " + mex.get(0).id + " " + mex.get(0).desc_errore);
            }
        });
    }

    /** Waits (at most 20 s, running the main looper) for the next listener event after the first {@code seen}. */
    String nextEvent(int seen) throws InterruptedException {
        await(() -> events.size() > seen);
        return events.get(seen);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs callbacks posted to the main thread. Without it those
            // events never arrive and the wait times out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void stop() {
        server.stop();
        NetworkManager.clearInstance();
    }
}
