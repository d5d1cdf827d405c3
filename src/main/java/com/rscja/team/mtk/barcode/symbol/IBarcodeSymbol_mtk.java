package com.rscja.team.mtk.barcode.symbol;

/** Maps an engine's symbol id onto the SDK's symbol id. */
public interface IBarcodeSymbol_mtk {
    /**
     * Takes the engine's own symbol id and returns the SDK's id.
     */
    int getNewSymbolId(int symbolId);
}
