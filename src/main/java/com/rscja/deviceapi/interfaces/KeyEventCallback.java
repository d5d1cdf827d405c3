package com.rscja.deviceapi.interfaces;

/** Told the key presses of a Bluetooth reader. */
public interface KeyEventCallback {
}
