// Stand-in for the native side of the Mapbox SDK's style sources (com.mapbox.mapboxsdk.style.sources.Source,
// GeoJsonSource, RasterSource of mapbox-android-sdk 9.2.0: their constructors and getId are native). Robolectric
// shadows (name them in @Config(shadows=...), with instrumentedPackages "com.mapbox.mapboxsdk"): a source keeps its
// id and the data it is given (GeoJSON features; raster tile set and tile size).
package stubs.mapbox;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowMapboxSources {

    @Implements(Source.class)
    public static class ShadowSource {
        public String id;

        @Implementation
        protected String nativeGetId() {
            return id;
        }
    }

    @Implements(GeoJsonSource.class)
    public static class ShadowGeoJsonSource extends ShadowSource {
        public FeatureCollection features;

        @Implementation
        protected void initialize(String layerId, Object options) {
            id = layerId;
        }

        @Implementation
        protected void nativeSetFeatureCollection(FeatureCollection featureCollection) {
            features = featureCollection;
        }
    }

    @Implements(RasterSource.class)
    public static class ShadowRasterSource extends ShadowSource {
        /** The tile set as the SDK hands it over (TileSet.toValueObject: "tiles", "tilejson", ...). */
        public Object tileSet;
        public int tileSize;

        @Implementation
        protected void initialize(String layerId, Object payload, int size) {
            id = layerId;
            tileSet = payload;
            tileSize = size;
        }
    }
}
