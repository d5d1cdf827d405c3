/*
 * Stand-in for the vendor's decoder helper factory (com.rscja.team.qcom.scanner.helper.HelperFactory, used by Honeywell2DDecoder).
 * It hands out a LicenseHelper whose hooks do nothing: no licence is checked, activated or
 * bypassed here.
 */
package com.rscja.team.qcom.scanner.helper;

public class HelperFactory {
    private static final HelperFactory instance = new HelperFactory();

    public static HelperFactory getInstance() {
        return instance;
    }

    public LicenseHelper getHelper() {
        return new LicenseHelper();
    }
}
