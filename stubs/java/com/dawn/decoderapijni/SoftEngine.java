/*
 * Stand-in for the DL (Newland) soft-decode engine (com.dawn.decoderapijni.SoftEngine). A scan
 * (started through ServiceTools) takes the next code a run or test put in standin.ScanWindow and
 * calls the ScanningCallback with event 1 and the engine's buffer: the AIM id, 0-terminated, at
 * the start, the code's bytes from offset 128, len = 128 + their count. With none in view
 * before the timeout it calls back with event 0; a stopped scan calls back with nothing.
 * Settings are kept as set.
 */
package com.dawn.decoderapijni;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.ScanWindow;

public class SoftEngine {
    public interface ScanningCallback {
        int onScanningCallback(int eventCode, int encodeType, byte[] data, int len);
    }

    private static final SoftEngine instance = new SoftEngine();
    private final Map<String, String> settings = new HashMap<>();
    private ScanningCallback callback;
    private int timeoutMs = 10000;
    private boolean enabled;
    private ScanWindow.Scan scan;

    public static SoftEngine getInstance() {
        return instance;
    }

    public void setScanningCallback(ScanningCallback callback) {
        this.callback = callback;
    }

    public void setScanTimeout(int ms) {
        timeoutMs = ms;
    }

    public synchronized int ScanSet(String id, String param1, String param2) {
        settings.put(id + "/" + param1, param2);
        return 0;
    }

    public synchronized String ScanGet(String id, String param1) {
        return settings.get(id + "/" + param1);
    }

    public String getDecodeVersion() {
        return "stand-in";
    }

    public synchronized boolean Open() {
        enabled = true;
        return true;
    }

    public synchronized boolean Close() {
        enabled = false;
        return true;
    }

    public void setFocusDecodeCalibration() {
    }

    public void setFocusDecodeEnable(int enable) {
    }

    synchronized boolean start() {
        if (!enabled) return false;
        stop();
        scan = new ScanWindow.Scan(timeoutMs, (code, cancelled, ms) -> {
            ScanningCallback cb = callback;
            if (cancelled || cb == null) return;
            if (code == null) {
                cb.onScanningCallback(0, 0, null, 0);
                return;
            }
            byte[] buf = new byte[128 + code.data.length];
            byte[] aim = code.aimId.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(aim, 0, buf, 0, aim.length);
            System.arraycopy(code.data, 0, buf, 128, code.data.length);
            cb.onScanningCallback(1, code.symbology, buf, buf.length);
        });
        return true;
    }

    synchronized void stop() {
        if (scan != null) scan.cancel();
        scan = null;
    }
}
