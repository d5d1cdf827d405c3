/*
 * Holds the external GPS receiver and RTK correction settings read once from SharedPreferences at
 * construction. The setters change only this object; nothing is written back to the preferences,
 * and later preference edits are not seen.
 */
package it.ies.support.gps;

import android.content.SharedPreferences;

public class GpsParams {

    private boolean gpsEnabled;

    private int gpsBaudRate;

    private boolean rtkEnabled;

    private String rtkIp;

    private int rtkPort;

    private String rtkMountPoint;

    private String rtkUser;

    private String rtkPwd;

    /**
     * Missing keys fall back to the following defaults: both flags false, baud rate 38400, port
     * 2101, and empty host, mount point, user and password. A key stored under a different type
     * makes the typed getter throw a ClassCastException.
     */
    public GpsParams(SharedPreferences prefs) {

        this.gpsEnabled = prefs.getBoolean("GPS_ESTERNO", false);
        this.gpsBaudRate = prefs.getInt("GPS_ESTERNO_BAUDRATE", 38400);
        this.rtkEnabled = prefs.getBoolean("GPS_ESTERNO_RTK", false);
        this.rtkIp = prefs.getString("GPS_ESTERNO_RTK_IP", "");
        this.rtkPort = prefs.getInt("GPS_ESTERNO_RTK_PORT", 2101);
        this.rtkMountPoint = prefs.getString("GPS_ESTERNO_RTK_MOUNT", "");
        this.rtkUser = prefs.getString("GPS_ESTERNO_RTK_USER", "");
        this.rtkPwd = prefs.getString("GPS_ESTERNO_RTK_PWD", "");

    }

    /**
     * Returns the value read at construction or the last one set; the same holds for every getter
     * below.
     */
    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public int getGpsBaudRate() {
        return gpsBaudRate;
    }

    public boolean getRtkEnabled() {
        return rtkEnabled;
    }

    public String getRtkIp() {
        return rtkIp;
    }

    public int getRtkPort() {
        return rtkPort;
    }

    public String getRtkMountPoint() {
        return rtkMountPoint;
    }

    public String getRtkUser() {
        return rtkUser;
    }

    public String getRtkPwd() {
        return rtkPwd;
    }

    /**
     * Affects only this instance; persist the value separately if it must survive.
     */
    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setGpsBaudRate(int gpsBaudRate) {
        this.gpsBaudRate = gpsBaudRate;
    }

    public void setRtkEnabled(boolean rtkEnabled) {
        this.rtkEnabled = rtkEnabled;
    }

    public void setRtkIp(String rtkIp) {
        this.rtkIp = rtkIp;
    }

    public void setRtkPort(int rtkPort) {
        this.rtkPort = rtkPort;
    }

    public void setRtkMountPoint(String rtkMountPoint) {
        this.rtkMountPoint = rtkMountPoint;
    }

    public void setRtkUser(String rtkUser) {
        this.rtkUser = rtkUser;
    }

    public void setRtkPwd(String rtkPwd) {
        this.rtkPwd = rtkPwd;
    }
}
