package com.rscja.deviceapi.exception;

/** Thrown when a device API cannot be set up on this terminal. */
public class ConfigurationException extends Exception {
    /**
     * Carries a message only; no cause is chained.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
