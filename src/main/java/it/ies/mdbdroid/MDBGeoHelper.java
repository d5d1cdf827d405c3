package it.ies.mdbdroid;

import android.location.Location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import timber.log.Timber;

/**
 * Converts between a device Location (WGS84) and the database's geometry text, a WKT point with
 * its SRID in front: "SRID=3003;POINT(1500000.0 5000000.0)". The database SRID is the licence's
 * SRID (set by MDBHelper.setSRID); the callers' ref is a record reference that names no
 * coordinate system, unless it is one itself ("EPSG:3003" or "3003").
 */
public class MDBGeoHelper {
    private static final String TAG = "MDB_GEO";
    private static final String WGS84 = "4326";
    private static final Pattern WKT_POINT = Pattern.compile(
            "^\\s*(?:SRID=(\\d+)\\s*;)?\\s*POINT\\s*Z?\\s*\\(\\s*([-+0-9.eE]+)\\s+([-+0-9.eE]+)(?:\\s+([-+0-9.eE]+))?\\s*\\)\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory CT_FACTORY = new CoordinateTransformFactory();

    /**
     * Shared by every caller. It stays WGS84 until setDbSrid is called.
     */
    private static String dbSrid = WGS84;

    static void setDbSrid(String srid) {
        // Null or blank falls back to WGS84. "EPSG:3003" and " 3003 " both become "3003", since
        // crs() adds the prefix itself.
        dbSrid = (srid == null || srid.trim().isEmpty()) ? WGS84 : srid.trim().replaceFirst("(?i)^EPSG:", "");
    }

    private static String sridFor(String ref) {
        // A ref replaces the database SRID only when it is a 4- or 5-digit code that proj4j knows.
        // "EPSG:3003" gives "3003", while "123" or "A12" gives dbSrid.
        if (ref != null && ref.trim().matches("(?i)(EPSG:)?\\d{4,5}")) {
            String code = ref.trim().replaceFirst("(?i)^EPSG:", "");
            if (crs(code) != null) return code;
        }
        return dbSrid;
    }

    private static CoordinateReferenceSystem crs(String srid) {
        try {
            // proj4j throws on an unknown code. The null tells sridFor to ignore the ref.
            return CRS_FACTORY.createFromName("EPSG:" + srid);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ProjCoordinate transform(String from, String to, double x, double y) {
        ProjCoordinate out = new ProjCoordinate();
        // With the same SRID on both sides, the point is copied and proj4j is not called.
        if (from.equals(to)) {
            out.x = x;
            out.y = y;
            return out;
        }
        // Neither dbSrid nor a WKT's own SRID is checked against proj4j, so either CRS here can be
        // null.
        CoordinateTransform ct = CT_FACTORY.createTransform(crs(from), crs(to));
        ct.transform(new ProjCoordinate(x, y), out);
        return out;
    }

    /**
     * @return the location as WKT in the database SRID, or "" without a location
     */
    public static String getDBCoordinates(Location location, String ref) {
        if (location == null) return "";
        String srid = sridFor(ref);
        // proj4j takes x as longitude and y as latitude.
        ProjCoordinate p = transform(WGS84, srid, location.getLongitude(), location.getLatitude());
        if (location.hasAltitude()) {
            // Locale.US keeps the decimal point a dot, which WKT_POINT needs to read the text
            // back. The altitude goes through unconverted.
            return String.format(Locale.US, "SRID=%s;POINT Z(%s %s %s)", srid, p.x, p.y, location.getAltitude());
        }
        return String.format(Locale.US, "SRID=%s;POINT(%s %s)", srid, p.x, p.y);
    }

    /**
     * @param wkt a WKT point, with or without "SRID=n;" (without it, the database SRID)
     * @return the point as a WGS84 Location, or null when the text is no point
     */
    public static Location getGooglCoordinates(String wkt, String ref) {
        if (wkt == null) return null;
        Matcher m = WKT_POINT.matcher(wkt);
        if (!m.matches()) {
            Timber.tag(TAG).d("NOT_A_WKT_POINT %s", wkt);
            return null;
        }
        // An SRID written in the text wins over the ref.
        String srid = m.group(1) != null ? m.group(1) : sridFor(ref);
        try {
            // The pattern accepts text like "1.2.3" that parseDouble rejects. That case lands in
            // the catch below.
            ProjCoordinate p = transform(srid, WGS84, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
            Location location = new Location("MDB");
            location.setLongitude(p.x);
            location.setLatitude(p.y);
            if (m.group(4) != null) location.setAltitude(Double.parseDouble(m.group(4)));
            return location;
        } catch (RuntimeException e) {
            Timber.tag(TAG).e("WKT_CONVERSION %s %s", wkt, e.getMessage());
            return null;
        }
    }
}
