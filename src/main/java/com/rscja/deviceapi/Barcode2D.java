package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.entity.BarcodeEntity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Blocking 2D scanning over this terminal's decoder (the one {@link BarcodeFactory} picks):
 * {@link #scan()} waits for the result and returns the code, or null.
 * <p>
 * Decoders that deliver their result on the main looper (Honeywell, DL) cannot answer a
 * scan() that blocks the main thread; call it from a worker thread.
 */
public class Barcode2D {
    /** The decoder's scan timeout, in seconds; scan() waits one second longer. */
    static int scanTimeoutS = 10;

    private static Barcode2D instance;
    private BarcodeDecoder decoder;
    private final LinkedBlockingQueue<BarcodeEntity> results = new LinkedBlockingQueue<>();

    private Barcode2D() {
    }

    public static synchronized Barcode2D getInstance() {
        if (instance == null) instance = new Barcode2D();
        return instance;
    }

    /** Powers the scan head on; false when this terminal has none that opens. */
    public synchronized boolean open(Context context) {
        // The decoder is chosen once; later opens, even after close, reuse the same one.
        if (decoder == null) decoder = BarcodeFactory.getInstance().getBarcodeDecoder();
        boolean ok = decoder.open(context);
        if (ok) {
            decoder.setTimeOut(scanTimeoutS);
            // offer never blocks because the queue is unbounded; a result that arrives late waits
            // there until the next scan clears it.
            decoder.setDecodeCallback(results::offer);
        }
        return ok;
    }

    public boolean isPowerOn() {
        return decoder != null && decoder.isOpen();
    }

    /** Scans once and waits: the code read, or null on timeout, cancel or failure. */
    public String scan() {
        // scan is not synchronized, so the decoder is read once into a local for the whole scan.
        BarcodeDecoder d = decoder;
        if (d == null || !d.isOpen()) return null;
        // Drops a result left over from an earlier scan, such as one that came after its wait had
        // ended.
        results.clear();
        if (!d.startScan()) return null;
        BarcodeEntity entity;
        try {
            // With scanTimeoutS = 10 the wait is 11 s, one second past the decoder's own timeout,
            // so its timeout result can still arrive.
            entity = results.poll(scanTimeoutS + 1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            entity = null;
        }
        if (entity == null) {
            // Nothing came in time, so the decoder is told to stop scanning.
            d.stopScan();
            return null;
        }
        // Only result code 1 carries data; timeout, cancel and failure all give null.
        return entity.getResultCode() == 1 ? entity.getBarcodeData() : null;
    }

    public void stopScan() {
        if (decoder != null) decoder.stopScan();
    }

    public synchronized void close() {
        if (decoder != null) decoder.close();
    }
}
