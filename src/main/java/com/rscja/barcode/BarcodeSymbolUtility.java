package com.rscja.barcode;

import android.util.SparseArray;

/**
 * Names of the SDK's symbol ids (the ids DlBarcodeSymbol_mtk maps AIM identifiers onto).
 */
public class BarcodeSymbolUtility {
    private static BarcodeSymbolUtility instance;
    /**
     * Ids are sparse (8, 12 and 14 have no entry), so a SparseArray holds them rather than an
     * indexed array.
     */
    private final SparseArray<String> names = new SparseArray<>();

    private BarcodeSymbolUtility() {
        names.put(1, "Codabar");
        names.put(2, "Code 11");
        names.put(3, "Code 128");
        names.put(4, "Code 39");
        names.put(5, "Code 93");
        names.put(6, "EAN-8");
        names.put(7, "EAN-13 Add-on");
        names.put(9, "MaxiCode");
        names.put(10, "PDF417");
        names.put(11, "MicroPDF417");
        names.put(13, "EAN-13");
        names.put(23, "MSI");
        names.put(25, "QR Code");
        names.put(27, "Code 32");
        names.put(31, "GS1-128");
        names.put(36, "TLC39");
        names.put(38, "GS1 DataBar");
        names.put(43, "Data Matrix");
        names.put(45, "Interleaved 2 of 5");
        names.put(51, "Micro QR");
        names.put(52, "ISBT 128");
    }

    /**
     * The table is filled once, in the constructor, and only read afterwards.
     */
    public static synchronized BarcodeSymbolUtility getInstance() {
        if (instance == null) instance = new BarcodeSymbolUtility();
        return instance;
    }

    /** The name of a symbol id, or "Unknown". */
    public String getBarcodeName(int symbolId) {
        // Ids not in the table, negative ones included, give "Unknown" and never null.
        return names.get(symbolId, "Unknown");
    }
}
