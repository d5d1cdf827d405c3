package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.SoundPool;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;
import com.rfid.scan.ScanServiceStandIn;

import cn.pda.serialport.SerialPort;

import it.ies.droid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * The C5000 driver against the device stand-ins: scan service broadcasts, UHF module, LF serial port.
 */
@RunWith(RobolectricTestRunner.class)
public class C5000Test {

    private Application app;
    private Reads reads;
    private C5000 c5000;

    @Before
    public void setUp() {
        Reads.device("alps", "ax6737_65_n");
        app = RuntimeEnvironment.getApplication();
        reads = new Reads();
        c5000 = new C5000(app);
        c5000.initDevice(reads, reads);
    }

    private void power(int p) {
        app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).edit().putInt("UHF_MAX_POWER", p).commit();
    }

    @Test
    public void hardwareBarcodeComesBackWithTheSuccessBeep() throws Exception {
        ScanServiceStandIn service = ScanServiceStandIn.install(app);
        ScanServiceStandIn.putBarcode("8001234567890");
        c5000.readBarcode();
        assertTrue(Reads.waitFor(() -> !reads.barcodes.isEmpty(), 5000));
        assertEquals("8001234567890", reads.barcodes.get(0));
        assertEquals(1, service.getMode());
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.barcodebeep));

        c5000.readBarcode(); // nothing in front of the scanner: a failed scan
        assertTrue(Reads.waitFor(() -> reads.barcodes.size() == 2, 5000));
        assertNull(reads.barcodes.get(1));
    }

    @Test
    public void singleUhfReadGivesTheFirstTagAtTheMappedPower() throws Exception {
        power(50);
        c5000.readUHF(false);
        UhfReader reader = c5000.manager;
        assertEquals(20, reader.getOutputPower()); // 0-100 onto 16-23: 50 -> 19.5 -> 20
        assertEquals(3, reader.getWorkArea());
        UhfReader.putTag(new TagModel(new byte[]{(byte) 0xE2, 0x00, 0x12, (byte) 0xAB}, (byte) -60));
        UhfReader.putTag(new TagModel(new byte[]{0x05}, (byte) -70));
        assertTrue(Reads.waitFor(() -> !reads.epcs.isEmpty(), 5000));
        assertTrue(Reads.waitFor(() -> c5000.manager == null, 5000));
        assertEquals(1, reads.epcs.size());
        assertEquals("E20012AB", reads.epcs.get(0));
        assertEquals(-60.0, reads.rssi.get(0), 0);
    }

    @Test
    public void continuousUhfReadsUntilStopped() throws Exception {
        c5000.readUHF(true);
        UhfReader reader = c5000.manager;
        UhfReader.putTag(new TagModel(new byte[]{0x01, 0x02}, (byte) -50));
        assertTrue(Reads.waitFor(() -> reads.epcs.size() == 1, 5000));
        UhfReader.putTag(new TagModel(new byte[]{0x03, 0x04}, (byte) -51));
        assertTrue(Reads.waitFor(() -> reads.epcs.size() == 2, 5000));
        assertEquals("0304", reads.epcs.get(1));
        c5000.closeContinues();
        assertTrue(Reads.waitFor(() -> c5000.manager == null, 5000));
        assertTrue(reader.inventoryRealTime().isEmpty());
        assertEquals(23, reader.getOutputPower()); // no UHF_MAX_POWER: 100
    }

    @Test
    public void singleUhfReadWithNoTagEndsInTheTimeout() throws Exception {
        c5000.readUHF(false);
        assertTrue(Reads.waitFor(() -> "Nessun tag UHF letto".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(reads.epcs.isEmpty());
        assertNull(c5000.manager);
    }

    @Test
    public void lfFrameBecomesTheZeroPaddedDecimalId() throws Exception {
        c5000.readLF();
        SerialPort.feed(Lf125KManager.Port, ("\u0002" + "0A00123456" + "7B\r\n\u0003").getBytes(StandardCharsets.US_ASCII));
        assertTrue(Reads.waitFor(() -> !reads.lf.isEmpty(), 5000));
        assertEquals("0001193046", reads.lf.get(0)); // 0x123456
        assertTrue(SerialPort.rails.isEmpty()); // powered off after the read
    }

    @Test
    public void noLfFrameIn10sGivesEmpty() throws Exception {
        c5000.readLF();
        assertTrue(Reads.waitFor(() -> !reads.lf.isEmpty(), 15000));
        assertEquals("", reads.lf.get(0));
    }
}
