/*
 * Registers itself as a LocationManager listener for the GPS and network providers, and returns
 * the freshest usable last-known fix from getLocation. Both constructors store the context and
 * caller and then call getLocation, so updates begin at construction. Later fixes arrive through
 * onLocationChanged, which caches them and forwards them to the GPSActivity. The gspIsOff flag
 * records whether the last getLocation call found a provider enabled and finished without an
 * exception. Call stopUsingGPS to unregister.
 */
package it.ies.support.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GPSTracker implements LocationListener {

    private final Context mContext;
    private LocationCallback mLocationCallback;
    /**
     * True when neither provider is enabled or getLocation caught an exception; false after any
     * other getLocation run.
     */
    private boolean gspIsOff;
    private final GPSActivity caller;
    /**
     * Defaults to the class constants; only the four-argument constructor overrides these two
     * values before registration.
     */
    private float customMinDist = MIN_DISTANCE_CHANGE_FOR_UPDATES; //10 metri
    private long customMinTime = MIN_TIME_BW_UPDATES; // un minuto

    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    private LocationManager locationManager;

    /**
     * Updated on every fix. latestPrecisePosition is updated only when the reported accuracy is
     * under 40 metres.
     */
    private Location latestPosition;
    private Location latestPrecisePosition;



    /**
     * The fix returned by getLocation is discarded here, so the caller learns positions only
     * through newGpsPosition.
     */
    public GPSTracker(Context context, GPSActivity caller) {
        this.mContext = context;
        this.caller = caller;
        getLocation();
    }

    public GPSTracker(Context context, GPSActivity caller, float minDist, long minTime) {
        this.mContext = context;
        this.caller = caller;
        customMinDist = minDist;
        customMinTime = minTime;
        getLocation();
    }




    /**
     * Returns the GPS last-known fix if it is at most 15 whole minutes old. Otherwise it returns
     * the network fix under the same age rule, or null. As a side effect it registers this object
     * for updates on each enabled provider it tries.
     */
    public Location getLocation() {
        Location networkLocation = null;

        try {
            // Getting location service.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        onLocationChanged(location);
                    }
                }
            };
            locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);

            // Getting the GPS status
            boolean isGPSEnabled = false;
            boolean isNetworkEnabled = false;
            if (locationManager != null) {
                isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                // Getting network status
                isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            // With both providers off nothing is registered and the method returns null.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // No network provider is enabled
                this.gspIsOff = true;
            } else {
                // Both coarse and fine permissions must be granted. If either is missing, nothing
                // is registered and null is returned, yet gspIsOff is still set false below.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // First get location from GPS Provider
                    if (isGPSEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                customMinTime,
                                customMinDist, this);
                        if (locationManager != null) {
                            networkLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }

                    // Age is truncated to whole minutes. A fix 15 min 59 s old gives diff 15,
                    // which is not over 15, so it is kept; at 16 minutes it is treated as stale.
                    long diff = 0;
                    if (networkLocation != null) {
                        Date d1 = new Date((networkLocation.getTime()));
                        Date d2 = new Date();
                        //in milliseconds
                        long diffInMillisec = d2.getTime() - d1.getTime();

                        diff = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);
                    }

                    // Fall back to the network provider when the GPS fix is missing or older than 15 minutes
                    if (networkLocation == null || diff > 15) {

                        // A stale GPS fix is dropped when the network provider is disabled, and it
                        // is overwritten by the network lookup otherwise, so it is never returned.
                        if (isNetworkEnabled) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    customMinTime,
                                    customMinDist, this);
                            if (locationManager != null) {
                                networkLocation = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }

                            if (networkLocation != null) {
                                Date d1 = new Date((networkLocation.getTime()));
                                Date d2 = new Date();
                                //in milliseconds
                                long diffInMillisec = d2.getTime() - d1.getTime();

                                diff = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);

                            }

                            // A network fix older than 15 minutes is rejected too, leaving null.
                            if (networkLocation != null  && diff > 15)
                                networkLocation = null;

                        } else {
                            networkLocation = null;
                        }
                    }

                }
                this.gspIsOff = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.gspIsOff = true;
        }

        return networkLocation;
    }

    /**
     * Unregisters this listener from every provider it was registered on, which stops further
     * onLocationChanged calls.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Reads only the network provider's cached fix, with no age check. It returns null if
     * locationManager was never obtained or either permission is missing for the given activity.
     */
    public Location getRapidLocation(Activity activity) {
        Location location = null;
        if (locationManager != null) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }
        }
        return location;
    }


    /**
     * Example: accuracy 12 updates both cached positions, while accuracy 55 updates only
     * latestPosition. A fix without accuracy reports 0 and so counts as precise.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.latestPosition = location;
        if(location.getAccuracy() < 40)
            this.latestPrecisePosition = location;
        // A null caller is allowed; positions are then only cached.
        if(caller != null)
            this.caller.newGpsPosition(location);
    }

    public boolean isGspIsOff() {
        return gspIsOff;
    }

    /**
     * Provider state changes are ignored, so gspIsOff changes only when getLocation runs again.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
