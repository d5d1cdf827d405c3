package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.SoundPool;

import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;
import com.rscja.team.qcom.deviceapi.UhfModule;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import it.ies.droid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import standin.ScanWindow;

/**
 * The C71 driver through the vendor SDK's public API (Barcode2D, BarcodeFactory, RFIDWithUHFUART)
 * and the soft scanner, on the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class C71Test {

    private Application app;
    private Reads reads;
    private UhfModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reads = new Reads();
        // The reported hardware platform. It is set before the module is attached and before any
        // driver is built.
        ShadowSystemProperties.override("ro.boot.hardware", "qcom");
        // Robolectric reports no cameras by default, so camera 0 is registered for code that looks
        // one up.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Kept to check power, inventory state and stored EPCs.
        module = HardwareInterface_qcom.attachModule();
        // the SDK singletons keep the decoder they opened in an earlier test's environment
        ReflectionHelpers.setStaticField(com.rscja.deviceapi.Barcode2D.class, "instance", null);
    }

    /**
     * The wait comes before the detach, so the module is still attached while a stopping loop
     * makes its last pass.
     */
    @After
    public void tearDown() throws InterruptedException {
        Reads.waitFor(() -> false, 500); // a stopped reading loop frees the shared reader on its next pass
        HardwareInterface_qcom.detachModule();
    }

    /**
     * Device identity and BARCODE_LIB are committed before the driver is built, so both the
     * constructor and initDevice see them.
     */
    private C71 c71(String manufacturer, String model, String lib) {
        Reads.device(manufacturer, model);
        prefs().edit().putString("BARCODE_LIB", lib).commit();
        C71 c = new C71(app);
        c.initDevice(reads, reads);
        return c;
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    @Test
    public void barcodeThroughEachLibrary() throws Exception {
        ScanWindow.put("C71-BARCODE2D", 3);
        c71("Chainway", "C71", "AUTO").readBarcode();      // C71_1 in AUTO: Barcode2D.scan()
        assertTrue(Reads.waitFor(() -> reads.barcodes.size() == 1, 15000));
        assertEquals("C71-BARCODE2D", reads.barcodes.get(0));

        ScanWindow.put("C71-A11", 3);
        c71("wtk", "c71", "C71_A11").readBarcode();         // the factory decoder, with the beep
        assertTrue(Reads.waitFor(() -> reads.barcodes.size() == 2, 15000));
        assertEquals("C71-A11", reads.barcodes.get(1));
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.barcodebeep));

        Barcode2DWithSoft.putBarcode("C71-SOFT");
        c71("wtk", "c71", "AUTO").readBarcode();            // older C71 in AUTO: the soft scanner
        assertTrue(Reads.waitFor(() -> reads.barcodes.size() == 3, 5000));
        assertEquals("C71-SOFT", reads.barcodes.get(2));
        // The soft scanner must be powered off again after a read.
        assertFalse(Barcode2DWithSoft.getInstance().isPowerOn());
    }

    @Test
    public void powerMapping() throws Exception {
        C71 c = c71("Chainway", "C71", "AUTO");
        prefs().edit().putInt("UHF_MAX_POWER", 20).commit();
        c.readUHF(true, -1, true);          // -1: UHF_MAX_POWER, 20 -> 6, raised to the floor of 10
        assertEquals(10, module.getPower());
        c.closeContinues();
        // Waits for the inventory to stop before the next read starts on the same module.
        assertTrue(Reads.waitFor(() -> !module.isInventory(), 5000));
        c.readUHF(true, 100, true);         // 100 -> 30
        assertEquals(30, module.getPower());
        c.closeAll();
        c.readUHF(true, 55, true);          // 55 -> 16.5 -> 17
        assertEquals(17, module.getPower());
        c.closeAll();
    }

    @Test
    public void singleAndContinuousUhfReads() throws Exception {
        C71 c = c71("Chainway", "C71", "AUTO");
        // RSSI is given in tenths: -653 is reported as -65.3.
        module.putTag("E28011700000020A1B2C3D4E", -653);
        c.readUHF(false, 100, false);
        assertTrue(Reads.waitFor(() -> reads.epcs.size() == 1, 5000));
        assertEquals("E28011700000020A1B2C3D4E", reads.epcs.get(0));
        assertEquals(-65.3, reads.rssi.get(0), 0.001);
        assertTrue(Reads.waitFor(() -> !module.isInventory(), 5000)); // the single read closes the reader

        module.putTag("300833B2DDD9014000000001", -500);
        C71 c2 = c71("Chainway", "C71", "AUTO"); // the first one's reading thread is still closing
        c2.readUHF(true, 100, true);
        // The module still holds the first tag, so the continuous read reports it again. The new
        // tag lands at index 2.
        assertTrue(Reads.waitFor(() -> reads.epcs.size() == 3, 5000));
        assertEquals("300833B2DDD9014000000001", reads.epcs.get(2));
        c2.closeContinues();
        assertTrue(Reads.waitFor(() -> !module.isInventory(), 5000));
    }

    @Test
    public void epcWrite() throws Exception {
        C71 c = c71("Chainway", "C71", "AUTO");
        module.putTag("E28011700000020A1B2C3D4E", -600);
        // The tag is chosen by its current EPC (third argument) and rewritten to the first.
        // Results are appended to reads.writes in call order.
        c.writeUHF("300833B2DDD9014000000042", "00000000", "E28011700000020A1B2C3D4E");
        assertEquals(Boolean.TRUE, reads.writes.get(0));
        assertEquals("300833B2DDD9014000000042", module.getEpcs().get(0));
        c.writeUHF("300833B2DDD9014000000043", "00000000", "FFFF11700000020A1B2C3D4E"); // no such tag
        assertEquals(Boolean.FALSE, reads.writes.get(1));
    }
}
