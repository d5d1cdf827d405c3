package com.rscja.team.mtk.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rscja.barcode.BarcodeUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScanWindow;

/** The scanner service (keyboard helper) opened and scanning through BarcodeUtility_mtk. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeUtility_mtkTest {

    /**
     * Each round idles the main looper so broadcasts posted there are delivered, then sleeps 10
     * ms; 300 rounds give about 3 s. Returns null on timeout, so the caller then fails with a
     * NullPointerException.
     */
    private static Intent await(Application app, String action) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) return intent;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void opensTheModuleAndBroadcastsTheScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BarcodeUtility_mtk u = BarcodeUtility_mtk.getInstance();
        u.open(app, BarcodeUtility.ModuleType.BARCODE_2D);
        Intent request = await(app, "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST");
        assertEquals("com.rscja.scanner", request.getPackage());

        u.openKeyboardHelper(app);
        u.setScanResultBroadcast(app, "it.ies.droid.SCAN", "barcode");
        u.setPrefix(app, "[");
        u.setSuffix(app, "]");
        // Trimming 2 from the left drops "XX" from "XX12345"; the prefix and suffix then give
        // "[12345]".
        u.interceptTrimLeft(app, 2);
        ScanWindow.put("XX12345", 0);
        u.startScan(app, BarcodeUtility.ModuleType.BARCODE_2D);
        Intent result = await(app, "it.ies.droid.SCAN");
        assertEquals("[12345]", result.getStringExtra("barcode"));
        u.close(app, BarcodeUtility.ModuleType.BARCODE_2D);
        u.closeKeyboardHelper(app);
    }
}
