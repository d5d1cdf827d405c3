/*
 * Stand-in for the Chainway/Zebra soft-decoder scanner of older C71 units
 * (com.zebra.adc.decoder.Barcode2DWithSoft, shipped only inside the vendor SDK). The code in
 * front of the camera is what a run or test put there with putBarcode(...). scan() reports it,
 * like the engine, later on the main looper through the ScanCallback as (1, length, bytes);
 * with nothing to read the length is 0. Parameters set by the caller are kept.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Barcode2DWithSoft {

    public interface ScanCallback {
        void onScanComplete(int i, int length, byte[] data);
    }

    private static Barcode2DWithSoft instance;
    private static final ConcurrentLinkedQueue<String> inView = new ConcurrentLinkedQueue<>();

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private boolean powerOn;
    private ScanCallback callback;

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null) instance = new Barcode2DWithSoft();
        return instance;
    }

    /** A code held in front of the scanner. */
    public static void putBarcode(String code) {
        inView.add(code);
    }

    public boolean open(Context context) {
        powerOn = true;
        return true;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setParameter(int num, int value) {
        parameters.put(num, value);
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public void scan() {
        if (!powerOn) return;
        String code = inView.poll();
        byte[] data = code == null ? new byte[0] : code.getBytes(StandardCharsets.UTF_8);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onScanComplete(1, data.length, data);
        });
    }

    public void stopScan() {
    }

    public void close() {
        powerOn = false;
    }
}
