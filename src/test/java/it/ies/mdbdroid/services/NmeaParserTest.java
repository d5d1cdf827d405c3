package it.ies.mdbdroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NMEA parsing rules: GGA/RMC to positions, accuracy from HDOP, fix quality, checksum. */
@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
    private final List<Location> positions = new ArrayList<>();
    /**
     * Accuracy is HDOP times 10f: HDOP 0.8 gives 8.0 here and HDOP 0.6 gives 6.0 in UsbGpsTest.
     */
    private final NmeaParser parser = new NmeaParser(10f, new FusedReceiver() {
        public void newNtripData(String data) { }
        public void newFusedPosition(Location location) { positions.add(location); }
    }, null);

    /** The sentence body with its checksum. */
    static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*', written as two uppercase
        // hex digits.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    @Test
    public void ggaGivesPositionAccuracyAndFixQualityAndIsReturnedForTheCaster() {
        String gga = nmea("GNGGA,085223.70,4604.9898182,N,01107.3151907,E,4,12,0.8,210.5,M,47.1,M,1.0,0000");
        // A valid GGA comes back without its CRLF, ready to send to the caster.
        assertEquals(gga, parser.parseNmeaSentence(gga + "\r\n"));
        Location l = positions.get(0);
        // ddmm.mmmm becomes degrees: 46 + 4.9898182/60 = 46.08316364, and 11 + 7.3151907/60 =
        // 11.12191985.
        assertEquals(46.08316364, l.getLatitude(), 1e-8);
        assertEquals(11.12191985, l.getLongitude(), 1e-8);
        assertEquals(210.5, l.getAltitude(), 1e-9);
        assertEquals(8.0f, l.getAccuracy(), 1e-6);
        // diffStatus carries the GGA fix quality field, here 4.
        assertEquals(4, l.getExtras().getInt("diffStatus"));
    }

    @Test
    public void rmcGivesSpeedAndBearingInTheOtherHemispheres() {
        // RMC gives a position but returns null. S and W make the values negative: 33 + 51/60 =
        // 33.85 and 151 + 12/60 = 151.2. The speed of 10 knots becomes 10 × 0.514444 = 5.14444
        // m/s.
        assertNull(parser.parseNmeaSentence(nmea("GPRMC,123519,A,3351.000,S,15112.000,W,10.0,84.4,230394,003.1,W")));
        Location l = positions.get(0);
        assertEquals(-33.85, l.getLatitude(), 1e-9);
        assertEquals(-151.2, l.getLongitude(), 1e-9);
        assertEquals(5.14444f, l.getSpeed(), 1e-4);
        assertEquals(84.4f, l.getBearing(), 1e-4);
    }

    @Test
    public void badChecksumNoFixAndVoidRmcAreIgnored() {
        String gga = nmea("GPGGA,085223.70,4604.9898182,N,01107.3151907,E,1,08,1.0,10.0,M,0.0,M,,");
        // The last two hex digits are replaced with 00.
        assertNull(parser.parseNmeaSentence(gga.substring(0, gga.length() - 2) + "00"));
        // Without '*' the sentence has no checksum.
        assertNull(parser.parseNmeaSentence(gga.replace("*", "")));
        // Fix quality 0 means there is no fix.
        assertNull(parser.parseNmeaSentence(nmea("GPGGA,085223.70,,,,,0,00,99.9,,M,,M,,")));
        // RMC status V means the data is void.
        assertNull(parser.parseNmeaSentence(nmea("GPRMC,123519,V,3351.000,S,15112.000,W,0.0,0.0,230394,,")));
        assertTrue(positions.isEmpty());
    }
}
