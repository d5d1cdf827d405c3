package com.rscja.barcode;

/** The terminal's scanner service (keyboard helper) and its scan modules. */
public class BarcodeUtility {

    /** A scan module of the scanner service, by its service id. */
    public enum ModuleType {
        /**
         * These numbers are the ids the scanner service receives; changing one changes which
         * module is driven.
         */
        BARCODE_1D(1), BARCODE_2D(2), UHF(3), LF_125K(4);

        private final int value;

        ModuleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
