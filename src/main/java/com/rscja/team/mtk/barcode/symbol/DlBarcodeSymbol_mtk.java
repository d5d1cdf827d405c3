/*
 * Converts AIM symbology identifier strings into numeric symbol ids through one shared, lazily
 * created instance. getSymbolIdByAIM does the lookup, and getNewSymbolId hands an id back
 * unchanged.
 */
package com.rscja.team.mtk.barcode.symbol;

public class DlBarcodeSymbol_mtk implements IBarcodeSymbol_mtk {
    private String TAG = "DlBarcodeSymbol";
    private static DlBarcodeSymbol_mtk single = null;

    /**
     * The constructor is private, so getInstance is the only way to obtain an object.
     */
    private DlBarcodeSymbol_mtk() {
    }

    /**
     * The method is synchronized and also locks the class before creating the instance. Every call
     * after the first returns the same object.
     */
    public static synchronized DlBarcodeSymbol_mtk getInstance() {
        if (single == null) {
            synchronized (DlBarcodeSymbol_mtk.class) {
                if (single == null) {
                    single = new DlBarcodeSymbol_mtk();
                }
            }
        }
        return single;
    }

    // Maps an AIM identifier to a symbol id; -1 when the identifier is not known.
    public  int getSymbolIdByAIM(String aim){
        int symbolId = -1;
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // value. Matching is exact and case-sensitive: "]c0" falls to default and yields -1, while
        // "]C0" yields 3.
        switch (aim){
            case "]C0"   :      symbolId = 3; break;
            case "]E0"   :      symbolId = 13; break;
            case "]E3"   :      symbolId = 7; break;
            case "]E4"   :      symbolId = 6; break;
            case "]T0"   :      symbolId = 36; break;
            case "]Qm"   :      symbolId = 25; break;
            case "]Im"   :      symbolId = 45; break;
            // "]em" and "]C1" both resolve to 31, so the mapping cannot be reversed uniquely.
            case "]em"   :      symbolId = 31; break;
            case "]C1"   :      symbolId = 31; break;
            case "]L0"   :      symbolId = 10; break;
            case "]dm"   :      symbolId = 43; break;
            case "]Um"   :      symbolId = 9; break;
            case "]Am"   :      symbolId = 4; break;
            case "]X0"   :      symbolId = 27; break;
            case "]Mm"   :      symbolId = 23; break;
            case "]G0"   :      symbolId = 5; break;
            case "]Lm"   :      symbolId = 11; break;
            case "]e0"   :      symbolId = 38; break;
            case "]Q1"   :      symbolId = 51; break;
            case "]C2"   :      symbolId = 52; break;
            case "]Fm"   :      symbolId = 1; break;
            case "]Hm"   :      symbolId = 2; break;
            default:
                break;

        }
        return symbolId;
    }

    @Override
    public int getNewSymbolId(int symbolId) {
        // The id passes through unchanged: getNewSymbolId(13) returns 13.
        return symbolId;
    }
}
