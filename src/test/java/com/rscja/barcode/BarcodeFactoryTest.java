package com.rscja.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.rscja.team.mtk.barcode.barcode2d.CW2DSoftDecoder_mtk;
import com.rscja.team.mtk.barcode.barcode2d.DL2DSoftDecoder_mtk;
import com.rscja.team.qcom.decoder.Cw2dSoftDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The decoder chosen by platform and scan-head maker. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String pick(String platform, String maker) {
        // Compares simple class names, so renaming a decoder class breaks the string cases below.
        return BarcodeFactory.getInstance().getBarcodeDecoder(platform, maker).getClass().getSimpleName();
    }

    @Test
    public void eachMakerGetsItsDecoder() {
        // Robolectric runs API 35, so a qcom Zebra head gets the Android 11+ soft decoder
        assertEquals("Zebra2DSoftDecoderQcom", pick("qcom", "Zebra"));
        // "HONYWELL" is the maker key as the factory spells it.
        assertEquals("Honeywell2DDecoder", pick("qcom", "HONYWELL"));
        assertEquals("CoAsia2DDecoder", pick("qcom", "COASIA"));
        assertEquals(Cw2dSoftDecoder.class.getSimpleName(), pick("qcom", "CW"));
        assertEquals("Honeywell2DSoftDecoder_mtk", pick("mtk", "HONYWELL"));
        assertEquals("Zebra2DSoftDecoder_mtk", pick("mtk", "Zebra"));
        assertEquals("CoAsia2DSoftDecoder_mtk", pick("mtk", "COASIA"));
        assertEquals(DL2DSoftDecoder_mtk.class.getSimpleName(), pick("mtk", "NEWLAND"));
        assertEquals(CW2DSoftDecoder_mtk.class.getSimpleName(), pick("mtk", "CHAINWAY"));
    }

    @Test
    public void unknownTerminalGetsADecoderThatCannotOpen() {
        // Unknown maker, CW on mtk (mtk uses CHAINWAY), unknown platform and the no-argument
        // detection without a platform all still give a non-null decoder. That decoder refuses to
        // open or scan.
        for (BarcodeDecoder d : new BarcodeDecoder[]{
                BarcodeFactory.getInstance().getBarcodeDecoder("qcom", "Unknown"),
                BarcodeFactory.getInstance().getBarcodeDecoder("mtk", "CW"),
                BarcodeFactory.getInstance().getBarcodeDecoder("unknown", "Zebra"),
                BarcodeFactory.getInstance().getBarcodeDecoder()}) {
            assertNotNull(d);
            assertFalse(d.open(context));
            assertFalse(d.startScan());
        }
    }

    @Test
    public void platformComesFromTheSystemProperties() {
        // ro.boot.hardware chooses the platform for the no-argument getBarcodeDecoder.
        ShadowSystemProperties.override("ro.boot.hardware", "qcom");
        // no scan-head files on this machine: the qcom detection falls back to a Zebra head
        assertEquals("Zebra2DSoftDecoderQcom", BarcodeFactory.getInstance().getBarcodeDecoder().getClass().getSimpleName());
    }
}
