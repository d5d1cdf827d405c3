package it.ies.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.services.IesMessengerManager;

/**
 * Settings of one reader, chosen by the "TYPE" extra (UHF, LF, NFC, PHOTO, BARCODE, OCR, BLE).
 * Writes the preferences the hardware classes read: LETTORE_&lt;TYPE&gt;_ENABLED, the beep of the
 * barcode and UHF readers, UHF_MAX_POWER / LF_MAX_POWER (0-100) and BARCODE_LIB; a new BARCODE_LIB
 * is also sent to the communicator service as a reload (message 11).
 */
public class LettoreActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse {

    private static final String[] POWERS = {"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
    private static final String[] BARCODE_LIBS = {"AUTO", "C71", "C71_A11"};

    private SharedPreferences sharedPref;
    private IesMessengerManager iesMessengerManager;
    private boolean serviceReady;
    private IesThemeInfo theme;
    private String type;
    private IesSlide slideAttiva, slideBeep;
    private IesMore morePotenza, moreLibreria;

    @Override
    public void onDestroy() {
        try {
            if (iesMessengerManager != null) iesMessengerManager.doUnbindService();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lettore);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        iesMessengerManager = new IesMessengerManager(this, this);
        iesMessengerManager.doBindService();

        type = getIntent().getStringExtra("TYPE");
        if (type == null) type = "BARCODE";
        setTitle("Gestione Lettore " + type);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        ((TextView) findViewById(R.id.textDeviceName)).setText(String.format("Lettore %s", type));
        ((TextView) findViewById(R.id.textDeviceModel)).setText(String.format("Modello %s", Build.MODEL));

        slideAttiva = findViewById(R.id.slideAttiva);
        slideBeep = findViewById(R.id.slideBeep);
        morePotenza = findViewById(R.id.morePotenza);
        moreLibreria = findViewById(R.id.moreLibreria);

        boolean beep = type.equals("UHF") || type.equals("BARCODE");
        boolean power = type.equals("UHF") || type.equals("LF");
        slideBeep.setVisibility(beep ? View.VISIBLE : View.GONE);
        morePotenza.setVisibility(power ? View.VISIBLE : View.GONE);
        moreLibreria.setVisibility(type.equals("BARCODE") ? View.VISIBLE : View.GONE);

        compileInfo();

        slideAttiva.setTag("ATTIVA");
        slideBeep.setTag("BEEP");
        morePotenza.setTag("POTENZA");
        moreLibreria.setTag("LIBRERIA");
        slideAttiva.setOnClickListener(this);
        slideBeep.setOnClickListener(this);
        morePotenza.setOnClickListener(this);
        moreLibreria.setOnClickListener(this);
    }

    private String enabledKey() {
        return String.format("LETTORE_%s_ENABLED", type);
    }

    private String beepKey() {
        return String.format("LETTORE_%s_BEEP_ENABLED", type);
    }

    private String powerKey() {
        return String.format("%s_MAX_POWER", type);
    }

    private void compileInfo() {
        boolean enabled = sharedPref.getBoolean(enabledKey(), true);
        slideAttiva.setSlideStatus(enabled);
        slideAttiva.setDescription(enabled ? "La periferica \u00e9 attualmente attiva" : "La periferica \u00e9 attualmente disabilitata");
        boolean beep = sharedPref.getBoolean(beepKey(), true);
        slideBeep.setSlideStatus(beep);
        slideBeep.setDescription(beep ? "Suono alla lettura attivo" : "Suono alla lettura disattivato");
        morePotenza.setDescription(String.format("Potenza attuale: %d%%", sharedPref.getInt(powerKey(), 100)));
        moreLibreria.setDescription(String.format("Libreria attuale: %s", sharedPref.getString("BARCODE_LIB", "AUTO")));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch ((String) v.getTag()) {
            case "ATTIVA":
                if (slideAttiva.isChecked() != sharedPref.getBoolean(enabledKey(), true)) {
                    sharedPref.edit().putBoolean(enabledKey(), slideAttiva.isChecked()).commit();
                    compileInfo();
                }
                break;
            case "BEEP":
                if (slideBeep.isChecked() != sharedPref.getBoolean(beepKey(), true)) {
                    sharedPref.edit().putBoolean(beepKey(), slideBeep.isChecked()).commit();
                    compileInfo();
                }
                break;
            case "POTENZA":
                choose("Potenza del lettore (%)", POWERS, which -> sharedPref.edit().putInt(powerKey(), Integer.parseInt(POWERS[which])).commit());
                break;
            case "LIBRERIA":
                choose("Libreria barcode", BARCODE_LIBS, which -> {
                    sharedPref.edit().putString("BARCODE_LIB", BARCODE_LIBS[which]).commit();
                    // the service sets its scanner up again for the chosen library
                    if (serviceReady)
                        iesMessengerManager.SendMessage(IesMessengerManager.MSG_RELOAD_CONF, null);
                });
                break;
        }
    }

    private interface Choice {
        void chosen(int which);
    }

    private void choose(String title, String[] items, Choice choice) {
        AlertDialog alert = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle(title)
                .setItems(items, (dialog, which) -> {
                    choice.chosen(which);
                    compileInfo();
                })
                .create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    @Override
    public void onNewMessageReceived(int what, Bundle obj) {
    }

    @Override
    public void onServiceConnected() {
        serviceReady = true;
    }

    @Override
    public void onServiceDisconnected() {
        serviceReady = false;
    }
}
