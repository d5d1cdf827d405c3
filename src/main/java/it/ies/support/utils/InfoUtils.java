package it.ies.support.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import it.ies.support.R;

/**
 * Device identity: the id sent to the licence server, the model text and the local address.
 */
public class InfoUtils {

    /**
     * The IMEI below API 29 when the permission is granted, else ANDROID_ID, else R.string.fake_imei.
     */
    public static String getDeviceID(Context context) {
        String id = null;
        // The IMEI is tried only below API 29 and with READ_PHONE_STATE granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) id = tm.getDeviceId();
        }
        // Each fallback also replaces an empty id, not only a null one.
        if (id == null || id.isEmpty())
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty())
            id = context.getString(R.string.fake_imei);
        return id;
    }

    /**
     * Manufacturer and model, as "alps h901".
     */
    public static String getDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6; "" if there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    // IPv6 text always holds colons and IPv4 text never does.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) return host;
                    if (!useIPv4 && !isIPv4) {
                        // The scope after "%" is dropped and letters are uppercased, so
                        // "fe80::1%wlan0" gives "FE80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Also returned when the lookup throws, for example on a null interface list.
        return "";
    }
}
