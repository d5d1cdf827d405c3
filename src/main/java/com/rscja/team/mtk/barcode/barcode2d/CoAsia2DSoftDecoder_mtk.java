/*
 * Runs a camera-based barcode decoding library behind the BarcodeDecoder contract as an eagerly
 * created singleton. Open obtains the shared DecoderLibrary, either directly on the main thread or
 * by posting to it and polling. It then registers result and timeout callbacks, applies defaults
 * chosen by hardware type, starts the camera preview and readies the scan LED. The isIdle flag
 * gates startScan so only one decode runs at a time; stopScan, close and both callbacks set it
 * back. Each callback turns the outcome into a BarcodeEntity whose decode time is measured from
 * decodeStartTime, the moment startScan began decoding.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.barcode.Barcode2DSHardwareInfo_mtk;
import com.rscja.team.mtk.scanner.led.ScanLedManage_mtk;
import com.rscja.team.mtk.scanner.led.ScanLed_mtk;
import com.rscja.team.mtk.utility.LogUtility_mtk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoAsia2DSoftDecoder_mtk extends BarcodeDecoder {
    private static CoAsia2DSoftDecoder_mtk coAsia2DSoftDecoder = new CoAsia2DSoftDecoder_mtk();

    /**
     * True when no decode is pending. startScan checks and clears it; stopScan, close and both
     * callbacks set it again, so a result or a timeout re-enables scanning.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);

    private String TAG = "CoAsia2DDecoder";
    private BarcodeDecoder.DecodeCallback scanCallbackListener;
    private DecoderLibrary mDecodeLibrary;
    /**
     * Set by startScan; both callbacks subtract it from the current time to report the elapsed
     * milliseconds.
     */
    private long decodeStartTime = System.currentTimeMillis();
    private ScanLed_mtk scanLed = null;
    private Context context;

    private CoAsia2DSoftDecoder_mtk() {
    }

    /**
     * Stops decoding first, then the preview, and closes the camera last.
     */
    private void closeCamera(DecoderLibrary dl) {
        LogUtility_mtk.myLogInfo(TAG, "closeCamera()");
        dl.stopDecoding();
        dl.stopCameraPreview();
        dl.closeCamera();
    }

    // Set on the main thread once the shared DecoderLibrary has been obtained
    boolean decoder_instance_flag = false;

    static CoAsia2DSoftDecoder_mtk getInstance() {
        return coAsia2DSoftDecoder;
    }

    /**
     * Enables single-scan mode with auto exposure, torch, logging and aimer, picks the camera, and
     * turns image saving off (which 0). It then chooses the scanner id and preview resolution from
     * the hardware type string.
     */
    private void initConfig(DecoderLibrary dl) {
        LogUtility_mtk.myLogDebug(TAG, "initConfig()");
        //Default setting
        dl.setSingleScan();
        dl.setAE(true);
        dl.setTorch(true);
        dl.setLogMode(true);
        dl.setAimer(true);

        settingCamera(dl);
        int whichItem = 0;
        DecoderLibrary.Resolution preview = DecoderLibrary.Resolution.Resolution_640x480;

        savaImg(whichItem, dl);
        // Every branch below assigns the id. IA_101, IA_166 and IA_171 keep 640x480. IA_400 and
        // IA_417 both map to 417 at 1280x800. Any other type uses 181 at 1280x800.
        int scanner = 181;
        if (Barcode2DSHardwareInfo_mtk.getCurrentHardwareType().equals("IA_101")) {
            scanner = 101;
        }else if(Barcode2DSHardwareInfo_mtk.getCurrentHardwareType().equals("IA_400")){
            scanner = 417;
            preview = DecoderLibrary.Resolution.Resolution_1280x800;
        }else if(Barcode2DSHardwareInfo_mtk.getCurrentHardwareType().equals("IA_417")) {
            scanner = 417;
            preview = DecoderLibrary.Resolution.Resolution_1280x800;
        }else if(Barcode2DSHardwareInfo_mtk.getCurrentHardwareType().equals("IA_166")) {
            scanner = 166;
        }else if(Barcode2DSHardwareInfo_mtk.getCurrentHardwareType().equals("IA_171")) {
            scanner = 171;
        }else {
            scanner = 181;
            preview = DecoderLibrary.Resolution.Resolution_1280x800;
        }
        DecodeEngine.setScanner(scanner);
        dl.setPreviewResolution(preview);
        Log.v(TAG, "DecodeEngine.setScanner " + scanner);

        Log.v("hqs", DecodeEngine.getAEVersion() + "----getAEVersion");
        Log.v("hqs", DecodeEngine.getDecodeLibVersion() + "----getDecodeLibVersion");
    }

    /**
     * Maps 0 to 4 onto save modes; any other value leaves the library's current save mode
     * unchanged.
     */
    private void savaImg(int which, DecoderLibrary mDecodeLibrary) {
        LogUtility_mtk.myLogDebug(TAG, "savaImg()  which=" + which);
        if (which == 0) {
            mDecodeLibrary.setSaveMode(SaveMode.NOTSAVE);
        } else if (which == 1) {
            mDecodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWLASTBMP);
        } else if (which == 2) {
            mDecodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSLASTBMP);
        } else if (which == 3) {
            mDecodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWALLBMP);
        } else if (which == 4) {
            mDecodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSALLBMP);
        }

    }

    /**
     * Uses the highest camera index up to 2: three or more cameras give Camera2, two give Camera1,
     * and one or none give Camera0.
     */
    private void settingCamera(DecoderLibrary dl) {
        LogUtility_mtk.myLogDebug(TAG, "settingCamera()");
        int numberOfCameras = Camera.getNumberOfCameras();
        int cameraId = 0;
        if(numberOfCameras > 2){
            cameraId = 2;
        }else if(numberOfCameras > 1){
            cameraId = 1;
        }

        LogUtility_mtk.myLogDebug(TAG, "CameraID =" + cameraId);
        if (cameraId == 0) {
            dl.setCameraType(DecoderLibrary.CameraType.Camera0);
        } else if (cameraId == 1) {
            dl.setCameraType(DecoderLibrary.CameraType.Camera1);
        } else if (cameraId == 2) {
            dl.setCameraType(DecoderLibrary.CameraType.Camera2);
        }
    }

    private void stopScanning(DecoderLibrary dl) {
        LogUtility_mtk.myLogDebug(TAG, "stopScanning()");
        dl.stopDecoding();
    }

    /**
     * A null or empty license skips engine initialisation and only logs.
     */
    public void activateLicense(Context context, String license) {
        LogUtility_mtk.myLogDebug(TAG, "activateLicense() license=" + license);
        if (license != null && license.length() > 0) {
            LogUtility_mtk.myLogDebug(TAG, "DecodeEngine.init()");
            DecodeEngine.init(context, license);
        }
    }

    @Override
    public synchronized void close() {
        LogUtility_mtk.myLogInfo(TAG, "close()!");

        if (mDecodeLibrary != null) {
            stopScanning(mDecodeLibrary);
            closeCamera(mDecodeLibrary);
            LogUtility_mtk.myLogInfo(TAG, "mDecodeLibrary.closeSharedObject()");
        } else {
            LogUtility_mtk.myLogInfo(TAG, "mDecodeLibrary == null!");
        }
        if (scanLed != null) {
            scanLed.free();
        }
        isIdle.set(true);
        setOpen(false);
    }

    /**
     * Each entry is logged with a 1-based index only in debug mode; the array is returned as the
     * engine gave it, which may be null.
     */
    public SymbologySettingItem[] getCodeTypeList() {
        SymbologySettingItem[] ssiArray = DecodeEngine.GetCodeTypeList();
        if (ssiArray != null && ssiArray.length > 0 && LogUtility_mtk.isDebug()) {
            int i = 0;
            for (SymbologySettingItem ssi : ssiArray) {
                i++;

                String name = ssi.getName();
                int value = ssi.getValue();
                LogUtility_mtk.myLogDebug(TAG, "GetCodeTypeList() " + " " + i + "  name=" + name + "  value=" + value);
            }
        }
        return ssiArray;
    }

    @Override
    public synchronized boolean open(Context context) {
        // An already open decoder returns true at once, without storing the new context or
        // touching callbacks or the LED.
        if(isOpen()){
            LogUtility_mtk.myLogInfo(TAG, "open() 扫描头已经打开!");
            return true;
        }

        LogUtility_mtk.myLogInfo(TAG, "open()!");
        this.context = context;
        // Skipped when an earlier open already stored the library, including one left set after
        // close.
        if (mDecodeLibrary == null) {
            if(Looper.getMainLooper() == Looper.myLooper()){
                Log.v("hqs", (Looper.myLooper() == Looper.getMainLooper()) + "----1");
                try {
                    LogUtility_mtk.myLogInfo(TAG, "111DecoderLibrary.sharedObject()");
                    mDecodeLibrary = DecoderLibrary.sharedObject(context);
                } catch (Exception ex) {
                    LogUtility_mtk.myLogErr(TAG, "111getDecoderLibrary ex=" + ex.toString());
                }
            }else {
                Log.v("hqs", (Looper.myLooper() == Looper.getMainLooper()) + "----2");

                // The shared library object must be created on the main thread; wait up to ~5s for it
                decoder_instance_flag = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogUtility_mtk.myLogInfo(TAG, "222DecoderLibrary.sharedObject()");
                            mDecodeLibrary = (DecoderLibrary) DecoderLibrary.sharedObject(context);
                            LogUtility_mtk.myLogInfo(TAG, " DecoderLibrary.sharedObject(context)    flag=" + "true");
                            decoder_instance_flag = true;
                        } catch (Exception ex) {
                            LogUtility_mtk.myLogInfo(TAG,"CoAsia2DDecoder ==> getDecoderLibrary ex=" + ex.toString());
                        }
                    }
                });


                // If the posted task has not set the flag by the fiftieth check, the loop ends and
                // the null check below decides the result. A task that finishes later still stores
                // mDecodeLibrary, which the next open then reuses.
                for (int k = 0; k < 50; k++) {
                    if (decoder_instance_flag) {
                        LogUtility_mtk.myLogInfo(TAG,"CoAsia2DDecoder " + "获取解码对象DecoderLibrary完成()");
                        break;
                    } else {
                        LogUtility_mtk.myLogInfo(TAG,"CoAsia2DDecoder " + "getDecoderLibrary () k=" + k);
                        SystemClock.sleep(100);
                    }
                }
            }
        }



        // When the shared object could not be created, mDecodeLibrary is still null here and open
        // returns false.
        if (mDecodeLibrary == null) {
            LogUtility_mtk.myLogErr(TAG, "mDecodeLibrary == null!");
            return false;
        }
        // New callback objects are created and registered on every full open.
        mDecodeLibrary.setCallback(new CoAsia2DSoftDecoder_mtk.CallBack());
        mDecodeLibrary.setTimeoutCallback(new CoAsia2DSoftDecoder_mtk.TimeoutCallBack());

        // Configuration runs before the preview starts, so the camera type and preview resolution
        // are already set when the preview begins.
        initConfig(mDecodeLibrary);
        LogUtility_mtk.myLogInfo(TAG,"startCameraPreview()");
        mDecodeLibrary.startCameraPreview();

        if (scanLed == null) {
            scanLed = ScanLedManage_mtk.getInstance().getScanLed();
        }
        if (scanLed != null) {
            scanLed.init(context);
        }
        // Marked open only after preview and LED setup; a failed library lookup returns earlier
        // and leaves isOpen false.
        setOpen(true);
        return true;
    }

    /**
     * Requires a prior successful open, which sets mDecodeLibrary.
     */
    public void setAE(boolean enable) {
        mDecodeLibrary.setAE(enable);
    }

    public boolean setCodeTypeOnAndOff(String barcodeType, int OnOff) {
        LogUtility_mtk.myLogDebug(TAG, "setCodeTypeOnAndOff() barcodeType=" + barcodeType + "  OnOff=" + OnOff);
        boolean ret = DecodeEngine.setCodeTypeOnAndOff(barcodeType, OnOff);
        LogUtility_mtk.myLogDebug(TAG, "setCodeTypeOnAndOff() result=" + ret);

        return ret;
    }

    @Override
    public void setDecodeCallback(BarcodeDecoder.DecodeCallback callback) {
        // Stored even before open. Both callbacks read it when each outcome arrives, so the
        // listener can be swapped at any time.
        scanCallbackListener = callback;
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility_mtk.myLogDebug(TAG, "setTimeOut(timeOut=" + timeOut + ")");

        // A timeout set before open is not kept; the call only logs.
        if (mDecodeLibrary != null)
            this.mDecodeLibrary.setTimeout(timeOut);
        else {
            LogUtility_mtk.myLogDebug(TAG, "mDecodeLibrary == null!");
        }
    }

    /**
     * Requires a prior successful open, which sets mDecodeLibrary.
     */
    public void setTorch(boolean enable) {
        this.mDecodeLibrary.setTorch(enable);
    }

    @Override
    public synchronized boolean startScan() {
        LogUtility_mtk.myLogDebug(TAG, "startScan()");
        if (mDecodeLibrary != null) {
            if (isIdle.get()) {
                isIdle.set(false);
                decodeStartTime = System.currentTimeMillis();
                LogUtility_mtk.myLogDebug(TAG, "mDecodeLibrary.startDecoding()");
                this.mDecodeLibrary.startDecoding();
                return true;
            } else {
                LogUtility_mtk.myLogDebug(TAG, "isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "mDecodeLibrary == null!");
        }
        return false;
    }

    @Override
    public synchronized void stopScan() {
        LogUtility_mtk.myLogDebug(TAG, "stopScan()");

        if (mDecodeLibrary != null) {
            stopScanning(mDecodeLibrary);
        } else {
            LogUtility_mtk.myLogDebug(TAG, "mDecodeLibrary == null!");
        }
        isIdle.set(true);
    }

    class TimeoutCallBack implements DecoderLibrary.DecodeLibraryTimeoutCallBack {
        /**
         * A timeout marks the decoder idle, then reports result code 0 with the elapsed time, so
         * the listener may start the next scan.
         */
        public void timeoutCallBack() {
            CoAsia2DSoftDecoder_mtk.this.isIdle.set(true);
            LogUtility_mtk.myLogDebug(TAG, "timeoutCallBack()");

            if (scanCallbackListener != null) {
                int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                LogUtility_mtk.myLogDebug(TAG, "decodeTime = " + decodeTime);

                BarcodeEntity barCodeEntity = new BarcodeEntity(0, decodeTime);
                scanCallbackListener.onDecodeComplete(barCodeEntity);

            } else {
                LogUtility_mtk.myLogDebug(TAG, "scanCallbackListener == null");
            }
        }
    }

    class CallBack implements DecoderLibrary.DecoderLibraryCallBack {
        /**
         * Only the first entry of the list is used; a null list is reported as result code -2.
         */
        public void receivedDecodedData(ArrayList<SymbologyData> info) {
            LogUtility_mtk.myLogDebug(TAG, "receivedDecodedData()");

            SymbologyData symbologyData = (SymbologyData) null;
            if (info != null) {
                symbologyData = (SymbologyData) info.get(0);
            }

            // Idle is restored before the listener runs, so a startScan made from within the
            // listener is accepted.
            CoAsia2DSoftDecoder_mtk.this.isIdle.set(true);

            if (scanCallbackListener != null) {
                int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                LogUtility_mtk.myLogDebug(TAG, "decodeTime =" + decodeTime);

                if (null != symbologyData) {
                    if (LogUtility_mtk.isDebug()) {
                        LogUtility_mtk.myLogDebug(TAG, "decode success symbologyData.getDecodeTime()=" + symbologyData.getDecodeTime());
                        LogUtility_mtk.myLogDebug(TAG, "decode success symbologyData.getByteCount()=" + symbologyData.getByteCount());
                        LogUtility_mtk.myLogDebug(TAG, "decode success symbologyData.getCode()=" + symbologyData.getCode());
                        LogUtility_mtk.myLogDebug(TAG, "decode success symbologyData.getName()=" + symbologyData.getName());
                        LogUtility_mtk.myLogDebug(TAG, "decode success symbologyData.getData()=" + symbologyData.getData());
                    }

                    if (scanLed != null) {
                        scanLed.blink();
                    }

                    // Copied so the entity holds its own array rather than the library's.
                    byte[] bytes = Arrays.copyOf(symbologyData.getBytes(), symbologyData.getBytes().length);


                Log.v("hqs_coa", symbologyData.getBytes().length+"-----symbologyData.getBytes().length");
                Log.v("hqs_coa", symbologyData.getCode()+"-----symbologyData.getCode()");





                    BarcodeEntity barcodeEntity = new BarcodeEntity();
                    barcodeEntity.setBarcodeBytesData(bytes);
                    // Decoded with the platform default charset over the whole copied array.
                    barcodeEntity.setBarcodeData(new String(bytes, 0, bytes.length));
                    barcodeEntity.setDecodeTime(decodeTime);
                    barcodeEntity.setBarcodeName(symbologyData.getName());
                    barcodeEntity.setResultCode(1);
                    barcodeEntity.setBarcodeSymbology(symbologyData.getCode());
                    scanCallbackListener.onDecodeComplete(barcodeEntity);

                } else {
                    LogUtility_mtk.myLogDebug(TAG, "decode fail  symbologyData==null ");
                    BarcodeEntity barCodeEntity = new BarcodeEntity(-2, decodeTime);
                    scanCallbackListener.onDecodeComplete(barCodeEntity);
                }


            } else {
                LogUtility_mtk.myLogDebug(TAG, "scanCallbackListener == null");
            }
        }
    }

}
