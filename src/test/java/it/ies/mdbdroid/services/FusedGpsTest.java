package it.ies.mdbdroid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.fused.ShadowLocationServices;

/** Fused positions reach the receiver: the last known one at start, then one per 10 s interval. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.location"}, shadows = {ShadowLocationServices.class})
public class FusedGpsTest {

    private static Location fix(int second) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.0 + second / 1000.0);
        l.setLongitude(9.0);
        l.setAccuracy(second < 20 ? 5 : 60);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void positionsReachTheReceiverEveryInterval() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        Location start = fix(0);
        gps.simulateLocation(start);
        List<Location> positions = new ArrayList<>();

        FusedGps fused = new FusedGps(app, new FusedReceiver() {
            public void newNtripData(String data) { }
            public void newFusedPosition(Location location) { positions.add(location); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, fused.isFusedOff());
        assertEquals(1, positions.size());
        assertEquals(start.getLatitude(), positions.get(0).getLatitude(), 0);

        List<Location> fed = new ArrayList<>();
        for (int second = 1; second <= 30; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            fed.add(fix(second));
            gps.simulateLocation(fed.get(fed.size() - 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // one fix a second is fed: the receiver gets those of seconds 1, 11 and 21
        assertEquals(4, positions.size());
        for (int i = 1; i < 4; i++)
            assertEquals(fed.get((i - 1) * 10).getLatitude(), positions.get(i).getLatitude(), 0);
        assertEquals(positions.get(3).getLatitude(), fused.getLatestPosition().getLatitude(), 0);
        // second 21 is not precise (accuracy 60): the precise position stays the one of second 11
        assertEquals(positions.get(2).getLatitude(), fused.getLatestPrecisePosition().getLatitude(), 0);

        // stopped, as its owner does when it is destroyed: later fixes no longer reach the receiver
        fused.stopLocationRequest();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        gps.simulateLocation(fix(50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, positions.size());
    }
}
