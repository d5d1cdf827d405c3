/*
 * Stand-in for the vendor's decoder helper hooks (com.rscja.team.qcom.service.license.LicenseHelper, used by Zebra2DDecoder):
 * told about open, close and each decode; every hook does nothing.
 */
package com.rscja.team.qcom.service.license;

public class LicenseHelper {
    public void open(android.content.Context context) {
    }

    public void close() {
    }

    public void onDecodeSuccess() {
    }
}
