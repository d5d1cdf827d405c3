/*
 * Adapts a decoder supplied by a factory to the BarcodeDecoder contract as a lazily created
 * singleton. On API 30 and above, open sets a system property, then opens the shared decoder and
 * readies the scan LED; close frees the LED, closes the decoder and clears the property. Scan,
 * timeout and parameter calls are passed straight to the decoder, logging and returning false or
 * -1 when it is null. Decode results reach the caller through one inner adapter, which blinks the
 * LED on success and turns each SymbologyInfo into a BarcodeEntity for the registered listener.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.cwq.decodeapi.Decoder;
import com.rscja.cwq.decodeapi.DecoderFactory;
import com.rscja.cwq.decodeapi.SymbologyInfo;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.scanner.led.ScanLedManage_mtk;
import com.rscja.team.mtk.scanner.led.ScanLed_mtk;

public class CW2DSoftDecoder_mtk extends BarcodeDecoder {
    private static CW2DSoftDecoder_mtk cw2DSoftDecoder;

    private BarcodeDecoder.DecodeCallback scanCallbackListener;
    /**
     * Static and filled in by getInstance the first time the factory returns a non-null decoder;
     * close does not clear it, so a later open reuses the same object.
     */
    private static Decoder decoder;
    private static String TAG = "CW2DSoftDecoder";
    private ScanLed_mtk scanLed = null;

    private CW2DSoftDecoder_mtk() {
        scanCallbackListener = null;
    }

    /**
     * The decoder is fetched before the instance check, so if the factory returned null earlier it
     * is asked again on the next call; the instance itself uses double-checked locking on the
     * class.
     */
    public static CW2DSoftDecoder_mtk getInstance() {
        if(decoder == null){
            decoder = DecoderFactory.getInstance().getBarcodeDecoder();
        }

        if (cw2DSoftDecoder == null ) {
            synchronized (CW2DSoftDecoder_mtk.class){
                if (cw2DSoftDecoder == null ) {
                    cw2DSoftDecoder = new CW2DSoftDecoder_mtk();
                }
            }
        }
        return cw2DSoftDecoder;
    }

    @Override
    public synchronized void close() {
        if (scanLed != null){
            scanLed.free();
        }
        if (decoder != null){
            decoder.close();
        }
        if (android.os.Build.VERSION.SDK_INT >= 30){
            SystemProperties.set("vendor.debug.feature.forceEnableIMGO", "0");
        }
    }

    public int getNumParameter(int paramNum) {
        if (decoder != null){
            return decoder.getNumParameter(paramNum);
        }else {
            Log.e(TAG, "getNumParameter: decoder==null");
        }
        return -1;
    }

    @Override
    public boolean isOpen() {
        return decoder.isOpen();
    }

    @Override
    public synchronized boolean open(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 30){
            SystemProperties.set("vendor.debug.feature.forceEnableIMGO", "1");
        }
        if (decoder.open(context)) {
            if (scanLed == null) {
                scanLed = ScanLedManage_mtk.getInstance().getScanLed();
            }
            if (scanLed != null) {
                scanLed.init(context);
            }
            return true;
        }
        return false;
    }

    @Override
    public void setDecodeCallback(BarcodeDecoder.DecodeCallback scanCallbackListener) {
        if (decoder != null){
            this.scanCallbackListener = scanCallbackListener;
            decoder.setDecodeCallback(decodeCallback);
        }else {
            Log.e(TAG, "setDecodeCallback: decoder==null");
        }
    }

    @Override
    public synchronized boolean setParameter(int paramNum, int paramVal) {
        if (decoder != null){
            boolean result = decoder.setParameter(paramNum, paramVal);
            Log.d(TAG, "setParameter: paramNum = " + paramNum + ", paramVal = " + paramVal + ", result = " + result);
            return result;
        }else {
            Log.e(TAG, "setParameter: decoder==null");
        }
        return false;
    }

    @Override
    public void setTimeOut(int timeOut) {
        if (decoder != null){
            decoder.setTimeOut(timeOut);
        }else {
            Log.e(TAG, "setTimeOut: decoder==null");
        }
    }

    public boolean startHandsFree() {
        if (decoder != null){
            return decoder.startHandsFree();
        }else {
            Log.e(TAG, "startHandsFree: decoder==null");
        }
        return false;
    }

    @Override
    public boolean startScan() {
        if (decoder != null){
            return decoder.startScan();
        }else {
            Log.e(TAG, "startScan: decoder==null");
        }
        return false;
    }

    public boolean stopHandsFree() {
        if (decoder != null){
            return decoder.stopHandsFree();
        }else {
            Log.e(TAG, "stopHandsFree: decoder==null");
        }
        return false;
    }

    @Override
    public void stopScan() {
        if (decoder != null){
            decoder.stopScan();
        }else {
            Log.e(TAG, "stopScan: decoder==null");
        }
    }

    /**
     * Created together with the instance, so it already exists when setDecodeCallback first
     * registers it.
     */
    private CW2DSoftDecoder_mtk.DecodeCallback decodeCallback = new CW2DSoftDecoder_mtk.DecodeCallback();

    class DecodeCallback implements com.rscja.cwq.decodeapi.DecodeCallback {
        /**
         * Nothing is reported when no listener is set. Codes 1, 0 and -1 are passed on as they
         * are; any other code, for example 3, reaches the listener as -2. Only code 1 copies the
         * text, bytes and decode time and blinks the LED.
         */
        public void onDecodeComplete(SymbologyInfo info) {
            if (CW2DSoftDecoder_mtk.this.scanCallbackListener != null) {
                if (info.getResultCode() == 1) {
                    if (scanLed != null){
                        scanLed.blink();
                    }
                    BarcodeEntity entity = new BarcodeEntity();
                    entity.setResultCode(1);
                    entity.setBarcodeData(info.getBarcodeData());
                    entity.setDecodeTime(info.getDecodeTime());
                    entity.setBarcodeBytesData(info.getBarcodeBytesData());
                    CW2DSoftDecoder_mtk.this.scanCallbackListener.onDecodeComplete(entity);
                } else if (info.getResultCode() == 0) {
                    BarcodeEntity entity = new BarcodeEntity(0, info.getDecodeTime());
                    CW2DSoftDecoder_mtk.this.scanCallbackListener.onDecodeComplete(entity);
                }else if (info.getResultCode() == -1) {
                    BarcodeEntity entity = new BarcodeEntity(-1, info.getDecodeTime());
                    CW2DSoftDecoder_mtk.this.scanCallbackListener.onDecodeComplete(entity);
                } else {
                    BarcodeEntity entity = new BarcodeEntity(-2, info.getDecodeTime());
                    CW2DSoftDecoder_mtk.this.scanCallbackListener.onDecodeComplete(entity);
                }
            }
        }
    }
}
