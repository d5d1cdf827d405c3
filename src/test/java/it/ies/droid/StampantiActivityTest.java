package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.ies.droid.hardware.Printers;
import it.ies.droid.hardware.Printer;
import it.ies.support.components.IesBottomButtons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Printers (J12): the list, adding a printer, one printer's settings and its test page.
 */
@RunWith(RobolectricTestRunner.class)
public class StampantiActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private BluetoothDevice printer;

    @Before
    public void setUp() {
        Licences.give(); // behind the launcher's licence check
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        // Paired again before each test, so the list starts with exactly this one printer. Its
        // address is part of every per-printer key below.
        printer = Printers.device("00:11:22:33:44:55", "ZQ520", Printers.PRINTER_COD);
        Printers.paired(printer);
    }

    /**
     * Confirms the latest dialog, then idles so its click handler has finished.
     */
    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void listAndAddAPrinter() {
        StampantiActivity list = Robolectric.buildActivity(StampantiActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listPrinters);
        // Only the paired printer is listed.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(StampanteActivity.class.getName(), open.getComponent().getClassName());
        // The printer's address, not its name, travels in the TYPE extra.
        assertEquals("00:11:22:33:44:55", open.getStringExtra("TYPE"));

        // "Aggiungi": a discovery finds a label printer that is not paired yet
        IesBottomButtons buttons = list.findViewById(R.id.bottomButtons);
        buttons.findViewWithTag("AGGIUNGI").performClick();
        // "Aggiungi" starts a Bluetooth discovery; the started, found and finished broadcasts are
        // then sent by hand.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice label = Printers.device("00:11:22:33:44:77", "Label1", 0x1F00);
        // Unbonded, as a device found by discovery is before pairing.
        shadowOf(label).setBondState(BluetoothDevice.BOND_NONE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, label));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Delivers the broadcasts, which opens the choice dialog listing the found device.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dialog()).clickOnItem(0);
        // Picking the device adds its name, not its address, to ALLOWED_PRINTER.
        assertTrue(prefs.getStringSet("ALLOWED_PRINTER", null).contains("Label1"));
        Printers.paired(printer, label); // the pairing went through
        // Both paired devices now count as available printers.
        assertEquals(2, Printer.getAvailablePrinters(prefs, app).size());
    }

    @Test
    public void onePrintersSettingsAndTestPage() throws Exception {
        Printers.Sink sink = new Printers.Sink(printer);
        StampanteActivity one = Robolectric.buildActivity(StampanteActivity.class,
                new Intent(app, StampanteActivity.class).putExtra("TYPE", printer.getAddress())).setup().get();
        // The header puts two spaces after "Stampante:".
        assertEquals("Stampante:  ZQ520", ((TextView) one.findViewById(R.id.textDeviceName)).getText().toString());

        one.findViewById(R.id.moreDriver).performClick();
        shadowOf(dialog()).clickOnItem(1);
        // Per-printer settings are keyed PRINTER_<address>_<setting>. Item 1 of the driver list
        // stores "ZPLv2"; the default "ZPL" makes a missing write fail.
        assertEquals("ZPLv2", prefs.getString("PRINTER_00:11:22:33:44:55_DRIVER", "ZPL"));
        one.findViewById(R.id.moreRullino).performClick();
        shadowOf(dialog()).clickOnItem(2);
        // The format stores the localized label string, here the one for R.string.Grande.
        assertEquals(app.getString(R.string.Grande), prefs.getString("PRINTER_00:11:22:33:44:55_FORMAT", ""));
        one.findViewById(R.id.morePredefinita).performClick();
        ok();
        assertEquals("00:11:22:33:44:55", prefs.getString("PRINTER_DEFAULT", "NONE"));

        one.findViewById(R.id.moreRename).performClick();
        AlertDialog rename = dialog();
        ((android.widget.EditText) shadowOf(rename).getView()).setText("Magazzino");
        ok();
        // The new name replaces the device name in the header.
        assertEquals("Stampante:  Magazzino", ((TextView) one.findViewById(R.id.textDeviceName)).getText().toString());

        one.findViewById(R.id.moreProva).performClick();
        ok();
        // driver ZPLv2: the test page goes out as a ZPL label
        assertTrue(it.ies.droid.hardware.Reads.waitFor(() -> sink.text().endsWith("^XZ\n"), 5000));
        assertTrue(sink.text().startsWith("^XA\n^CI13\n"));
        assertTrue(sink.text().contains("^FDStampante : Magazzino^FS"));
    }
}
