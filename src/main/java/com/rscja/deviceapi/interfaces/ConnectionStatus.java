package com.rscja.deviceapi.interfaces;

/** The state of the link to a Bluetooth reader. */
public enum ConnectionStatus {
    /**
     * Declaration order fixes ordinal(); add new states at the end.
     */
    CONNECTING, CONNECTED, DISCONNECTED
}
