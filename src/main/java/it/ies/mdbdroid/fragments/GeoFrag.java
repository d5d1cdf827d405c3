/*
 * Lets callers read a list of Android Location values; GeoFragment returns its marker positions.
 */
package it.ies.mdbdroid.fragments;

import android.location.Location;

import java.util.List;

public interface GeoFrag {
    List<Location> getGeoPoint();
}
