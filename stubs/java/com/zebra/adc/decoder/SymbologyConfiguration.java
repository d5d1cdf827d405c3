/*
 * Stand-in for the vendor helper that applies one symbology's settings to a Honeywell decoder
 * (com.zebra.adc.decoder.SymbologyConfiguration): it sets the given SymbologyConfig on the
 * decoder for that symbology.
 */
package com.zebra.adc.decoder;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;

public class SymbologyConfiguration {
    public enum BarcodeSymbologyID { CODE128, CODE39, EAN13, EAN8, UPCA, QR, DATAMATRIX, PDF417 }

    public boolean SetSymbologySettings(Decoder decoder, BarcodeSymbologyID id, SymbologyConfig config) {
        try {
            config.symID = id.ordinal();
            decoder.setSymbologyConfig(config);
            return true;
        } catch (DecoderException e) {
            return false;
        }
    }
}
