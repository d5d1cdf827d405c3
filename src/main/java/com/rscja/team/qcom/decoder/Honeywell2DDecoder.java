/*
 * Runs a native 2D barcode imager as a single shared BarcodeDecoder. open connects the native
 * library, starts one background ScanThread and registers a listener. startScan wakes that thread,
 * which blocks in waitForDecode for up to timeOut milliseconds and then posts one message to a
 * main-looper Handler; the Handler turns it into a BarcodeEntity for the DecodeCallback. The
 * scanning flag is shared by caller threads, the scan thread and the listener, so stopScan and
 * close end a running decode by making the listener answer false. close must stop the thread and
 * wait for decoding to clear before disconnecting the library; the remaining methods pass settings
 * to the Decoder or save the last frame as an image.
 */
package com.rscja.team.qcom.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.hsm.barcode.DecodeOptions;
import com.hsm.barcode.DecodeWindowing;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.ImageAttributes;
import com.hsm.barcode.ImagerProperties;
import com.hsm.barcode.SymbologyConfig;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.team.qcom.scanner.helper.HelperFactory;
import com.rscja.team.qcom.scanner.helper.LicenseHelper;
import com.rscja.team.qcom.util.LogUtil;
import com.zebra.adc.decoder.SymbologyConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reached only through getInstance; the private constructor and the eagerly built instance keep
 * one object per process.
 */
public class Honeywell2DDecoder extends BarcodeDecoder {
    static String TAG = "Honeywell2DDecoder";

    /**
     * One native decoder handle shared by the scan thread and every settings method; open connects
     * it, close disconnects it, and the same object is reused on the next open.
     */
    private Decoder decoder = new Decoder();
    /**
     * Non-null from open until close, which sets it back to null so the next open starts a fresh
     * thread.
     */
    private ScanThread scanThread = null;
    /**
     * Read on the main thread when each result message is handled, so a callback set or cleared
     * after a scan starts decides whether that scan's result is delivered.
     */
    private DecodeCallback decodeCallback = null;

    private Honeywell2DDecoder() {
    }

    /**
     * Registered on the decoder in open; the library asks it during a decode whether to continue.
     */
    private ScanListener listener = new ScanListener();
    private SymbologyConfiguration symbologyConfiguration = new SymbologyConfiguration();
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static Honeywell2DDecoder instance = new Honeywell2DDecoder();

    /**
     * Both callbacks return the scanning flag, so once stopScan or close clears it the library
     * ends the multi-read or keep-going decode; with no scan thread they answer true.
     */
    private class ScanListener implements DecoderListener {
        @Override
        public boolean onMultiReadCallback() { // 多码扫描回调
            if (scanThread != null) {
                LogUtil.debug(TAG, "getIsScaning()=" + scanThread.isScanning());
                return scanThread.isScanning();
            }
            return true;
        }

        @Override
        public boolean onKeepGoingCallback() { // 持续扫描回调
            if (scanThread != null) {
                LogUtil.debug(TAG, "getIsScaning()=" + scanThread.isScanning());
                return scanThread.isScanning();
            }
            return true;
        }
    }

    /**
     * One worker per open: run sleeps on lock until scanBarcode sets scanning, then runs one
     * blocking decode and sleeps again.
     */
    private class ScanThread implements Runnable {
        private Context context;

        /**
         * Cleared only by exitThread; ends the run loop.
         */
        private boolean running = false;
        /**
         * Set by scanBarcode on the caller's thread and cleared by stopBarcode, exitThread or the
         * end of decodeBarcode; the listener reports it to the library.
         */
        private boolean scanning = false;
        /**
         * True only while decodeBarcode is inside its active branch; close polls it from another
         * thread.
         */
        private volatile boolean decoding = false;

        /**
         * Bound to the main looper, so every DecodeCallback call happens on the main thread, not
         * on the scan thread.
         */
        private android.os.Handler handler;
        private Object lock = new Object();

        /**
         * Message codes: success 1, timeout 0, cancel -1, fail -2; any other code, such as
         * decodeBarcode's default 2, matches no case and is dropped.
         */
        private final int successCode = 1;
        private final int failCode = -2;
        private final int timeoutCode = 0;
        private final int cancelCode = -1;

        public ScanThread(Context context) {
            this.context = context;
            running = true;
            scanning = false;

            // arg2 carries the milliseconds elapsed since the scan began, for every code; arg1 and
            // obj carry the symbology id and bytes only for success.
            handler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    int codeID = msg.arg2;

                    // Maps each code to a BarcodeEntity result code: success 1 with data, fail -3,
                    // timeout 0, cancel -1.
                    switch (msg.what) {
                        case successCode:
                            LogUtil.debug(TAG, "handler decode success");
                            if (decodeCallback != null) {
                                byte[] bacodeBytes = (byte[]) msg.obj;
                                int symbologyID = msg.arg1;
                                if (LogUtil.isDebug()) {
                                    LogUtil.debug(TAG, "handler barcodeId =" + symbologyID);
                                    LogUtil.debug(TAG, "handler decodeTime =" + codeID);
                                    LogUtil.debug(TAG, "handler barcode =" + new String(bacodeBytes));
                                }

                                // scanHelper is the outer class's field; it is told of the success
                                // before the callback runs.
                                if (scanHelper != null) {
                                    scanHelper.onDecodeSuccess();
                                }

                                BarcodeEntity decodeResult = new BarcodeEntity();
                                decodeResult.setBarcodeBytesData(bacodeBytes);
                                // The text is decoded with the platform default charset, while the
                                // raw bytes are kept as well for callers needing another encoding.
                                decodeResult.setBarcodeData(new String(bacodeBytes, 0, bacodeBytes.length));
                                decodeResult.setDecodeTime(codeID);
                                decodeResult.setResultCode(1);
                                decodeResult.setBarcodeSymbology(symbologyID);

                                decodeCallback.onDecodeComplete(decodeResult);

                            } else {
                                LogUtil.debug(TAG, "handler scanCallbackListener ==  null");
                            }

                            break;
                        case failCode:
                            LogUtil.debug(TAG, "handler decode fail decodeTime=" + codeID);
                            if (decodeCallback != null) {
                                BarcodeEntity decodeResult = new BarcodeEntity(-3, codeID);
                                decodeCallback.onDecodeComplete(decodeResult);
                            } else {
                                LogUtil.debug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;

                        case timeoutCode:
                            LogUtil.debug(TAG, "handler decode fail timeOut   decodeTime=" + codeID);
                            if (decodeCallback != null) {
                                BarcodeEntity decodeResult = new BarcodeEntity(0, codeID);
                                decodeCallback.onDecodeComplete(decodeResult);
                            } else {
                                LogUtil.debug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;

                        case cancelCode:
                            LogUtil.debug(TAG, "handler decode cancel   decodeTime=" + codeID);
                            if (decodeCallback != null) {
                                BarcodeEntity decodeResult = new BarcodeEntity(-1, codeID);
                                decodeCallback.onDecodeComplete(decodeResult);
                            } else {
                                LogUtil.debug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;
                    }
                }
            };
        }

        /**
         * Only clears the flag; the blocked waitForDecode ends when the library next polls the
         * listener, and decodeBarcode then posts the result.
         */
        private void stopBarcode() {
            LogUtil.debug(TAG, "stopBarcode");
            scanning = false;
        }

        /**
         * Runs on the scan thread. With a handler present it posts one message per active call: a
         * success message, or a code message built after the try. For example, DecoderException
         * code 5 becomes timeoutCode and reaches the callback as BarcodeEntity(0, elapsed).
         */
        private void decodeBarcode() {
            if (scanning) {
                decoding = true;
                // matches no handler case, so no callback follows unless changed below
                int code = 2;
                Message msg = null;

                try {
                    LogUtil.info(TAG, "decoder timeOut=" + timeOut);
                    // Outer field; start point for the elapsed time put in arg2 of every message.
                    lastScanStartTime = System.currentTimeMillis();
                    //阻塞等待扫描结果
                    decoder.waitForDecode(timeOut);

                    // Read only after waitForDecode returns without throwing.
                    byte[] bacodeBytes = decoder.getBarcodeByteData();
                    int resultLeng = decoder.getBarcodeLength();
                    byte barcodeId = decoder.getBarcodeCodeID();
                    LogUtil.info(TAG, "scan resultLeng=" + resultLeng);
                    // An empty result with no exception leaves msg null, so the code-2 message
                    // below is sent and no callback follows.
                    if (resultLeng > 0 && bacodeBytes != null && bacodeBytes.length > 0) {
                        if (handler != null) {
                            // Elapsed milliseconds, e.g. a scan started at t and returning at
                            // t+350 gives 350.
                            int codeId = (int) (System.currentTimeMillis() - lastScanStartTime);
                            msg = handler.obtainMessage();
                            msg.what = successCode;
                            // barcodeId is a byte, widened with sign extension, so ids above 127
                            // arrive as negative ints.
                            msg.arg1 = barcodeId;
                            msg.arg2 = codeId;
                            msg.obj = bacodeBytes;

                            handler.sendMessage(msg);

                        } else {
                            LogUtil.debug(TAG, "handler==null");
                        }
                    }
                } catch (DecoderException e) {
                    LogUtil.error(TAG, "霍尼扫描头出现异常 DecoderException " + e.getErrorCode());
                    // Error codes not listed here keep code 2, so their message is posted but
                    // ignored by the handler.
                    if (e.getErrorCode() == 5) { // 超时
                        code = timeoutCode;
                    } else if (e.getErrorCode() == 11) { // 取消扫描
                        code = cancelCode;
                    } else if (e.getErrorCode() == 6) {
                        LogUtil.error(TAG, "出现 RESULT_ERR_NOIMAGE 异常!");
                        code = failCode;
                    }
                }

                // msg is still null whenever no success message was sent, covering both exceptions
                // and empty results.
                if (msg == null) {
                    if (handler != null) {
                        int codeId = (int) (System.currentTimeMillis() - lastScanStartTime);
                        msg = handler.obtainMessage();
                        msg.what = code;
                        msg.arg2 = codeId;

                        handler.sendMessage(msg);
                    }
                }
                // Cleared only after the result message is queued, so a startScan during a pending
                // wait is refused; close() polls decoding to see the wait end.
                scanning = false;
                decoding = false;
            } else {
                LogUtil.debug(TAG, "扫描中!");
            }
        }

        @Override
        public void run() {
            // Loops until exitThread clears running; each pass handles at most one scan request.
            while (running) {
                synchronized (lock) {
                    try {
                        // The notify from scanBarcode or exitThread ends this wait. A notify sent
                        // while the thread is still decoding is not kept, but scanBarcode refuses
                        // those anyway while scanning or decoding is still set.
                        while (running && !scanning) {
                            // The very long timeout makes this wait end only on a notify, and the
                            // surrounding while re-checks the flags after any wakeup.
                            lock.wait(Integer.MAX_VALUE);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.info(TAG, "waitScanBarcode");
                // After exitThread wakes the thread, scanning is already false, so decodeBarcode
                // only logs and the loop then ends.
                if (isOpen()) {
                    decodeBarcode();
                } else {
                    LogUtil.debug(TAG, "扫描头未打开!");
                }
            }
        }

        /**
         * Both flags are cleared before notifying so the woken thread leaves the inner wait loop
         * and then the run loop.
         */
        private void exitThread() {
            LogUtil.debug(TAG, "exitThread");
            scanning = false;
            running = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Refuses when the imager is closed or a previous scan is still scanning or decoding;
         * scanning is set before the notify so the woken thread sees it.
         */
        private boolean scanBarcode() {
            LogUtil.debug(TAG, "scanBarcode");
            if (!isOpen()) {
                LogUtil.debug(TAG, "扫描头未打开");
                return false;
            }
            if (scanning || decoding) {
                LogUtil.debug(TAG, "还在扫描中!");
                return false;
            }
            scanning = true;
            synchronized (lock) {
                lock.notifyAll();
            }

            return true;
        }

        /**
         * Read by the listener callbacks during a decode.
         */
        public boolean isScanning() {
            return scanning;
        }

        /**
         * Polled by close while the thread finishes a decode.
         */
        public boolean isDecoding() {
            return decoding;
        }
    }

    static {
        // Native libraries are chosen by SDK level: Android 9 (P) and newer load one library,
        // older versions load three in a fixed order; nothing is loaded when the configuration
        // flag is off.
        if (DeviceConfiguration_qcom.isLoadLibrary) {
            LogUtil.info(TAG, "2D library being");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LogUtil.info(TAG, "HSMDecoderBAPI");
                System.loadLibrary("HSMDecoderBAPI");
            } else {
                System.loadLibrary("HsmKil");
                System.loadLibrary("HHPScanInterface");
                System.loadLibrary("HSMDecoderAPI");
            }

        } else {
            LogUtil.info(TAG, "不加载so");
        }
    }

    /**
     * Synchronized with open, startScan and stopScan, so none of them runs while the thread is
     * being torn down.
     */
    @Override
    public synchronized void close() {
        LogUtil.info(TAG, "close begin");

        if (scanThread != null) {
            scanThread.exitThread();
            // exitThread has cleared scanning, which ends an active decode; this loop waits for
            // the scan thread to leave it.
            for (int k = 0; k < 100; k++) {
                LogUtil.info(TAG, "close   k =" + k);
                try {
                    if (!scanThread.isDecoding()) {
                        break;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Dropping the reference lets a later open create a new thread; the old thread leaves
            // its loop on its own.
            scanThread = null;
        } else {
            LogUtil.info(TAG, "close threadScan == null");
        }
        if (decoder != null) {
            try {
                decoder.disconnectDecoderLibrary();
                LogUtil.info(TAG, "close() " + "succ");
            } catch (DecoderException e) {
                LogUtil.error(TAG, e.getMessage());
            }

        } else {
            LogUtil.info(TAG, "close decoder == null");
        }
        // Marked closed only after disconnecting, so isOpen stays true during the teardown above.
        setOpen(false);
        if (this.scanHelper != null) {
            // The helper is released but kept, so a later open calls init on the same helper
            // again.
            this.scanHelper.release();
        }
        LogUtil.info(TAG, "close end");
    }

    /**
     * Fetched once from HelperFactory in open and reused across open and close cycles; it may be
     * null, and each use checks for that.
     */
    private LicenseHelper scanHelper = null;

    /**
     * Returns true at once if already open and false for a null context. The library is connected
     * first; any exception marks the decoder closed and returns false.
     */
    @Override
    public synchronized boolean open(Context context) {
        if (isOpen()) {
            LogUtil.info(TAG, "open() 扫描头已经打开!");
            return true;
        }
        if (context == null) {
            return false;
        }
        try {
            LogUtil.info(TAG, "open begin");
            decoder.connectDecoderLibrary();
            if (scanThread == null) {
                scanThread = new ScanThread(context);
                // A thread is started only when none exists, so repeated opens never add a second
                // worker.
                new Thread(scanThread).start();
            }
            LogUtil.info(TAG, "open ok");
            decoder.setDecoderListeners(listener);

            setOpen(true);
            if (scanHelper == null) {
                // The helper is looked up only while none is held yet.
                scanHelper = HelperFactory.getInstance().getHelper();
            }
            if (scanHelper != null) {
                scanHelper.init(context);
            }
            return true;

        } catch (Exception ex) {
            setOpen(false);
            LogUtil.error(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * True means the scan thread was woken and a result message will follow; false when not
     * opened, closed, or still busy with the previous scan.
     */
    @Override
    public synchronized boolean startScan() {
        boolean ret = false;
        if (scanThread != null) {
            LogUtil.debug(TAG, "startScan()");
            ret = scanThread.scanBarcode();
        } else {
            ret = false;
            LogUtil.debug(TAG, "threadScan==null");
        }
        return ret;
    }

    /**
     * Only ends a running decode; the result, usually a cancel or timeout, still reaches the
     * callback from the scan thread.
     */
    @Override
    public synchronized void stopScan() {
        if (scanThread != null) {
            LogUtil.debug(TAG, "stopScan()");
            scanThread.stopBarcode();
        } else {
            LogUtil.debug(TAG, "threadScan==null");
        }
    }

    /**
     * 获取引擎版本和引擎信息
     *
     * @return String
     */
    @Override
    public String getDecoderSVersionInfo() {
        try {
            StringBuilder sbVerMsg = new StringBuilder();
            String decoderTemp = decoder.getDecoderRevision();
            String temp = decoder.getControlLogicRevision();
            String fc = decoderTemp.substring(decoderTemp.indexOf(":") + 1, decoderTemp.length() - 1);
            String arg3 = temp.substring(temp.indexOf(":") + 1, temp.length() - 1);
            LogUtil.debug(TAG, "Get imager props...");
            ImagerProperties imagerProps = new ImagerProperties();
            decoder.getImagerProperties(imagerProps);
            android.util.Log.d(TAG, "...Return from imager props");

            sbVerMsg.append("== Engine Information ==\n");
            // Prints the firmware engine id in hex, followed by the library's engine id in
            // parentheses.
            sbVerMsg.append("EngineID: 0x").append(Integer.toHexString(imagerProps.FirmwareEngineID)).append("(")
                    .append(decoder.getEngineID()).append(")\n");
            sbVerMsg.append("S/N: ").append(decoder.getEngineSerialNumber()).append("\n");
            sbVerMsg.append("PSoC Rev: ").append(decoder.getPSOCMajorRev()).append(".")
                    .append(decoder.getPSOCMinorRev()).append("\n");
            sbVerMsg.append("Cols: ").append(imagerProps.Columns).append(" Rows: ")
                    .append(imagerProps.Rows).append("\n");
            sbVerMsg.append("AimerType: ").append(imagerProps.AimerType).append(" Optics: ").append(imagerProps.Optics)
                    .append("\n");

            sbVerMsg.append("\n== Revision Information ==\n");
            sbVerMsg.append("API: ").append(decoder.getAPIRevision()).append("\n");
            sbVerMsg.append("Decoder: ").append(fc).append("\n");
            sbVerMsg.append("DCL: ").append(arg3).append("\n");
            sbVerMsg.append("Scan Driver: ").append(decoder.getScanDriverRevision());
            return sbVerMsg.toString();

        } catch (Exception e) {
            return "getEngineAndVersionInfo ex:" + e.toString();

        }
    }

    /**
     * Like the other setters and getters below, this forwards to the decoder and only logs a
     * DecoderException, so the caller gets no sign of failure.
     */
    public void setDecodeAttemptLimit(int nLimit) {
        LogUtil.debug(TAG, "setDecodeAttemptLimit()  limit=" + nLimit);
        try {
            decoder.setDecodeAttemptLimit(nLimit);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setDecodeAttemptLimit()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 设置扫描回调监听
     */
    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setDecodeParameter(int menuTag, int value) {
        LogUtil.debug(TAG, "setDecodeParameter()  menutag=" + menuTag + "  value=" + value);
        // Called without a try block, unlike its neighbours.
        decoder.setDecodeParameter(menuTag, value);
    }

    public void setDecodeWindow(DecodeWindowing.DecodeWindow oDecodeWindow) {
        LogUtil.debug(TAG, "setDecodeWindow(DecodeWindow window)");
        try {
            decoder.setDecodeWindow(oDecodeWindow);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setDecodeWindowMode(int nMode) {
        LogUtil.debug(TAG, "setDecodeWindowMode()  nMode=" + nMode);
        try {
            decoder.setDecodeWindowMode(nMode);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setDecodeWindowMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setLightsMode(int nMode) {
        LogUtil.debug(TAG, "setLightsMode()  Mode=" + nMode);
        try {
            decoder.setLightsMode(nMode);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setLightsMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setShowDecodeWindow(int nMode) {
        LogUtil.debug(TAG, "setShowDecodeWindow()  nMode=" + nMode);
        try {
            decoder.setShowDecodeWindow(nMode);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setShowDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void setSymbologyConfig(SymbologyConfig symbology) {
        LogUtil.debug(TAG, "setSymbologyConfig");
        try {
            decoder.setSymbologyConfig(symbology);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setSymbologyConfig()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * In milliseconds, default 10000; read by decodeBarcode when each wait begins.
     */
    private int timeOut = 10 * 1000;

    /**
     * 设置超时，单位：秒
     *
     * @param timeOut 范围 1-10，默认10
     */
    @Override
    public void setTimeOut(int timeOut) {
        LogUtil.debug(TAG, "setTimeOut()  timeOut=" + timeOut);
        if (timeOut < 1 || timeOut > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        this.timeOut = timeOut * 1000;
    }

    public void getDecodeWindow(DecodeWindowing.DecodeWindow oDecodeWindow) {
        LogUtil.debug(TAG, "getDecodeWindow(DecodeWindow window)");
        try {
            decoder.getDecodeWindow(oDecodeWindow);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getDecodeWindow()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public int getDecodeWindowMode() {
        LogUtil.debug(TAG, "getDecodeWindowMode()");
        // -1 is returned when the library call fails.
        int nMode = -1;
        try {
            nMode = decoder.getDecodeWindowMode();
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getDecodeWindowMode()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
        return nMode;
    }

    public void getSymbologyConfig(SymbologyConfig symbology) {
        LogUtil.debug(TAG, "getSymbologyConfig");
        try {
            decoder.getSymbologyConfig(symbology);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getSymbologyConfig()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void getSymbologyConfigDefaults(SymbologyConfig symbology) {
        LogUtil.debug(TAG, "getSymbologyConfigDefaults");
        try {
            decoder.getSymbologyConfigDefaults(symbology);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getSymbologyConfigDefaults()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public int getSymbologyMaxRange(int symID) {
        LogUtil.debug(TAG, "getSymbologyMaxRange()  symID=" + symID);
        // -1 is returned when the library call fails.
        int nRange = -1;
        try {
            nRange = decoder.getSymbologyMaxRange(symID);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getSymbologyMaxRange()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
        return nRange;
    }

    public int getSymbologyMinRange(int nSymID) {
        LogUtil.debug(TAG, "getSymbologyMinRange()  symID=" + nSymID);
        // -1 is returned when the library call fails.
        int nMinRange = -1;
        try {
            nMinRange = decoder.getSymbologyMinRange(nSymID);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getSymbologyMinRange()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
        return nMinRange;
    }

    /**
     * Delegates to the shared SymbologyConfiguration with this decoder and returns its result; the
     * config fields are logged only when debug logging is on.
     */
    public boolean SetSymbologySettings(SymbologyConfiguration.BarcodeSymbologyID symbologyID, SymbologyConfig symbolog) {
        if (LogUtil.isDebug()) {
            LogUtil.debug(TAG, "SetSymbologySettings()  symbologyID=" + symbologyID);
            LogUtil.debug(TAG, "SetSymbologySettings()  symbolog.Flags=" + symbolog.Flags);
            LogUtil.debug(TAG, "SetSymbologySettings()  symbolog.Mask=" + symbolog.Mask);
            LogUtil.debug(TAG, "SetSymbologySettings()  symbolog.MaxLength=" + symbolog.MaxLength);
            LogUtil.debug(TAG, "SetSymbologySettings()  symbolog.MinLength=" + symbolog.MinLength);
        }
        return symbologyConfiguration.SetSymbologySettings(decoder, symbologyID, symbolog);
    }

    /**
     * Written and read on the scan thread to measure each scan's elapsed time.
     */
    private long lastScanStartTime = System.currentTimeMillis();

    static Honeywell2DDecoder getInstance() {
        return instance;
    }

    /**
     * Passes the options to the decoder; a DecoderException is only logged.
     */
    public void setDecodeOptions2(DecodeOptions decodeOptions) {
        LogUtil.debug(TAG, "setDecodeOptions()");
        try {
            decoder.setDecodeOptions(decodeOptions);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "setDecodeOptions()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    public void getDecodeOptions2(DecodeOptions decodeOptions) {
        LogUtil.debug(TAG, "getDecodeOptions()");
        try {
            decoder.getDecodeOptions(decodeOptions);
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getDecodeOptions()  DecoderException=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the decoder's last captured frame as a PNG at quality 100. A null or empty path, a
     * library error or a null image returns false; saveImage appends ".png", so "dir/a" becomes
     * "dir/a.png".
     */
    public boolean saveLastImage(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            LogUtil.error(TAG, "filePath$name is null ");
            return false;
        }

        ImageAttributes imageAtt = new ImageAttributes();
        byte[] image = null;
        try {
            image = decoder.getLastImage(imageAtt);
        } catch (DecoderException e) {
            LogUtil.error(TAG, "getLastImage error " + e.getErrorCode() + " - " + e.getMessage());
            return false;
        }

        if (image == null) {
            LogUtil.error(TAG, "getLastImage image==null ");
            return false;
        }
        return saveImage(image, 100, filePath, "png");
    }

    /***
     * @param image 二维码图片数据
     * @param filePath 二维码图片路径
     */
    private boolean saveImage(byte[] image, int quality, String filePath, String expName) {
        LogUtil.debug(TAG, "StoreByteImage filePath$name=" + filePath + "   expName=" + expName);
        File file = new File(filePath);
        File dirName = file.getParentFile();
        // The mkdirs result is not checked; if the directory cannot be made, the stream open
        // throws FileNotFoundException and false is returned.
        if (dirName != null && !dirName.exists()) {
            LogUtil.debug(TAG, "创建父目录： " + dirName.toString());
            dirName.mkdirs();
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {

            final BitmapFactory.Options optionsjpg = new BitmapFactory.Options();
            optionsjpg.inSampleSize = 1;
            int imageWidth = decoder.getImageWidth();
            int imageHeight = decoder.getImageHeight();
            String rawName;
            String pgmName;
            if (expName.equals("raw")) {                //raw file
                // Raw form: the bytes as they are, with no header.
                rawName = filePath + ".raw";
                fos = new FileOutputStream(rawName);                //创建节点流
                bos = new BufferedOutputStream(fos);                //封装处理流
                bos.write(image);
                LogUtil.debug(TAG, "RAW file save success! filePath$name=" + rawName);

            } else if (expName.equals("pgm")) {                //pgm file
                pgmName = filePath + ".pgm";

                fos = new FileOutputStream(pgmName);    //创建节点流
                bos = new BufferedOutputStream(fos);    //封装处理流

                // Binary PGM header: the P5 tag, a comment line, "width height" (e.g. "832 640"),
                // maximum gray 255, then the bytes as 8-bit gray rows.
                bos.write("P5".getBytes());
                bos.write("\n".getBytes());
                bos.write("# last image sent to decoder".getBytes());
                bos.write("\n".getBytes());
                bos.write(Integer.toString(imageWidth).getBytes());
                bos.write(" ".getBytes());
                bos.write(Integer.toString(imageHeight).getBytes());
                bos.write("\n".getBytes());
                bos.write("255".getBytes());
                bos.write("\n".getBytes());

                bos.write(image);

                LogUtil.debug(TAG, "PGM file save success! filePath$name=" + pgmName);

            } else if (expName.equals("png")) {                // .png 图片

                Bitmap outBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                        Bitmap.Config.RGB_565);
                byte pix;
                int iD = 0;
                // One byte per pixel in row-major order: with width 4, row 1 and column 2 read
                // image[6].
                int[] pixels = new int[2 * imageWidth * imageHeight];
                for (int iN = 0; iN < imageHeight; iN++) {
                    for (int iM = 0; iM < imageWidth; iM++) {
                        pix = image[iN * imageWidth + iM];

                        // gray value copied into the red, green and blue bytes
                        pixels[iD] = (pix & 0xFF) * 0x010101;
                        iD++;
                    }
                }

                // Reads width*height entries from offset 0 with a row stride equal to the width.
                outBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                rawName = filePath + ".png";
                fos = new FileOutputStream(rawName);    //创建节点流
                bos = new BufferedOutputStream(fos);    //封装处理流

                // PNG is lossless, so Android ignores the quality value for this format.
                outBitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);

            } else {
                LogUtil.debug(TAG, "!! invalid image save type !!");
                return false;
            }

            // Reached by all three formats; the stream is flushed and closed only on this success
            // path.
            bos.flush();
            bos.close();

        } catch (FileNotFoundException e) {
            LogUtil.debug(TAG, "Image save was unsuccessful FileNotFoundException =" + e.toString());
            return false;
        } catch (IOException e) {
            LogUtil.debug(TAG, "Image save was unsuccessful IOException =" + e.toString());
            return false;
        } catch (DecoderException e) {
            LogUtil.debug(TAG, "getLastImage error " + e.getErrorCode() + " - " + e.getMessage());
            return false;
        }
        return true;
    }

}
