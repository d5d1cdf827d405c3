/*
 * Stand-in for the CW soft-decode engine (com.rscja.cwq.decodeapi.Decoder). A scan takes the
 * next code a run or test put in standin.ScanWindow and reports it (1); with none in view
 * before the timeout it reports 0, and a stopScan during the scan reports -1. Hands-free is a
 * scan that restarts after each code until stopHandsFree. Parameters are kept as set.
 */
package com.rscja.cwq.decodeapi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import standin.ScanWindow;

public class Decoder {
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private boolean open;
    private int timeoutS = 10;
    private DecodeCallback callback;
    private ScanWindow.Scan scan;
    private volatile boolean handsFree;
    private volatile boolean scanning;

    public synchronized boolean open(Context context) {
        open = true;
        return true;
    }

    public synchronized void close() {
        stopScan();
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean setParameter(int num, int value) {
        if (!open) return false;
        parameters.put(num, value);
        return true;
    }

    public synchronized int getNumParameter(int num) {
        Integer v = parameters.get(num);
        return v == null ? -1 : v;
    }

    public void setTimeOut(int second) {
        timeoutS = second;
    }

    public synchronized boolean startScan() {
        if (!open || scanning) return false;
        scanning = true;
        scan = new ScanWindow.Scan(timeoutS * 1000L, (code, cancelled, ms) -> {
            scanning = false;
            DecodeCallback cb = callback;
            if (cb != null) {
                int result = code != null ? 1 : cancelled ? -1 : 0;
                cb.onDecodeComplete(new SymbologyInfo(result, code == null ? null : code.data, ms));
            }
            if (handsFree && code != null) startScan();
        });
        return true;
    }

    public synchronized void stopScan() {
        if (scan != null) scan.cancel();
    }

    public boolean startHandsFree() {
        handsFree = true;
        return startScan();
    }

    public boolean stopHandsFree() {
        handsFree = false;
        stopScan();
        return true;
    }
}
