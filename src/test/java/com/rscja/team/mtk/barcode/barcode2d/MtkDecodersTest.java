package com.rscja.team.mtk.barcode.barcode2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.DecodeProbe;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.barcode.Barcode2DSHardwareInfo_mtk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScanWindow;

/** A scan through each mtk decoder family, and the timeout/cancel results each one reports. */
@RunWith(RobolectricTestRunner.class)
public class MtkDecodersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ScanWindow.clear();
    }

    /**
     * Checks that the selector picks the expected decoder class. A 1 s timeout keeps the timeout
     * and cancel results well inside the probe's 3000 ms wait.
     */
    private BarcodeDecoder open(String maker, Class<?> type, DecodeProbe probe) {
        BarcodeDecoder decoder = MtkDecoderSelector.getDecoder(maker);
        assertEquals(type, decoder.getClass());
        assertTrue(maker, decoder.open(context));
        decoder.setDecodeCallback(probe);
        decoder.setTimeOut(1);
        return decoder;
    }

    /**
     * The code must be in the ScanWindow before startScan so the decoder sees it.
     */
    private static BarcodeEntity scan(BarcodeDecoder decoder, DecodeProbe probe, String code, int symbology, String aim) throws Exception {
        ScanWindow.put(code, symbology, aim);
        assertTrue(decoder.startScan());
        return probe.await(3000);
    }

    @Test
    public void honeywellScansTimesOutAndCancels() throws Exception {
        DecodeProbe probe = new DecodeProbe();
        BarcodeDecoder d = open(Barcode2DSHardwareInfo_mtk.MANUFACTOR_HONYWELL, Honeywell2DSoftDecoder_mtk.class, probe);
        // Waits for the scan thread to park first, so the first startScan is not issued before
        // that thread is waiting for it.
        DecodeProbe.awaitParked(Honeywell2DSoftDecoder_mtk.class.getName() + "$ThreadScan");
        try {
            BarcodeEntity ok = scan(d, probe, "HSM-1", 'j', "]C0");
            assertEquals(1, ok.getResultCode());
            assertEquals("HSM-1", ok.getBarcodeData());
            assertEquals('j', ok.getBarcodeSymbology());
            // Nothing new is put in view, so this scan ends with the timeout code 0.
            assertTrue(d.startScan());
            assertEquals(0, probe.await(3000).getResultCode());
            assertTrue(d.startScan());
            // The 100 ms pause lets the scan get going, so stopScan cancels it and -1 is reported.
            Thread.sleep(100);
            d.stopScan();
            assertEquals(-1, probe.await(3000).getResultCode());
        } finally {
            d.close();
        }
    }

    @Test
    public void zebraServiceScansAndCancels() throws Exception {
        DecodeProbe probe = new DecodeProbe();
        BarcodeDecoder d = open(Barcode2DSHardwareInfo_mtk.MANUFACTOR_ZEBRA, Zebra2DSoftDecoder_mtk.class, probe);
        try {
            // Only success and cancel are checked for this family; there is no timeout case.
            BarcodeEntity ok = scan(d, probe, "ZEBRA-MTK", 15, "]Q1");
            assertEquals(1, ok.getResultCode());
            assertEquals("ZEBRA-MTK", ok.getBarcodeData());
            assertEquals(15, ok.getBarcodeSymbology());
            assertTrue(d.startScan());
            Thread.sleep(100);
            d.stopScan();
            assertEquals(-1, probe.await(3000).getResultCode());
        } finally {
            d.close();
        }
    }

    @Test
    public void coAsiaScansAndTimesOut() throws Exception {
        DecodeProbe probe = new DecodeProbe();
        BarcodeDecoder d = open(Barcode2DSHardwareInfo_mtk.MANUFACTOR_IA, CoAsia2DSoftDecoder_mtk.class, probe);
        try {
            // Only success and timeout are checked for this family; there is no cancel case.
            BarcodeEntity ok = scan(d, probe, "COASIA", 8, "]d1");
            assertEquals(1, ok.getResultCode());
            assertEquals("COASIA", ok.getBarcodeData());
            assertEquals(8, ok.getBarcodeSymbology());
            assertTrue(d.startScan());
            assertEquals(0, probe.await(3000).getResultCode());
        } finally {
            d.close();
        }
    }

    @Test
    public void dlGivesSymbologyFromAimIdAndFailsOnTimeout() throws Exception {
        DecodeProbe probe = new DecodeProbe();
        BarcodeDecoder d = open(Barcode2DSHardwareInfo_mtk.MANUFACTOR_NEWLAND, DL2DSoftDecoder_mtk.class, probe);
        try {
            // Symbology 0 is put in view, yet 3 and "Code 128" come back, so they are taken from
            // the AIM id "]C0".
            BarcodeEntity ok = scan(d, probe, "DL-128", 0, "]C0");
            assertEquals(1, ok.getResultCode());
            assertEquals("DL-128", ok.getBarcodeData());
            assertEquals(3, ok.getBarcodeSymbology());
            assertEquals("Code 128", ok.getBarcodeName());
            // the engine's timeout event is reported as a failure
            assertTrue(d.startScan());
            assertEquals(-2, probe.await(3000).getResultCode());
        } finally {
            d.close();
        }
    }

    @Test
    public void cwScansTimesOutAndCancels() throws Exception {
        DecodeProbe probe = new DecodeProbe();
        BarcodeDecoder d = open(Barcode2DSHardwareInfo_mtk.MANUFACTOR_CW, CW2DSoftDecoder_mtk.class, probe);
        try {
            BarcodeEntity ok = scan(d, probe, "CW-MTK", 0, "]Q1");
            assertEquals(1, ok.getResultCode());
            assertEquals("CW-MTK", ok.getBarcodeData());
            assertTrue(d.startScan());
            assertEquals(0, probe.await(3000).getResultCode());
            assertTrue(d.startScan());
            Thread.sleep(100);
            d.stopScan();
            assertEquals(-1, probe.await(3000).getResultCode());
        } finally {
            d.close();
        }
    }
}
