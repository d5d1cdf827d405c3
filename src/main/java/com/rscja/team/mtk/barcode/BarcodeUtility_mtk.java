/*
 * Implements IBarcodeUtility as a process-wide singleton that forwards each scanner request to one
 * IScanner obtained from ScannerUtility. It passes the Context and, for module calls, the
 * ModuleType's integer value. The interface methods and getKeyboardHelperParam are synchronized on
 * the single instance, so they run one at a time, and each returns silently when its Context or
 * ModuleType is null. Opening a module first broadcasts a parameter request to the
 * com.rscja.scanner package and waits 800 ms before enabling it. getKeyboardHelperParam sends that
 * request under both action names.
 */
package com.rscja.team.mtk.barcode;

import android.content.Context;
import android.content.Intent;

import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.interfaces.IBarcodeUtility;
import com.rscja.scanner.IScanner;
import com.rscja.scanner.utility.ScannerUtility;

public class BarcodeUtility_mtk implements IBarcodeUtility {
    /**
     * Two action names for the same parameter request; open sends only the second, while
     * getKeyboardHelperParam sends both.
     */
    private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
    private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST2 = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
    /**
     * Resolved once when the class initializes and shared by every call below.
     */
    private static IScanner iScanner = ScannerUtility.getScannerInerface();
    private static BarcodeUtility_mtk single = null;
    protected boolean powerOn = false;

    /**
     * The whole method already holds the class lock, so the inner check repeats one made under the
     * same lock. The first caller creates the instance and every later caller gets that same
     * object.
     */
    public static synchronized BarcodeUtility_mtk getInstance() {
        if (single == null) {
            synchronized (BarcodeUtility_mtk.class) {
                if (single == null) {
                    single = new BarcodeUtility_mtk();
                }
            }
        }
        return single;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private BarcodeUtility_mtk() {

    }

    @Override
    public synchronized void open(Context context, BarcodeUtility.ModuleType moduleType) {
        if (context == null || moduleType == null) {
            return;
        }

        // Unlike getKeyboardHelperParam, this request is limited to the com.rscja.scanner package.
        Intent intent = new Intent(ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST2);
        intent.setPackage("com.rscja.scanner");

        context.sendBroadcast(intent);
        try {
            // The sleep holds this instance's lock, so every other synchronized call waits too. An
            // interrupt is caught, which clears the thread's interrupt status, and enableFunction
            // still runs.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        iScanner.enableFunction(context, moduleType.getValue());
    }

    @Override
    public synchronized void close(Context context, BarcodeUtility.ModuleType moduleType) {
        if (context == null || moduleType == null) {
            return;
        }

        // Unlike open, closing sends no broadcast and does not wait.
        iScanner.disableFunction(context, moduleType.getValue());
    }

    @Override
    public synchronized void startScan(Context context, BarcodeUtility.ModuleType moduleType) {
        if (context == null || moduleType == null) {
            return;
        }

        // Starts a scan on the module chosen by the enum's integer value.
        iScanner.startScan(context, moduleType.getValue());
    }

    @Override
    public synchronized void stopScan(Context context, BarcodeUtility.ModuleType moduleType) {
        if (context == null || moduleType == null) {
            return;
        }

        iScanner.stopScan(context, moduleType.getValue());
    }

    @Override
    public synchronized void setScanFailureBroadcast(Context context, boolean isOpenFailureBroadcast) {
        // From here on each setter follows one pattern: a null Context makes the call a no-op, and
        // otherwise the value goes to IScanner unchanged, with no range or null check.
        if (context == null) {
            return;
        }
        iScanner.setScanFailureBroadcast(context, isOpenFailureBroadcast);
    }

    @Override
    public synchronized void setScanResultBroadcast(Context context, String action, String data) {
        if (context == null) {
            return;
        }
        // action and data are forwarded exactly as given.
        iScanner.setScanResultBroadcast(context, action, data);
    }

    @Override
    public synchronized void setScanOutTime(Context context, int outTime) {
        if (context == null) {
            return;
        }
        iScanner.setScanOutTime(context, outTime);
    }

    @Override
    public synchronized void enablePlaySuccessSound(Context context, boolean isOpen) {
        if (context == null) {
            return;
        }
        iScanner.enablePlaySuccessSound(context, isOpen);
    }

    @Override
    public synchronized void setReleaseScan(Context context, boolean isRelease) {
        if (context == null) {
            return;
        }
        iScanner.setReleaseScan(context, isRelease);
    }

    @Override
    public synchronized void enableVibrate(Context context, boolean isOpen) {
        if (context == null) {
            return;
        }
        iScanner.enableVibrate(context, isOpen);
    }

    @Override
    public synchronized void enableTAB(Context context, boolean isOpen) {
        if (context == null) {
            return;
        }
        iScanner.enableTAB(context, isOpen);
    }

    @Override
    public synchronized void enableEnter(Context context, boolean isOpen) {
        if (context == null) {
            return;
        }
        iScanner.enableEnter(context, isOpen);
    }

    @Override
    public synchronized void openKeyboardHelper(Context context) {
        if (context == null) {
            return;
        }

        // Calls IScanner.open, which is separate from enabling a module through open above.
        iScanner.open(context);
    }

    @Override
    public synchronized void closeKeyboardHelper(Context context) {
        if (context == null) {
            return;
        }

        iScanner.close(context);
    }

    @Override
    public synchronized void enablePlayFailureSound(Context context, boolean isOpen) {
        if (context == null) {
            return;
        }
        iScanner.enablePlayFailureSound(context, isOpen);
    }

    @Override
    public synchronized void setOutputMode(Context context, int outputMode) {
        if (context == null) {
            return;
        }
        iScanner.setOutputMode(context, outputMode);
    }

    @Override
    public synchronized void setPrefix(Context context, String prefix) {
        if (context == null) {
            return;
        }
        iScanner.setPrefix(context, prefix);
    }

    @Override
    public synchronized void setBarcodeEncodingFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        iScanner.setBarcodeEncodingFormat(context, format);
    }

    @Override
    public synchronized void setParam_zebra(Context context, int index, int value) {
        if (context == null) {
            return;
        }
        // index and value are forwarded as raw integers with no validation.
        iScanner.setParam_zebra(context, index, value);
    }

    @Override
    public synchronized void enableContinuousScan(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        // The interface name enableContinuousScan maps onto IScanner.setContinuousScan.
        iScanner.setContinuousScan(context, enable);
    }

    @Override
    public synchronized void setContinuousScanTimeOut(Context context, int timeOut) {
        if (context == null) {
            return;
        }
        // Timeout and interval values are passed on with no unit conversion.
        iScanner.setContinuousScanTimeOut(context, timeOut);
    }

    @Override
    public synchronized void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if (context == null) {
            return;
        }
        iScanner.setContinuousScanIntervalTime(context, intervalTime);
    }

    @Override
    public synchronized void interceptTrimLeft(Context context, int interceptTrimLeft) {
        if (context == null) {
            return;
        }
        // Left and right trim counts are sent by separate calls, and negative values pass through
        // as well.
        iScanner.interceptTrimLeft(context, interceptTrimLeft);
    }

    @Override
    public synchronized void interceptTrimRight(Context context, int interceptTrimRight) {
        if (context == null) {
            return;
        }
        iScanner.interceptTrimRight(context, interceptTrimRight);
    }

    @Override
    public synchronized void setSuffix(Context context, String suffix) {
        if (context == null) {
            return;
        }

        // logD has an empty body, so this message is discarded.
        logD("设置后缀字符 suffix=" + suffix);
        iScanner.setSuffix(context, suffix);
    }

    @Override
    public synchronized void filterCharacter(Context context, String filterStr) {
        if (context == null) {
            return;
        }
        iScanner.filterCharacter(context, filterStr);
    }

    /**
     * Not one of the overrides. It sends the request under both action names without naming a
     * target package, and returns without waiting for any reply.
     */
    public synchronized void getKeyboardHelperParam(Context context) {
        if (context == null) {
            return;
        }

        logD("getKeyboardHelperParam=");
        Intent intent = new Intent(ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST);
        context.sendBroadcast(intent);

        Intent intent2 = new Intent(ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST2);
        context.sendBroadcast(intent2);
    }

    /**
     * Takes the text and does nothing with it, so every logD call has no effect.
     */
    public void logD(String text){
    }

    /**
     * Returns the flag last set through setPowerOn. It starts false, and open and close leave it
     * unchanged.
     */
    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }
}
