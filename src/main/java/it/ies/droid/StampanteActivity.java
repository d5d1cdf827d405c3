/*
 * Shows and edits the settings of one paired Bluetooth printer, picked by the address passed in
 * the "TYPE" intent extra. onCreate fills a header with the local adapter name and phone model,
 * then looks the printer up among Printer.getAvailablePrinters and, only when one matches, calls
 * compileInfo to fill the labels and attach click listeners. Clicks are routed by view tag to
 * dialogs. Confirming a dialog writes keys named PRINTER_<address>_ENABLED, _DRIVER, _FORMAT or
 * the single PRINTER_DEFAULT into the app's shared preferences, then calls compileInfo again so
 * the screen shows the stored values.
 */
package it.ies.droid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.ies.droid.components.IesSlide;
import it.ies.droid.hardware.Printer;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;

import java.lang.reflect.Method;
import java.util.List;

import timber.log.Timber;

/**
 * One onClick handler serves the slide and every row, so each view gets a string tag in onCreate
 * for onClick to compare.
 */
public class StampanteActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private IesThemeInfo theme;

    private IesSlide slideAttiva;
    private IesMore moreElimina, moreRename, moreDriver, moreFormato, moreProva, morePredefinita;
    private TextView textDeviceName, textDeviceModel;

    /**
     * Stays null when no available printer's address equals the extra; compileInfo and the row
     * listeners then never run.
     */
    private BluetoothDevice currentPrinter;
    private SharedPreferences sharedPref;
    /**
     * Kept in a field so the background print lambda can reach the printer built on the UI thread.
     */
    private Printer testPrinter;

    /**
     * Holds the selected printer's Bluetooth address, despite the "UHF" default, and is the key
     * part of every per-printer preference.
     */
    private String type;
    private final String TAG = "STAMPANTE_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stampante);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione Stampante");;

        textDeviceName = findViewById(R.id.textDeviceName);
        textDeviceModel = findViewById(R.id.textDeviceModel);
        ImageView imageIcon = findViewById(R.id.imageElement);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        List<BluetoothDevice> currentPrinters = Printer.getAvailablePrinters(sharedPref, this);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 (API S), reading the adapter name needs the BLUETOOTH_CONNECT runtime
        // permission, so a notice is shown instead when it is missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED)){
                textDeviceName.setText(getString(R.string.Autorizzazioni_BT));
            }else if (bluetoothAdapter != null) {
                String deviceName = bluetoothAdapter.getName();
                textDeviceName.setText(deviceName);
            }
        }else if (bluetoothAdapter != null) {
            String deviceName = bluetoothAdapter.getName();
            textDeviceName.setText(deviceName);
        }

        // This header is overwritten by compileInfo whenever a printer is matched.
        textDeviceModel.setText("Modello " + Build.MODEL);

        moreRename = findViewById(R.id.moreRename);
        moreRename.setTag("RENAME");
        moreDriver = findViewById(R.id.moreDriver);
        moreDriver.setTag("DRIVER");
        moreFormato = findViewById(R.id.moreRullino);
        moreFormato.setTag("FORMATO");
        moreProva = findViewById(R.id.moreProva);
        moreProva.setTag("TEST");
        moreElimina = findViewById(R.id.moreElimina);
        moreElimina.setTag("ELIMINA");
        morePredefinita = findViewById(R.id.morePredefinita);
        morePredefinita.setTag("PREDEFINITA");

        Bundle extras = getIntent().getExtras();
        // Without extras the method returns before the slide, the theme and any listener are set
        // up, so the screen is display-only.
        if (extras == null) return;
        // An absent key yields "UHF", which is not in Bluetooth address form, so no device matches
        // and currentPrinter stays null.
        type = extras.getString("TYPE", "UHF");

        // The loop does not break, so if two devices shared the address the last one would win.
        for (BluetoothDevice device : currentPrinters){
            if (device.getAddress().equals(type)) {
                currentPrinter = device;
            }
        }

        slideAttiva = findViewById(R.id.slideAttiva);
        slideAttiva.setTag("ATTIVA");
        slideAttiva.setOnClickListener(this);

        imageIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_print_black_24dp));
        //Crea colori speciali
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
        if (currentPrinter != null) compileInfo();
    }

    /**
     * Redraws all labels from stored preferences and is called again after each change. Re-setting
     * the listeners each time only replaces the same listener.
     */
    private void compileInfo() {
        textDeviceName.setText(String.format("Stampante:  %s", Printer.getAlis(currentPrinter, this)));
        // Unset keys count as enabled, so a printer never configured reads "Abilitato" and the
        // slide starts checked.
        textDeviceModel.setText(String.format("%s", (getIfEnabled(type) ? "Abilitato" : "Disabilitato")));
        slideAttiva.setSlideStatus(getIfEnabled(type));
        if (getIfEnabled(type)) {
            slideAttiva.setTitle("Disabilita Periferica");
            slideAttiva.setDescription("La periferica \u00e9 attualmente attiva");
        } else {
            slideAttiva.setTitle("Abilita Periferica");
            slideAttiva.setDescription("La periferica \u00e9 attualmente disabilitata");
        }

        moreRename.setOnClickListener(this);
        moreElimina.setOnClickListener(this);
        moreProva.setOnClickListener(this);
        moreDriver.setOnClickListener(this);
        moreFormato.setOnClickListener(this);
        morePredefinita.setOnClickListener(this);

        morePredefinita.setDescription(getIfPredefinita() ? "Stampante predefinita" : "Imposta come predefinita");
        moreDriver.setDescription(String.format("Driver attuale: %s", getCurrentDriver()));
        moreFormato.setDescription(String.format("Formato attuale: %s", getCurrentFormat()));
    }

    /**
     * Falls back to "ZPL" when no driver was ever chosen for this address.
     */
    private String getCurrentDriver(){
        String address = currentPrinter.getAddress();
        return sharedPref.getString(String.format("PRINTER_%s_DRIVER", address), "ZPL");
    }

    /**
     * The stored value is the resource text itself, the same strings askForPrintFormat writes,
     * with the Medio text as default.
     */
    private String getCurrentFormat(){
        String address = currentPrinter.getAddress();
        return sharedPref.getString(String.format("PRINTER_%s_FORMAT", address), getResources().getString(R.string.Medio));
    }

    /**
     * PRINTER_DEFAULT holds one address for the whole app; "NONE" covers both never set and
     * removed.
     */
    private boolean getIfPredefinita(){
        String defaultPrinter = sharedPref.getString("PRINTER_DEFAULT", "NONE");
        Timber.tag(TAG).d("PREDEFINITA %s", defaultPrinter);
        return (defaultPrinter.equals(type));
    }

    private void setIfPredefinita(){
        // commit writes synchronously, so compileInfo reads the new default right after; it
        // replaces any other printer's default status.
        sharedPref.edit().putString("PRINTER_DEFAULT", type).commit();
        compileInfo();
    }

    /**
     * The parameter shadows the field; callers pass the field, so both are the same address.
     */
    private boolean getIfEnabled(String type){
        //by default the device is enabled
        boolean lettoreEnable = sharedPref.getBoolean(String.format("PRINTER_%s_ENABLED", type), true);
        Timber.tag(TAG).d("PERIFERICA %s", lettoreEnable);
        return lettoreEnable;
    }

    private void setIfEnabled(String type, boolean lettoreEnable){
        Timber.tag(TAG).d("SET ENABLED %s", lettoreEnable);
        sharedPref.edit().putBoolean(String.format("PRINTER_%s_ENABLED", type), lettoreEnable).commit();
        compileInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * The dialog is prefilled with the current alias; cancelling changes nothing, and Ok saves the
     * text as typed, even if empty.
     */
    private void askForNewName(String oldName){
        //Modale per cambiare il nome stampante
        EditText editText = new EditText(this);
        editText.setText(oldName);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        AlertDialog alert = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme())
                .setTitle("Cambia nome stampante")
                .setView(editText)
                .setCancelable(true)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> writeNewName(editText.getText().toString()))
                .create();
        alert.show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    /**
     * The print runs on AsyncTask's background executor so the Bluetooth write does not block the
     * UI thread. The progress dialog is closed from that thread. The error alert is posted back
     * with runOnUiThread because dialogs must be shown on the UI thread.
     */
    private void askForPrintTest(){
        AlertDialog alert = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme())
                .setTitle("Prova Stampante")
                .setMessage("Vuoi provare a stampare una pagina di prova?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> {
                    // A new Printer is built on each confirmation, so repeated tests never reuse a
                    // previous connection object.
                    testPrinter = new Printer(currentPrinter);
                    progressDialog = ProgressDialog.show(StampanteActivity.this, "", "Stampa di test in corso", true);
                    AsyncTask.execute(() -> {
                        boolean printTest = testPrinter.printTestPage(sharedPref, getApplicationContext());
                        progressDialog.dismiss();
                        runOnUiThread(() -> {
                            if (!printTest) {
                                showAlert("Errore durante la prova di stampa, controllare che sia on line", "Errore di stampa");
                            }
                        });
                    });
                }).show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    /**
     * The alias is saved through Printer, not in this activity's preferences; compileInfo then
     * reads it back for the header.
     */
    private void writeNewName(String name){
        //Salva il nuovo nome della stampante
        Printer.setAlis(currentPrinter, name);
        compileInfo();
    }

    private void showAlert(String message, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null).show();
        theme.getDialogDivider(alertDialog, StampanteActivity.this);
    }

    @Override
    public void onClick(View v) {
        // The cast relies on every view registered with this listener having a string tag, as set
        // in onCreate.
        String tag = (String) v.getTag();
        // Tags set in onCreate route each click.
        if (tag.equals("ATTIVA")) setIfEnabled(type, slideAttiva.isChecked());
        if (tag.equals("RENAME")) askForNewName(Printer.getAlis(currentPrinter, this));
        if (tag.equals("PREDEFINITA")) askForPredefinita();
        if (tag.equals("ELIMINA")) askForElimina();
        if (tag.equals("TEST")) askForPrintTest();
        if (tag.equals("DRIVER")) askForPrintDriver();
        if (tag.equals("FORMATO")) askForPrintFormat();
    }

    /**
     * The list order matches the switch. For example, tapping the third item gives which = 2 and
     * stores the Grande text under PRINTER_<address>_FORMAT. Any other index stores "AUTO".
     */
    private void askForPrintFormat() {
        String address = currentPrinter.getAddress();

        String[] items = new String[] {
                getResources().getString(R.string.Piccolo),
                getResources().getString(R.string.Medio),
                getResources().getString(R.string.Grande)
        };

        //Modale per scegliere il formato del rullino
        final AlertDialog.Builder dialog_type = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme());
        dialog_type.setTitle("Formato Rullino")
                .setItems(items, (dialog, which) -> {
                    String printFormat;
                    switch (which){
                        case 0:
                            printFormat = getResources().getString(R.string.Piccolo);
                            break;
                        case 1:
                            printFormat = getResources().getString(R.string.Medio);
                            break;
                        case 2:
                            printFormat = getResources().getString(R.string.Grande);
                            break;
                        default:
                            printFormat = "AUTO";
                            break;
                    }
                    // apply writes to disk later but updates the in-memory preferences at once, so
                    // compileInfo already sees the new format.
                    sharedPref.edit().putString(String.format("PRINTER_%s_FORMAT", address), printFormat).apply();
                    compileInfo();
                });
        AlertDialog alert = dialog_type.create();
        alert.show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    /**
     * Items come from R.array.drivers_type. Because default falls through to case 0, only index 1
     * stores "ZPLv2" and any other index stores "ZPL".
     */
    private void askForPrintDriver() {
        String address = currentPrinter.getAddress();
        final AlertDialog.Builder dialog_type = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme());
        dialog_type.setTitle("Seleziona driver stampante")
                .setItems(R.array.drivers_type, (dialog, which) -> {
                    String printDriver;
                    switch (which){
                        default:
                        case 0:
                            printDriver = "ZPL";
                            break;
                        case 1:
                            printDriver = "ZPLv2";
                            break;
                    }
                    sharedPref.edit().putString(String.format("PRINTER_%s_DRIVER", address), printDriver).commit();
                    compileInfo();
                });
        AlertDialog alert = dialog_type.create();
        alert.show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    private void askForPredefinita(){
        AlertDialog alert = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme())
                .setTitle("Stampante Predefinita")
                .setMessage("Vuo settare questa stampante come predefinita?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> setIfPredefinita())
                .show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    private void askForElimina(){
        AlertDialog alert = new AlertDialog.Builder(StampanteActivity.this, theme.getDialogTheme())
                .setTitle("Elimina Stampante")
                .setMessage("Sei sicuro di voler eliminare questa stampante?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> deletePrinter())
                .show();
        theme.getDialogDivider(alert, StampanteActivity.this);
    }

    /**
     * Clears the default first if it points here, then calls BluetoothDevice's non-public
     * removeBond by reflection to unpair the device. Any failure is only logged, and the activity
     * closes either way.
     */
    private void deletePrinter() {
        try {
            if (getIfPredefinita()) removePredefinita();
            Method m = currentPrinter.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(currentPrinter, (Object[]) null);
            this.finish();
        } catch (Exception e) {
            Timber.tag(TAG).e(e.getMessage());
            this.finish();
        }
    }

    /**
     * Resets to the same "NONE" marker that getIfPredefinita uses when the key is unset.
     */
    private void removePredefinita(){
        sharedPref.edit().putString("PRINTER_DEFAULT", "NONE").commit();
    }
}
