/*
 * Stand-in for the C5000's system scan service (a vendor app on the device, no registry serves
 * it). Like the service it listens for com.rfid.SCAN_INIT, com.rfid.SET_SCAN_MODE,
 * com.rfid.SCAN_CMD and com.rfid.CLOSE_SCAN, and answers a scan command with the broadcast
 * android.rfid.INPUT whose "data" extra is the code a run or test put in front of it with
 * putBarcode(...), or "" when there is none. A run installs it once with install(context).
 */
package com.rfid.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ScanServiceStandIn extends BroadcastReceiver {

    private static final ConcurrentLinkedQueue<String> inView = new ConcurrentLinkedQueue<>();

    private boolean initialised;
    private int mode = -1;

    public static ScanServiceStandIn install(Context context) {
        ScanServiceStandIn s = new ScanServiceStandIn();
        IntentFilter f = new IntentFilter("com.rfid.SCAN_INIT");
        f.addAction("com.rfid.SET_SCAN_MODE");
        f.addAction("com.rfid.SCAN_CMD");
        f.addAction("com.rfid.CLOSE_SCAN");
        context.getApplicationContext().registerReceiver(s, f, Context.RECEIVER_EXPORTED);
        return s;
    }

    public static void putBarcode(String code) {
        inView.add(code);
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.rfid.SCAN_INIT":
                initialised = true;
                break;
            case "com.rfid.SET_SCAN_MODE":
                mode = intent.getIntExtra("mode", -1);
                break;
            case "com.rfid.CLOSE_SCAN":
                initialised = false;
                break;
            case "com.rfid.SCAN_CMD":
                if (!initialised) return;
                String code = inView.poll();
                Intent result = new Intent("android.rfid.INPUT");
                result.putExtra("data", code == null ? "" : code);
                context.sendBroadcast(result);
                break;
        }
    }
}
