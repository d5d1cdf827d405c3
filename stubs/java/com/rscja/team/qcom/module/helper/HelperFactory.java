/*
 * Stand-in for the vendor's decoder helper factory (com.rscja.team.qcom.module.helper.HelperFactory, used by Cw2dSoftDecoder, CoAsia2DDecoder).
 * It hands out a LicenseHelper whose hooks do nothing: no licence is checked, activated or
 * bypassed here.
 */
package com.rscja.team.qcom.module.helper;

public class HelperFactory {
    private static final HelperFactory instance = new HelperFactory();

    public static HelperFactory getInstance() {
        return instance;
    }

    public LicenseHelper createHelper() {
        return new LicenseHelper();
    }
}
