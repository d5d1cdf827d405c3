/*
 * One stored GPS fix: row ID, status string and a Location rebuilt either from a GPS table cursor
 * or from a position plus a timestamp.
 */
package it.ies.support.services.bbox;

import android.database.Cursor;
import android.location.Location;

class GPSPosition {
    private final String status;
    private final int ID;
    private final Location location;

    /**
     * Column indices follow the SELECT in getPositionsList: ID, LAT, LON, BEARING, SPEED, TIME,
     * STATUS.
     */
    public GPSPosition(Cursor q) {
        ID = q.getInt(0);
        status = q.getString(6);

        location = new Location("");
        location.setLatitude(q.getDouble(1));
        location.setLongitude(q.getDouble(2));
        location.setBearing(q.getFloat(3));
        location.setSpeed(q.getFloat(4));
        location.setTime(q.getLong(5));
    }
    /**
     * Only latitude and longitude are copied from posizione, and bearing and speed are set to 0; a
     * null ultimoAggiornamento throws NullPointerException when it is unboxed.
     */
    public GPSPosition(int id, Location posizione, Long ultimoAggiornamento, String status) {
        ID = id;
        this.status = status;
        location = new Location("");
        location.setLatitude(posizione.getLatitude());
        location.setLongitude(posizione.getLongitude());
        location.setBearing(0);
        location.setSpeed(0);
        location.setTime(ultimoAggiornamento);

    }

    public Location getLocation(){
        return location;
    }

    public String getStatus() {
        return status;
    }

    public int getID() {
        return ID;
    }
}
