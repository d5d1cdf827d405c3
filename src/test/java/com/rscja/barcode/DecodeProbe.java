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

    /**
     * Waits (up to 5 s) until a thread running runnableClass is parked, so a trigger sent now
     * finds the scan thread waiting.
     */
    public static void awaitParked(String runnableClass) throws InterruptedException {
        // 500 tries of 10 ms each, about 5 s. On timeout it returns silently and the caller goes
        // on.
        for (int i = 0; i < 500; i++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread.State state = e.getKey().getState();
                if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) continue;
                for (StackTraceElement frame : e.getValue()) {
                    // The thread matches when runnableClass appears in any frame of its stack.
                    if (frame.getClassName().equals(runnableClass)) return;
                }
            }
            Thread.sleep(10);
        }
    }

    /** The next result within ms, or null. */
    public BarcodeEntity await(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The main looper is paused, so callbacks posted to it run only when idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short poll keeps the loop turning the looper while it waits.
            BarcodeEntity e = results.poll(10, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        // Null on timeout; a later result stays queued for the next await.
        return null;
    }
}
