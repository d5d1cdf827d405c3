package com.rscja.barcode;

import android.content.Context;

import com.rscja.team.mtk.barcode.Barcode2DSHardwareInfo_mtk;
import com.rscja.team.mtk.barcode.barcode2d.MtkDecoderSelector;
import com.rscja.team.qcom.decoder.QcomDecoderSelector;
import com.rscja.team.qcom.scanhead.ScanHeadInfo;

/**
 * Chooses the decoder of this terminal's platform and scan head. An unknown terminal gets a
 * decoder that cannot open, never null.
 */
public class BarcodeFactory {
    /**
     * Created lazily under the class lock, so every caller shares one factory.
     */
    private static BarcodeFactory instance;

    public static synchronized BarcodeFactory getInstance() {
        if (instance == null) instance = new BarcodeFactory();
        return instance;
    }

    /** The decoder of this terminal's platform and scan-head maker. */
    public BarcodeDecoder getBarcodeDecoder() {
        // The platform decides where the scan-head maker is read from; any other platform passes a
        // null maker and ends in NoDecoder.
        String platform = Barcode2DSHardwareInfo_mtk.getPlatform();
        if ("qcom".equals(platform)) {
            return getBarcodeDecoder(platform, ScanHeadInfo.getScanHeadManufacturer());
        } else if ("mtk".equals(platform)) {
            return getBarcodeDecoder(platform, Barcode2DSHardwareInfo_mtk.getCurrentHardwareManufactor());
        }
        return getBarcodeDecoder(platform, null);
    }

    /** The decoder for a platform ("qcom"/"mtk") and scan-head maker; one that cannot open for any other. */
    BarcodeDecoder getBarcodeDecoder(String platform, String manufacturer) {
        BarcodeDecoder decoder = null;
        if ("qcom".equals(platform)) {
            decoder = QcomDecoderSelector.getDecoder(manufacturer);
        } else if ("mtk".equals(platform)) {
            decoder = MtkDecoderSelector.getDecoder(manufacturer);
        }
        // A selector that knows no such maker gives null; NoDecoder keeps callers free of null
        // checks.
        return decoder != null ? decoder : new NoDecoder();
    }

    /** The decoder of a terminal with no known scan head: it never opens and never scans. */
    static class NoDecoder extends BarcodeDecoder {
        @Override public boolean open(Context context) { return false; }
        @Override public void close() { }
        @Override public boolean startScan() { return false; }
        @Override public void stopScan() { }
        @Override public void setDecodeCallback(DecodeCallback decodeCallback) { }
    }
}
