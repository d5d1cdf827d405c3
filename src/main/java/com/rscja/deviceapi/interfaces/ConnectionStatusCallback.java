package com.rscja.deviceapi.interfaces;

/** Told each change of a link's state, with the device it concerns. */
public interface ConnectionStatusCallback<T> {
    /**
     * Called with the new status; device is the one whose link changed.
     */
    void getStatus(ConnectionStatus status, T device);
}
