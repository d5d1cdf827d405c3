package com.rscja.team.qcom.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.DecodeProbe;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.qcom.scanhead.ScanHeadInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.ScanWindow;

/** A scan through each qcom decoder family, with its timeout and cancel results. */
@RunWith(RobolectricTestRunner.class)
public class QcomDecodersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ScanWindow.clear();
        // Gives the shadow Camera a camera 0, for decoders that look one up.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Opens, scans the code in view, then times out (1 s) and is cancelled. */
    private void scanTimeoutCancel(String maker, Class<?> type, int symbology, boolean cancelReported) throws Exception {
        BarcodeDecoder decoder = QcomDecoderSelector.getDecoder(maker);
        assertEquals(type, decoder.getClass());
        DecodeProbe probe = new DecodeProbe();
        assertTrue(maker, decoder.open(context));
        decoder.setDecodeCallback(probe);
        decoder.setTimeOut(1);
        // Only the Honeywell decoder has a scan thread that must be parked before the first
        // startScan.
        if (decoder instanceof Honeywell2DDecoder) DecodeProbe.awaitParked(Honeywell2DDecoder.class.getName() + "$ScanThread");
        try {
            ScanWindow.put("8001234567895", symbology);
            assertTrue(decoder.startScan());
            BarcodeEntity ok = probe.await(3000);
            assertEquals(maker, 1, ok.getResultCode());
            assertEquals("8001234567895", ok.getBarcodeData());
            assertEquals(symbology, ok.getBarcodeSymbology());

            assertTrue(decoder.startScan());
            assertEquals(maker, 0, probe.await(3000).getResultCode());

            assertTrue(decoder.startScan());
            Thread.sleep(100);
            decoder.stopScan();
            if (cancelReported) assertEquals(maker, -1, probe.await(3000).getResultCode());
        } finally {
            decoder.close();
        }
    }

    @Test
    public void zebraSoftDecoder() throws Exception {
        scanTimeoutCancel(ScanHeadInfo.MANUFACTURER_ZEBRA, Zebra2DSoftDecoderQcom.class, 3, true);
    }

    @Test
    public void honeywell() throws Exception {
        scanTimeoutCancel(ScanHeadInfo.MANUFACTURER_HONYWELL, Honeywell2DDecoder.class, 'j', true);
    }

    @Test
    public void coAsia() throws Exception {
        // CoAsia reports no result on cancel, so none is awaited.
        scanTimeoutCancel(ScanHeadInfo.MANUFACTURER_COASIA, CoAsia2DDecoder.class, 8, false);
    }

    @Test
    public void cw() throws Exception {
        scanTimeoutCancel(ScanHeadInfo.MANUFACTURER_CW, Cw2dSoftDecoder.class, 0, true);
    }
}
