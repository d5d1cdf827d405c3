package it.ies.support.utils;

import it.ies.support.license.JsonLicenseResponse;

/**
 * An activity that checks a licence: Utils.ProcessExpirationResponse hands it the outcome.
 */
public interface LicenseCheckerActivity {

    /**
     * Called with the expiry outcome and the licence response it was read from.
     */
    void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse response);
}
