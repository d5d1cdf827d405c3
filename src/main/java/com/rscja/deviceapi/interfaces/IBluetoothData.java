package com.rscja.deviceapi.interfaces;

/** The byte link to a Bluetooth LE reader, given by its caller. */
public interface IBluetoothData {

    /** Told every chunk of bytes the reader sends. */
    interface OnBleDataChangeListener {
        void receive(byte[] data);
    }

    /** Sends data and waits up to timeoutMs for the reply; null when none comes. */
    byte[] sendAndReceive(byte[] data, int timeoutMs);

    /**
     * Sends without waiting; any reply reaches the OnBleDataChangeListener.
     */
    boolean send(byte[] data);

    /** The reader mainboard's version numbers (major, minor), or null. */
    int[] getMainboardVersion();

    void setOnBleDataChangeListener(OnBleDataChangeListener listener);
}
