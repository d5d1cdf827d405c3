// Stand-in for the Mapbox SDK's native map (com.mapbox.mapboxsdk.maps.NativeMapView of mapbox-android-sdk 9.2.0, the
// JNI bridge to the C++ map that cannot load under Robolectric). A Robolectric shadow (name it in
// @Config(shadows=...), with instrumentedPackages "com.mapbox.mapboxsdk"): it holds the loaded style's sources and
// layers in order, the markers and the camera, and reports a style as loaded on the main looper. No tiles are fetched:
// a style URI loads as an empty style.
package stubs.mapbox;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView")
public class ShadowNativeMapView {

    @RealObject private Object real;

    public String styleUri;
    public final Map<String, Source> sources = new LinkedHashMap<>();
    public final List<Layer> layers = new ArrayList<>();
    public final Map<Long, Marker> markers = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).build();

    @Implementation
    protected void setStyleUri(String url) {
        styleUri = url;
        sources.clear();
        layers.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method loaded = real.getClass().getDeclaredMethod("onDidFinishLoadingStyle");
                loaded.setAccessible(true);
                loaded.invoke(real);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Implementation
    protected void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");   // as the native map
        }
        sources.put(source.getId(), source);
    }

    @Implementation
    protected Source getSource(String sourceId) {
        return sources.get(sourceId);
    }

    @Implementation
    protected boolean removeSource(String sourceId) {
        for (Layer layer : layers) {
            if (sourceId.equals(sourceOf(layer))) return false;   // a source in use stays
        }
        return sources.remove(sourceId) != null;
    }

    private static String sourceOf(Layer layer) {
        try {
            return (String) layer.getClass().getMethod("getSourceId").invoke(layer);
        } catch (ReflectiveOperationException e) {
            return null;   // a layer kind without a source (background)
        }
    }

    @Implementation
    protected void addLayer(Layer layer) {
        layers.add(layer);
    }

    @Implementation
    protected void addLayerBelow(Layer layer, String below) {
        Layer other = getLayer(below);
        layers.add(other == null ? layers.size() : layers.indexOf(other), layer);
    }

    @Implementation
    protected Layer getLayer(String layerId) {
        for (Layer layer : layers) {
            if (layerId.equals(layer.getId())) return layer;
        }
        return null;
    }

    @Implementation
    protected List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    @Implementation
    protected boolean removeLayer(String layerId) {
        return layers.remove(getLayer(layerId));
    }

    @Implementation
    protected boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    @Implementation
    protected long addMarker(Marker marker) {
        long id = markers.size();
        while (markers.containsKey(id)) id++;
        markers.put(id, marker);
        return id;
    }

    @Implementation
    protected void removeAnnotations(long[] ids) {
        for (long id : ids) markers.remove(id);
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void jumpTo(LatLng target, double zoom, double pitch, double bearing, double[] padding) {
        // unset values (null target, -1) keep the current ones, as the native map does
        camera = new CameraPosition.Builder()
                .target(target != null ? target : camera.target)
                .zoom(zoom >= 0 ? zoom : camera.zoom)
                .tilt(pitch >= 0 ? pitch : camera.tilt)
                .bearing(bearing >= 0 ? bearing : camera.bearing)
                .build();
    }

    @Implementation
    protected void easeTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration, boolean easing) {
        jumpTo(target, zoom, pitch, bearing, padding);
    }
}
