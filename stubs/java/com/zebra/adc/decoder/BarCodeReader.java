/*
 * Stand-in for the Zebra camera scan engine reader (com.zebra.adc.decoder.BarCodeReader). There
 * is one reader per camera the device reports (android.hardware.Camera). startDecode takes the
 * next code a run or test put in standin.ScanWindow and reports (symbology, length, bytes) to
 * the DecodeCallback; with none in view before the timeout (parameter 136, in tenths of a
 * second) it reports length 0, and stopDecode during a decode reports length -1. Hands-free
 * decoding restarts after each code until stopDecode. Pictures and video frames are blank grey
 * frames; the product name property (1) is "SE4710". getParameters hands out a copy; setParameters
 * keeps the values given.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.ScanWindow;

public class BarCodeReader {
    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    public interface VideoCallback {
        void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    /** Reader settings as "key=value;key=value" text. */
    public static class Parameters {
        private final Map<String, String> values = new HashMap<>();

        Parameters(String flat) {
            for (String kv : flat.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) values.put(kv.substring(0, i), kv.substring(i + 1));
            }
        }

        public String get(String key) {
            return values.get(key);
        }

        public void setPictureSize(int width, int height) {
            values.put("picture-size", width + "x" + height);
        }
    }

    private static final int WIDTH = 752, HEIGHT = 480;
    static final String CAPABILITIES = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";

    private final Map<Integer, Integer> numParams = new HashMap<>();
    private final Map<Integer, String> strParams = new HashMap<>();
    private final Parameters parameters = new Parameters(CAPABILITIES);
    private DecodeCallback decodeCallback;
    private ScanWindow.Scan scan;
    private volatile boolean handsFree;
    private volatile boolean scanning;
    private byte[] lastImage;

    private BarCodeReader() {
        numParams.put(136, 100);
    }

    public static int getNumberOfReaders() {
        return Camera.getNumberOfCameras();
    }

    public static BarCodeReader open(int readerId, Context context) {
        if (readerId < 0 || readerId >= getNumberOfReaders()) throw new RuntimeException("Fail to connect to reader " + readerId);
        return new BarCodeReader();
    }

    public static void setBackgroundThreadCallback(boolean enable) {
    }

    public Parameters getParameters() {
        Parameters copy = new Parameters("");
        copy.values.putAll(parameters.values);
        return copy;
    }

    public void setParameters(Parameters p) {
        parameters.values.putAll(p.values);
    }

    public Parameters getParametersFromString(String flat) {
        return new Parameters(flat);
    }

    public synchronized void release() {
        handsFree = false;
        if (scan != null) scan.cancel();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public synchronized int setParameter(int num, int value) {
        numParams.put(num, value);
        return 0;
    }

    public synchronized int setParameter(int num, String value) {
        strParams.put(num, value);
        return 0;
    }

    public synchronized int getNumParameter(int num) {
        Integer v = numParams.get(num);
        return v == null ? -1 : v;
    }

    public synchronized String getStrParameter(int num) {
        return strParams.get(num);
    }

    public String getStrProperty(int num) {
        return num == 1 ? "SE4710" : "";
    }

    public synchronized int startDecode() {
        if (scanning) return -1;
        scanning = true;
        scan = new ScanWindow.Scan(getNumParameter(136) * 100L, (code, cancelled, ms) -> {
            scanning = false;
            DecodeCallback cb = decodeCallback;
            if (code != null) {
                lastImage = grey();
                if (cb != null) cb.onDecodeComplete(code.symbology, code.data.length, code.data, this);
                if (handsFree) startDecode();
            } else if (cb != null) {
                cb.onDecodeComplete(0, cancelled ? -1 : 0, null, this);
            }
        });
        return 0;
    }

    public int startHandsFreeDecode(int mode) {
        handsFree = true;
        return startDecode();
    }

    public synchronized void stopDecode() {
        handsFree = false;
        if (scan != null) scan.cancel();
    }

    public byte[] getLastDecImage() {
        return lastImage;
    }

    public int FWUpdate(String path, boolean forceUpdate, boolean verify) {
        return -1;
    }

    public void setDisplayOrientation(int degrees) {
    }

    public void enableAllCodeTypes() {
    }

    public void setPreviewDisplay2(Surface surface) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void takePicture(PictureCallback callback) {
        if (callback != null) callback.onPictureTaken(0, WIDTH, HEIGHT, grey(), this);
    }

    public void startVideoCapture(VideoCallback callback) {
        if (callback != null) callback.onVideoFrame(0, WIDTH, HEIGHT, grey(), this);
    }

    private static byte[] grey() {
        byte[] b = new byte[WIDTH * HEIGHT];
        Arrays.fill(b, (byte) 0x80);
        return b;
    }
}
