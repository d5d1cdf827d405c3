package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.ScanWindow;

/** Barcode2D.scan() as C71 uses it: the code, or null on timeout. */
@RunWith(RobolectricTestRunner.class)
public class Barcode2DTest {

    @Test
    public void scanReturnsTheCodeAndNullOnTimeout() {
        ShadowSystemProperties.override("ro.boot.hardware", "qcom");
        // Registers camera 0 so the decoder has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A 1 s timeout keeps the null case short.
        Barcode2D.scanTimeoutS = 1;
        Barcode2D b = Barcode2D.getInstance();
        assertFalse(b.isPowerOn());
        assertTrue(b.open(RuntimeEnvironment.getApplication()));
        assertTrue(b.isPowerOn());
        try {
            ScanWindow.put("C71-0001", 3);
            // The first scan returns the queued code. The second finds none and gives null after
            // the timeout.
            assertEquals("C71-0001", b.scan());
            assertNull(b.scan());
        } finally {
            // Stopping and closing in finally powers the singleton off even when an assertion
            // fails, so no state carries into other tests.
            b.stopScan();
            b.close();
        }
        assertFalse(b.isPowerOn());
    }
}
