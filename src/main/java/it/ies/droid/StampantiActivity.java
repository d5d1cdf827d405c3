package it.ies.droid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.droid.adapters.TapAdapter;
import it.ies.droid.hardware.Printer;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesBottomButtons;
import it.ies.support.components.IesToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List of the paired printers (Printer.getAvailablePrinters); a row opens StampanteActivity with the
 * printer's address as "TYPE". "Aggiungi" discovers nearby Bluetooth devices, pairs the chosen one
 * and allows it as a printer.
 */
public class StampantiActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, Printer.PrinterDiscoverListener {

    private SharedPreferences sharedPref;
    private ListView listPrinters;
    private List<BluetoothDevice> printers = new ArrayList<>();
    private ProgressDialog progressDialog;
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stampanti);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione Stampanti");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        TextView txtDeviceName = findViewById(R.id.textDeviceName);
        TextView txtModel = findViewById(R.id.textDeviceModel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            txtDeviceName.setText(getString(R.string.Autorizzazioni_BT));
        } else if (BluetoothAdapter.getDefaultAdapter() != null) {
            txtDeviceName.setText(BluetoothAdapter.getDefaultAdapter().getName());
        }
        txtModel.setText(String.format("Modello %s", Build.MODEL));

        listPrinters = findViewById(R.id.listPrinters);
        listPrinters.setOnItemClickListener(this);
        IesBottomButtons bottomButtons = findViewById(R.id.bottomButtons);
        bottomButtons.addButtons(new HashMap<String, String>() {{
            put("AGGIUNGI", "Aggiungi stampante");
        }}, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPrinters();
    }

    private void loadPrinters() {
        printers = Printer.getAvailablePrinters(sharedPref, this);
        String def = sharedPref.getString("PRINTER_DEFAULT", "NONE");
        ArrayList<String> rows = new ArrayList<>();
        for (BluetoothDevice d : printers) {
            rows.add(String.format("%s (%s)%s", Printer.getAlis(d, this), d.getAddress(), def.equals(d.getAddress()) ? " - Predefinita" : ""));
        }
        listPrinters.setAdapter(new TapAdapter(this, R.layout.single_tap_item, rows));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, StampanteActivity.class);
        i.putExtra("TYPE", printers.get(position).getAddress());
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        new Printer(this, this).scanForPrinters(true, this);
    }

    @Override
    public void onStartDiscovering() {
        progressDialog = ProgressDialog.show(this, "", "Ricerca stampanti", true);
    }

    @Override
    public void onStopDiscovering() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onNewPrintersDiscovered(ArrayList<BluetoothDevice> scanList) {
        if (scanList.isEmpty()) {
            IesToast.ShowIesToast(this, "Nessuna nuova stampante trovata", 0).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return;
        String[] names = new String[scanList.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = String.format("%s (%s)", scanList.get(i).getName(), scanList.get(i).getAddress());
        AlertDialog alert = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Aggiungi stampante")
                .setItems(names, (dialog, which) -> addPrinter(scanList.get(which)))
                .create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void addPrinter(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return;
        device.createBond();
        Printer.addToAllowedPrinter(sharedPref, device, this);
        loadPrinters();
    }
}
