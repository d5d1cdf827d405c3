package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * LF 125 kHz frame decoding: 0x02, ten ASCII hex digits (card data), checksum, end bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class Lf125KManagerTest {

    private final List<String> ids = new ArrayList<>();
    private Lf125KManager lf;

    private void open() {
        lf = new Lf125KManager();
        lf.open(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Lf125KManager.LF) ids.add(msg.getData().getString("data"));
            }
        });
        lf.start();
    }

    private static byte[] frame(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private void sendAndSettle(byte[] b) throws InterruptedException {
        SerialPort.feed(Lf125KManager.Port, b);
        Reads.waitFor(() -> false, 150);
    }

    @After
    public void tearDown() {
        lf.close();
        Lf125KManager.Hex = false;
    }

    @Test
    public void onlyWellFormedFramesAreReported() throws Exception {
        open();
        sendAndSettle(frame("\u00020A0012345G7B\r\n\u0003")); // a non-hex digit
        sendAndSettle(new byte[]{0x02, 0x30, 0x31});             // 3 bytes or fewer: dropped
        sendAndSettle(frame("X0A001234567B\r\n\u0003"));         // no start byte
        sendAndSettle(frame("\u00020A0012"));                    // too short
        SerialPort.feed(Lf125KManager.Port, frame("\u00020A00FFFFFF7B\r\n\u0003"));
        assertTrue(Reads.waitFor(() -> !ids.isEmpty(), 3000));
        assertEquals(1, ids.size());
        assertEquals("0016777215", ids.get(0)); // last six digits, in decimal, padded to 10
    }

    @Test
    public void hexModeGivesTheTenDigitsAsRead() throws Exception {
        Lf125KManager.Hex = true;
        open();
        SerialPort.feed(Lf125KManager.Port, frame("\u00020A001234567B\r\n\u0003"));
        assertTrue(Reads.waitFor(() -> !ids.isEmpty(), 3000));
        assertEquals("0A00123456", ids.get(0));
    }

    @Test
    public void bytesWaitingBeforeStartAreDiscarded() throws Exception {
        lf = new Lf125KManager();
        lf.open(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ids.add(msg.getData().getString("data"));
            }
        });
        SerialPort.feed(Lf125KManager.Port, frame("\u00020A000000017B\r\n\u0003"));
        lf.start();
        SerialPort.feed(Lf125KManager.Port, frame("\u00020A000000027B\r\n\u0003"));
        assertTrue(Reads.waitFor(() -> !ids.isEmpty(), 3000));
        assertEquals("2", ids.get(0).replaceFirst("^0+", ""));
    }
}
