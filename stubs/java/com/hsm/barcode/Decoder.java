/*
 * Stand-in for the Honeywell (HSM) decoder (com.hsm.barcode.Decoder). waitForDecode takes the
 * next code a run or test put in standin.ScanWindow; with none in view before the timeout it
 * throws error 5, and when the listener's onKeepGoingCallback says stop it throws error 11.
 * The result getters then give that code's bytes, length and code id. There is no imager:
 * the last image is a blank grey frame, the revisions name the stand-in, and settings are kept
 * as set.
 */
package com.hsm.barcode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.ScanWindow;

public class Decoder {
    private static final int WIDTH = 832, HEIGHT = 640;
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private final Map<Integer, SymbologyConfig> symbologies = new HashMap<>();
    private final DecodeWindowing.DecodeWindow window = new DecodeWindowing.DecodeWindow();
    private final DecodeOptions options = new DecodeOptions();
    private boolean connected;
    private DecoderListener listener;
    private ScanWindow.Code last;
    private int windowMode, lightsMode, showWindow, attemptLimit, exposureMode;
    private int[] exposure;

    public void connectDecoderLibrary() throws DecoderException {
        connected = true;
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        connected = false;
    }

    public void setDecoderListeners(DecoderListener listener) throws DecoderException {
        this.listener = listener;
    }

    /** Blocks until a code is in view (kept for the getters), the timeout, or a cancel. */
    public void waitForDecode(int timeoutMs) throws DecoderException {
        if (!connected) throw new DecoderException(6, "not connected");
        last = null;
        final ScanWindow.Code[] got = new ScanWindow.Code[1];
        final boolean[] state = new boolean[2];
        ScanWindow.Scan scan = new ScanWindow.Scan(timeoutMs, (code, cancelled, ms) -> {
            synchronized (state) {
                got[0] = code;
                state[0] = true;
                state[1] = cancelled;
                state.notifyAll();
            }
        });
        synchronized (state) {
            while (!state[0]) {
                if (listener != null && !listener.onKeepGoingCallback()) scan.cancel();
                try {
                    state.wait(20);
                } catch (InterruptedException e) {
                    scan.cancel();
                }
            }
        }
        if (state[1]) throw new DecoderException(11, "cancelled");
        if (got[0] == null) throw new DecoderException(5, "timeout");
        last = got[0];
    }

    public byte[] getBarcodeByteData() throws DecoderException {
        return last == null ? null : last.data;
    }

    public int getBarcodeLength() throws DecoderException {
        return last == null ? 0 : last.data.length;
    }

    public byte getBarcodeCodeID() throws DecoderException {
        return last == null ? 0 : (byte) last.symbology;
    }

    public String getDecoderRevision() throws DecoderException { return "stand-in"; }
    public String getControlLogicRevision() throws DecoderException { return "stand-in"; }
    public String getAPIRevision() throws DecoderException { return "stand-in"; }
    public String getScanDriverRevision() throws DecoderException { return "stand-in"; }
    public String getEngineSerialNumber() throws DecoderException { return "0"; }
    public int getEngineID() throws DecoderException { return 0; }
    public int getPSOCMajorRev() throws DecoderException { return 0; }
    public int getPSOCMinorRev() throws DecoderException { return 0; }

    public void getImagerProperties(ImagerProperties p) throws DecoderException {
        p.Columns = WIDTH;
        p.Rows = HEIGHT;
    }

    public int getImageWidth() throws DecoderException { return WIDTH; }
    public int getImageHeight() throws DecoderException { return HEIGHT; }

    public byte[] getLastImage(ImageAttributes attributes) throws DecoderException {
        byte[] image = new byte[WIDTH * HEIGHT];
        Arrays.fill(image, (byte) 0x80);
        return image;
    }

    public void setDecodeParameter(int tag, int value) {
        parameters.put(tag, value);
    }

    public void setDecodeAttemptLimit(int limit) throws DecoderException { attemptLimit = limit; }
    public void setLightsMode(int mode) throws DecoderException { lightsMode = mode; }
    public void setShowDecodeWindow(int mode) throws DecoderException { showWindow = mode; }
    public void setDecodeWindowMode(int mode) throws DecoderException { windowMode = mode; }
    public int getDecodeWindowMode() throws DecoderException { return windowMode; }
    public void setExposureMode(int mode) throws DecoderException { exposureMode = mode; }
    public void setExposureSettings(int[] settings) throws DecoderException { exposure = settings; }

    public void setDecodeWindow(DecodeWindowing.DecodeWindow w) throws DecoderException {
        window.UpperLeftX = w.UpperLeftX;
        window.UpperLeftY = w.UpperLeftY;
        window.LowerRightX = w.LowerRightX;
        window.LowerRightY = w.LowerRightY;
    }

    public void getDecodeWindow(DecodeWindowing.DecodeWindow w) throws DecoderException {
        w.UpperLeftX = window.UpperLeftX;
        w.UpperLeftY = window.UpperLeftY;
        w.LowerRightX = window.LowerRightX;
        w.LowerRightY = window.LowerRightY;
    }

    public void setDecodeOptions(DecodeOptions o) throws DecoderException {
        options.DecAttemptLimit = o.DecAttemptLimit;
        options.VideoReverse = o.VideoReverse;
        options.MultiReadMode = o.MultiReadMode;
    }

    public void getDecodeOptions(DecodeOptions o) throws DecoderException {
        o.DecAttemptLimit = options.DecAttemptLimit;
        o.VideoReverse = options.VideoReverse;
        o.MultiReadMode = options.MultiReadMode;
    }

    public void setSymbologyConfig(SymbologyConfig c) throws DecoderException {
        SymbologyConfig k = new SymbologyConfig(c.symID);
        k.Mask = c.Mask;
        k.Flags = c.Flags;
        k.MinLength = c.MinLength;
        k.MaxLength = c.MaxLength;
        symbologies.put(c.symID, k);
    }

    public void getSymbologyConfig(SymbologyConfig c) throws DecoderException {
        SymbologyConfig k = symbologies.get(c.symID);
        if (k == null) {
            getSymbologyConfigDefaults(c);
            return;
        }
        c.Mask = k.Mask;
        c.Flags = k.Flags;
        c.MinLength = k.MinLength;
        c.MaxLength = k.MaxLength;
    }

    public void getSymbologyConfigDefaults(SymbologyConfig c) throws DecoderException {
        c.Mask = 0;
        c.Flags = 1;
        c.MinLength = getSymbologyMinRange(c.symID);
        c.MaxLength = getSymbologyMaxRange(c.symID);
    }

    public int getSymbologyMaxRange(int symID) throws DecoderException { return 4096; }
    public int getSymbologyMinRange(int symID) throws DecoderException { return 1; }
}
