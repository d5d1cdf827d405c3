package it.ies.droid.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBuild;

/**
 * Test side of the hardware listeners: keeps what the drivers report, and waits for it.
 */
public class Reads implements BarcodeReader.OnNewBarcodeResponse, UHFReader.OnNewUHFResponse {
    /**
     * Callbacks append here in arrival order. epcs and rssi grow together, so index i of both
     * belongs to one tag read.
     */
    final List<String> barcodes = new ArrayList<>();
    final List<String> epcs = new ArrayList<>();
    final List<Double> rssi = new ArrayList<>();
    final List<String> lf = new ArrayList<>();
    final List<Boolean> writes = new ArrayList<>();

    static void device(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
    }

    /** Runs the main looper until the condition holds or the time (ms) is over. */
    public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when it is idled, so each round idles
            // before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last round after the time is over, so a callback posted during the final sleep still
        // counts. With ms 0 this is the only check.
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    /**
     * Each add is synchronized, so callbacks arriving on several threads do not interleave inside
     * the lists.
     */
    @Override
    public synchronized void onNewMessageReceived(String barcode) {
        barcodes.add(barcode);
    }

    @Override
    public synchronized void onNewMessageReceived(String epc, Double temperature, boolean converted) {
        epcs.add(epc);
        rssi.add(temperature);
    }

    @Override
    public synchronized void onNewLfMessageRecevied(String lfdata) {
        lf.add(lfdata);
    }

    @Override
    public synchronized void onNewWriteReceived(boolean result) {
        writes.add(result);
    }
}
