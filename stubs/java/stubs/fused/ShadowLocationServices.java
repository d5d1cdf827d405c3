// Stand-in for Google Play services' fused location provider (the FusedLocationProviderClient that
// com.google.android.gms.location.LocationServices of play-services-location 21.0.1 hands out; the real one binds to
// the Google Play services app, which Robolectric has not). A Robolectric shadow of LocationServices (name it in
// @Config(shadows=...), with instrumentedPackages "com.google.android.gms.location"): the client it gives runs on the
// platform LocationManager (Robolectric's ShadowLocationManager in tests: simulateLocation feeds it). Updates come
// from the provider of the request's priority at most once per requested interval (one client: the fastest interval
// only caps deliveries caused by other apps) and reach the LocationCallback as a LocationResult on the given looper;
// the last location is the GPS provider's last known one; removing a callback stops its updates. Only the members
// the callers call; the others throw.
package stubs.fused;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, m, args) -> call(lm, listeners, proxy, m, args));
    }

    @SuppressWarnings("MissingPermission")
    private static Object call(LocationManager lm, Map<LocationCallback, LocationListener> listeners, Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (m.getDeclaringClass() == Object.class)
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "FusedLocationStandIn";
        if (name.equals("getLastLocation") && args == null)
            return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        if (name.equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
            LocationRequest request = (LocationRequest) args[0];
            LocationCallback callback = (LocationCallback) args[1];
            Looper looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
            String provider = request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            lm.requestLocationUpdates(provider, request.getIntervalMillis(), request.getMinUpdateDistanceMeters(), listener, looper);
            return Tasks.forResult(null);
        }
        if (name.equals("removeLocationUpdates") && args.length == 1 && args[0] instanceof LocationCallback) {
            LocationListener listener = listeners.remove(args[0]);
            if (listener != null) lm.removeUpdates(listener);
            return Tasks.forResult(null);
        }
        throw new UnsupportedOperationException("not used by the app: " + m);
    }
}
