/*
 * Adapts a software barcode decode engine to the BarcodeDecoder interface as a lazily created
 * singleton. open() initializes ServiceTools in an app-private directory, registers a
 * ScanningCallback with SoftEngine and prepares the scan LED. startScan() and stopScan() drive
 * ServiceTools, and close() tears it down again. The engine reports each outcome through
 * ScanningCallback, which splits a successful buffer into an AIM id and barcode bytes and posts a
 * Message to a main-looper Handler; the Handler turns every message code into a BarcodeEntity for
 * the registered DecodeCallback. Parameter, symbology-list and firmware calls pass straight
 * through to SoftEngine or ServiceTools.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dawn.decoderapijni.ServiceTools;
import com.dawn.decoderapijni.SoftEngine;
import com.dawn.decoderapijni.bean.AttrHelpBean;
import com.dawn.decoderapijni.bean.CodeEnableBean;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeSymbolUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.barcode.symbol.DlBarcodeSymbol_mtk;
import com.rscja.team.mtk.scanner.led.ScanLedManage_mtk;
import com.rscja.team.mtk.scanner.led.ScanLed_mtk;
import com.rscja.team.mtk.utility.LogUtility_mtk;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DL2DSoftDecoder_mtk extends BarcodeDecoder {
    private String TAG = "DL2DSoftDecoder";
    /**
     * Single shared instance, created on the first getInstance() call.
     */
    private static DL2DSoftDecoder_mtk dl2DSoftDecoder = null;
    /**
     * Receives every BarcodeEntity built by the handler; while it is null, results are dropped.
     */
    private DecodeCallback scanCallbackListener = null;
    /**
     * Set true once startScan() succeeds and cleared by stopScan(), close() and every engine
     * callback, so it is true only while a started scan has not yet reported back.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(false);
    /**
     * Reset by each startScan(); the callback subtracts it from the current time to give
     * decodeTime, so a result arriving before any startScan() is timed from object creation.
     */
    private long decodeStartTime = System.currentTimeMillis();
    /**
     * Looked up on the first open() and kept across close(), so a later open() re-initializes the
     * same LED object.
     */
    private ScanLed_mtk scanLed = null;

    private DL2DSoftDecoder_mtk() {

    }


    /**
     * Checks for null once without a lock and again inside a lock on the class, so concurrent
     * first calls create only one instance.
     */
    public static DL2DSoftDecoder_mtk getInstance() {
        if (dl2DSoftDecoder == null) {
            synchronized (DL2DSoftDecoder_mtk.class) {
                if (dl2DSoftDecoder == null) {
                    dl2DSoftDecoder = new DL2DSoftDecoder_mtk();
                }
            }
        }
        return dl2DSoftDecoder;
    }

    /**
     * Bound to the main looper, so onDecodeComplete always runs on the main thread whichever
     * thread posted the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the outcome: 1 carries a decoded barcode with resultCode 1, 2 gives
            // resultCode -1, 4 gives resultCode 0, and 0, 3, 5, 6 and any other code give
            // resultCode -2; every non-success entity gets msg.what as its errCode.
            switch (msg.what) {

                case 1:
                    byte[] data = msg.getData().getByteArray("msgBytes");
                    String aimId = msg.getData().getString("aimId");
                    int decodeTime = msg.getData().getInt("decodeTime");
                    // Decodes with the platform default charset; the raw bytes are passed on as
                    // well for callers that need another encoding.
                    String strData = new String(data);
                    LogUtility_mtk.myLogDebug(TAG, "aimId:" + aimId + " data:" + strData);
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setResultCode(1);
                        barcodeEntity.setBarcodeData(strData);
                        barcodeEntity.setBarcodeBytesData(data);
                        // Maps the AIM id to a symbology id, then that id to a display name.
                        barcodeEntity.setBarcodeSymbology(DlBarcodeSymbol_mtk.getInstance().getSymbolIdByAIM(aimId));
                        barcodeEntity.setBarcodeName(BarcodeSymbolUtility.getInstance().getBarcodeName(barcodeEntity.getBarcodeSymbology()));
                        barcodeEntity.setAimId(aimId);
                        barcodeEntity.setDecodeTime(decodeTime);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;

                case 3:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(3);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;


                case 2:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(2);
                        barcodeEntity.setResultCode(-1);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;

                case 0:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(0);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;

                case 4:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(4);
                        barcodeEntity.setResultCode(0);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;

                case 5:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(5);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 6:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(6);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;

                // Reached by the -1 and 7 codes sent from ScanningCallback, e.g. a non-barcode
                // engine event arrives as errCode -1 with resultCode -2.
                default:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(msg.what);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
            }
        }
    };

    /**
     * Posts an error code to the handler; the text is logged and bundled, but handleMessage builds
     * the entity from the code alone.
     */
    private void sendMsg(String msg, int what) {
        LogUtility_mtk.myLogDebug(TAG, "sendMsg  data=" + msg);
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("msg_str", msg);
        message.setData(bundle);
        message.what = what;
        this.handler.sendMessage(message);
    }


    public String ScanGet(String Id, String Param1) {
        LogUtility_mtk.myLogDebug(TAG, "ScanGet  Id=" + Id + "  Param1=" + Param1);
        return SoftEngine.getInstance().ScanGet(Id, Param1);
    }

    /**
     * Success means the engine returned zero or more, e.g. 0 gives true and -1 gives false.
     */
    public boolean ScanSet(String Id, String Param1, String Param2) {
        LogUtility_mtk.myLogDebug(TAG, "ScanSet  Id=" + Id + "  Param1=" + Param1 + "  Param2=" + Param2);
        return 0 <= SoftEngine.getInstance().ScanSet(Id, Param1, Param2);
    }

    @Override
    public void close() {
        LogUtility_mtk.myLogDebug(TAG, "close()");
        // Stops the engine service, then clears the open and scanning flags so scanEnable() and
        // scanDisable() refuse to run until open() is called again.
        ServiceTools.getInstance().deInit();
        setOpen(false);
        isIdle.set(false);
        if (scanLed != null) {
            scanLed.free();
        }
    }

    public List<CodeEnableBean> get1DCodeEnableList() {
        return ServiceTools.getInstance().get1DCodeEnableList();
    }

    public List<CodeEnableBean> get2DCodeEnableList() {
        return ServiceTools.getInstance().get2DCodeEnableList();
    }

    public List<AttrHelpBean> getAttrHelpsBeans(String id) {
        return ServiceTools.getInstance().getAttrHelpsBeans(id);
    }

    @Override
    public String getDecoderSVersionInfo() {
        LogUtility_mtk.myLogDebug(TAG, "getDecoderSVersionInfo()");
        return SoftEngine.getInstance().getDecodeVersion();
    }

    public List<CodeEnableBean> getOtherCodeEnableList() {
        return ServiceTools.getInstance().getOtherCodeEnableList();
    }

    @Override
    public boolean open(Context context) {
        // Uses an app-private directory, created if absent, as the engine's working path; mode 0
        // is Context.MODE_PRIVATE.
        String strPath = context.getDir("nlscan", 0).getAbsolutePath();
        ServiceTools.getInstance().startInit(strPath);
        LogUtility_mtk.myLogDebug(TAG, "open() result=true");
        // open() reports success unconditionally; this flag is what gates scanEnable() and
        // scanDisable().
        setOpen(true);
        // Registered on each open(), replacing any earlier callback object, so engine events reach
        // this instance's handler.
        SoftEngine.getInstance().setScanningCallback(new ScanningCallback());
        if (scanLed == null) {
            scanLed = ScanLedManage_mtk.getInstance().getScanLed();
        }
        if (scanLed != null) {
            scanLed.init(context);
        }
        return true;
    }

    public boolean scanDisable() {

        // Both this and scanEnable() return false without touching the engine until open() has set
        // the open flag.
        if (!isOpen()) {
            LogUtility_mtk.myLogInfo(TAG, "scanDisable()   isOpen()=false");
            return false;
        }

        LogUtility_mtk.myLogInfo(TAG, "scanDisable() begin ");
        boolean nRet = SoftEngine.getInstance().Close();
        LogUtility_mtk.myLogInfo(TAG, "scanDisable() end nRet: " + nRet);
        return nRet;
    }

    public boolean scanEnable() {
        if (!isOpen()) {
            LogUtility_mtk.myLogInfo(TAG, "scanEnable()   isOpen()=false");
            return false;
        }
        LogUtility_mtk.myLogInfo(TAG, "scanEnable() begin ");
        boolean nRet = SoftEngine.getInstance().Open();
        LogUtility_mtk.myLogInfo(TAG, "scanEnable() end reuslt: " + nRet);
        return nRet;
    }

    public boolean scanUpdate(byte[] data, int len) {
        int nResult = 0;
        LogUtility_mtk.myLogDebug(TAG, "scanUpdate()  data=" + len);
        LogUtility_mtk.myLogDebug(TAG, "scanUpdate() result=" + nResult);
        return true;
    }

    @Override
    public void setDecodeCallback(DecodeCallback scanCallbackListener) {
        this.scanCallbackListener = scanCallbackListener;
    }

    public void setFocusDecodeCalibration() {
        LogUtility_mtk.myLogDebug(TAG, "setFocusDecodeCalibration");
        SoftEngine.getInstance().setFocusDecodeCalibration();
    }

    public void setFocusDecodeEnable(boolean enable) {
        LogUtility_mtk.myLogDebug(TAG, "setFocusDecodeEnable =" + enable);
        // The engine takes an int flag: true becomes 1, false 0.
        SoftEngine.getInstance().setFocusDecodeEnable(enable ? 1 : 0);
    }


    @Override
    public void setTimeOut(int timeOut) {
        LogUtility_mtk.myLogDebug(TAG, "setTimeOut()  timeOut=" + timeOut);
        // Converts seconds to the engine's milliseconds, e.g. 5 becomes 5000.
        SoftEngine.getInstance().setScanTimeout(timeOut * 1000);
    }

    @Override
    public boolean startScan() {

        // A scan still in progress is only logged; the new start request is still sent to the
        // engine.
        if (isIdle.get()) {
            LogUtility_mtk.myLogDebug(TAG, "startScan()  还在扫描中");
        }
        // Taken before the start request so decodeTime includes the engine's start-up time.
        decodeStartTime = System.currentTimeMillis();

        boolean result = ServiceTools.getInstance().startScan();
        LogUtility_mtk.myLogDebug(TAG, "startScan()  result=" + result);
        // The scanning flag is set only when the engine accepted the start.
        if (result) {
            isIdle.set(true);
        }

        return result;
    }

    @Override
    public void stopScan() {
        LogUtility_mtk.myLogDebug(TAG, "stopScan()");
        ServiceTools.getInstance().stopScan();
        isIdle.set(false);
    }

    public boolean updateFirmware(String Path) {
        LogUtility_mtk.myLogDebug(TAG, "updateFirmware()  Path=" + Path);
        return ServiceTools.getInstance().updateFirmware(Path);
    }

    /**
     * Does no listener work itself; every outcome is posted to the handler, so the listener runs
     * on the main thread.
     */
    private class ScanningCallback implements SoftEngine.ScanningCallback {
        @Override
        public int onScanningCallback(int eventCode, int encode_type, byte[] data, int len) {
            LogUtility_mtk.myLogDebug(TAG, "onScanningCallback  eventCode=" + eventCode + "  length=" + len);
            // Any event, success or not, ends the current scan as far as the scanning flag is
            // concerned.
            isIdle.set(false);
            // Only event code 1 carries a decoded barcode; any other code is forwarded as message
            // -1, which the handler reports as errCode -1.
            if (eventCode == 1) {
                if (data == null) {
                    sendMsg("onScanningCallback data==null ", 7);
                } else if (data.length < len || data.length < 129) {
                    sendMsg("onScanningCallback 数据长度不够 ", 7);
                } else {
                    // the first 128 bytes hold the zero-terminated AIM id, the barcode data follows
                    int aimIdIndex = 0;
                    // Advances to the first zero byte to find where the AIM id ends.
                    while (data[aimIdIndex] != 0) {
                        aimIdIndex++;
                    }
                    if (scanLed != null) {
                        scanLed.blink();
                    }
                    // E.g. a start at 1000 ms and a result at 1250 ms gives 250 ms, narrowed to
                    // int for the bundle.
                    long decodeTime = System.currentTimeMillis() - decodeStartTime;
                    String aimID = new String(data, 0, aimIdIndex);
                    // Keeps bytes 128 up to len, e.g. len 140 yields 12 barcode bytes; bytes past
                    // len in a larger buffer are ignored.
                    byte[] keData = Arrays.copyOfRange(data, 128, len);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("decodeTime", (int) decodeTime);
                    bundle.putString("aimId", aimID);
                    bundle.putByteArray("msgBytes", keData);
                    msg.setData(bundle);
                    // Code 1 routes to the success branch of handleMessage.
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } else {
                sendMsg("onScanningCallback event code:" + eventCode, -1);
            }
            // The engine receives 0 whatever the outcome.
            return 0;
        }
    }


}
