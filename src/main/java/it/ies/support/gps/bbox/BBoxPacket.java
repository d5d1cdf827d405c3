/*
 * Builds the login header lines and position records of a text-and-binary protocol, and parses a
 * binary position record back into a Location. Each login field is a "$Key=value" line ending in
 * CR LF, offered both as a String and as a ByteBuffer. Position records pack the UTC date and time
 * into 16-bit fields, and store coordinates as degrees times 1e7 and speed and bearing in
 * hundredths. The binary writer getPositionMessage and the reader byteBufferToLocation must keep
 * the same field order. The static encoder and decoder are shared by every caller of
 * stringToByteBuffer and byteBufferToString.
 */
package it.ies.support.gps.bbox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import it.ies.support.R;
import it.ies.support.utils.InfoUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class BBoxPacket
{
    public static Charset charset = StandardCharsets.UTF_8;
    /**
     * UTF-8 coders used by stringToByteBuffer and byteBufferToString. The encode and decode
     * convenience calls reset the coder each time. A coder from newEncoder or newDecoder reports
     * malformed input instead of replacing it.
     */
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();
    private static final String TAG = "BBoxPacket";


    /**
     * Each fixed login line ends in CR LF, except IMEI and LOCALIP, whose values are appended when
     * the line is built.
     */
    private static String DEVICENAME = "$DeviceName=ANDROID1\r\n";
    private static String SOFTWARE = "$Software=android_20130201\r\n";
    private static String SOFTWARE_ID = "$SoftwareID=ANDROID_STD\r\n";
    private static String HARDWARE = "$Hardware=ANDROID\r\n";
    private static String IMEI = "$IMEI=";
    private static String LOCALIP = "$LocalIP=";
    private static String CMDVERSION = "$CmdVersion=2\r\n";


    public BBoxPacket()
    {
    }

    public String getMessage()
    {
        return "";
    }

    /**
     * Joins the seven login lines in a fixed order: device name, software, software ID, hardware,
     * IMEI, local IP and command version. Each piece ends in CR LF, so the result is one header
     * block. The IMEI and IP values are read from InfoUtils on every call.
     */
    public String getLoginMessage(final Context c)
    {
        String login_msg = "".concat(getDEVICENAME()).concat(getSOFTWARE()).concat(getSoftwareId()).concat(getHARDWARE()).concat(getImei(c))
                .concat(getLOCALIP()).concat(getCMDVERSION());

        return login_msg;
    }

    public static String getDEVICENAME()
    {
        return DEVICENAME;
    }
    public static String getSOFTWARE()
    {
        return SOFTWARE;
    }
    public static String getHARDWARE()
    {
        return HARDWARE;
    }
    public static String getLOCALIP()
    {
        // Passes true to InfoUtils.getIPAddress, while the ByteBuffer variant getLocalIP passes
        // false.
        return LOCALIP + InfoUtils.getIPAddress(true) +"\r\n";
    }
    public static String getCMDVERSION()
    {
        return CMDVERSION;
    }
    public static String getSoftwareId()
    {
        return SOFTWARE_ID;
    }
    public static String getImei(final Context c)
    {
        return IMEI + InfoUtils.getDeviceID(c)+"\r\n";
    }

    public static ByteBuffer getSoftwareMessage()
    {
        // The capacity is the char count, which equals the byte count because these constants are
        // ASCII. The buffer comes back unflipped with its position at the end, so a reader must
        // flip it or use array().
        ByteBuffer bb = ByteBuffer.allocate(SOFTWARE.length());
        bb.put(SOFTWARE.getBytes());
        return bb;
    }

    public static ByteBuffer getSoftwareIDMessage()
    {
        ByteBuffer bb = ByteBuffer.allocate(SOFTWARE_ID.length());
        bb.put(SOFTWARE_ID.getBytes());
        return bb;
    }

    public static ByteBuffer getHardware()
    {
        ByteBuffer bb = ByteBuffer.allocate(HARDWARE.length());
        bb.put(HARDWARE.getBytes());
        return bb;
    }

    /**
     * Uses the string resource fake_imei when READ_PHONE_STATE is not granted or no
     * TelephonyManager is available. Unlike getImei, this buffer has no trailing CR LF.
     */
    public static ByteBuffer getIMEI(Context c)
    {
        TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

        String id;
        if (ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || telephonyManager == null)
            id = c.getString(R.string.fake_imei);
        else
            id = InfoUtils.getDeviceID(c);

        ByteBuffer bb = ByteBuffer.allocate((IMEI+id).length());
        bb.put((IMEI+id).getBytes());
        return bb;
    }

    /**
     * Same text as getLOCALIP but without the CR LF, and the IP lookup is called with false.
     */
    public static ByteBuffer getLocalIP()
    {
        String lan_ip = InfoUtils.getIPAddress(false);
        ByteBuffer bb = ByteBuffer.allocate((LOCALIP+lan_ip).length());
        bb.put((LOCALIP+lan_ip).getBytes());
        return bb;
    }

    public static ByteBuffer getCmdVersion()
    {
        ByteBuffer bb = ByteBuffer.allocate(CMDVERSION.length());
        bb.put(CMDVERSION.getBytes());
        return bb;
    }

    public static ByteBuffer getState(Location l)
    {
        // Reads the int extra "state" and writes "$FI", its decimal digits and CR LF. For example,
        // state 3 gives exactly the six allocated bytes, $FI3 CR LF.
        int state = l.getExtras().getInt("state");
        ByteBuffer bb = ByteBuffer.allocate(6);
        bb.put(("$FI" + state + "\r\n").getBytes());
        return bb;
    }

    /**
     * Text form of a position record. It holds the same packed date, time and millisecond values
     * as the binary writer, then latitude and longitude times 1e7, then speed and bearing times
     * 100. Each value is printed in decimal with no separator between them. A null Location gives
     * "$no fix" and CR LF.
     */
    public static String getPositionString(Location l)
    {
        String msg = "";
        Calendar c;
        if (l != null)
        {
            // Scaling by 1e7 keeps seven decimal places. For example, 180 degrees gives 1.8e9,
            // which is still below the int limit.
            int latitude = (int)(l.getLatitude()*1e7);
            int longitude = (int)(l.getLongitude()*1e7);
            float bearing = l.getBearing();
            float speed = l.getSpeed();

            long timestamp = l.getTime();

            c = new GregorianCalendar(TimeZone.getTimeZone("UTC"),Locale.US);
            c.setTimeInMillis(timestamp);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);

            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);
            int ms = c.get(Calendar.MILLISECOND);

            // The date keeps the day in bits 11-15, the month in bits 7-10 and the year minus 2000
            // in bits 0-6. For example, 15 March 2024 gives (15<<11)|(3<<7)|24 = 31128. The time
            // value sets bit 15 and stores the hour in bits 6-10 and the minute in bits 0-5.
            msg = "".concat("$$$" + (((day << 11) | (month << 7)) | (year - 2000)) +
                    (((hour << 6) | 0x8000) | min) +
                    (sec*1000 + ms) +
                    (latitude) +
                    (longitude) +
                    (speed*100.0f) +
                    (bearing*100.0f) +
                    "\r\n");
        } else {
            msg = "$no fix\r\n";
        }
        return msg;
    }

    private static String computeCheckSum(String message_id)
    {
        return computeCheckSum(message_id.getBytes());
    }

    /**
     * XORs every byte of the text and prints the result after '*' as lowercase hex with no
     * padding. For example, "AB" gives 0x41 ^ 0x42 = 3, so the result is "*3".
     */
    private static String computeCheckSum(byte[] bytes)
    {
        int checksum = 0;
        for (int i = 0; i < bytes.length; i+=1)
            checksum ^= bytes[i];
        return "*" + Integer.toHexString(checksum);
    }

    private static String getGPIOMessage(float voltage, boolean movimento, boolean acceso, int bbox_type)
    {
        Log.d(TAG, "GPIO_STATUS: " + movimento);
        // The first flag is 1 only when bbox_type is 0x2248. The second is 1 when not moving, the
        // third is 1 when off, and the voltage has two decimals. The format uses Locale.US, so
        // the voltage always prints with a decimal point.
        String message = String.format(Locale.US, "GPIOP,100000%d%d,000000%d0,0.00,0.28,0.00,0.28,11.90,%.02f"
                , bbox_type == 0x2248 ? 1 : 0, movimento ? 0 : 1, !acceso ? 1 : 0, voltage);
        // The checksum covers only the text between '$' and '*', because it is computed before the
        // '$' is added.
        return "$" + message + computeCheckSum(message) + "\r\n";
    }


    /**
     * Writes '$', the event text and CR LF, then the GPIO line, then three '$' bytes and the
     * binary fields. ByteBuffer writes shorts and ints big-endian by default. The buffer is
     * returned with its position at the end, not flipped.
     */
    private static ByteBuffer getPositionMessage(double b, double s, long timestamp, int lat, int lon, float voltage, boolean movimento, String event, boolean acceso, int bbox_type)
    {
        Calendar c;
        String gpio_message = getGPIOMessage(voltage, movimento, acceso, bbox_type);
        // 26 fixed bytes: the leading '$' and its CR LF, the three '$' bytes, six shorts, two ints
        // and the last CR LF; then the event and GPIO bytes.
        ByteBuffer bb = ByteBuffer.allocate(26+event.getBytes().length+(gpio_message.length()));

        // The time fields are taken in UTC, which matches byteBufferToLocation, since it rebuilds
        // the time in UTC.
        c = new GregorianCalendar(TimeZone.getTimeZone("UTC"),Locale.US);
        c.setTimeInMillis(timestamp);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        int ms = c.get(Calendar.MILLISECOND);

        bb.put((byte)'$');
        bb.put(event.getBytes());
        bb.put((byte)0x0d);
        bb.put((byte)0x0a);
        bb.put(gpio_message.getBytes());
        bb.put((byte)'$');
        bb.put((byte)'$');
        bb.put((byte)'$');
        // The cast keeps the low 16 bits. Days 16-31 set bit 15 and wrap negative, and the reader
        // recovers them with >>> and a 5-bit mask.
        bb.putShort((short)((((day << 11) | (month << 7)) | (year - 2000))));
        bb.putShort((short)(((((hour << 6) | 0x8000) | min) )));
        // This value can reach 59999, above the short maximum, so it is stored as an unsigned
        // 16-bit pattern. For example, 45 s 250 ms gives 45250, which the reader gets back with &
        // 0xffff.
        bb.putShort((short)((sec*1000 + ms)));
        bb.putInt(lat);
        bb.putInt(lon);
        // Speed is in hundredths of m/s and bearing in hundredths of a degree. A bearing of 359.99
        // gives 35999, which also wraps and is read back as unsigned.
        bb.putShort((short)(s*100.0));
        bb.putShort((short)(b*100.0));
        bb.put((byte)0x0d);
        bb.put((byte)0x0a);

        return bb;
    }

    /**
     * Returns an empty buffer for a null Location. A positive new_ts replaces the Location's own
     * fix time in the record, and zero or less keeps the fix time.
     */
    public static ByteBuffer getPositionMessage(Location l, float voltage, boolean movimento, String name, boolean accensione, int bbox_type, long new_ts)
    {
        ByteBuffer bb = ByteBuffer.allocate(0);
        if (l != null)
        {
            int latitude = (int)(l.getLatitude()*1e7);
            int longitude = (int)(l.getLongitude()*1e7);
            float bearing = l.getBearing();
            float speed = l.getSpeed();
            long timestamp = l.getTime();
            bb = getPositionMessage(bearing, speed, new_ts > 0 ? new_ts : timestamp, latitude, longitude, voltage, movimento, name, accensione, bbox_type);
        }
        return bb;
    }

    public static ByteBuffer getGPSOffMessage(Location l, float voltage, boolean movimento, String name, boolean accensione, int bbox_type)
    {
        ByteBuffer bb = ByteBuffer.allocate(0);
        if (l != null)
        {
            int latitude = (int)(l.getLatitude()*1e7);
            int longitude = (int)(l.getLongitude()*1e7);
            float bearing = l.getBearing();
            float speed = l.getSpeed();
            long timestamp = l.getTime();
            ByteBuffer bb_pos = getPositionMessage(bearing, speed, timestamp, latitude, longitude, voltage, movimento, name, accensione, bbox_type);
            bb_pos.flip();

            // The encoded buffer starts at position 0 with its limit at the byte count, so put
            // copies exactly the event text.
            ByteBuffer event_message = BBoxPacket.stringToByteBuffer("$Event:GPS_off_utente ");
            // The event line goes first, then the position record. bb_pos is flipped, so its
            // limit is the record length and put(bb_pos) copies the whole record.
            bb = ByteBuffer.allocate(bb_pos.limit()+event_message.limit());
            bb.put(event_message);
            bb.put(bb_pos);
            // Unlike getPositionMessage, this result is flipped and ready to read from position 0.
            bb.flip();
        }
        return bb;
    }

    /**
     * Decodes the bytes from the buffer's current position to its limit and advances the position
     * to the limit. Returns an empty string when the bytes are not valid UTF-8.
     */
    public static String byteBufferToString(ByteBuffer byteBuffer)
    {
        CharBuffer charBuffer = null;

        try
        {
            charBuffer = decoder.decode(byteBuffer);
            Log.d(TAG, new String(charBuffer.array()));
        } catch (CharacterCodingException e)
        {
            e.printStackTrace();
        }

        if (charBuffer != null)
            return new String(charBuffer.array());
        else
            return "";
    }

    /**
     * Returns null when encoding fails, for example on an unpaired surrogate char.
     */
    public static ByteBuffer stringToByteBuffer(String string)
    {
        ByteBuffer byteBuffer = null;

        try
        {
            byteBuffer = encoder.encode(CharBuffer.wrap(string));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return byteBuffer;
    }

    /**
     * Parses from index 0 whatever the buffer's position is, because of the rewind. After the
     * skipped header, fields are read in the order getPositionMessage writes them: date, time,
     * milliseconds, latitude, longitude, speed, bearing, then CR LF.
     */
    public static Location byteBufferToLocation(ByteBuffer buffer)
    {
        Log.d("BBox", "byteBufferToString");

        Location loc = new Location("error");
        buffer.rewind();
        // skip the 11 header bytes
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();

        short s1 = buffer.getShort();

        // Sign extension of the short does not matter, because >>> and the 5-bit and 4-bit masks
        // keep only the day and month bits.
        int day = (s1 >>> 11) & 0x1f;
        int month = (s1 >>> 7) & 0x0f;
        int year = (s1 & 0x7f) + 2000;

        short s2 = buffer.getShort();
        // The 5-bit mask drops the flag in bit 15. For example, 14:30 was written as 33694, which
        // gives hours 14 and minutes 30.
        int hours = (s2 >>> 6) & 0x1f;
        int minutes = s2 & 0x3f;

        short s3 = buffer.getShort();
        // Milliseconds are read, but only whole seconds are used. For example, 45250 gives 45.
        int seconds = (s3 & 0xffff) / 1000;

        int lat = buffer.getInt();
        int lon = buffer.getInt();

        short speed = buffer.getShort();
        short bearing = buffer.getShort();

        buffer.get();
        buffer.get();

        // Speed and bearing are converted back from hundredths.
        loc.setSpeed(speed / 100.0f);
        // Bearing is masked as unsigned because values above 327.67 degrees wrapped negative when
        // they were written. Speed is read as signed.
        loc.setBearing((bearing & 0xffff) / 100.0f);
        // Reads with 1e7, as the writers scale by 1e7.
        loc.setLatitude(lat/1e7);
        loc.setLongitude(lon/1e7);

        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"),Locale.US);
        // month is 1-based here while Calendar.set expects 0-based, and the calendar uses UTC.
        date.set(year, month - 1, day, hours, minutes, seconds);

        loc.setTime(date.getTimeInMillis());

        return loc;
    }
}
