/*
 * Static helpers for map and GPS code. They convert Android and Mapbox coordinates to osmdroid
 * GeoPoints, check provider status, prompt the user to enable location, compute a padded bounding
 * box and map numeric fix codes to labels. No method keeps state except the public
 * compassDirection field.
 */
package it.ies.support.gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.geometry.LatLng;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class GpsUtilities {
    /**
     * Process-wide mutable value that any class can read or overwrite.
     */
    public static float compassDirection = 0;

    /**
     * Uses the osmdroid constructor that takes microdegrees; the cast truncates toward zero, so
     * 45.1234567 becomes 45123456.
     */
    public static GeoPoint getGeoPoint(Location l) {
        int lat = (int) (l.getLatitude() * 1000000);
        int lon = (int) (l.getLongitude() * 1000000);
        return new GeoPoint(lat, lon);
    }

    /**
     * Same microdegree conversion as getGeoPoint, applied to a Mapbox LatLng.
     */
    public static GeoPoint getGeoPointFromMapBox(LatLng l) {
        int lat = (int) (l.getLatitude() * 1000000);
        int lon = (int) (l.getLongitude() * 1000000);
        return new GeoPoint(lat, lon);
    }

    /**
     * Keeps input order, one GeoPoint per Location.
     */
    public static ArrayList<GeoPoint> getGeoList(ArrayList<Location> locations) {
        ArrayList<GeoPoint> result = new ArrayList<>();
        for (Location l : locations)
            result.add(getGeoPoint(l));
        return result;
    }

    /**
     * Returns true if either the GPS or the network provider is enabled, and false if the location
     * service is unavailable.
     */
    public static boolean isGPSOn(Context context) {
        boolean result = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return result;
    }

    /**
     * Positive button opens the system location settings, and negative just closes the dialog. The
     * theme styles the dialog's divider after it is shown.
     */
    public static void showGPSAlert(final Context context, IesThemeInfo theme) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, theme.getDialogTheme());
        alertDialog.setTitle("Attivare GPS");
        alertDialog.setMessage("Il GPS non è attivo. Si prega di attivarlo per il corretto funzionamento dell’applicativo.");
        alertDialog.setPositiveButton("Impostazioni", (dialog, which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        });
        alertDialog.setNegativeButton(R.string.Annulla, null);
        theme.getDialogDivider(alertDialog.show(), context);
    }

    /**
     * Takes the min and max latitude and longitude over all points, then pads each side by 0.01
     * degrees. Example: (45.0, 9.0) and (45.2, 8.9) give north 45.21, south 44.99, east 9.01, west
     * 8.89. An empty list yields a box from -0.01 to 0.01 around 0,0.
     */
    public static BoundingBox findBoundingBoxForGivenLocations(ArrayList<IGeoPoint> initialPoints) {
        double dist = 0.01;
        double north = 0, east = 0, south = 0, west = 0;
        for (int i = 0; i < initialPoints.size(); i++) {
            IGeoPoint l = initialPoints.get(i);
            if (i == 0) {
                south = l.getLatitude();
                north = l.getLatitude();
                east = l.getLongitude();
                west = l.getLongitude();
            } else {
                // The else-if is enough because the first point sets both bounds, so no value can
                // be both above north and below south.
                if (l.getLatitude() > north)
                    north = l.getLatitude();
                else if (l.getLatitude() < south)
                    south = l.getLatitude();
                if (l.getLongitude() < west)
                    west = l.getLongitude();
                else if (l.getLongitude() > east)
                    east = l.getLongitude();
            }
        }
        return new BoundingBox(north + dist, east + dist, south - dist, west - dist);
    }

    /**
     * Maps a numeric fix-quality code to a display label; 7 and 10 share "Manual". Any code
     * outside 0 to 11 returns null, so callers must handle null.
     */
    public static String getFixType(int num) {
        switch (num) {
            case 0:
                return "Invalid";
            case 1:
                return "Single";
            case 2:
                return "DGPS";
            case 3:
                return "PPP";
            case 4:
                return "RTK Fix";
            case 5:
                return "RTK Float";
            case 6:
                return "Estimated";
            case 7:
                return "Manual";
            case 8:
                return "Simulation";
            case 9:
                return "WAAS";
            case 10:
                return "Manual";
            case 11:
                return "Device";
            default:
                return null;
        }
    }

}
