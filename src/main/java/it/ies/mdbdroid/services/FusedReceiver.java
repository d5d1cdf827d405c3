/*
 * Callback contract for receiving NTRIP correction text and fused location fixes.
 */
package it.ies.mdbdroid.services;

import android.location.Location;

public interface FusedReceiver {
    void newNtripData(String data);
    void newFusedPosition(Location location);

}
