/*
 * Shows a screen of reader peripherals, each an IesPeriferica view, and opens a detail screen for
 * the one tapped. onCreate fills a header with the Bluetooth adapter name and the device model,
 * binds the seven views, tags each with a type key and sends their clicks to onClick. initData
 * runs at creation and on every resume. It greys out readers that GenericHardware reports as
 * unavailable and sets each slide from a SharedPreferences flag. onClick starts LettoreActivity
 * with the tapped view's tag as the TYPE extra, unless that view is disabled.
 */
package it.ies.droid;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.droid.components.IesPeriferica;
import it.ies.droid.hardware.GenericHardware;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.utils.BatteryOptCheck;

import timber.log.Timber;

public class LettoriActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "LETTORI_ACTIVITY";

    /**
     * One view per reader type; the tags set in onCreate are the keys used both for the preference
     * lookup and for the TYPE extra.
     */
    private IesPeriferica lettoreUHF;
    private IesPeriferica lettoreLF;
    private IesPeriferica lettoreNFC;
    private IesPeriferica lettoreFotocamera;
    private IesPeriferica lettoreBarcode;
    private IesPeriferica lettoreOCR;
    private IesPeriferica lettoreBLE;


    private SharedPreferences sharedPref;
    /**
     * Holds the dialog from the latest initData call; each call replaces the previous reference.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lettori);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Impostazione del titolo della pagina
        setTitle("Gestione Lettori");

        // Impostazione delle informazioni visualizzate nel cartellino iniziale

        TextView txtDeviceName = findViewById(R.id.textDeviceName);
        TextView txtMdel = findViewById(R.id.textDeviceModel);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // From Android 12 (API S) reading the adapter name needs BLUETOOTH_CONNECT, so without it
        // a permission notice is shown instead; on a device with no adapter the field keeps its
        // layout text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            txtDeviceName.setText(getString(R.string.Autorizzazioni_BT));
        } else if (mBluetoothAdapter != null) {
            txtDeviceName.setText(mBluetoothAdapter.getName());
        }
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        // Se necessario chiede di escludere l'app dall'ottimizzazione batteria
        if (!BatteryOptCheck.checkIfOptimizationIsOn(this)) {
            BatteryOptCheck.askIgnoreOptimization(this, new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""));
        }

        lettoreUHF=(IesPeriferica) findViewById(R.id.lettoreUHF);
        lettoreLF=(IesPeriferica) findViewById(R.id.lettoreLF);
        lettoreNFC=(IesPeriferica) findViewById(R.id.lettoreNFC);
        lettoreFotocamera=(IesPeriferica) findViewById(R.id.lettoreFotocamera);
        lettoreBarcode=(IesPeriferica) findViewById(R.id.lettoreBarcode);
        lettoreOCR=(IesPeriferica) findViewById(R.id.lettoreOCR);
        lettoreBLE=(IesPeriferica) findViewById(R.id.lettoreBLE);

        // The UI updates inside initData are posted to the main thread, so they run after onCreate
        // returns, by which time the tags and listeners below are set; on first launch onResume
        // calls initData again.
        initData();


        lettoreUHF.setTag("UHF");
        lettoreLF.setTag("LF");
        lettoreNFC.setTag("NFC");
        lettoreFotocamera.setTag("PHOTO");
        lettoreBarcode.setTag("BARCODE");
        lettoreOCR.setTag("OCR");
        lettoreBLE.setTag("BLE");


        lettoreUHF.setOnClickListener(this);
        lettoreLF.setOnClickListener(this);
        lettoreNFC.setOnClickListener(this);
        lettoreFotocamera.setOnClickListener(this);
        lettoreBarcode.setOnClickListener(this);
        lettoreOCR.setOnClickListener(this);
        lettoreBLE.setOnClickListener(this);


        txtMdel.setText(String.format("Modello %s", Build.MODEL));


    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        // Reloads hardware and preference state on each return to the screen, so changes made
        // while away are reflected.
        initData();
    }

    private void initData(){
       // Shown on the UI thread, then dismissed by the background task as soon as it starts,
       // before any hardware query runs.
       final Dialog dialog= ProgressDialog.show(LettoriActivity.this, "", "Caricamento stato periferiche", true);
       progressDialog= dialog;
        AsyncTask.execute(()->{
            dialog.dismiss();
            // Only the UHF check runs on the worker thread; the other hardware checks below run
            // inside runOnUiThread.
            boolean UHF_ACTIVE=GenericHardware.isUHFActive();
            runOnUiThread(()->{


                lettoreUHF.setDisabled(!UHF_ACTIVE);

                lettoreLF.setDisabled(!GenericHardware.isLFActive());
                lettoreNFC.setDisabled(!GenericHardware.isNFCActive(this));
                lettoreFotocamera.setDisabled(!GenericHardware.isCamActive());
                lettoreBarcode.setDisabled(!GenericHardware.isBarcodeActive());
                // getIfEnabled defaults to true, so a reader with no stored preference shows its
                // slide on.
                lettoreUHF.setSlide(getIfEnabled("UHF"));

                lettoreLF.setSlide(getIfEnabled("LF"));

                lettoreNFC.setSlide(getIfEnabled("NFC"));

                lettoreFotocamera.setSlide(getIfEnabled("PHOTO"));

                lettoreBarcode.setSlide(getIfEnabled("BARCODE"));

                // OCR and BLE have no hardware check or stored flag here: their slide is always on
                // and setDisabled is never called on them.
                lettoreOCR.setSlide(true);
                lettoreBLE.setSlide(true);
            });
       });


    }

    @Override
    public void onClick(View v) {

        String _tag=(String) v.getTag();
        // The cast holds because only the seven IesPeriferica views register this listener; a
        // disabled reader only gets a toast.
        if(((IesPeriferica) v).isDisabled()){
            IesToast.ShowIesToast(this,"Questa periferica non è abilitata",Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, LettoreActivity.class);
        // For example, tapping the barcode view starts LettoreActivity with TYPE set to "BARCODE".
        i.putExtra("TYPE", _tag);
        startActivity(i);
    }


    private boolean getIfEnabled(String key){

        // The key is built from the tag, e.g. "NFC" reads LETTORE_NFC_ENABLED; a missing key
        // counts as true.
        boolean b=sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED",key),true);
        Timber.tag(TAG).d("PERIFERICA %s",b);
        return b;

    }
}
