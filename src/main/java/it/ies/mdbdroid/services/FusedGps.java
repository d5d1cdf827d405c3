/*
 * Wraps the fused location provider so a caller gets a stream of position fixes and can ask for
 * the best recent one. The constructor checks permissions and starts updates at once. Each
 * delivered fix passes through onLocationChanged, which stores it as the latest position, also
 * stores it as the latest precise one when its accuracy is below 40, and notifies the caller.
 * getLatestPrecisePosition reads those two shared fields and returns a zero-coordinate location
 * when there is no usable fix.
 */
package it.ies.mdbdroid.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.ies.support.common.Common;

import java.util.Date;
import java.util.List;

public class FusedGps {
    private static final String TAG = "MDB_FUSED_GPS";
    /**
     * May be null; every notification checks for this before calling it.
     */
    private final FusedReceiver caller;
    private Location latestPosition;
    /**
     * Holds the last fix with accuracy below 40. Later, less accurate fixes do not clear it.
     */
    private Location latestPrecisePosition;
    private final Context ctx;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set to true when neither location permission was granted at construction. In that case no
     * updates are requested.
     */
    private boolean fusedOff;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    public FusedGps(Context ctx, FusedReceiver caller) {
        this.ctx = ctx;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        this.caller = caller;
        // Runs only once, so permission must already be granted when the object is built; granting
        // it later does not start updates.
        startLocationRequest();
    }

    private boolean startLocationRequest() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;

                List<Location> lst = locationResult.getLocations();
                for (Location location : lst) {
                    onLocationChanged(location);
                }
            }
        };
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 10000 ms, and accepts fixes no closer together than 5000 ms.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Either fine or coarse permission is enough to proceed.
        if (ActivityCompat.checkSelfPermission(this.ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Gps non autorizzato
            fusedOff = true;
            return false;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        fusedOff = false;
        // Also reports the last known location once. Its result can be null when the device has no
        // cached fix, and that null is passed to the caller.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            Location mLastLocation = task.getResult();
            latestPosition = mLastLocation;
            if (caller != null) caller.newFusedPosition(mLastLocation);
        });
        return true;
    }

    public void stopLocationRequest() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private void onLocationChanged(Location location) {
        Log.d(TAG, "LOCATION_CHANGED " + location.toString());
        latestPosition = location;
        // For example, a fix with accuracy 35 is stored as precise, while one with accuracy 40 is
        // not.
        if (location.getAccuracy() < 40) {
            latestPrecisePosition = location;
            Log.d(TAG, "ACCURATE POSITION " + location.toString());
        }
        if (caller != null) caller.newFusedPosition(location);
    }

    public Location getLatestPosition() {
        return latestPosition;
    }

    public Location getLatestPrecisePosition() {
        if (latestPosition != null) {
            // When the latest fix is older than the 300 limit, a 0/0 location is returned even if
            // a precise fix exists.
            if (Common.Secondi_Differenza(new Date(latestPosition.getTime()), new Date()) > 300) {
                // scaduta posizione da oltre 5'
                Location expired = new Location("");
                expired.setLatitude(0);
                expired.setLongitude(0);
                return expired;
            }
        }
        // cerca ultima posizione rilevata se quella attuale ha bassa precisione
        if (latestPosition != null && latestPosition.getAccuracy() > 40 && latestPrecisePosition != null)
            return latestPrecisePosition;
        if (latestPosition == null) {
            Location empty = new Location("");
            empty.setLatitude(0);
            empty.setLongitude(0);
            return empty;
        }
        return latestPosition;
    }

    public boolean isFusedOff() {
        return fusedOff;
    }
}
