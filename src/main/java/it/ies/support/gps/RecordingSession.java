/*
 * Holds the state of one route recording as data-binding observables, so bound views refresh
 * whenever a field is set. It tracks the route points, the latest location, timing, distance and
 * speed figures, and display text. It also keeps a plain, non-observable database id that defaults
 * to 0 until set.
 */
package it.ies.support.gps;

import android.location.Location;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ObservableLong;
import androidx.databinding.ObservableParcelable;

import org.osmdroid.util.GeoPoint;

public class RecordingSession {
    public ObservableInt duration = new ObservableInt();
    public ObservableInt distance = new ObservableInt();
    public ObservableBoolean isPlay = new ObservableBoolean();
    public ObservableBoolean isPaused = new ObservableBoolean();
    public ObservableBoolean isACar = new ObservableBoolean();
    public ObservableBoolean isHistory = new ObservableBoolean();
    public ObservableParcelable<Location> latestLocation = new ObservableParcelable<>();
    /**
     * Points are appended by the recording code; changes notify list observers.
     */
    public ObservableArrayList<GeoPoint> route = new ObservableArrayList<>();
    public ObservableLong startedTime = new ObservableLong();
    public ObservableField<String> lastKnowDirection = new ObservableField<>();
    public ObservableField<String> serviceName = new ObservableField<>();
    public ObservableField<String> serviceDescription = new ObservableField<>();
    public ObservableDouble lastKnowAltitude = new ObservableDouble();
    public ObservableDouble totalDistance = new ObservableDouble();
    public ObservableDouble maxSpeed = new ObservableDouble();
    public ObservableDouble meanSpeed = new ObservableDouble();
    public ObservableInt elapsedTime = new ObservableInt();
    public ObservableInt totalMoving = new ObservableInt();
    public ObservableInt totalStopped = new ObservableInt();
    private int dbId;

    /**
     * Resets only the route, duration and distance. Totals, speeds, times, flags, texts and dbId
     * keep their values, so clear those separately when starting a fresh session.
     */
    public void clearData() {
        this.route.clear();
        this.duration.set(0);
        this.distance.set(0);
    }

    /**
     * Not observable, so bound views are not notified of changes.
     */
    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getDbId() {
        return dbId;
    }

}
