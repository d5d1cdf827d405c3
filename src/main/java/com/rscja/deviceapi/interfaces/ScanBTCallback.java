package com.rscja.deviceapi.interfaces;

/** Told each Bluetooth device a scan finds. */
public interface ScanBTCallback {
}
