/*
 * Stand-in for the vendor's decoder helper factory (com.rscja.team.qcom.device.license.HelperFactory, used by Zebra2DSoftDecoderQcom).
 * It hands out a LicenseHelper whose hooks do nothing: no licence is checked, activated or
 * bypassed here.
 */
package com.rscja.team.qcom.device.license;

public class HelperFactory {
    private static final HelperFactory instance = new HelperFactory();

    public static HelperFactory getInstance() {
        return instance;
    }

    public LicenseHelper getHelper() {
        return new LicenseHelper();
    }
}
