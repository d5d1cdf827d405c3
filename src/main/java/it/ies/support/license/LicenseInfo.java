package it.ies.support.license;

/**
 *
 * Codici dei moduli di licenza
 */
public class LicenseInfo {

    /**
     * Module codes as strings, meant to be passed to IsModuleEnable with by_id true.
     */
    public static final String RFID_MODULE = "80";

    public static final String GENERAL_MODULE = "3";
}
