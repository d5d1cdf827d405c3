/*
 * Callback contract GPSTracker uses to hand each new Location to its owner.
 */
package it.ies.support.gps;

import android.location.Location;

public interface GPSActivity {
    public void newGpsPosition(Location location);

    public void OnNewPosition();

    public Location getCurrentLocation();
}
