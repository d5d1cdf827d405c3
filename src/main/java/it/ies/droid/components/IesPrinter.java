/*
 * Mutable holder for a Bluetooth device with an online flag and a signal value. A new instance
 * starts offline with snr at -100 until the setters change them.
 */
package it.ies.droid.components;

import android.bluetooth.BluetoothDevice;

public class IesPrinter {
    private BluetoothDevice device;
    /**
     * Boxed Boolean, so setOnline accepts null and getOnline may then return null.
     */
    private Boolean isOnline;
    private int snr;

    public IesPrinter(BluetoothDevice device) {
        this.device = device;
        this.isOnline = false;
        this.snr = -100;
    }

    public void setOnline(Boolean online) {
        isOnline = online;
    }

    public Boolean getOnline(){
        return isOnline;
    }

    public int getSnr() {
        return snr;
    }

    public void setSnr(int snr) {
        this.snr = snr;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
