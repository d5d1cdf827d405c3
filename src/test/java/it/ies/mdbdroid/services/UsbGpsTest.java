package it.ies.mdbdroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Looper;

import it.ies.stubs.ntrip.NtripCaster;
import it.ies.stubs.usbgps.UsbGpsReceiver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/** The USB receiver's NMEA become positions; with NTRIP on, GGA goes to the caster and corrections come back. */
@RunWith(RobolectricTestRunner.class)
public class UsbGpsTest {

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    @Test
    public void nmeaBecomePositionsAndNtripCorrectionsReachTheReceiver() throws Exception {
        byte[] corrections = new byte[700];
        for (int i = 0; i < corrections.length; i++) corrections[i] = (byte) (0xD3 + i);
        NtripCaster caster = new NtripCaster("IES_RTK", "rover", "secret", corrections, 0).start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usbManager = activity.getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(new UsbGpsReceiver().device(), true);
        List<Location> positions = new CopyOnWriteArrayList<>();

        new UsbGps(activity, new FusedReceiver() {
            public void newNtripData(String data) { }
            public void newFusedPosition(Location location) { positions.add(location); }
        }, 38400, true, "127.0.0.1", caster.getPort(), "IES_RTK", "rover", "secret");

        ShadowUsbDeviceConnection device = shadowOf((UsbDeviceConnection) ReflectionHelpers.getStaticField(UsbGps.class, "connection"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            try {
                InputStream in = device.getOutgoingDataStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (written) { written.write(buf, 0, n); }
                }
            } catch (Exception ignored) {
                // the connection closed
            }
        });
        drain.start();

        String gga = NmeaParserTest.nmea("GNGGA,101010.00,4530.0000,N,00910.0000,E,5,14,0.6,120.0,M,47.0,M,1.0,0000");
        byte[] reads = UsbGpsReceiver.reads(gga, NmeaParserTest.nmea("GNGSA,A,3,01,02,03,,,,,,,,,,1.2,0.6,1.0"));
        await("the USB read started", () -> {
            try {
                device.writeIncomingData(reads);
                return true;
            } catch (IllegalStateException notYet) {
                return false;
            }
        });
        await("a position", () -> positions.size() > 0);
        assertEquals(45.5, positions.get(0).getLatitude(), 1e-9);
        assertEquals(6.0f, positions.get(0).getAccuracy(), 1e-6);
        assertEquals(5, positions.get(0).getExtras().getInt("diffStatus"));

        await("the GGA at the caster", () -> caster.receivedLines().contains(gga));
        // the caster streams them over and over; what comes in one read with its answer is dropped, so a whole pass
        // arrives within the first two
        await("the corrections at the receiver", () -> { synchronized (written) { return written.size() >= 2 * corrections.length; } });
        synchronized (written) {
            String got = new String(Arrays.copyOf(written.toByteArray(), 2 * corrections.length), StandardCharsets.ISO_8859_1);
            assertTrue(got.contains(new String(corrections, StandardCharsets.ISO_8859_1)));
        }

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        caster.stop();
    }
}
