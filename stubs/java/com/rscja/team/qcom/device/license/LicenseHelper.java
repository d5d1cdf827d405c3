/*
 * Stand-in for the vendor's decoder helper hooks (com.rscja.team.qcom.device.license.LicenseHelper, used by Zebra2DSoftDecoderQcom):
 * told about open, close and each decode; every hook does nothing.
 */
package com.rscja.team.qcom.device.license;

public class LicenseHelper {
    public void onOpen(android.content.Context context) {
    }

    public void onClose() {
    }

    public void onDecodeSuccess() {
    }
}
