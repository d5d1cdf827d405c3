/*
 * Wraps a decoder obtained from DecoderFactory so it fits the BarcodeDecoder interface, passing
 * most calls straight through. getInstance() fills the static decoder field that every other
 * method uses before it hands out the single instance. Results reach the caller through
 * ResultForwarder, which setDecodeCallback registers with the decoder and which maps the decoder's
 * result codes onto BarcodeEntity objects. A license helper, if the factory gives one, is
 * initialised after a successful open, told of each successful decode and released on close.
 */
package com.rscja.team.qcom.decoder;

import android.content.Context;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.cwq.decodeapi.Decoder;
import com.rscja.cwq.decodeapi.DecoderFactory;
import com.rscja.cwq.decodeapi.SymbologyInfo;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.module.helper.HelperFactory;
import com.rscja.team.qcom.module.helper.LicenseHelper;

public class Cw2dSoftDecoder extends BarcodeDecoder{
    private static String TAG = "CW2DSoftDecoder";
    private static Cw2dSoftDecoder instance;
    /**
     * Static and created once in getInstance(); every method delegates to it.
     */
    private static Decoder decoder;
    private DecodeCallback callback = null;
    /**
     * One forwarder serves every registration, so repeated setDecodeCallback calls hand the
     * decoder the same object.
     */
    private ResultForwarder callbackForwarder = new ResultForwarder();
    private LicenseHelper helper = null;

    private Cw2dSoftDecoder(){

    }

    @Override
    public synchronized void close() {
        // The helper is released but kept, so the next successful open calls init() on it again.
        if(helper!=null){
            helper.release();
        }
        decoder.close();
    }

    public int getNumParameter(int baracodeType) {
        return decoder.getNumParameter(baracodeType);
    }

    @Override
    public boolean isOpen() {
        // Open state comes from the wrapped decoder, not from the base class.
        return decoder.isOpen();
    }

    @Override
    public synchronized boolean open(Context context) {
        boolean result = decoder.open(context);
        // The helper is set up only when the decoder actually opened.
        if(result){
            if(helper==null){
                helper = HelperFactory.getInstance().createHelper();
            }
            if(helper!=null){
                helper.init(context);
            }
        }
        return result;
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeListener) {
        callback = decodeListener;
        // A null listener still registers the forwarder, which then drops every result.
        decoder.setDecodeCallback(callbackForwarder);
    }

    @Override
    public synchronized boolean setParameter(int baracodeType, int value) {
        return decoder.setParameter(baracodeType, value);
    }

    @Override
    public void setTimeOut(int second) {
        decoder.setTimeOut(second);
    }

    public boolean startHandsFree() {
        return decoder.startHandsFree();
    }

    @Override
    public boolean startScan() {
        return decoder.startScan();
    }

    public boolean stopHandsFree() {
        return decoder.stopHandsFree();
    }

    @Override
    public void stopScan() {
      decoder.stopScan();
    }

    class ResultForwarder implements com.rscja.cwq.decodeapi.DecodeCallback{
        @Override
        public void onDecodeComplete(SymbologyInfo symbologyInfo) {
            if(callback!=null) {
                // Code 1 copies text, decode time and bytes, but no symbology; codes 0 and -1 pass
                // through with only the decode time, and any other code becomes -2.
                if (symbologyInfo.getResultCode() == 1) {
                    if(helper!=null){
                        helper.onDecodeSuccess();
                    }
                    BarcodeEntity barcodeEntity = new BarcodeEntity();
                    barcodeEntity.setResultCode(1);
                    barcodeEntity.setBarcodeData(symbologyInfo.getBarcodeData());
                    barcodeEntity.setDecodeTime(symbologyInfo.getDecodeTime());
                    barcodeEntity.setBarcodeBytesData(symbologyInfo.getBarcodeBytesData());
                    callback.onDecodeComplete(barcodeEntity);
                } else if (symbologyInfo.getResultCode() == 0) {
                    BarcodeEntity barcodeEntity = new BarcodeEntity(0, symbologyInfo.getDecodeTime());
                    callback.onDecodeComplete(barcodeEntity);
                } else if (symbologyInfo.getResultCode() == -1) {
                    BarcodeEntity barcodeEntity = new BarcodeEntity(-1, symbologyInfo.getDecodeTime());
                    callback.onDecodeComplete(barcodeEntity);
                } else {
                    BarcodeEntity barcodeEntity = new BarcodeEntity(-2, symbologyInfo.getDecodeTime());
                    callback.onDecodeComplete(barcodeEntity);
                }
            }
        }

    }

    /**
     * 获取实例对象
     *
     * @return
     */
    public static Cw2dSoftDecoder getInstance() {
        // The decoder is fetched before the instance exists, so any instance returned already has
        // a decoder behind it.
        if (decoder == null) {
            decoder = DecoderFactory.getInstance().getBarcodeDecoder();
        }
        if (instance == null) {
            // The lock is taken only while no instance exists, and the second null check inside it
            // stops two threads from each creating one.
            synchronized (Cw2dSoftDecoder.class) {
                if (instance == null) {
                    instance = new Cw2dSoftDecoder();
                }
            }
        }
        return instance;
    }
}
