// Stand-in for the native side of the Mapbox SDK's style layers (com.mapbox.mapboxsdk.style.layers.Layer, LineLayer,
// FillLayer, RasterLayer of mapbox-android-sdk 9.2.0: their constructors, getId and property setters are native).
// Robolectric shadows (name them in @Config(shadows=...), with instrumentedPackages "com.mapbox.mapboxsdk"): a layer
// keeps its id, its source id and the layout/paint properties set on it.
package stubs.mapbox;

import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShadowMapboxLayers {

    @Implements(Layer.class)
    public static class ShadowLayer {
        public String id;
        public String sourceId;
        public final Map<String, Object> properties = new LinkedHashMap<>();

        @Implementation
        protected String nativeGetId() {
            return id;
        }

        @Implementation
        protected String nativeGetSourceId() {
            return sourceId;
        }

        @Implementation
        protected void nativeSetLayoutProperty(String name, Object value) {
            properties.put(name, value);
        }

        @Implementation
        protected void nativeSetPaintProperty(String name, Object value) {
            properties.put(name, value);
        }

        void init(String layerId, String source) {
            id = layerId;
            sourceId = source;
        }
    }

    @Implements(LineLayer.class)
    public static class ShadowLineLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init(layerId, sourceId);
        }
    }

    @Implements(FillLayer.class)
    public static class ShadowFillLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init(layerId, sourceId);
        }
    }

    @Implements(RasterLayer.class)
    public static class ShadowRasterLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init(layerId, sourceId);
        }
    }
}
