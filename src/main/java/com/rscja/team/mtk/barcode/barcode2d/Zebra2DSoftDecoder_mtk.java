/*
 * Drives a Zebra 2D scan engine on MediaTek devices through one of two backends: on Android Q and
 * later a vendor IZebraScanner service, and below Q a BarCodeReader opened by index. A single
 * shared instance holds both handles. Most parameter and scan calls try the service first when it
 * is held, and fall back to the reader when it is not or when the call throws. Decode results from
 * either backend go into ZebraDecodeCallback, which turns status lengths into BarcodeEntity
 * results for the registered DecodeCallback. open must succeed before scanning. On the reader
 * path, isIdle gates scans, pictures, preview and video. The static initializer picks and loads
 * the native libraries before any of this runs.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.deviceapi.interfaces.IBarcodePhoto;
import com.rscja.deviceapi.interfaces.IBarcodePictureCallback;
import com.rscja.deviceapi.interfaces.IBarcodeVideoCallback;
import com.rscja.team.mtk.DeviceConfiguration_mtk;
import com.rscja.team.mtk.barcode.Barcode2DSHardwareInfo_mtk;
import com.rscja.team.mtk.scanner.led.ScanLedManage_mtk;
import com.rscja.team.mtk.scanner.led.ScanLed_mtk;
import com.rscja.team.mtk.utility.LogUtility_mtk;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import vendor.mediatek.hardware.zebra.V1_0.IZebraScanner;
import vendor.mediatek.hardware.zebra.V1_0.IZebraScannerCallback;
import vendor.mediatek.hardware.zebra.V1_0.TMsg;

public class Zebra2DSoftDecoder_mtk extends BarcodeDecoder implements IBarcodePhoto {
    private static String TAG = "Zebra2DDecoder";
    /**
     * Eagerly built singleton handed out by getInstance. Static initializers run in source order,
     * so this is assigned before the library-loading block at the end of the class runs.
     */
    private static Zebra2DSoftDecoder_mtk zBarcode = new Zebra2DSoftDecoder_mtk();
    private Context context;
    private BarCodeReader bcr = null;
    /**
     * Busy flag for the reader path. open sets it true, and startScan and takePicture clear it.
     * The decode and picture callbacks, stopScan and stopPreview set it true again. close leaves
     * it false, so reader operations are refused until the next open.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    /**
     * Client listener that receives BarcodeEntity results built in ZebraDecodeCallback. It may be
     * null, in which case results are only logged.
     */
    private DecodeCallback scanCallbackListener = null;
    private IBarcodePictureCallback pictureCallback = null;
    private IBarcodeVideoCallback videoCallback = null;
    private ZebraDecodeCallback zebraDecodeCallback = new ZebraDecodeCallback();
    private ZebraPictureCallback zebraPictureCallback = new ZebraPictureCallback();
    private ZebraVideoCallback zebraVideoCallback = new ZebraVideoCallback();
    /**
     * Set at each startScan on both paths and subtracted in onDecodeComplete to give decodeTime.
     * For example, a start at 1000 ms and a callback at 1350 ms report 350.
     */
    private long startTime = System.currentTimeMillis();
    private ScanLed_mtk scanLed = null;

    private Zebra2DSoftDecoder_mtk() {
    }

    static Zebra2DSoftDecoder_mtk getInstance() {
        return zBarcode;
    }

    /**
     * Probes readers from the highest index down to 0. Each one is opened, its preview-size-values
     * string is compared with a fixed reference list, and it is released again. The first reader
     * whose list matches gives the returned index, and -1 means none matched or no reader could be
     * counted. The first reference list is built only once. After a mismatch, setParams holds the
     * second list, so later readers are compared against that list first. For example, with 3
     * readers it tries 2, then 1, then 0.
     */
    private int getScannerIdFromCamera2(Context context) {

        int ret;
        int scannerId = -1;
        try {
            ret = BarCodeReader.getNumberOfReaders();
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }
        LogUtility_mtk.myLogDebug(TAG, "all bcr Number=" + ret);

        BarCodeReader bcr = null;

        BarCodeReader.Parameters setParams = null;
        BarCodeReader.Parameters getParams;

        int i;
        for (i = ret - 1; i > -1; i--) {
            try {
                bcr = BarCodeReader.open(i, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bcr != null) {
                if (setParams == null) {
                    setParams = bcr.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120");
                }

                getParams = bcr.getParameters();
                boolean paramsSame = setParams.get("preview-size-values").equals(getParams.get("preview-size-values"));

                if (!paramsSame) { //如果不一样，再试试另一组参数
                    setParams = bcr.getParametersFromString("preview-size-values=1360x960,1360x800,1280x960,1280x720,864x480,800x480,768x432,752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;preferred-preview-size-for-video=1360x960");
                    paramsSame = setParams.get("preview-size-values").equals(getParams.get("preview-size-values"));
                }

                // The probe reader is released before any decision so that the index is left free
                // for a later open.
                bcr.release();

                if (paramsSame) {
                    scannerId = i;
                    break;
                }
            }
        }


        LogUtility_mtk.myLogDebug(TAG, "scannerid=" + scannerId);
        return scannerId;
    }

    /**
     * True only on API level Q exactly, not on later levels.
     */
    private static boolean isAndroidQ() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q);
    }


    @Override
    public synchronized void close() {
        LogUtility_mtk.myLogInfo(TAG, "close()");
        if (mIZebraScanner != null) {
            try {
                mIZebraScanner.SDL_API_Close();
                mIZebraScanner.deinitNative();

                mIZebraScanner = null;
                isIdle.set(false);
                super.setOpen(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (bcr != null) {
            LogUtility_mtk.myLogInfo(TAG, "close() being");
            bcr.release();
            bcr = null;
            isIdle.set(false);
            super.setOpen(false);

            if (scanLed != null) {
                scanLed.free();
            }
            LogUtility_mtk.myLogInfo(TAG, "close() succ");
        } else {
            LogUtility_mtk.myLogInfo(TAG, "close bcr == null");
        }
    }

    /**
     * Reads a numeric parameter from the service when held. A RemoteException falls through to the
     * reader. Returns -1 when neither backend is available.
     */
    public int getNumParameter(int key) {
        LogUtility_mtk.myLogDebug(TAG, "getNumParameter  paramNum=" + key);

        if (mIZebraScanner != null) {
            try {
                int value = mIZebraScanner.SDL_API_GetNumParameter(key);
                return value;
            } catch (RemoteException e) {
            }
        }

        int value = -1;
        if (bcr != null) {
            value = bcr.getNumParameter(key);
            LogUtility_mtk.myLogDebug(TAG, "getNumParameter  value=" + value);
        }
        return value;
    }

    /**
     * String counterpart of getNumParameter. It returns "-1" when neither backend is held.
     */
    public String getStrParameter(int key) {
        LogUtility_mtk.myLogDebug(TAG, "getNumParameter  paramNum=" + key);
        if (mIZebraScanner != null) {
            try {
                return mIZebraScanner.SDL_API_GetStrParameter(key);
            } catch (RemoteException e) {
            }
        }

        String value = "-1";
        if (bcr != null) {
            value = bcr.getStrParameter(key);
            LogUtility_mtk.myLogDebug(TAG, "getNumParameter  value=" + value);
        }
        return value;
    }

    /**
     * Reads a string property from the service first, then from the reader. It returns "-1" only
     * when the service is not used and no reader is held.
     */
    public String getStrProperty(int value) {
        LogUtility_mtk.myLogDebug(TAG, "getStrProperty() propNum=" + value);
        if (mIZebraScanner != null) {
            try {
                String str = mIZebraScanner.SDL_API_GetStrProperty(value);
                return str;
            } catch (RemoteException e) {
            }
        }

        if (bcr == null) {
            return "-1";
        }
        String str = bcr.getStrProperty(value);
        return str;
    }

    @Override
    public synchronized boolean open(Context context) {
        Log.e(TAG, "---------open----------isOpen =" + isOpen());
        if (isOpen()) {
            LogUtility_mtk.myLogInfo(TAG, "open() 扫描头已经打开!");
            return true;
        }
        LogUtility_mtk.myLogInfo(TAG, "open()");
        if (context == null) {
            return false;
        }
        this.context = context;
        try {
            Log.e(TAG, "android version is " + Build.VERSION.SDK_INT);
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // This branch runs with a service handle already held. It always opens device
                    // 1 and treats a return of 1 as success, regardless of the API level.
                    if (mIZebraScanner != null) {

                        int ret = mIZebraScanner.initNative();
                        if (ret != 0) {
                            Log.e(TAG, "iZebraScanner.initNative failed!");
                            mIZebraScanner = null;
                            return false;
                        }

                        ret = mIZebraScanner.SDL_API_Open(1);
                        if (ret == 1) {
                            Log.e(TAG, "Zebra2Dsoft open success!");
                            mIZebraScanner.setCallback(mIZebraScannerCallback);
                            mIZebraScanner.SDL_API_SetNumParameter(764, 5);
                            mIZebraScanner.SDL_API_SetNumParameter(765, 0);
                            mIZebraScanner.SDL_API_SetNumParameter(138, 0);
                            mIZebraScanner.SDL_API_SetNumParameter(136, 50);
                            if (scanLed == null) {
                                scanLed = ScanLedManage_mtk.getInstance().getScanLed();
                            }
                            if (scanLed != null) {
                                scanLed.init(context);
                            }
                            isIdle.set(true);
                            super.setOpen(true);
                            Log.e(TAG, " power on success!");
                            return true;
                        } else {
                            mIZebraScanner = null;
                            return false;
                        }

                    } else {
                        try {
                            // Fetches the service, retrying until it is available. After
                            // initNative returns 0, the device id to open depends on the level: 1
                            // on Q exactly and 0 above Q. Success means SDL_API_Open returns that
                            // same id. For example, on Q it passes 1 and needs 1 back.
                            mIZebraScanner = IZebraScanner.getService(true);
                            int ret = mIZebraScanner.initNative();
                            if (ret != 0) {
                                Log.e(TAG, "iZebraScanner.initNative failed!");
                                mIZebraScanner = null;
                                return false;
                            }
                            int dev = 0;
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                dev = 1;
                            }
                            Log.e(TAG, "Zebra2Dsoft cameraId = " + dev);
                            int device = mIZebraScanner.SDL_API_Open(dev);
                            Log.e(TAG, "Zebra2Dsoft open = " + device);
                            if (device == dev) {
                                Log.e(TAG, "Zebra2Dsoft open success!");
                                mIZebraScanner.setCallback(mIZebraScannerCallback);
                                mIZebraScanner.SDL_API_SetNumParameter(764, 5);
                                mIZebraScanner.SDL_API_SetNumParameter(765, 0);
                                mIZebraScanner.SDL_API_SetNumParameter(138, 0);
                                mIZebraScanner.SDL_API_SetNumParameter(136, 50);
                                if (scanLed == null) {
                                    scanLed = ScanLedManage_mtk.getInstance().getScanLed();
                                }
                                if (scanLed != null) {
                                    scanLed.init(context);
                                }
                                isIdle.set(true);
                                super.setOpen(true);
                                Log.e(TAG, "power on success!");
                                return true;
                            } else {
                                Log.e(TAG, "Zebra2Dsoft open failed!");
                                mIZebraScanner = null;
                                return false;

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "---------open----------" + e);
                            mIZebraScanner = null;
                        }
                    }
                } else {
                    int all_bcr_num = BarCodeReader.getNumberOfReaders();

                    LogUtility_mtk.myLogInfo(TAG, "[open] all bcr Number=" + all_bcr_num);

                    // Picks the reader index from the count. With 3 or more it opens index 2, with
                    // 2 it opens 1, with 1 it opens 0, and with 0 bcr stays null, so open returns
                    // false below.
                    if (all_bcr_num > 2) {
                        bcr = BarCodeReader.open(2, context);
                    } else if (all_bcr_num > 1) {
                        bcr = BarCodeReader.open(1, context);
                    } else if (all_bcr_num == 1) {
                        bcr = BarCodeReader.open(0, context);
                    }
                }
            }
        } catch (Exception e) {
            LogUtility_mtk.myLogErr(TAG, "open() Exception=" + e.toString());
            return false;
        }

        if (bcr == null) {
            LogUtility_mtk.myLogInfo(TAG, "open() fail   bcr == null");
            return false;
        }

        // Reader setup after a successful open. It wires the decode callback, writes the same
        // three parameter values as the service path, sets display rotation to 180 degrees and
        // enables every symbology. It then marks the decoder idle and open.
        bcr.setDecodeCallback(zebraDecodeCallback);
        LogUtility_mtk.myLogInfo(TAG, "-open() succ");
        bcr.setParameter(765, 0);
        bcr.setParameter(138, 0);
        bcr.setParameter(136, 50);
        bcr.setDisplayOrientation(180);
        bcr.enableAllCodeTypes();
        if (scanLed == null) {
            scanLed = ScanLedManage_mtk.getInstance().getScanLed();
        }
        if (scanLed != null) {

            scanLed.init(context);
        }
        isIdle.set(true);
        super.setOpen(true);
        return true;
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        // Only stores the listener. It is read on each decode completion, so it can be swapped at
        // any time.
        this.scanCallbackListener = decodeCallback;
    }

    @Override
    public synchronized boolean setParameter(int key, int value) {
        LogUtility_mtk.myLogDebug(TAG, "setParameter  paramNum=" + key + "  paramVal=" + value);

        if (mIZebraScanner != null) {
            try {
                int ret = mIZebraScanner.SDL_API_SetNumParameter(key, value);
                if (ret != -1) {
                    return true;
                }
            } catch (RemoteException e) {
            }
        }

        if (bcr != null) {
            int res = bcr.setParameter(key, value);
            if (res == 0) {
                LogUtility_mtk.myLogDebug(TAG, "setParameter()  success");
                return true;
            } else {
                LogUtility_mtk.myLogDebug(TAG, "setParameter()  fail");
            }
        }
        return false;
    }


    @Override
    public void setPreviewDisplay(Surface surface) {

        if (bcr != null) {
            if (isIdle.get()) {
                bcr.setPreviewDisplay2(surface);
            } else {
                LogUtility_mtk.myLogDebug(TAG, "setPreviewDisplay()  isIdle.get()==false");
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "setPreviewDisplay()  bcr ==null");
        }
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility_mtk.myLogDebug(TAG, "setTimeOut() timeOut= " + timeOut);
        // Accepts whole seconds from 1 to 10 and stores them in tenths, e.g. 3 -> 30. On the bcr
        // path this only takes effect when idle.
        if (timeOut < 1 || timeOut > 10)
            throw new IllegalArgumentException("invalid argument!");

        // The service path writes the value and returns without checking the result and without
        // the isIdle check. A RemoteException falls through to the reader.
        if (mIZebraScanner != null) {
            try {
                mIZebraScanner.SDL_API_SetNumParameter(136, timeOut * 10);
                return;
            } catch (RemoteException e) {
            }
        }

        if (bcr != null) {
            if (isIdle.get()) {
                int value = timeOut * 10;
                bcr.setParameter(136, value);
            }
        }
    }

    /**
     * Starts hands-free decoding with a different argument per backend: 6 on the service, where
     * any non-negative return is success, and 7 on the reader, where only 0 is.
     */
    public boolean startHandsFree() {
        LogUtility_mtk.myLogDebug(TAG, "startHandsFree()");

        if (mIZebraScanner != null) {
            try {
                int ret = mIZebraScanner.SDL_API_StartHandsfreeDecode(6);
                return ret >= 0 ? true : false;
            } catch (RemoteException e) {
            }
        }


        if (bcr != null) {

            int ret = bcr.startHandsFreeDecode(7);
            LogUtility_mtk.myLogDebug(TAG, "startHandsFree ret= " + ret);

            if (ret == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startPreview() {
        if (bcr != null) {
            if (isIdle.get()) {
                bcr.startPreview();
            } else {
                LogUtility_mtk.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "stopPreview()  bcr ==null");
        }
    }

    @Override
    public synchronized boolean startScan() {
        LogUtility_mtk.myLogInfo(TAG, "-startScan()");

        // The service path ignores isIdle and does not set it. Any exception, not only
        // RemoteException, falls through to the reader.
        if (mIZebraScanner != null) {
            try {
                startTime = System.currentTimeMillis();
                mIZebraScanner.SDL_API_StartDecode();
                return true;
            } catch (Exception e) {
            }
        }


        if (bcr != null) {

            // isIdle is cleared before startDecode so that a second startScan is refused while
            // decoding. It is restored if startDecode returns non-zero, because no completion
            // callback will arrive in that case.
            if (isIdle.get()) {
                isIdle.set(false);
                LogUtility_mtk.myLogDebug(TAG, "moto scan()");
                startTime = System.currentTimeMillis();
                int reuslt = bcr.startDecode();
                LogUtility_mtk.myLogInfo(TAG, "startScan()  reuslt=" + reuslt);
                if (reuslt == 0) {
                    return true;
                } else {
                    LogUtility_mtk.myLogDebug(TAG, "moto scan() fail");
                    isIdle.set(true);
                }
            } else {
                LogUtility_mtk.myLogInfo(TAG, "startScan()  isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtility_mtk.myLogInfo(TAG, "startScan()  bcr==null");
        }
        return false;
    }

    @Override
    public void startVideo(IBarcodeVideoCallback videoCallback) {
        if (bcr != null) {
            if (isIdle.get()) {
                this.videoCallback = videoCallback;
                bcr.startVideoCapture(zebraVideoCallback);
            } else {
                LogUtility_mtk.myLogDebug(TAG, "startVideo()  isIdle.get()==false");
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "startVideo()  bcr ==null");
        }
    }

    /**
     * Writes 0 to parameter 138, the same value open sets, and returns whether the backend
     * accepted it. The service accepts any non-negative result, and the reader only 0.
     */
    public boolean stopHandsFree() {
        LogUtility_mtk.myLogDebug(TAG, "stopHandsFree()");

        if (mIZebraScanner != null) {
            try {
                int ret = mIZebraScanner.SDL_API_SetNumParameter(138, 0);
                return ret >= 0 ? true : false;
            } catch (RemoteException e) {
            }
        }
        if (bcr == null) {
            return false;
        }
        int ret = bcr.setParameter(138, 0);
        LogUtility_mtk.myLogDebug(TAG, "stopHandsFree ret= " + ret);
        return ret == 0;
    }

    @Override
    public void stopPreview() {
        if (bcr != null) {
            if (isIdle.get()) {
                bcr.stopPreview();
            } else {
                LogUtility_mtk.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "stopPreview()  bcr ==null");
        }
        isIdle.set(true);
    }

    @Override
    public synchronized void stopScan() {
        LogUtility_mtk.myLogInfo(TAG, "stopScan()");

        if (mIZebraScanner != null) {
            try {
                mIZebraScanner.SDL_API_StopDecode();
                return;
            } catch (Exception e) {
            }
        }

        if (bcr != null) {
            LogUtility_mtk.myLogDebug(TAG, "bcr.stopDecode()");
            bcr.stopDecode();
            isIdle.set(true);
        } else {
            LogUtility_mtk.myLogInfo(TAG, "stopScan()  bcr==null");
        }
    }

    @Override
    public void takePicture(IBarcodePictureCallback pictureCallback) {
        if (bcr != null) {
            if (isIdle.get()) {
                isIdle.set(false);
                this.pictureCallback = pictureCallback;
                bcr.takePicture(zebraPictureCallback);
            } else {
                LogUtility_mtk.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtility_mtk.myLogDebug(TAG, "takePicture()  bcr ==null");
        }
    }

    /**
     * String-valued counterpart of the numeric setParameter, with the same success rules: not -1
     * on the service, 0 on the reader.
     */
    public boolean setParameter(int key, String value) {
        LogUtility_mtk.myLogDebug(TAG, "setParameter  paramNum=" + key + "  paramVal=" + value);

        if (mIZebraScanner != null) {
            try {
                int ret = mIZebraScanner.SDL_API_SetStrParameter(key, value);
                if (ret != -1) {
                    return true;
                }
            } catch (RemoteException e) {
            }
        }

        if (bcr != null) {
            int res = bcr.setParameter(key, value);
            if (res == 0) {
                LogUtility_mtk.myLogDebug(TAG, "setParameter()  success");
                return true;
            } else {
                LogUtility_mtk.myLogDebug(TAG, "setParameter()  fail");
            }
        }
        return false;
    }


    /**
     * Dispatches service notifications by message type. Cancel and timeout messages reuse
     * ZebraDecodeCallback with lengths -1 and 0, giving BarcodeEntity results -1 and 0. Decoded
     * data is passed on with uEventType as symbology and uMsgLenth as length. Unknown message
     * types stop decoding.
     */
    public void handlerMsg(TMsg msg) throws RemoteException {
        Log.e(TAG, "handlerMsg:" + msg.uMsgType);

        switch (msg.uMsgType) {
            case 1024: { // BCRDR_MSG_DEC_COUNT
                // uEventType == multi decode 次数
                int count = msg.uEventType;
                Log.e(TAG, "BCRDR_MSG_DEC_COUNT: " + count);
            }
            break;
            case 1048576: { // 扫描头事件
                switch (msg.uEventType) {
                    case 6:
                        Log.e(TAG, "Motion detect!\r\n");
                        break;

                    case 7:
                        Log.e(TAG, "Scan Reset!\r\n");
                        if (mIZebraScanner != null) {
                            mIZebraScanner.SDL_API_StopDecode();
                        }
                        break;

                    case 5:
                        Log.e(TAG, "Scan Mode Changed!\r\n");
                        break;

                    default:
                        Log.e(TAG, "unknown event: " + msg.uEventType);
                        break;
                }
            }
            break;
            case 262144: { // BCRDR_MSG_DECODE_CANCELED
                Log.e(TAG, "handlerMsg---------BCRDR_MSG_DECODE_CANCELED----zebraDecodeCallbackc=" + zebraDecodeCallback);

                if (zebraDecodeCallback != null)
                    zebraDecodeCallback.onDecodeComplete(-1, -1, null, null);
            }
            break;
            case 131072: { // 解码超时
                Log.e(TAG, "Decode Timeout!\n");
                if (mIZebraScanner != null) {
                    mIZebraScanner.SDL_API_StopDecode();
                }

                if (zebraDecodeCallback != null)
                    zebraDecodeCallback.onDecodeComplete(-1, 0, null, null);
            }
            break;

            case 65536: { // 解码数据
                // Copies uMsgLenth entries out of the message's byte list into an array. The UTF-8
                // string built here is used only for the log. The raw bytes go to the callback.
                byte[] bMsg = new byte[msg.uMsgLenth];

                try {
                    for (int i = 0; i < msg.uMsgLenth; i++) {
                        bMsg[i] = (Byte) msg.ucBarCodeData.get(i);
                    }
                    String result = new String(bMsg, 0, msg.uMsgLenth, "UTF-8");
                    Log.e(TAG, "-handlerMsg---data = " + result);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (zebraDecodeCallback != null) {
                    zebraDecodeCallback.onDecodeComplete(msg.uEventType, msg.uMsgLenth, bMsg, null);
                }

            }
            break;
            default: {
                // 其他消息：停止解码
                Log.e(TAG, "Event ID: " + msg.uMsgType + "," + msg.uEventType);
                if (mIZebraScanner != null) {
                    mIZebraScanner.SDL_API_StopDecode();
                }
            }
            break;
        }

    }

    /**
     * Single completion path for both backends. It maps length to a result: above 0 is success
     * with result code 1, 0 is result 0, -1 is result -1, and -3 is only logged. Any other value
     * gives -2. isIdle is always reset first, even when there is no listener.
     */
    private class ZebraDecodeCallback implements BarCodeReader.DecodeCallback {

        @Override
        public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader bcr) {
            Log.e(TAG, "ZebraDecodeCallback-----onDecodeComplete---length =" + length + ",symbology=" + symbology);
            LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete()");
            isIdle.set(true);
            if (length == -3) { // DECODE_STATUS_MULTI_DEC_COUNT
                LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
            } else if (scanCallbackListener != null) {
                BarcodeEntity barcodeEntity;
                int decodeTime = (int) (System.currentTimeMillis() - startTime);
                if (length > 0) {
                    // The data buffer may be longer than length, so only the first length bytes
                    // are kept. For example, length 5 with a 64-byte buffer yields a 5-byte
                    // payload.
                    byte[] temp = Arrays.copyOf(data, length);
                    if (LogUtility_mtk.isDebug()) {
                        LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete success decodeTime=" + decodeTime
                                + " symbology=" + symbology);
                        LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete success barcodeData="
                                + new String(temp));
                    }
                    if (scanLed != null) {
                        // The LED blinks only on a successful decode, never on timeout, cancel or
                        // failure.
                        scanLed.blink();
                    }

                    barcodeEntity = new BarcodeEntity();
                    barcodeEntity.setBarcodeBytesData(temp);
                    barcodeEntity.setBarcodeData(new String(temp, 0, temp.length));
                    barcodeEntity.setDecodeTime(decodeTime);
                    barcodeEntity.setResultCode(1);
                    barcodeEntity.setBarcodeSymbology(symbology);
                    scanCallbackListener.onDecodeComplete(barcodeEntity);
                } else {
                    if (length == 0) {
                        LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete timeout decodeTime=" + decodeTime + " symbology=" + symbology);

                        barcodeEntity = new BarcodeEntity(0, decodeTime);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    } else if (length == -1) {

                        LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete cancel decodeTime=" + decodeTime + " symbology=" + symbology);

                        barcodeEntity = new BarcodeEntity(-1, decodeTime);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    } else {
                        LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete faile decodeTime=" + decodeTime + " symbology=" + symbology);

                        barcodeEntity = new BarcodeEntity(-2, decodeTime);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                }
            } else {
                LogUtility_mtk.myLogDebug(TAG, "onDecodeComplete == null");
            }
        }

        @Override
        public void onEvent(int eventType, int eventValue, byte data[], BarCodeReader bcr) {
        }
    }

    /**
     * Clears the busy flag set by takePicture before passing the image to the client callback, if
     * one is stored.
     */
    class ZebraPictureCallback implements BarCodeReader.PictureCallback {
        @Override
        public void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader bcr) {
            LogUtility_mtk.myLogDebug(TAG, "onPictureTaken()  format =" + format);
            isIdle.set(true);

            if (pictureCallback != null)
                pictureCallback.onPictureTaken(format, width, height, data);
        }
    }

    /**
     * Forwards each frame to the client callback stored by startVideo. It leaves isIdle untouched.
     */
    class ZebraVideoCallback implements BarCodeReader.VideoCallback {
        @Override
        public void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader bcr) {
            LogUtility_mtk.myLogDebug(TAG, "onVideoFrame()  format =" + format);
            if (videoCallback != null)
                videoCallback.onVideoFrame(format, width, height, data);
        }
    }

    /**
     * Registered with the service in open. Every service notification goes through handlerMsg on
     * the thread that delivers it.
     */
    private IZebraScannerCallback mIZebraScannerCallback = new IZebraScannerCallback.Stub(){

        @Override
        public void onNotify(TMsg msg) throws RemoteException {
            Log.e(TAG, "-------onNotify----------");
            handlerMsg(msg);
        }
    };

    /**
     * Non-null only while the service backend is active. Each method checks it before falling back
     * to bcr, so the two backends are not expected to be held together.
     */
    private IZebraScanner mIZebraScanner = null;

    static {
           // Native loading only happens when the device configuration flag is set. The hardware
           // type chooses between the SE4850 libraries and the default pair. The API level then
           // chooses the reader library: barcodereader80 from O upward, barcodereader70 from N,
           // and barcodereader44 below that. Both of the first two branches load the same library,
           // so levels 26 and above end up with barcodereader80.
           if (DeviceConfiguration_mtk.isLoadLibrary){
               LogUtility_mtk.myLogInfo(TAG, "IAL  library");
               if ("SE4850".equals(Barcode2DSHardwareInfo_mtk.getCurrentHardwareType())) {
                   android.util.Log.d(TAG, "2D------------- library  IAL4850 being");
                   System.loadLibrary("IAL4850");
                   System.loadLibrary("SDL4850");
               } else {
                   System.loadLibrary("IAL");
                   System.loadLibrary("SDL");
               }
               int version = Build.VERSION.SDK_INT;
               if (version >= 28) {
                   LogUtility_mtk.myLogInfo(TAG, "2D------------- library  barcodereader80 being");
                   System.loadLibrary("barcodereader80");
                   LogUtility_mtk.myLogInfo(TAG, "2D------------- library  barcodereader80 end");
               } else if (version >= Build.VERSION_CODES.O) {
                   System.loadLibrary("barcodereader80");
               } else if (version >= Build.VERSION_CODES.N) {
                   System.loadLibrary("barcodereader70");
               } else {
                   System.loadLibrary("barcodereader44");
               }
           } else {
               LogUtility_mtk.myLogInfo(TAG, "不加载so");
           }
    }
}
