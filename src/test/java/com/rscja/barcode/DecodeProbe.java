package com.rscja.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rscja.deviceapi.entity.BarcodeEntity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Collects a decoder's results; waits for one while running the (paused) main looper. */
public class DecodeProbe implements BarcodeDecoder.DecodeCallback {
    private final LinkedBlockingQueue<BarcodeEntity> results = new LinkedBlockingQueue<>();

    @Override
    public void onDecodeComplete(BarcodeEntity barcodeEntity) {
        results.add(barcodeEntity);
    }

    /** The next result within ms, or null. */
    public BarcodeEntity await(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            BarcodeEntity e = results.poll(10, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        return null;
    }
}
