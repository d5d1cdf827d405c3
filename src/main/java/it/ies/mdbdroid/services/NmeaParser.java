package it.ies.mdbdroid.services;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Turns the NMEA sentences of a GPS receiver into positions for the FusedReceiver: GGA gives
 * position, altitude, accuracy (HDOP times the receiver's precision, in metres) and the fix
 * quality (the "diffStatus" extra: 1 GPS, 2 DGPS, 4 RTK fixed, 5 RTK float); RMC gives position,
 * speed and bearing. A sentence whose checksum does not match is ignored.
 */
public class NmeaParser {
    private static final String TAG = "NMEA_PARSER";
    public static final String PROVIDER = "usb_gps";
    private final float precision;
    private final FusedReceiver receiver;
    private final LocationManager locationManager;
    private float lastHdop = -1;
    private int lastFixQuality = 0;

    public NmeaParser(float precision, FusedReceiver receiver, LocationManager locationManager) {
        this.precision = precision;
        this.receiver = receiver;
        this.locationManager = locationManager;
    }

    /**
     * @return the sentence (without line end) when it is a valid GGA with a fix, for the NTRIP
     * caster; otherwise null
     */
    public String parseNmeaSentence(String sentence) {
        if (sentence == null) return null;
        String s = sentence.trim();
        if (!s.startsWith("$") || !checksumOk(s)) {
            Timber.tag(TAG).d("IGNORED %s", s);
            return null;
        }
        // Limit -1 keeps trailing empty fields, so each field stays at its index and the length
        // checks hold when a sentence ends in empty fields.
        String[] f = s.substring(1, s.lastIndexOf('*')).split(",", -1);
        // f[0] is talker plus type, e.g. GPGGA or GNGGA. Only the last three letters are matched,
        // so any talker is accepted.
        if (f[0].length() < 5) return null;
        String type = f[0].substring(f[0].length() - 3);
        try {
            // At least 10 fields, so f[9] (altitude in GGA, date in RMC) exists.
            if (type.equals("GGA") && f.length >= 10) {
                return parseGga(f) ? s : null;
            }
            if (type.equals("RMC") && f.length >= 10) {
                parseRmc(f);
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            Timber.tag(TAG).d("BAD_FIELDS %s", s);
        }
        return null;
    }

    /** XOR of the characters between '$' and '*' equals the two hex digits after '*'. */
    static boolean checksumOk(String s) {
        int star = s.lastIndexOf('*');
        // Two hex digits must follow '*'.
        if (star < 0 || star + 3 > s.length()) return false;
        int sum = 0;
        // For "$AB*03", 'A' (0x41) XOR 'B' (0x42) is 0x03, so it passes.
        for (int i = 1; i < star; i++) sum ^= s.charAt(i);
        try {
            return sum == Integer.parseInt(s.substring(star + 1, star + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean parseGga(String[] f) {
        int quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
        // Quality and HDOP are kept even when quality is 0, so the next RMC reports them too. An
        // empty HDOP keeps the previous value.
        lastFixQuality = quality;
        if (!f[8].isEmpty()) lastHdop = Float.parseFloat(f[8]);
        if (quality == 0 || f[2].isEmpty() || f[4].isEmpty()) return false;
        // GGA carries no date, so today's UTC date is used.
        Location location = base(coordinate(f[2], f[3]), coordinate(f[4], f[5]), utcTime(f[1], null));
        if (!f[9].isEmpty()) location.setAltitude(Double.parseDouble(f[9]));
        report(location);
        return true;
    }

    private void parseRmc(String[] f) {
        if (!"A".equals(f[2]) || f[3].isEmpty() || f[5].isEmpty()) return;
        Location location = base(coordinate(f[3], f[4]), coordinate(f[5], f[6]), utcTime(f[1], f[9]));
        // Knots to m/s: 10 kn gives 5.14444 m/s.
        if (!f[7].isEmpty()) location.setSpeed((float) (Double.parseDouble(f[7]) * 0.514444));
        if (!f[8].isEmpty()) location.setBearing(Float.parseFloat(f[8]));
        report(location);
    }

    private Location base(double lat, double lon, long time) {
        Location location = new Location(PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Accuracy is in metres: HDOP 0.9 with precision 2.5 gives 2.25. Before the first HDOP no
        // accuracy is set.
        if (lastHdop >= 0) location.setAccuracy(lastHdop * precision);
        Bundle extras = new Bundle();
        extras.putInt("diffStatus", lastFixQuality);
        location.setExtras(extras);
        return location;
    }

    private void report(Location location) {
        if (receiver != null) receiver.newFusedPosition(location);
    }

    /** "ddmm.mmmm" / "dddmm.mmmm" with its hemisphere to signed decimal degrees. */
    private static double coordinate(String value, String hemisphere) {
        int dot = value.indexOf('.');
        // Degrees are all digits before the dot except the last two: "4530.50" gives 45 + 30.5/60
        // = 45.50833, and "01230.00" gives 12.5.
        int degDigits = (dot < 0 ? value.length() : dot) - 2;
        double degrees = Double.parseDouble(value.substring(0, degDigits));
        double minutes = Double.parseDouble(value.substring(degDigits));
        double result = degrees + minutes / 60.0;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
    }

    /** hhmmss.ss (and ddmmyy when given, else today) as UTC milliseconds. */
    private static long utcTime(String hhmmss, String ddmmyy) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        if (hhmmss.length() < 6) return c.getTimeInMillis();
        if (ddmmyy != null && ddmmyy.length() == 6) {
            // The two-digit year is read as 20yy; Calendar months start at 0.
            c.set(2000 + Integer.parseInt(ddmmyy.substring(4, 6)), Integer.parseInt(ddmmyy.substring(2, 4)) - 1, Integer.parseInt(ddmmyy.substring(0, 2)));
        }
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmmss.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmmss.substring(2, 4)));
        double seconds = Double.parseDouble(hhmmss.substring(4));
        c.set(Calendar.SECOND, (int) seconds);
        // "123519.45" gives 12:35:19 and 450 ms.
        c.set(Calendar.MILLISECOND, (int) Math.round((seconds - (int) seconds) * 1000));
        return c.getTimeInMillis();
    }
}
