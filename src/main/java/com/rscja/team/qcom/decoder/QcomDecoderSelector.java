package com.rscja.team.qcom.decoder;

import android.os.Build;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.team.qcom.scanhead.ScanHeadInfo;

/**
 * Picks the qcom decoder for a scan-head maker (the decoders' getInstance() is package-private).
 */
public class QcomDecoderSelector {

    /** The decoder of this maker ({@link ScanHeadInfo} names), or null for an unknown one. */
    public static BarcodeDecoder getDecoder(String manufacturer) {
        // The constant is compared first, so a null manufacturer falls through to null instead of
        // throwing.
        if (ScanHeadInfo.MANUFACTURER_ZEBRA.equals(manufacturer)) {
            // The soft decoder is the Android 11 (API 30) and later one.
            return Build.VERSION.SDK_INT >= 30 ? Zebra2DSoftDecoderQcom.getInstance() : Zebra2DDecoder.getInstance();
        } else if (ScanHeadInfo.MANUFACTURER_HONYWELL.equals(manufacturer)) {
            return Honeywell2DDecoder.getInstance();
        } else if (ScanHeadInfo.MANUFACTURER_COASIA.equals(manufacturer)) {
            return CoAsia2DDecoder.getInstance();
        } else if (ScanHeadInfo.MANUFACTURER_CW.equals(manufacturer)) {
            return Cw2dSoftDecoder.getInstance();
        }
        // Unknown makers get null, and callers must check for it.
        return null;
    }
}
