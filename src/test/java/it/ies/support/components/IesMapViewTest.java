package it.ies.support.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.gps.GPSActivity;
import stubs.mapbox.ShadowGLSurfaceViewMapRenderer;
import stubs.mapbox.ShadowLocationComponent;
import stubs.mapbox.ShadowMapboxLayers;
import stubs.mapbox.ShadowMapboxSources;
import stubs.mapbox.ShadowNativeMapView;

/**
 * Mapbox classes are instrumented so the listed shadows replace the native renderer, map, sources,
 * layers and location component.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.mapbox.mapboxsdk"}, shadows = {ShadowGLSurfaceViewMapRenderer.class,
        ShadowNativeMapView.class, ShadowMapboxSources.ShadowSource.class, ShadowMapboxSources.ShadowGeoJsonSource.class,
        ShadowMapboxSources.ShadowRasterSource.class, ShadowMapboxLayers.ShadowLayer.class,
        ShadowMapboxLayers.ShadowLineLayer.class, ShadowMapboxLayers.ShadowFillLayer.class,
        ShadowMapboxLayers.ShadowRasterLayer.class, ShadowLocationComponent.class})
public class IesMapViewTest {

    /** A host screen: IesMapView wants a GPSActivity and IesThemeInfoElement context. */
    public static class MapHost extends Activity implements GPSActivity, IesThemeInfoElement {
        /**
         * Set in onCreate. The test reads it once setup has finished.
         */
        IesMapView map;
        IesThemeInfo theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.IesDarkGreen, R.color.IesRed, R.drawable.ic_lock_solid, "Test");
        /**
         * Counts onMapLoaded calls. The test expects exactly one.
         */
        int loaded;

        @Override protected void onCreate(Bundle b) {
            // The theme is set before super.onCreate, so it is in place before any view is
            // created.
            setTheme(R.style.AppTheme);
            super.onCreate(b);
            map = new IesMapView(this);
            map.setOnMapViewListener(new IesMapView.OnMapViewListener() {
                public void onMapLoaded() { loaded++; }
                public void onMapUpdated(android.view.MotionEvent event) {}
                public void featureClicked(List<com.mapbox.geojson.Feature> features) {}
                public void onMapClicked(LatLng geoPoint) {}
                public void onMapTouched(android.view.MotionEvent event) {}
                public void onStyleChanged() {}
            });
            setContentView(map);
        }
        public void newGpsPosition(Location location) {}
        public void OnNewPosition() {}
        public Location getCurrentLocation() { return null; }
        public void setIesThemeInfo(IesThemeInfo t) { theme = t; }
        public IesThemeInfo getIesThemeInfo() { return theme; }
    }

    @Test
    public void showsGeometryMarkerAndWms() {
        MapHost host = Robolectric.buildActivity(MapHost.class).setup().get();
        // Map loading goes through work posted to the main looper. Idling several times lets
        // chained posts, and onMapLoaded, run.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.loaded);
        IesMapView map = host.map;
        // The native map sits in the map view's nativeMapView field. Its shadow records style,
        // sources, layers and markers.
        ShadowNativeMapView nativeMap = Shadow.extract(ReflectionHelpers.getField(map.findViewById(R.id.osmMap), "nativeMapView"));
        // The host sets no style, so the default streets style is loaded.
        assertEquals("mapbox://styles/mapbox/streets-v11", nativeMap.styleUri);

        List<Point> path = Arrays.asList(Point.fromLngLat(12.49, 41.89), Point.fromLngLat(12.50, 41.90));
        map.drawALine(path, Color.RED);
        map.addMarker(new MarkerOptions().position(new LatLng(41.9, 12.5)).title("Obiettivo"));
        map.setWms("https://wms.example/wms?bbox={bbox-epsg-3857}&format=image/png", "catasto");

        ShadowMapboxSources.ShadowGeoJsonSource line = Shadow.extract(nativeMap.sources.get("line-source"));
        assertEquals(LineString.fromLngLats(path), line.features.features().get(0).geometry());
        // Layers are stored in the order they are added: the line layer is index 0 and the WMS
        // layer added later is index 1.
        Layer lineLayer = nativeMap.layers.get(0);
        assertTrue(lineLayer instanceof LineLayer);
        ShadowMapboxLayers.ShadowLayer lineShadow = Shadow.extract(lineLayer);
        assertEquals("line-layer", lineShadow.id);
        assertEquals("line-source", lineShadow.sourceId);
        // Color.RED arrives as a CSS rgba string with alpha 1.
        assertEquals("rgba(255, 0, 0, 1)", lineShadow.properties.get("line-color"));

        List<Marker> markers = map.getMapBox().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Obiettivo", markers.get(0).getTitle());
        assertEquals(new LatLng(41.9, 12.5), markers.get(0).getPosition());
        // The returned marker is the same object the native map holds under its id.
        assertSame(markers.get(0), nativeMap.markers.get(markers.get(0).getId()));

        ShadowMapboxSources.ShadowRasterSource wms = Shadow.extract(nativeMap.sources.get("web-map-source"));
        // WMS tiles are requested 256 px square.
        assertEquals(256, wms.tileSize);
        // The URL is kept verbatim. The {bbox-epsg-3857} placeholder is left for the map to fill
        // in per tile.
        assertArrayEquals(new String[]{"https://wms.example/wms?bbox={bbox-epsg-3857}&format=image/png"},
                (String[]) ((Map<?, ?>) wms.tileSet).get("tiles"));
        Layer wmsLayer = nativeMap.layers.get(1);
        assertTrue(wmsLayer instanceof RasterLayer);
        // The layer id is the name passed to setWms. The source id is fixed.
        assertEquals("catasto", wmsLayer.getId());
        assertEquals("web-map-source", ((RasterLayer) wmsLayer).getSourceId());
    }
}
