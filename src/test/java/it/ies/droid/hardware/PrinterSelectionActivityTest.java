package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;

import it.ies.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterSelectionActivityTest {

    @Test
    public void pickedOnlinePrinterPrintsTheMessageAndReportsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice printer = Printers.device("00:11:22:33:44:55", "ZQ520", Printers.PRINTER_COD);
        Printers.paired(printer);
        Printers.Sink sink = new Printers.Sink(printer);
        // A one-slot array, because the anonymous receiver can only capture effectively final
        // variables.
        Bundle[] result = new Bundle[1];
        Intent i = new Intent(app, PrinterSelectionActivity.class)
                .putStringArrayListExtra("PRINT_MESSAGE", new ArrayList<>(Arrays.asList("Bolla 17", "Firma")))
                .putExtra("PRINTER_MESSAGE", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        assertEquals(Activity.RESULT_OK, resultCode);
                        result[0] = resultData;
                    }
                });
        PrinterSelectionActivity activity = Robolectric.buildActivity(PrinterSelectionActivity.class, i).setup().get();

        // the Bluetooth stack: the adapter toggled off and on, then the discovery finds the printer
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Delivers the queued state broadcasts, so the activity has reacted to STATE_ON and
        // started discovery before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -45));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The found device and the end of discovery must both be processed before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.printerStatusList);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the printer finishes the activity and reports RESULT_OK with PRINT_RESULT right
        // away. The text reaches the socket later, hence the polling on the sink.
        shadowOf(list).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertNotNull(result[0]);
        assertTrue(result[0].getBoolean("PRINT_RESULT"));
        assertTrue(Reads.waitFor(() -> sink.text().equals("Bolla 17\nFirma\n"), 3000));
    }
}
