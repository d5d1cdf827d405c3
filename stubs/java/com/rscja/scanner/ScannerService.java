/*
 * Stand-in for the terminal's scanner service app (package com.rscja.scanner, its keyboard
 * helper) behind IScanner. A scan of an enabled module, while the helper is open, takes the next
 * code a run or test put in standin.ScanWindow (within the scan timeout), trims it, drops the
 * filtered characters, adds prefix and suffix, and broadcasts it in the result broadcast set
 * with setScanResultBroadcast (action, extra name). With nothing in view it sends the same
 * action with extra "failure" only when failure broadcasts are on. Sounds, vibration, key
 * output modes and engine parameters are kept as set.
 */
package com.rscja.scanner;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.ScanWindow;

public class ScannerService implements IScanner {
    public static final ScannerService INSTANCE = new ScannerService();

    private final Set<Integer> enabled = new HashSet<>();
    private final Map<String, Object> settings = new HashMap<>();
    private boolean open;
    private boolean failureBroadcast;
    private String action = "com.scanner.broadcast";
    private String dataKey = "data";
    private String prefix = "", suffix = "", filter = "";
    private int trimLeft, trimRight, timeoutS = 10;
    private ScanWindow.Scan scan;

    @Override public synchronized void open(Context c) { open = true; }
    @Override public synchronized void close(Context c) { open = false; stopScan(c, 0); }
    @Override public synchronized void enableFunction(Context c, int module) { enabled.add(module); }
    @Override public synchronized void disableFunction(Context c, int module) { enabled.remove(module); }

    @Override
    public synchronized void startScan(Context context, int module) {
        if (!open || !enabled.contains(module)) return;
        if (scan != null) scan.cancel();
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        scan = new ScanWindow.Scan(timeoutS * 1000L, (code, cancelled, ms) -> {
            if (cancelled) return;
            Intent intent;
            synchronized (this) {
                intent = new Intent(action);
                if (code != null) {
                    intent.putExtra(dataKey, output(code.text()));
                } else if (failureBroadcast) {
                    intent.putExtra("failure", true);
                } else {
                    return;
                }
            }
            app.sendBroadcast(intent);
        });
    }

    private String output(String text) {
        int end = Math.max(trimLeft, text.length() - trimRight);
        text = text.substring(Math.min(trimLeft, text.length()), Math.min(end, text.length()));
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) if (filter.indexOf(ch) < 0) sb.append(ch);
        return prefix + sb + suffix;
    }

    @Override
    public synchronized void stopScan(Context context, int module) {
        if (scan != null) scan.cancel();
        scan = null;
    }

    @Override public synchronized void setScanFailureBroadcast(Context c, boolean enable) { failureBroadcast = enable; }

    @Override
    public synchronized void setScanResultBroadcast(Context c, String action, String dataKey) {
        this.action = action;
        this.dataKey = dataKey;
    }

    @Override public synchronized void setScanOutTime(Context c, int seconds) { timeoutS = seconds; }
    @Override public synchronized void setPrefix(Context c, String prefix) { this.prefix = prefix == null ? "" : prefix; }
    @Override public synchronized void setSuffix(Context c, String suffix) { this.suffix = suffix == null ? "" : suffix; }
    @Override public synchronized void interceptTrimLeft(Context c, int count) { trimLeft = count; }
    @Override public synchronized void interceptTrimRight(Context c, int count) { trimRight = count; }
    @Override public synchronized void filterCharacter(Context c, String chars) { filter = chars == null ? "" : chars; }
    @Override public synchronized void enablePlaySuccessSound(Context c, boolean enable) { settings.put("successSound", enable); }
    @Override public synchronized void enablePlayFailureSound(Context c, boolean enable) { settings.put("failureSound", enable); }
    @Override public synchronized void setReleaseScan(Context c, boolean release) { settings.put("releaseScan", release); }
    @Override public synchronized void enableVibrate(Context c, boolean enable) { settings.put("vibrate", enable); }
    @Override public synchronized void enableTAB(Context c, boolean enable) { settings.put("tab", enable); }
    @Override public synchronized void enableEnter(Context c, boolean enable) { settings.put("enter", enable); }
    @Override public synchronized void setOutputMode(Context c, int mode) { settings.put("outputMode", mode); }
    @Override public synchronized void setBarcodeEncodingFormat(Context c, int format) { settings.put("encoding", format); }
    @Override public synchronized void setParam_zebra(Context c, int index, int value) { settings.put("zebra" + index, value); }
    @Override public synchronized void setContinuousScan(Context c, boolean enable) { settings.put("continuous", enable); }
    @Override public synchronized void setContinuousScanTimeOut(Context c, int seconds) { settings.put("continuousTimeout", seconds); }
    @Override public synchronized void setContinuousScanIntervalTime(Context c, int ms) { settings.put("continuousInterval", ms); }
}
