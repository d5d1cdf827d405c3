package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import it.ies.droid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private Application app;
    private SharedPreferences prefs;
    private BluetoothDevice printer, phone, label;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        printer = Printers.device("00:11:22:33:44:55", "ZQ520", Printers.PRINTER_COD);
        phone = Printers.device("00:11:22:33:44:66", "Phone", 0x5A020C);
        // The label is found only because its name is in ALLOWED_PRINTER. The phone is in neither
        // list, so it is left out.
        label = Printers.device("00:11:22:33:44:77", "Label1", 0x1F00);
        Printers.paired(printer, phone, label);
    }

    @Test
    public void availablePrintersAndThePrinterToUse() {
        prefs.edit().putStringSet("ALLOWED_PRINTER", new HashSet<>(Collections.singleton("Label1"))).commit();
        List<BluetoothDevice> found = Printer.getAvailablePrinters(prefs, app);
        assertEquals(new HashSet<>(Arrays.asList(printer, label)), new HashSet<>(found));

        List<BluetoothDevice> two = Arrays.asList(printer, label);
        // The default address wins when set, otherwise the first printer. Per-printer settings use
        // keys of the form PRINTER_<address>_<setting>.
        assertEquals(printer, Printer.getPrinterToUse(two, prefs)); // no default: the first
        prefs.edit().putString("PRINTER_DEFAULT", label.getAddress()).commit();
        assertEquals(label, Printer.getPrinterToUse(two, prefs));
        prefs.edit().putBoolean("PRINTER_" + label.getAddress() + "_ENABLED", false)
                .putBoolean("PRINTER_" + printer.getAddress() + "_ENABLED", false).commit();
        // Null when both the default and the first printer are disabled.
        assertNull(Printer.getPrinterToUse(two, prefs)); // default and first both disabled
    }

    @Test
    public void textJobIsSentLineByLine() throws Exception {
        Printers.Sink sink = new Printers.Sink(printer);
        assertTrue(new Printer(printer).startPrinting(Arrays.asList("RICEVUTA", "Totale 10,00"), prefs, app));
        // 22 = "RICEVUTA\n" (9) + "Totale 10,00\n" (13): each line is followed by a newline.
        assertTrue(Reads.waitFor(() -> sink.text().length() == 22, 3000));
        assertEquals("RICEVUTA\nTotale 10,00\n", sink.text());
    }

    @Test
    public void zplv2DriverSendsAZplLabelInTheChosenFormat() throws Exception {
        prefs.edit().putString("PRINTER_" + printer.getAddress() + "_DRIVER", "ZPLv2")
                .putString("PRINTER_" + printer.getAddress() + "_FORMAT", app.getString(R.string.Piccolo)).commit();
        Printers.Sink sink = new Printers.Sink(printer);
        // On the Piccolo format lines wrap at 28 characters.
        String longLine = "0123456789012345678901234567890123"; // 34 chars: 28 + 6 on a small roll
        assertTrue(new Printer(printer).startPrinting(Arrays.asList("A", longLine), prefs, app));
        // Printed lines start at y=40 and step by 30 (40, 70, 100), and the wrapped remainder
        // counts as its own line.
        String label = "^XA\n^CI13\n^LL227\n^FT20,40^ADN,25^FDA^FS\n^FT20,70^ADN,25^FD0123456789012345678901234567^FS\n"
                + "^FT20,100^ADN,25^FD890123^FS\n^XZ\n";
        // Waits for at least the full label, then compares exactly, so any extra bytes fail the
        // test.
        assertTrue(Reads.waitFor(() -> sink.text().length() >= label.length(), 3000));
        assertEquals(label, sink.text());
    }

    @Test
    public void testPageNamesThePrinter() throws Exception {
        Printers.Sink sink = new Printers.Sink(printer);
        assertTrue(new Printer(printer).printTestPage(prefs, app));
        assertTrue(Reads.waitFor(() -> sink.text().contains("STAMPA AVVENUTA CORRETTAMENTE"), 3000));
        assertTrue(sink.text().contains("STAMPA PAGINA DI PROVA\nStampante : ZQ520\nIndirizzo : 00:11:22:33:44:55\n"));
    }
}
