// Stand-in for the Mapbox SDK's user-location component (com.mapbox.mapboxsdk.location.LocationComponent of
// mapbox-android-sdk 9.2.0), whose puck layers, sensors and camera animators run on the native map. A Robolectric
// shadow (name it in @Config(shadows=...), with instrumentedPackages "com.mapbox.mapboxsdk"), the members IesMapView
// calls: it keeps the activation, enabled flag, camera and render modes and the last forced location; a camera-mode
// change ends its transition at once.
package stubs.mapbox;

import android.location.Location;

import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.OnLocationCameraTransitionListener;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationComponent.class)
public class ShadowLocationComponent {

    public LocationComponentActivationOptions options;
    public boolean enabled;
    public int cameraMode;
    public int renderMode;
    public Location lastLocation;
    public double trackingZoom = -1;
    public double trackingTilt = -1;

    @Implementation
    protected void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        options = activationOptions;
    }

    @Implementation
    protected void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Implementation
    protected void setCameraMode(int mode, OnLocationCameraTransitionListener listener) {
        cameraMode = mode;
        if (listener != null) listener.onLocationCameraTransitionFinished(mode);
    }

    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
    }

    @Implementation
    protected void forceLocationUpdate(Location location) {
        lastLocation = location;
    }

    @Implementation
    protected void zoomWhileTracking(double zoomLevel, long animationDuration, MapboxMap.CancelableCallback callback) {
        trackingZoom = zoomLevel;
        if (callback != null) callback.onFinish();
    }

    @Implementation
    protected void tiltWhileTracking(double tilt) {
        trackingTilt = tilt;
    }
}
