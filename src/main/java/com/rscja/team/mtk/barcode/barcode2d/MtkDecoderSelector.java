package com.rscja.team.mtk.barcode.barcode2d;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.team.mtk.barcode.Barcode2DSHardwareInfo_mtk;

/**
 * Picks the mtk decoder for a scan-head maker (the decoders' getInstance() is package-private).
 */
public class MtkDecoderSelector {

    /** The decoder of this maker ({@link Barcode2DSHardwareInfo_mtk} names), or null for an unknown one. */
    public static BarcodeDecoder getDecoder(String manufacturer) {
        // The constant is compared first, so a null manufacturer matches no branch and gives null
        // instead of throwing.
        if (Barcode2DSHardwareInfo_mtk.MANUFACTOR_HONYWELL.equals(manufacturer)) {
            return Honeywell2DSoftDecoder_mtk.getInstance();
        } else if (Barcode2DSHardwareInfo_mtk.MANUFACTOR_ZEBRA.equals(manufacturer)) {
            return Zebra2DSoftDecoder_mtk.getInstance();
        } else if (Barcode2DSHardwareInfo_mtk.MANUFACTOR_IA.equals(manufacturer)) {
            return CoAsia2DSoftDecoder_mtk.getInstance();
        } else if (Barcode2DSHardwareInfo_mtk.MANUFACTOR_NEWLAND.equals(manufacturer)) {
            return DL2DSoftDecoder_mtk.getInstance();
        } else if (Barcode2DSHardwareInfo_mtk.MANUFACTOR_CW.equals(manufacturer)) {
            return CW2DSoftDecoder_mtk.getInstance();
        }
        // Callers must check for null, because no default decoder is chosen for an unknown maker.
        return null;
    }
}
