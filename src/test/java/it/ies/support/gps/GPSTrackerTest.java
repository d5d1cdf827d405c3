package it.ies.support.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    private final List<Location> received = new ArrayList<>();

    private final GPSActivity host = new GPSActivity() {
        @Override
        public void newGpsPosition(Location location) {
            received.add(location);
        }

        @Override
        public void OnNewPosition() {
        }

        @Override
        public Location getCurrentLocation() {
            return null;
        }
    };

    @Test
    public void trackerGivesFreshFixesAndForwardsNewPositions() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the tracker reports GPS off, even before permissions are
        // granted.
        assertTrue(new GPSTracker(app, host).isGspIsOff());

        // Permissions are granted before the tracker reads last known fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        // a GPS fix 20 minutes old is stale: the fresh network fix is used instead
        slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, 5, now - 20 * 60_000));
        // One minute old, within the freshness limit.
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.1, 9.1, 60, now - 60_000));
        GPSTracker tracker = new GPSTracker(app, host, 5, 1000);
        assertFalse(tracker.isGspIsOff());
        Location start = tracker.getLocation();
        assertEquals(45.1, start.getLatitude(), 0);
        // a stale network fix too: no position at all
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.1, 9.1, 60, now - 16 * 60_000 - 1));
        // 16 minutes and 1 ms old is past the limit, like the GPS fix, so neither provider gives a
        // position.
        assertNull(tracker.getLocation());

        // new fixes reach the host
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        slm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.2, 9.2, 8, now));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(received.isEmpty());
        assertEquals(45.2, received.get(received.size() - 1).getLatitude(), 0);
        tracker.stopUsingGPS();
        int n = received.size();
        // After stopUsingGPS, a later fix must not reach the host.
        slm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.3, 9.3, 8, now + 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, received.size());
    }

    @Test
    public void recordingSessionRouteFromLocations() {
        RecordingSession session = new RecordingSession();
        ArrayList<Location> track = new ArrayList<>(Arrays.asList(
                fix("gps", 45.12345678, 9.5, 5, 0), fix("gps", 45.2, 9.40000009, 5, 1000), fix("gps", 45.15, 9.6, 5, 2000)));
        session.route.addAll(GpsUtilities.getGeoList(track));
        session.distance.set(1200);
        session.duration.set(2);
        session.maxSpeed.set(13.5);
        session.setDbId(4);

        // microdegrees: digits past the sixth decimal are dropped
        assertEquals(45.123456, session.route.get(0).getLatitude(), 1e-9);
        // The box pads each side by 0.01 degrees: north 45.2 + 0.01, south 45.123456 - 0.01, east
        // 9.6 + 0.01, west 9.4 - 0.01 (9.40000009 truncates to 9.4).
        BoundingBox box = GpsUtilities.findBoundingBoxForGivenLocations(new ArrayList<IGeoPoint>(session.route));
        assertEquals(45.21, box.getLatNorth(), 1e-6);
        assertEquals(45.113456, box.getLatSouth(), 1e-6);
        assertEquals(9.61, box.getLonEast(), 1e-6);
        assertEquals(9.39, box.getLonWest(), 1e-6);

        // clearData empties route, distance and duration but keeps maxSpeed and the database id.
        session.clearData();
        assertTrue(session.route.isEmpty());
        assertEquals(0, session.distance.get());
        assertEquals(0, session.duration.get());
        assertEquals(13.5, session.maxSpeed.get(), 0);
        assertEquals(4, session.getDbId());
    }

    private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        // Elapsed realtime is derived from the same time, so 1000 ms becomes 1 000 000 000 ns.
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }
}
