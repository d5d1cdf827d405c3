/*
 * Adapts a camera-based decoding library to the BarcodeDecoder interface through one eagerly
 * created instance. open() gets the library's shared object, registers the result and timeout
 * callbacks, sets exposure, torch, camera and image saving, then starts the camera preview;
 * startScan() then only starts decoding. The isIdle flag is shared by the scan methods and both
 * inner callback classes: an accepted startScan clears it and records scanStartTime, and stopScan,
 * a result, a timeout or close sets it again. Results and timeouts become BarcodeEntity objects
 * passed to the registered DecodeCallback when one is set. A license helper, if the factory gives
 * one, is initialised on open, told of each decoded barcode and released on close.
 */
package com.rscja.team.qcom.decoder;

import android.content.Context;
import android.hardware.Camera;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.module.helper.HelperFactory;
import com.rscja.team.qcom.module.helper.LicenseHelper;
import com.rscja.team.qcom.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoAsia2DDecoder extends BarcodeDecoder {
    /**
     * Built at class load; since the constructor is private, the package-private getInstance() is
     * the only way to reach it.
     */
    private static CoAsia2DDecoder instance = new CoAsia2DDecoder();
    /**
     * Read by both inner callbacks on every event; while it is null, results and timeouts are only
     * logged.
     */
    BarcodeDecoder.DecodeCallback decodeCallback;
    Context context;
    private DecoderLibrary decodeLibrary;
    /**
     * True when no decode is running; startScan refuses to start a second decode while this is
     * false.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    String TAG = "CoAsia2DDecoder";
    /**
     * Start point for the decodeTime both callbacks report; reset by each accepted startScan.
     */
    private long scanStartTime = System.currentTimeMillis();
    /**
     * Created on the first open and kept after close, which only releases it, so a later open
     * calls init() again on the same object.
     */
    private LicenseHelper helper = null;


    private CoAsia2DDecoder() {
    }

    /**
     * Undoes open's work in reverse: decoding first, then the preview, then the camera itself.
     */
    private void closeCamera(DecoderLibrary decodeLibrary) {
        LogUtil.info(TAG, "closeCamera()");
        decodeLibrary.stopDecoding();
        decodeLibrary.stopCameraPreview();
        decodeLibrary.closeCamera();
    }

    /**
     * Runs in open() before the preview starts: auto exposure and torch on, camera chosen, image
     * saving off (type 0).
     */
    private void initConfig(DecoderLibrary decodeLibrary) {
        LogUtil.debug(TAG, "initConfig()");
        decodeLibrary.setAE(true);
        decodeLibrary.setTorch(true);
        settingCamera(decodeLibrary);
        savaImg(0, decodeLibrary);
    }

    /**
     * Maps 0 to 4 onto SaveMode values; any other number leaves the current mode unchanged.
     */
    private void savaImg(int savaImgType, DecoderLibrary decodeLibrary) {
        LogUtil.debug(TAG, "savaImg()  which=" + savaImgType);
        if (savaImgType == 0) {
            decodeLibrary.setSaveMode(SaveMode.NOTSAVE);
        } else if (savaImgType == 1) {
            decodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWLASTBMP);
        } else if (savaImgType == 2) {
            decodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSLASTBMP);
        } else if (savaImgType == 3) {
            decodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWALLBMP);
        } else if (savaImgType == 4) {
            decodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSALLBMP);
        }
    }

    private void settingCamera(DecoderLibrary mDecodeLibrary) {
        LogUtil.debug(TAG, "settingCamera()");
        int CameraID = 0;
        int cameraNumber = Camera.getNumberOfCameras();
        // Picks the highest of the first three camera indices present: 3 or more cameras give
        // Camera2, exactly 2 give Camera1, and 1 or 0 give Camera0.
        if (cameraNumber > 2) {
            CameraID = 2;
        } else if (cameraNumber > 1) {
            CameraID = 1;
        }
        LogUtil.debug(TAG, "CameraID =" + CameraID);
        if (CameraID == 0) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera0);
        } else if (CameraID == 1) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera1);
        } else if (CameraID == 2) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera2);
        }
    }

    /**
     * Only decoding stops here; the preview keeps running, so startScan can begin a new decode
     * without reopening the camera.
     */
    private void stopScanning(DecoderLibrary library) {
        LogUtil.debug(TAG, "stopScanning()");
        library.stopDecoding();
    }

    /**
     * 激活引擎
     *
     * @param context
     * @param code    授权码
     */
    public void activateLicense(Context context, String code) {
        LogUtil.debug(TAG, "activateLicense()");
        // A null or empty code skips engine init silently and reports nothing.
        if (code != null && code.length() > 0) {
            LogUtil.debug(TAG, "DecodeEngine.init()");
            DecodeEngine.init(context, code);
        }
    }

    @Override
    public synchronized void close() {
        LogUtil.info(TAG, "close()!");
        // decodeLibrary is not cleared after closeSharedObject, so a later open reuses this object
        // instead of asking for a new shared object.
        if (decodeLibrary != null) {
            stopScanning(decodeLibrary);
            closeCamera(decodeLibrary);
            LogUtil.info(TAG, "mDecodeLibrary.closeSharedObject()");
            decodeLibrary.closeSharedObject();
        } else {
            LogUtil.info(TAG, "mDecodeLibrary == null!");
        }
        if (helper != null) {
            helper.release();
        }
        // Resetting idle here stops a scan cut short by close from blocking startScan after the
        // next open.
        isIdle.set(true);
        setOpen(false);
    }

    /**
     * 获取所有已支持的码制
     *
     * @return 返回Symbology的setting选项数组
     */
    public SymbologySettingItem[] getCodeTypeList() {
        // Items are logged only when debug logging is on; the array is returned as the engine
        // gives it and may be null.
        SymbologySettingItem[] symbologySettingItemList = DecodeEngine.GetCodeTypeList();
        if (symbologySettingItemList != null && symbologySettingItemList.length > 0 && LogUtil.isDebugEnabled()) {
            int index = 0;
            for (SymbologySettingItem symbologySettingItem : symbologySettingItemList) {
                String CodeName = symbologySettingItem.getName();
                int CodeValue = symbologySettingItem.getValue();
                LogUtil.debug(TAG, "GetCodeTypeList()  " + (++index) + "  name=" + CodeName + "  value=" + CodeValue);
            }
        }

        return symbologySettingItemList;
    }

    @Override
    public synchronized boolean open(Context context) {
        // Repeat calls return true without touching the library again.
        if (isOpen()) {
            LogUtil.info(TAG, "open() 扫描头已经打开!");
            return true;
        }
        LogUtil.info(TAG, "open()!");
        this.context = context;
        if (decodeLibrary == null) {
            try {
                LogUtil.info(TAG, "DecoderLibrary.sharedObject()");
                decodeLibrary = DecoderLibrary.sharedObject(context);
            } catch (Exception e) {
                // The exception is only logged; a null decodeLibrary then makes open() return
                // false.
                LogUtil.error(TAG, "getDecoderLibrary ex=" + e.toString());
            }
        }
        if (decodeLibrary == null) {
            return false;
        }
        // Fresh callback objects are registered on every open and replace any earlier ones.
        decodeLibrary.setCallback(new ResultCallback());
        decodeLibrary.setTimeoutCallback(new TimeoutForwarder());
        initConfig(decodeLibrary);
        LogUtil.info(TAG, "startCameraPreview()");
        decodeLibrary.startCameraPreview();

        if (helper == null) {
            helper = HelperFactory.getInstance().createHelper();
        }
        if (helper != null) {
            helper.init(context);
        }
        setOpen(true);
        return true;
    }

    /**
     * 开启或者关闭自动曝光
     *
     * @param b true 开启自动曝光
     */
    public void setAE(boolean b) {
        // Needs a prior open(), since decodeLibrary is used without a null check.
        decodeLibrary.setAE(b);
    }

    /**
     * 开启或者关闭单一码制
     *
     * @param codeName 码制的name
     * @param status   开关值
     * @return true/false
     */
    public boolean setCodeTypeOnAndOff(String codeName, int status) {
        LogUtil.debug(TAG, "setCodeTypeOnAndOff() barcodeType=" + codeName + "  OnOff=" + status);
        // The status value is passed through unchanged, and the engine's boolean is returned as
        // is.
        boolean b = DecodeEngine.setCodeTypeOnAndOff(codeName, status);
        LogUtil.debug(TAG, "setCodeTypeOnAndOff() result=" + b);
        return b;
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeListener) {
        decodeCallback = decodeListener;
    }

    @Override
    public void setTimeOut(int second) {
        LogUtil.debug(TAG, "setTimeOut(timeOut=" + second + ")");
        // Before open() the timeout is only logged and dropped, so it has to be set after opening.
        if (decodeLibrary != null) {
            decodeLibrary.setScanTimeout(second);
        } else {
            LogUtil.debug(TAG, "mDecodeLibrary == null!");
        }
    }

    /**
     * 开启或者关闭补光灯
     *
     * @param b true 开启补光灯
     */
    public void setTorch(boolean b) {
        decodeLibrary.setTorch(b);
    }

    @Override
    public synchronized boolean startScan() {
        LogUtil.debug(TAG, "startScan()");
        if (decodeLibrary != null) {
            // isIdle and scanStartTime are set before startDecoding so that a callback firing
            // early sees the new start time and finds the scan running.
            if (isIdle.get()) {
                isIdle.set(false);
                scanStartTime = System.currentTimeMillis();
                LogUtil.debug(TAG, "mDecodeLibrary.startDecoding()");
                decodeLibrary.startDecoding();
                return true;
            } else {
                LogUtil.debug(TAG, "isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtil.debug(TAG, "mDecodeLibrary == null!");
        }
        return false;
    }

    @Override
    public synchronized void stopScan() {
        LogUtil.debug(TAG, "stopScan()");
        if (decodeLibrary != null) {
            stopScanning(decodeLibrary);
        } else {
            LogUtil.debug(TAG, "mDecodeLibrary == null!");
        }
        // Idle is set again even when there is no library, so the flag can't stay stuck after a
        // failed open.
        isIdle.set(true);
    }

    class TimeoutForwarder implements DecoderLibrary.DecodeLibraryTimeoutCallBack {
        @Override
        public void timeoutCallBack() {
            // Idle is set before the listener runs, so the listener may call startScan straight
            // away. Result code 0 carries only the elapsed time, e.g. a scan started at 1000 ms
            // that times out at 4000 ms reports 3000.
            isIdle.set(true);
            LogUtil.debug(TAG, "timeoutCallBack()");
            if (decodeCallback != null) {
                int decodeTime = (int) (System.currentTimeMillis() - scanStartTime);
                LogUtil.debug(TAG, "decodeTime = " + decodeTime);
                BarcodeEntity barcodeEntity = new BarcodeEntity(0, decodeTime);
                decodeCallback.onDecodeComplete(barcodeEntity);
            } else {
                LogUtil.debug(TAG, "scanCallbackListener == null");
            }
        }
    }

    class ResultCallback implements DecoderLibrary.DecoderLibraryCallBack {
        @Override
        public void receivedDecodedData(ArrayList<SymbologyData> symbologyDataList) {
            LogUtil.debug(TAG, "receivedDecodedData()");
            isIdle.set(true);
            if (decodeCallback != null) {
                int decodeTime = (int) (System.currentTimeMillis() - scanStartTime);
                LogUtil.debug(TAG, "decodeTime =" + decodeTime);
                // A null or empty list counts as a failed decode and yields result code -2 with
                // the elapsed time.
                if (symbologyDataList != null && symbologyDataList.size() > 0) {
                    // Each barcode in the list yields its own onDecodeComplete call and helper
                    // notification, all with the same decodeTime.
                    for (int i = 0; i < symbologyDataList.size(); i++) {
                        SymbologyData symbologyData = symbologyDataList.get(i);
                        if (LogUtil.isDebugEnabled()) {
                            LogUtil.debug(TAG, "decode success symbologyData.getDecodeTime()=" + symbologyData.getDecodeTime());
                            LogUtil.debug(TAG, "decode success symbologyData.getByteCount()=" + symbologyData.getByteCount());
                            LogUtil.debug(TAG, "decode success symbologyData.getCode()=" + symbologyData.getCode());
                            LogUtil.debug(TAG, "decode success symbologyData.getName()=" + symbologyData.getName());
                            LogUtil.debug(TAG, "decode success symbologyData.getData()=" + symbologyData.getData());
                        }
                        if (helper != null) {
                            helper.onDecodeSuccess();
                        }
                        // Trims the buffer to the reported count: if getBytes() returns 64 bytes
                        // and getByteCount() is 12, the entity gets the first 12; Arrays.copyOf
                        // pads with zeros if the count is larger.
                        byte[] bytes = Arrays.copyOf(symbologyData.getBytes(), symbologyData.getByteCount());
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setBarcodeBytesData(bytes);
                        // Text is built with the platform default charset; the raw bytes are kept
                        // alongside it.
                        barcodeEntity.setBarcodeData(new String(bytes, 0, bytes.length));
                        barcodeEntity.setDecodeTime(decodeTime);
                        barcodeEntity.setResultCode(1);
                        barcodeEntity.setBarcodeSymbology(symbologyData.getCode());
                        decodeCallback.onDecodeComplete(barcodeEntity);
                    }
                } else {
                    LogUtil.debug(TAG, "decode fail  symbologyData==null ");
                    BarcodeEntity barcodeEntity = new BarcodeEntity(-2, decodeTime);
                    decodeCallback.onDecodeComplete(barcodeEntity);
                }
            } else {
                LogUtil.debug(TAG, "scanCallbackListener == null");
            }
        }
    }

    /**
     * Package-private, so only this package can reach the decoder.
     */
    static CoAsia2DDecoder getInstance() {
        return instance;
    }
}
