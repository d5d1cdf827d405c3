// Stand-in for the Mapbox SDK's GL map renderer (com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer,
// mapbox-android-sdk 9.2.0), whose OpenGL thread and native renderer cannot run under Robolectric. A Robolectric shadow
// (name it in @Config(shadows=...), with instrumentedPackages "com.mapbox.mapboxsdk"): no GL thread is started; the
// drawing surface is reported created once on the main looper, as the GL thread would, so MapView builds its MapboxMap.
package stubs.mapbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer;
import com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.MapboxGLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceViewMapRenderer.class)
public class ShadowGLSurfaceViewMapRenderer {

    @RealObject private GLSurfaceViewMapRenderer real;

    @Implementation
    protected void __constructor__(Context context, MapboxGLSurfaceView glSurfaceView, String localIdeographFontFamily) {
        new Handler(Looper.getMainLooper()).post(() -> real.onSurfaceCreated(null, null));
    }
}
