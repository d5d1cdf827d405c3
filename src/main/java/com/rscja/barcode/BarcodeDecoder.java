package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

/**
 * A 2D scan engine behind one common face. The result of a scan reaches the
 * {@link DecodeCallback} as a {@link BarcodeEntity}.
 */
public abstract class BarcodeDecoder {

    /** Told the result of each scan: data on success, or the timeout/cancel/failure code. */
    public interface DecodeCallback {
        /**
         * Barcode2D keeps only the first result that arrives after startScan and reads its result
         * code.
         */
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    /**
     * Only subclasses change this, through setOpen; callers such as Barcode2D.scan refuse to start
     * a scan while it is false.
     */
    private boolean open = false;

    public abstract boolean open(Context context);

    public abstract void close();

    public abstract boolean startScan();

    public abstract void stopScan();

    public abstract void setDecodeCallback(DecodeCallback decodeCallback);

    /** Scan timeout in seconds; decoders that support one override this. */
    public void setTimeOut(int timeOut) {
    }

    /** Engine parameter; false where the decoder has no such setting. */
    public boolean setParameter(int paramNum, int paramVal) {
        return false;
    }

    /**
     * Empty text where the decoder reports no version.
     */
    public String getDecoderSVersionInfo() {
        return "";
    }

    public boolean isOpen() {
        return open;
    }

    protected void setOpen(boolean open) {
        this.open = open;
    }
}
