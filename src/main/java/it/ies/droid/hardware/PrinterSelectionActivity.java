/*
 * Lets the user pick a saved Bluetooth printer and print the message lines passed in the launching
 * intent. On each resume it wraps the saved printers in IesPrinter objects and switches the
 * Bluetooth adapter off and on so that a fresh discovery runs. BTReceiver matches discovered
 * devices against the saved printers by address, marking them online with their signal strength.
 * When discovery finishes it fills the list. Tapping an online entry prints, and finish() sends
 * the print result to the caller's ResultReceiver.
 */
package it.ies.droid.hardware;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import it.ies.droid.R;
import it.ies.droid.adapters.StatusPrinterAdapter;
import it.ies.droid.components.IesPrinter;
import it.ies.support.components.IesBottomButtons;
import it.ies.support.components.IesToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterSelectionActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private SharedPreferences sharedPref;

    private String TAG = "PRINTER_ACTIVITY";

    private IesBottomButtons bottomButtons;
    private ListView printerStatusList;

    private StatusPrinterAdapter adapter;
    private BluetoothAdapter currentAdapter;

    private ProgressDialog progressDialog;
    /**
     * Set true by loadPrinterStatus and cleared on the first STATE_ON, so only the scan's own
     * off/on cycle starts discovery. While it is true, a STATE_OFF turns the adapter back on.
     */
    private boolean doPrinterScan;

    private ArrayList<BluetoothDevice> currentScannedList = new ArrayList<>();
    private ArrayList<IesPrinter> availableIesPrinters;
    private List<BluetoothDevice> availablePrinters;
    /**
     * Stays false unless a print is attempted, so leaving with Back reports PRINT_RESULT false.
     */
    private boolean latestResult;

    /**
     * Replaced by the PRINT_MESSAGE extra whenever the intent carries extras.
     */
    ArrayList<String> print_message = new ArrayList<>();

    @Override
    //Avoid 'ghost' listeners left on system
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so super.onDestroy still runs.
            unregisterReceiver(BTReceiver);
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * Sets up the main view and buttons, gets the default Bluetooth adapter,
     * registers the Bluetooth receiver and reads the message to print from the
     * previous view.
     * @param savedInstanceState saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_selection);

        Log.d(TAG, "START PRINTER ACTIVIY");

        bottomButtons = findViewById(R.id.bottomButtons);
        printerStatusList = findViewById(R.id.printerStatusList);
        printerStatusList.setOnItemClickListener(this);
        //Get Default adapter from the system
        currentAdapter = BluetoothAdapter.getDefaultAdapter();
        //Reload button restarts the printer scan
        bottomButtons.addButtons(new HashMap<String, String>() {{
            put("RELOAD", "Ricarica");
        }}, this);

        //Add needed listeners to the adapter
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registered here and removed only in onDestroy, so events keep arriving while the
        // activity is paused.
        registerReceiver(BTReceiver, filter);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> p_m = extras.getStringArrayList("PRINT_MESSAGE");
            print_message = p_m;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "RESUME");
        super.onResume();
        // Every resume starts a new scan, including a return from another screen.
        loadPrinterStatus();
    }

    private void loadPrinterStatus() {
        // Assigned here rather than in onCreate; onItemClick passes it to the printer, relying on
        // onResume having run before any click.
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        availablePrinters = Printer.getAvailablePrinters(sharedPref, this);
        // New wrappers replace the earlier list, so online marks from a previous scan are not kept
        // on the objects shown next.
        availableIesPrinters = new ArrayList<>();
        for (BluetoothDevice printer : availablePrinters) {
            availableIesPrinters.add(new IesPrinter(printer));
        }

        doPrinterScan = true;

        //Clear current scanned list
        currentScannedList = new ArrayList<>();

        //Toggle the adapter to reset current devices and find new ones (API 33+ cannot toggle it: scan at once)
        if (currentAdapter.isEnabled()) {
            // If disable() succeeds, the receiver sees STATE_OFF and re-enables the adapter, then
            // sees STATE_ON and starts discovery. If disable() returns false, discovery starts at
            // once with the adapter still on.
            if (!currentAdapter.disable()) currentAdapter.startDiscovery();
        } else
            currentAdapter.enable();
    }

    //Refresh current device list
    @Override
    public void onClick(View view) {
        // The only button added is RELOAD, so any click here restarts the full scan.
        loadPrinterStatus();
    }

    //The code below catch all the events that we need to know
    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The -100 defaults only show up in the bond-state log when the extras are absent.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -100);
            int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -100);
            //Device Found
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d(TAG, "FOUNDED");
                BluetoothDevice dv = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE is stored as the signal when the broadcast carries no RSSI.
                short snr = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // Devices whose address is not among the saved printers are ignored; a match is
                // marked online with this RSSI.
                Optional<IesPrinter> foundedPrinter = Iterables.tryFind(availableIesPrinters,
                        brother -> brother.getDevice().getAddress().equals(dv.getAddress()));

                if(foundedPrinter.isPresent()) {
                    Log.d(TAG, "FOUNDED ADDRESS: " + dv.getAddress());
                    foundedPrinter.get().setSnr(snr);
                    foundedPrinter.get().setOnline(true);
                }

                Log.d(TAG, "FOUNDED " + String.valueOf(snr));
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d(TAG, "PAIRED");

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // The null check avoids a second dialog when the STATE_OFF branch has already
                // shown one.
                if (progressDialog == null)
                    progressDialog = ProgressDialog.show(PrinterSelectionActivity.this, "", "Verifica stampanti", true);
                Log.d(TAG, "START SCANNING");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "DISCOVERY FINISHED");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Cleared so that the next DISCOVERY_STARTED can show a fresh dialog.
                    progressDialog = null;
                }

                // The list is built only after discovery ends, so every online mark from this scan
                // is in place before display.
                loadAdapter();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.d(TAG, "DISCONNECT REQUEST");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "DISCONNECTED REQUEST");
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Log.d(TAG, "PAIR REQUEST");
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "BOND STATE CHANGED " + prevBondState + " NOW: " + bondState);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "STATE CHANGED");
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "STATE CHANGED OFF");
                        if (doPrinterScan) {
                            // The dialog is shown here to cover the delay before discovery starts
                            // after the adapter is re-enabled.
                            progressDialog = ProgressDialog.show(PrinterSelectionActivity.this, "", "Verifica stampanti", true);
                            currentAdapter.enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (doPrinterScan) {
                            // Cleared before discovery so that a later STATE_ON, such as the user
                            // switching Bluetooth on, does not start another scan.
                            doPrinterScan = false;
                            currentAdapter.startDiscovery();
                        }
                        Log.d(TAG, "STATE CHANGED ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE CHANGED TURNING ON");
                        break;
                }
            }
        }
    };

    //Load the adapter view with the discovered printers, then disable the Dialog
    private void loadAdapter(){
        Log.d(TAG,"Load adapter");
        // A new adapter is built over the current wrapper list after each scan.
        adapter = new StatusPrinterAdapter(this, R.layout.single_bt_item, availableIesPrinters);
        printerStatusList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        ProgressDialog d = ProgressDialog.show(PrinterSelectionActivity.this, "", "Stampa in corso", true);
        // The index comes from the list view and is resolved through the adapter built in
        // loadAdapter.
        IesPrinter selectedPrinter = adapter.getItemList(index);
        if(selectedPrinter.getOnline()) {
            Printer p = new Printer(selectedPrinter.getDevice());
            // The result is kept for finish(), which reports it to the caller right after.
            latestResult = p.startPrinting(print_message, sharedPref, getApplicationContext());
            if(d != null)
                d.dismiss();
            finish();
        }
        else {
            // An offline printer leaves the activity open, so the user can pick another entry or
            // reload.
            IesToast.ShowIesToast(this, "Questa stampante non \u00e9 online", 0).show();
            if(d != null)
                d.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The result receiver uses the key PRINTER_MESSAGE, which is separate from the
        // PRINT_MESSAGE lines.
        ResultReceiver receiver = getIntent().getParcelableExtra("PRINTER_MESSAGE");

        Bundle data = new Bundle();

        data.putBoolean("PRINT_RESULT", latestResult);

        if (receiver!=null) {
            // RESULT_OK is sent in every case; success or failure is carried only by the
            // PRINT_RESULT boolean.
            receiver.send(RESULT_OK, data);
        }

    }
}
