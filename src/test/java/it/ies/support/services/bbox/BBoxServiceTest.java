package it.ies.support.services.bbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import it.ies.support.R;
import stubs.bbox.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class BBoxServiceTest {

    /**
     * This licence enables Android_GPS_Tracking until 2099. Without that module the service stops
     * itself, as the last test shows.
     */
    private static final String LICENCE = "{\"EnabledModules\":[{\"ModuleName\":\"Android_GPS_Tracking\",\"ModuleID\":\"7\",\"ExpirationDate\":\"31/12/2099 23:59:59\"}]}";

    @Test
    public void storesFixesAndSendsThemToTheTrackerServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; trackedDevice writes the chosen port into the
        // prefs.
        try (TrackerServer server = new TrackerServer(0)) {
            LocationManager lm = trackedDevice(app, server);

            ServiceController<BBoxService> controller = Robolectric.buildService(BBoxService.class).create().startCommand(0, 1);
            // Starting the service puts it in the foreground with a notification.
            assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);

            // activity recognition says: in a car (re-broadcast as it.ies.ACTIVITY_TRACKER); the second fix is MOV
            new ActivityTransitionBroadcastReceiver().onReceive(app, new Intent(ActivityTransitionBroadcastReceiver.INTENT_ACTION)
                    .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                            new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), 1_700_000_000_000L, 1000L)));
            // Deliver the re-broadcast activity before any fix arrives, so the service already
            // knows it is in a vehicle.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(lm).simulateLocation(fix(45.4641943, 9.1896346, 0f, 1_700_000_000_000L));
            // This fix comes 60,000 ms after the first, at 12.5 m/s.
            shadowOf(lm).simulateLocation(fix(45.4700000, 9.2000000, 12.5f, 1_700_000_060_000L));
            shadowOf(Looper.getMainLooper()).idle();

            List<TrackerServer.Packet> packets = waitFor(server, 3);
            // first fix: an IN2 row one minute earlier, then the fix itself (IN2), then MOV
            assertEquals(3, packets.size());
            assertEquals("IN2", packets.get(0).event);
            // 1_700_000_000_000 − 60_000 = 1_699_999_940_000 ms, one minute before the first fix.
            assertEquals(1_700_000_000_000L - 60_000L, packets.get(0).time);
            assertEquals("IN2", packets.get(1).event);
            assertEquals("MOV", packets.get(2).event);
            assertEquals(45.47, packets.get(2).latitude, 1e-6);
            assertEquals(9.2, packets.get(2).longitude, 1e-6);
            assertEquals(12.5f, packets.get(2).speed, 0.01f);
            for (TrackerServer.Packet p : packets) {
                assertTrue(p.toString(), p.wellFormed);
                assertEquals("furgone 3", p.deviceName);
            }
            // All three packets must go over a single login.
            assertEquals(1, server.getLogins().size());
            // sent rows leave the black box
            DBBBox box = new DBBBox(app);
            // Sent rows are removed in the background, so poll for up to 100 × 20 ms = 2 s.
            for (int i = 0; i < 100 && !box.getPositionsList(0).isEmpty(); i++) Thread.sleep(20);
            assertTrue(box.getPositionsList(0).isEmpty());
            box.close();
            controller.destroy();
        }
    }

    @Test
    public void inTheItalianLocaleTheGpioLineKeepsItsFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        // The Italian locale writes decimals with a comma. The previous default is restored in
        // finally so later tests are not affected.
        Locale.setDefault(Locale.ITALY);
        try (TrackerServer server = new TrackerServer(0)) {
            LocationManager lm = trackedDevice(app, server);
            ServiceController<BBoxService> controller = Robolectric.buildService(BBoxService.class).create().startCommand(0, 1);
            shadowOf(lm).simulateLocation(fix(45.4641943, 9.1896346, 0f, 1_700_000_000_000L));
            shadowOf(Looper.getMainLooper()).idle();

            List<TrackerServer.Packet> packets = waitFor(server, 2);
            assertEquals(2, packets.size());
            for (TrackerServer.Packet p : packets) {
                // $GPIOP, two flag fields, five fixed values and the voltage: nine fields
                assertEquals(p.gpio, 9, p.gpio.split(",").length);
                // The voltage must read "0.00" with a point; a locale comma would split it into an
                // extra field.
                assertTrue(p.gpio, p.gpio.contains(",0.00*"));
            }
            controller.destroy();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void withoutTheTrackingModuleItStops() {
        Application app = RuntimeEnvironment.getApplication();
        // This licence holds only Generale and no tracking module.
        app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putString("BBOX_LICENSE", "{\"EnabledModules\":[{\"ModuleName\":\"Generale\",\"ModuleID\":\"1\",\"ExpirationDate\":\"31/12/2099 23:59:59\"}]}").commit();
        ServiceController<BBoxService> controller = Robolectric.buildService(BBoxService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("Tracker avviato senza informazioni di licenza", ShadowToast.getTextOfLatestToast());
        // A service that stops for lack of the module never goes to the foreground.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    /** The licence, the tracker server and the device name in the prefs; location granted and the GPS on. */
    private static LocationManager trackedDevice(Application app, TrackerServer server) {
        app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putString("BBOX_LICENSE", LICENCE)
                .putString("BBOX_SERVER_HOST", "localhost")
                .putString("BBOX_SERVER_PORT", String.valueOf(server.getPort()))
                .putString("IES_DEVICENAME", "furgone 3").commit();
        // Both location permissions and an enabled GPS provider are needed for the service to
        // receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static Location fix(double lat, double lon, float speed, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(time);
        // The elapsed time is derived from the fix time: 1_700_000_000_000 ms × 1_000_000 gives
        // nanoseconds.
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    private static List<TrackerServer.Packet> waitFor(TrackerServer server, int n) throws InterruptedException {
        // Wait up to 250 × 20 ms = 5 s for n packets.
        for (int i = 0; i < 250 && server.getPackets().size() < n; i++) Thread.sleep(20);
        // The extra 100 ms lets any surplus packet arrive, so the size asserts can catch it.
        Thread.sleep(100);
        return server.getPackets();
    }
}
