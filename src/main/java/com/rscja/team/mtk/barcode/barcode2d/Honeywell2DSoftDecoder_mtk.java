/*
 * Wraps the Honeywell HSM soft-decoder library as a single shared BarcodeDecoder. A static block
 * loads the native libraries chosen by SDK level. open connects the Decoder, applies exposure
 * settings and the keep-going listener, and starts a ThreadScan worker thread. startScan sets
 * flags and wakes that worker, which blocks in waitForDecode for up to timeOut ms and then posts a
 * message to a main-looper Handler. The Handler turns the result or error into a BarcodeEntity for
 * the registered DecodeCallback, and close stops the worker, waits briefly for it, then
 * disconnects and frees the LED.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hsm.barcode.DecodeWindowing;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.ImagerProperties;
import com.hsm.barcode.SymbologyConfig;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.DeviceConfiguration_mtk;
import com.rscja.team.mtk.scanner.led.ScanLedManage_mtk;
import com.rscja.team.mtk.scanner.led.ScanLed_mtk;
import com.rscja.team.mtk.utility.LogUtility_mtk;
import com.zebra.adc.decoder.SymbologyConfiguration;

/**
 * The private constructor and package-private getInstance keep every caller on one instance, so
 * decoder, threadScan, timeOut and the callback are shared by all users of getInstance.
 */
public class Honeywell2DSoftDecoder_mtk extends BarcodeDecoder {

    private static String TAG = "Honeywell2DDecoder";
    /**
     * Static initializers run in textual order, so this instance, and with it its Decoder and
     * SymbologyConfiguration, is built before the static block below runs System.loadLibrary.
     */
    private static Honeywell2DSoftDecoder_mtk honeywell2dScanBarcode = new Honeywell2DSoftDecoder_mtk();
    /**
     * Passed to setExposureMode both in the main-thread posted Runnable and in the body of open;
     * being static, it is the same for every open.
     */
    private static int g_exposureMode = 2;
    private static boolean bEZDL = false;

    /**
     * The one Decoder used by every pass-through method and by the worker; close disconnects it
     * but keeps the object, so a later open reconnects this same instance.
     */
    private Decoder decoder = new Decoder();

    /**
     * Created by open when null and set back to null by close; while it is null, startScan returns
     * false and stopScan only logs.
     */
    private ThreadScan threadScan = null;

    /**
     * Read on the main thread only when a result message is handled, so a callback replaced
     * mid-scan receives that scan's result; null means results are only logged.
     */
    private BarcodeDecoder.DecodeCallback scanCallbackListener = null;
    private BarcodeDecoderListener decoderListener = new BarcodeDecoderListener();

    private SymbologyConfiguration symbology = new SymbologyConfiguration();

    /**
     * Milliseconds handed to waitForDecode; setTimeOut accepts whole seconds 1 to 10, and the
     * default here equals the upper bound.
     */
    private int timeOut = 10 * 1000;
    /**
     * Reset at the start of every decode attempt and used only to compute decodeTime, so the
     * class-load value is never read before a scan.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Fetched lazily in open and init'd on every open; it blinks once per delivered successful
     * decode and is freed in close.
     */
    private ScanLed_mtk scanLed = null;

    static {
        // Libraries load only when isLoadLibrary is true: on SDK 28 or higher one library,
        // otherwise three, in the order listed.
        if (DeviceConfiguration_mtk.isLoadLibrary) {
            LogUtility_mtk.myLogInfo(TAG, "2D library being");
            if(Build.VERSION.SDK_INT >= 28) {
                LogUtility_mtk.myLogInfo(TAG, "HSMDecoderBAPI");
                System.loadLibrary("HSMDecoderBAPI");
            }
            else {
                System.loadLibrary("HsmKil");
                System.loadLibrary("HHPScanInterface");
                System.loadLibrary("HSMDecoderAPI");
            }
        }else {
            LogUtility_mtk.myLogInfo(TAG, "不加载so");
        }
    }

    private Honeywell2DSoftDecoder_mtk() {

    }

    static Honeywell2DSoftDecoder_mtk getInstance() {
        return honeywell2dScanBarcode;
    }

    /**
     * Registered with setDecoderListeners in open; both callbacks return the current worker's
     * isScaning, or true when no worker exists, so clearing that flag through stopScan or
     * exitThread is what they report back to the library.
     */
    private class BarcodeDecoderListener implements DecoderListener {

        public boolean onKeepGoingCallback() {
            if (threadScan != null) {
                LogUtility_mtk.myLogDebug(TAG, "getIsScaning()=" + threadScan.getIsScaning());
                return threadScan.getIsScaning();
            }
            return true;
        }

        @Override
        public boolean onMultiReadCallback() {
            if (threadScan != null) {
                LogUtility_mtk.myLogDebug(TAG, "getIsScaning()=" + threadScan.getIsScaning());
                return threadScan.getIsScaning();
            }
            return true;
        }

    }

    /**
     * The Flags, Mask and length fields of symbolog are read for logging when debug is on; the
     * boolean is whatever SymbologyConfiguration returns for this decoder.
     */
    public boolean SetSymbologySettings(SymbologyConfiguration.BarcodeSymbologyID symbologyID, SymbologyConfig symbolog) {
        if (LogUtility_mtk.isDebug()) {
            LogUtility_mtk.myLogDebug(TAG, "SetSymbologySettings()  symbologyID=" + symbologyID);
            LogUtility_mtk.myLogDebug(TAG, "SetSymbologySettings()  symbolog.Flags=" + symbolog.Flags);
            LogUtility_mtk.myLogDebug(TAG, "SetSymbologySettings()  symbolog.Mask=" + symbolog.Mask);
            LogUtility_mtk.myLogDebug(TAG, "SetSymbologySettings()  symbolog.MaxLength=" + symbolog.MaxLength);
            LogUtility_mtk.myLogDebug(TAG, "SetSymbologySettings()  symbolog.MinLength=" + symbolog.MinLength);
        }
        return symbology.SetSymbologySettings(decoder, symbologyID, symbolog);
    }

    @Override
    public synchronized void close() {
        // Stops the scan thread first, then polls isDecoding at most 100 times, 10 ms apart, about
        // one second in total, before disconnecting the library.
        LogUtility_mtk.myLogInfo(TAG, "close begin");
        if (threadScan != null) {
            // exitThread clears isScaning and isRuning and notifies the monitor, so a worker
            // parked in wait leaves its loop and the listener starts returning false.
            threadScan.exitThread();
            for (int i = 0; i < 100; i++) {
                LogUtility_mtk.myLogInfo(TAG, "close   k =" + i);
                try {
                    // isDecoding is cleared by the worker only after waitScanBarcode returns; if
                    // it is still true after the last pass, the loop ends anyway and the library
                    // is disconnected regardless. An InterruptedException is printed and the next
                    // pass runs without sleeping.
                    if (!threadScan.isDecoding) {
                        break;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Dropping the reference lets the next open create and start a fresh worker.
            threadScan = null;
        } else {
            LogUtility_mtk.myLogInfo(TAG, "close threadScan == null");
        }

        if (decoder != null) {
            try {
                decoder.disconnectDecoderLibrary();
                LogUtility_mtk.myLogInfo(TAG, "close() succ");
            } catch (DecoderException e1) {
                LogUtility_mtk.myLogErr(TAG, e1.getMessage());
            }
        } else {
            LogUtility_mtk.myLogInfo(TAG, "close decoder == null");
        }
        // Disconnect failures are only logged, so after close the decoder is always marked closed.
        setOpen(false);
        if (scanLed != null) {
            scanLed.free();
        }
        LogUtility_mtk.myLogInfo(TAG, "close end");
    }

    /**
     * pData is filled in place; a DecoderException is only logged, so the caller cannot tell a
     * failed read from a successful one.
     */
    public void getDecodeWindow(DecodeWindowing.DecodeWindow pData) {
        LogUtility_mtk.myLogDebug(TAG, "getDecodeWindow(DecodeWindow window)");
        try {
            decoder.getDecodeWindow(pData);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the library throws DecoderException.
     */
    public int getDecodeWindowMode() {
        LogUtility_mtk.myLogDebug(TAG, "getDecodeWindowMode()");
        try {
            return decoder.getDecodeWindowMode();
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getDecodeWindowMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public String getDecoderSVersionInfo() {
        String sInternalSWVersion = "";
        String sInternalHWVersion = "";
        String sZZKH = "";
        try {
            sInternalSWVersion = decoder.getDecoderRevision();
            sInternalHWVersion = decoder.getControlLogicRevision();
            // Keeps the text after the first ':' and drops the last character; with no ':' indexOf
            // gives -1, so the text starts at index 0. An empty revision makes substring(0, -1)
            // throw, which the catch below reports instead of the report text.
            sInternalSWVersion = sInternalSWVersion.substring(sInternalSWVersion.indexOf(":") + 1, sInternalSWVersion.length() - 1);
            sInternalHWVersion = sInternalHWVersion.substring(sInternalHWVersion.indexOf(":") + 1, sInternalHWVersion.length() - 1);

            LogUtility_mtk.myLogDebug(TAG, "Get imager props...");
            ImagerProperties iProps = new ImagerProperties();
            decoder.getImagerProperties(iProps);
            Log.d(TAG, "...Return from imager props");

            // FirmwareEngineID is printed in hex, for example 27 becomes "0x1b", followed by the
            // decimal getEngineID in parentheses.
            sZZKH = "== Engine Information ==\n" +
                    "EngineID: 0x" + Integer.toHexString(iProps.FirmwareEngineID) + "(" + decoder.getEngineID() + ")\n" +
                    "S/N: " + decoder.getEngineSerialNumber() + "\n" +
                    "PSoC Rev: " + decoder.getPSOCMajorRev() + "." + decoder.getPSOCMinorRev() + "\n" +
                    "Cols: " + iProps.Columns + " Rows: " + iProps.Rows + "\n" +
                    "AimerType: " + iProps.AimerType + " Optics: " + iProps.Optics + "\n" +
                    "\n" +
                    "" + "== Revision Information ==\n" +
                    "API: " + decoder.getAPIRevision() + "\n" +
                    "Decoder: " + sInternalSWVersion + "\n" +
                    "DCL: " + sInternalHWVersion + "\n" +
                    "Scan Driver: " + decoder.getScanDriverRevision();
        } catch (Exception ex) {
            // Any exception, including a null revision or a bad substring, replaces the whole
            // report with this one-line message.
            sZZKH = "getEngineAndVersionInfo ex:" + ex.toString();
        }
        return sZZKH;
    }

    /**
     * pConfig is filled in place; a DecoderException is logged, not thrown.
     */
    public void getSymbologyConfig(SymbologyConfig pConfig) {
        LogUtility_mtk.myLogDebug(TAG, "getSymbologyConfig");
        try {
            decoder.getSymbologyConfig(pConfig);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getSymbologyConfig()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * defaultConfig is filled in place; a DecoderException is logged, not thrown.
     */
    public void getSymbologyConfigDefaults(SymbologyConfig defaultConfig) {
        LogUtility_mtk.myLogDebug(TAG, "getSymbologyConfigDefaults");
        try {
            decoder.getSymbologyConfigDefaults(defaultConfig);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getSymbologyConfigDefaults()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the library throws DecoderException.
     */
    public int getSymbologyMaxRange(int symID) {
        LogUtility_mtk.myLogDebug(TAG, "getSymbologyMaxRange()  symID=" + symID);
        try {
            return decoder.getSymbologyMaxRange(symID);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getSymbologyMaxRange()  DecoderException=" + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns -1 when the library throws DecoderException.
     */
    public int getSymbologyMinRange(int symID) {
        LogUtility_mtk.myLogDebug(TAG, "getSymbologyMinRange()  symID=" + symID);
        try {
            return decoder.getSymbologyMinRange(symID);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "getSymbologyMinRange()  DecoderException=" + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public synchronized boolean open(Context context) {
        // A second open while open returns true without reconnecting, restarting the worker or
        // re-applying settings.
        if (isOpen()) {
            LogUtility_mtk.myLogInfo(TAG, "open() 扫描头已经打开!");
            return true;
        }
        if (context == null) {
            return false;
        }

        try {
            LogUtility_mtk.myLogInfo(TAG, "HSM open begin");
            // On the main thread the connect is synchronous. On any other thread it is posted to
            // the main looper and open carries on without waiting, so the exposure and listener
            // calls below can run before the connect.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                LogUtility_mtk.myLogInfo(TAG, "HSM MainLooper");
                decoder.connectDecoderLibrary();
            } else {
                LogUtility_mtk.myLogInfo(TAG, "HSM MainLooper --- 2");
                // the decoder library is connected on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            decoder.connectDecoderLibrary();
                            // exposure and listener are applied again once the library is connected
                            decoder.setExposureSettings(new int[]{4, 130});
                            decoder.setExposureMode(g_exposureMode);
                            decoder.setDecoderListeners(decoderListener);
                        } catch (Exception e) {
                            LogUtility_mtk.myLogInfo(TAG, "HSM ==> connectDecoderLibrary ex=" + e.toString());
                        }
                    }
                });

            }


            // At most one worker per open/close cycle; it is started here and then parks until
            // scanBarcode or exitThread notifies it.
            if (threadScan == null) {
                threadScan = new ThreadScan(context);
                new Thread(threadScan).start();
            }
            // Same exposure values as in the posted Runnable; a DecoderException here is only
            // logged, and open still reports success.
            int[] b_600 = {4, 130};
            try {
                decoder.setExposureSettings(b_600);
                decoder.setExposureMode(g_exposureMode);
            } catch (DecoderException e2) {
                LogUtility_mtk.myLogErr(TAG, e2.getMessage());
            }
            LogUtility_mtk.myLogInfo(TAG, "HSM open ok");
            // Not covered by the inner catch, so a failure here goes to the outer catch, which
            // returns false while the worker started above stays in threadScan for reuse by the
            // next open.
            decoder.setDecoderListeners(decoderListener);
            setOpen(true);
            if (scanLed == null) {
                scanLed = ScanLedManage_mtk.getInstance().getScanLed();
            }
            if (scanLed != null) {
                scanLed.init(context);
            }

        } catch (Exception ex) {
            // Any exception from the connect or later steps leaves the decoder marked closed and
            // open returns false.
            setOpen(false);
            LogUtility_mtk.myLogErr(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    public void setDecodeAttemptLimit(int nAttempts) {
        LogUtility_mtk.myLogDebug(TAG, "setDecodeAttemptLimit()  limit=" + nAttempts);

        try {
            // The limit goes straight to the library; a DecoderException is only logged.
            decoder.setDecodeAttemptLimit(nAttempts);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setDecodeAttemptLimit()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setDecodeCallback(BarcodeDecoder.DecodeCallback scanCallback) {
        // Not synchronized; the main-thread handler reads the field when each message arrives.
        this.scanCallbackListener = scanCallback;
    }

    public void setDecodeParameter(int nTag, int nValue) {
        LogUtility_mtk.myLogDebug(TAG, "setDecodeParameter()  menutag=" + nTag + "  value=" + nValue);
        // Unlike the other setters there is no catch here, so any unchecked exception from the
        // library reaches the caller.
        decoder.setDecodeParameter(nTag, nValue);
    }

    public void setDecodeWindow(DecodeWindowing.DecodeWindow pData) {
        LogUtility_mtk.myLogDebug(TAG, "setDecodeWindow(DecodeWindow window)");
        try {
            decoder.setDecodeWindow(pData);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setDecodeWindowMode(int nMode) {
        LogUtility_mtk.myLogDebug(TAG, "setDecodeWindowMode()  nMode=" + nMode);
        try {
            decoder.setDecodeWindowMode(nMode);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setDecodeWindowMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setLightsMode(int Mode) {
        LogUtility_mtk.myLogDebug(TAG, "setLightsMode()  Mode=" + Mode);
        try {
            decoder.setLightsMode(Mode);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setLightsMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setShowDecodeWindow(int nMode) {
        LogUtility_mtk.myLogDebug(TAG, "setShowDecodeWindow()  nMode=" + nMode);
        try {
            decoder.setShowDecodeWindow(nMode);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setShowDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setSymbologyConfig(SymbologyConfig config) {
        LogUtility_mtk.myLogDebug(TAG, "setSymbologyConfig");
        try {
            decoder.setSymbologyConfig(config);
        } catch (DecoderException e) {
            LogUtility_mtk.myLogDebug(TAG, "setSymbologyConfig()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility_mtk.myLogDebug(TAG, "setTimeOut()  timeOut=" + timeOut);
        // Example: setTimeOut(3) stores 3000 ms, while 0 or 11 throws; the new value applies from
        // the next decode attempt, which reads the field when it starts.
        if (timeOut < 1 || timeOut > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        this.timeOut = timeOut * 1000;
    }

    @Override
    public synchronized boolean startScan() {
        if (threadScan != null) {
            LogUtility_mtk.myLogDebug(TAG, "startScan()");
            // Returns false when the decoder is closed or a previous attempt is still scanning or
            // decoding.
            return threadScan.scanBarcode();
        } else {
            LogUtility_mtk.myLogDebug(TAG, "threadScan==null");
            return false;
        }
    }

    @Override
    public synchronized void stopScan() {
        if (threadScan != null) {
            LogUtility_mtk.myLogDebug(TAG, "stopScan()");
            // Only clears isScaning; a waitForDecode in progress is not interrupted here, but the
            // listener callbacks now return false.
            threadScan.stopBarcode();
        } else {
            LogUtility_mtk.myLogDebug(TAG, "threadScan==null");
        }
    }

    /**
     * Worker that runs one decode attempt per scanBarcode call. isRuning keeps the loop alive,
     * isScaning marks an attempt the listener should keep going on, isDecoding stays true until
     * the loop finishes the attempt, and object is the monitor the loop waits on.
     */
    private class ThreadScan implements Runnable {
        /**
         * Message what codes map to BarcodeEntity result codes in the handler: success 1 to 1,
         * timeOut 0 to 0, cancel -1 to -1 and error -2 to -3.
         */
        private final int flag_success = 1;
        private final int flag_error = -2;
        private final int flag_timeOut = 0;
        private final int flag_cancel = -1;
        private Context context = null;
        private Handler handler = null;
        private volatile boolean isRuning = false;
        private volatile boolean isScaning = false;
        private volatile boolean isDecoding = false;
        private Object object = new Object();


        public ThreadScan(Context context) {
            this.context = context;
            isRuning = true;
            isScaning = false;
            // Bound to the context's main looper, so every DecodeCallback runs on the main thread;
            // arg1 carries the symbology, arg2 the decode time in ms and obj the barcode bytes.
            handler = new Handler(context.getMainLooper()) {
                public void handleMessage(Message msg) {
                    int decodeTime = msg.arg2;
                    switch (msg.what) {
                        case flag_timeOut:
                            LogUtility_mtk.myLogDebug(TAG, "handler decode fail timeOut   decodeTime=" + decodeTime);
                            if (scanCallbackListener != null) {
                                BarcodeEntity barcodeEntity = new BarcodeEntity(0, decodeTime);
                                scanCallbackListener.onDecodeComplete(barcodeEntity);
                            } else {
                                LogUtility_mtk.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;
                        case flag_cancel:
                            LogUtility_mtk.myLogDebug(TAG, "handler decode cancel   decodeTime=" + decodeTime);
                            if (scanCallbackListener != null) {
                                BarcodeEntity barcodeEntity = new BarcodeEntity(-1, decodeTime);
                                scanCallbackListener.onDecodeComplete(barcodeEntity);
                            } else {
                                LogUtility_mtk.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;
                        case flag_error:
                            LogUtility_mtk.myLogDebug(TAG, "handler decode fail decodeTime=" + decodeTime);
                            if (scanCallbackListener != null) {
                                BarcodeEntity barcodeEntity = new BarcodeEntity(-3, decodeTime);
                                scanCallbackListener.onDecodeComplete(barcodeEntity);
                            } else {
                                LogUtility_mtk.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;
                        case flag_success:
                            LogUtility_mtk.myLogDebug(TAG, "handler decode success");
                            if (scanCallbackListener != null) {
                                // The byte array from getBarcodeByteData is passed on as is; new
                                // String(byte[]) decodes it with the platform default charset.
                                byte[] decResult = (byte[]) msg.obj;
                                int codeId = msg.arg1;
                                if (LogUtility_mtk.isDebug()) {
                                    LogUtility_mtk.myLogDebug(TAG, "handler barcodeId =" + codeId);
                                    LogUtility_mtk.myLogDebug(TAG, "handler decodeTime =" + decodeTime);
                                    LogUtility_mtk.myLogDebug(TAG, "handler barcode =" + new String(decResult));
                                }
                                // The LED blinks only when a callback is registered, since this
                                // sits inside that check.
                                if (scanLed != null) {
                                    scanLed.blink();
                                }

                                BarcodeEntity barcodeEntity = new BarcodeEntity();
                                barcodeEntity.setBarcodeBytesData(decResult);
                                barcodeEntity.setBarcodeData(new String(decResult, 0, decResult.length));
                                barcodeEntity.setDecodeTime(decodeTime);
                                barcodeEntity.setResultCode(1);
                                barcodeEntity.setBarcodeSymbology(codeId);
                                scanCallbackListener.onDecodeComplete(barcodeEntity);
                            } else {
                                LogUtility_mtk.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        private void exitThread() {
            LogUtility_mtk.myLogDebug(TAG, "exitThread");
            isScaning = false;
            isRuning = false;
            // notifyAll runs under the same monitor the run loop waits on, which Object.wait
            // requires.
            synchronized (object) {
                object.notifyAll();
            }
        }

        // 触发一次扫描
        private boolean scanBarcode() {
            LogUtility_mtk.myLogDebug(TAG, "scanBarcode");
            if (!isOpen()) {
                LogUtility_mtk.myLogDebug(TAG, "扫描头未打开");
                return false;
            }

            // isDecoding stays true until the run loop finishes the previous attempt, so a second
            // startScan during result delivery returns false; startScan is synchronized, so this
            // check and the sets below cannot interleave with another startScan.
            if (isScaning || isDecoding) {
                LogUtility_mtk.myLogDebug(TAG, "还在扫描中!");
                return false;
            }
            // Both flags are set before the notify, and the run loop waits only while isDecoding
            // is false, so a notify sent before the worker reaches wait is not lost.
            isScaning = true;
            isDecoding = true;
            synchronized (object) {
                object.notifyAll();
            }

            return true;
        }

        // 停止条码扫描头
        private void stopBarcode() {
            LogUtility_mtk.myLogDebug(TAG, "stopBarcode");
            // Only the flag changes; the decode in progress sees it through the listener
            // callbacks.
            isScaning = false;
        }

        // 获取条码数据
        private void waitScanBarcode() {
            int decodeTime = 0;
            // If stopScan cleared isScaning before the worker picked up the request, no decode
            // happens and no message is posted.
            if (isScaning) {

                Message message = null;
                byte[] decResult = null;
                byte symbology;
                int barcodeLen = 0;
                // 2 is not handled by the handler, so no callback is sent
                int errCode = 2;
                try {
                    LogUtility_mtk.myLogInfo(TAG, "decoder timeOut=" + timeOut);
                    startTime = System.currentTimeMillis();
                    // Blocks up to timeOut ms; the data, length and code ID below are read only
                    // when it returns without throwing.
                    decoder.waitForDecode(timeOut);

                    decResult = decoder.getBarcodeByteData();
                    barcodeLen = decoder.getBarcodeLength();
                    symbology = decoder.getBarcodeCodeID();
                    LogUtility_mtk.myLogInfo(TAG, "scan resultLeng=" + barcodeLen);
                    // A success message is built only when both the reported length and the byte
                    // array are non-empty; otherwise message stays null and the fallback below
                    // sends errCode.
                    if (barcodeLen > 0) {
                        if (decResult != null && decResult.length > 0) {
                            if (handler != null) {
                                // Example: startTime 1000 and current time 1850 give a decodeTime
                                // of 850 ms.
                                decodeTime = (int) (System.currentTimeMillis() - startTime);
                                message = handler.obtainMessage();
                                message.what = flag_success;
                                // The symbology byte widens with sign extension, so code IDs of
                                // 0x80 and above arrive in arg1 as negative ints.
                                message.arg1 = symbology;
                                message.arg2 = decodeTime;
                                message.obj = decResult;
                                handler.sendMessage(message);
                            } else {
                                LogUtility_mtk.myLogDebug(TAG, "handler==null");
                            }
                        }

                    }

                } catch (DecoderException e) {
                    LogUtility_mtk.myLogErr(TAG, "霍尼扫描头出现异常 DecoderException " + e.getErrorCode());
                    // Codes 5, 11 and 6 map to timeOut, cancel and error; any other code keeps
                    // errCode 2, which the handler's default branch ignores.
                    if (e.getErrorCode() == 5) {
                        errCode = flag_timeOut;
                    } else if (e.getErrorCode() == 11) {
                        errCode = flag_cancel;
                    } else if (e.getErrorCode() == 6) {
                        LogUtility_mtk.myLogErr(TAG, "出现 RESULT_ERR_NOIMAGE 异常!");
                        errCode = flag_error;
                    }
                }

                // Runs whenever no success message was built, after an exception or an empty
                // result, and is skipped only when handler is null.
                if (message == null && handler != null) {
                    decodeTime = (int) (System.currentTimeMillis() - startTime);
                    message = handler.obtainMessage();
                    message.what = errCode;
                    message.arg2 = decodeTime;
                    handler.sendMessage(message);
                }
                // Cleared after every attempt so the listener stops asking to continue; a new scan
                // is still refused until run clears isDecoding.
                isScaning = false;

            } else {
                LogUtility_mtk.myLogDebug(TAG, "扫描中!");
            }
        }

        /**
         * Called by the listener callbacks, on whichever thread the library uses for them;
         * isScaning is volatile so they see writes from startScan and stopScan.
         */
        public boolean getIsScaning() {
            return isScaning;
        }

        @Override
        public void run() {
            // After exitThread the inner wait loop ends with isDecoding false, and this pass still
            // reaches the isOpen check; waitScanBarcode then finds isScaning false and only logs
            // before the loop exits.
            while (isRuning) {

                synchronized (object) {
                    try {
                        // Integer.MAX_VALUE milliseconds is about 24.8 days, so the wait in effect
                        // ends only on notifyAll from scanBarcode or exitThread. Any other wake-up
                        // waits again, as only scanBarcode sets isDecoding.
                        while (isRuning && !isDecoding) {
                            object.wait(Integer.MAX_VALUE);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtility_mtk.myLogInfo(TAG, "waitScanBarcode");
                // When close has already marked the decoder closed, the attempt is skipped but
                // isDecoding is still cleared below.
                if (isOpen()) {
                    waitScanBarcode();
                } else {
                    LogUtility_mtk.myLogDebug(TAG, "扫描头未打开!");
                }
                // Clearing this lets scanBarcode accept the next request and ends the polling loop
                // in close.
                isDecoding = false;
            }

        }

    }

}
