/*
 * Stand-in for the vendor's decoder helper hooks (com.rscja.team.qcom.scanner.helper.LicenseHelper, used by Honeywell2DDecoder):
 * told about open, close and each decode; every hook does nothing.
 */
package com.rscja.team.qcom.scanner.helper;

public class LicenseHelper {
    public void init(android.content.Context context) {
    }

    public void release() {
    }

    public void onDecodeSuccess() {
    }
}
