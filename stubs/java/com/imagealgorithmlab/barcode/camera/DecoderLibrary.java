/*
 * Stand-in for the CoAsia camera decoder (com.imagealgorithmlab.barcode.camera.DecoderLibrary).
 * startDecoding takes the next code a run or test put in standin.ScanWindow and reports it to
 * the DecoderLibraryCallBack; with none in view before the scan timeout it calls the
 * DecodeLibraryTimeoutCallBack; stopDecoding ends a decode without a report. Camera, torch,
 * aimer and image settings are accepted and change nothing.
 */
package com.imagealgorithmlab.barcode.camera;

import android.content.Context;

import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;

import java.util.ArrayList;

import standin.ScanWindow;

public class DecoderLibrary {
    public enum CameraType { Camera0, Camera1, Camera2 }

    public enum Resolution { Resolution_640x480, Resolution_1280x800 }

    public interface DecoderLibraryCallBack {
        void receivedDecodedData(ArrayList<SymbologyData> symbologyDataList);
    }

    public interface DecodeLibraryTimeoutCallBack {
        void timeoutCallBack();
    }

    private static DecoderLibrary shared;
    private DecoderLibraryCallBack callback;
    private DecodeLibraryTimeoutCallBack timeoutCallback;
    private int timeoutS = 10;
    private ScanWindow.Scan scan;

    public static synchronized DecoderLibrary sharedObject(Context context) {
        if (shared == null) shared = new DecoderLibrary();
        return shared;
    }

    public synchronized void closeSharedObject() {
        stopDecoding();
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        this.callback = callback;
    }

    public void setTimeoutCallback(DecodeLibraryTimeoutCallBack callback) {
        this.timeoutCallback = callback;
    }

    public void setScanTimeout(int second) {
        timeoutS = second;
    }

    public void setTimeout(int second) {
        timeoutS = second;
    }

    public synchronized void startDecoding() {
        stopDecoding();
        scan = new ScanWindow.Scan(timeoutS * 1000L, (code, cancelled, ms) -> {
            if (cancelled) return;
            if (code != null) {
                ArrayList<SymbologyData> list = new ArrayList<>();
                list.add(new SymbologyData(code.data, code.symbology, ms));
                if (callback != null) callback.receivedDecodedData(list);
            } else if (timeoutCallback != null) {
                timeoutCallback.timeoutCallBack();
            }
        });
    }

    public synchronized void stopDecoding() {
        if (scan != null) scan.cancel();
        scan = null;
    }

    public void startCameraPreview() {
    }

    public void stopCameraPreview() {
    }

    public void closeCamera() {
    }

    public void setAE(boolean on) {
    }

    public void setTorch(boolean on) {
    }

    public void setSingleScan() {
    }

    public void setLogMode(boolean on) {
    }

    public void setAimer(boolean on) {
    }

    public void setPreviewResolution(Resolution resolution) {
    }

    public void setSaveMode(SaveMode mode) {
    }

    public void setCameraType(CameraType type) {
    }
}
