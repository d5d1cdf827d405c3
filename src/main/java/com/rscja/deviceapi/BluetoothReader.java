package com.rscja.deviceapi;

/** A reader reached over Bluetooth. */
public class BluetoothReader {

    /** Told the data a Bluetooth reader sends on its own. */
    public interface OnDataChangeListener {
    }
}
