package it.ies.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.services.IesMessengerManager;

/**
 * Settings screen for the man-down module ("uomo a terra"). It stores the prefs that the
 * communicator service reads (LETTORE_FALL_ENABLED, FALL_FORCE in g, FALL_TIME and
 * FALL_ALARM_TIME in seconds) and tells the service to reload them with message 11.
 */
public class FallActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse {

    private SharedPreferences sharedPref;
    private IesMessengerManager iesMessengerManager;
    private boolean serviceReady;
    private IesThemeInfo theme;

    private TextView textDeviceModel;
    private IesSlide slideAttiva;
    private IesMore moreForceFall;
    private IesMore moreTimeFall;
    private IesMore moreAlarmTime;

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
        setContentView(R.layout.activity_fall);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        iesMessengerManager = new IesMessengerManager(this, this);
        iesMessengerManager.doBindService();

        setTitle("Gestione Modulo Uomo a Terra");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.textDeviceName)).setText("Modello " + Build.MODEL);
        textDeviceModel = findViewById(R.id.textDeviceModel);

        slideAttiva = findViewById(R.id.slideAttiva);
        slideAttiva.setTag("ATTIVA");
        slideAttiva.setOnClickListener(this);

        moreForceFall = findViewById(R.id.moreForceFall);
        moreForceFall.setTag("FALL_FORCE");
        moreForceFall.setOnClickListener(this);

        moreTimeFall = findViewById(R.id.moreTimeFall);
        moreTimeFall.setTag("FALL_TIME");
        moreTimeFall.setOnClickListener(this);

        moreAlarmTime = findViewById(R.id.moreAlarmTime);
        moreAlarmTime.setTag("FALL_ALARM_TIME");
        moreAlarmTime.setOnClickListener(this);

        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        compileInfo();
    }

    private void compileInfo() {
        boolean enabled = sharedPref.getBoolean("LETTORE_FALL_ENABLED", false);
        textDeviceModel.setText(enabled ? "Abilitato" : "Disabilitato");
        slideAttiva.setSlideStatus(enabled);
        slideAttiva.setTitle(enabled ? "Disabilita Modulo" : "Abilita Modulo");
        slideAttiva.setDescription(enabled ? "Il modulo \u00e9 attualmente attivo" : "Il modulo \u00e9 attualmente disabilitato");

        moreForceFall.setDescription(String.format("Forza dell'urto che indica una caduta (%.1f g)",
                sharedPref.getFloat("FALL_FORCE", 3.0f)));
        moreTimeFall.setDescription(String.format("Secondi di immobilit\u00e0 dopo l'urto prima dell'allarme (%d)",
                sharedPref.getInt("FALL_TIME", 10)));
        moreAlarmTime.setDescription(String.format("Secondi per annullare l'allarme (%d)",
                sharedPref.getInt("FALL_ALARM_TIME", 30)));
    }

    /**
     * Stores a change, redraws, and tells the service to reload the settings.
     */
    private void saved(SharedPreferences.Editor editor) {
        editor.commit();
        compileInfo();
        if (serviceReady)
            iesMessengerManager.SendMessage(IesMessengerManager.MSG_RELOAD_CONF, null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        if (tag.equals("ATTIVA")) {
            if (slideAttiva.isChecked() != sharedPref.getBoolean("LETTORE_FALL_ENABLED", false))
                saved(sharedPref.edit().putBoolean("LETTORE_FALL_ENABLED", slideAttiva.isChecked()));
        }

        if (tag.equals("FALL_FORCE")) {
            // The bar works in thousandths of g, from 0 to 8.0 g.
            askValue("Imposta forza dell'urto", "Forza dell'urto %.1f g", 8000, 1000.0,
                    (int) (sharedPref.getFloat("FALL_FORCE", 3.0f) * 1000.0f),
                    progress -> sharedPref.edit().putFloat("FALL_FORCE", (float) (progress / 1000.0)));
        }

        if (tag.equals("FALL_TIME")) {
            askValue("Imposta tempo di immobilit\u00e0", "Secondi di immobilit\u00e0 %.0f", 60, 1.0,
                    sharedPref.getInt("FALL_TIME", 10),
                    progress -> sharedPref.edit().putInt("FALL_TIME", progress));
        }

        if (tag.equals("FALL_ALARM_TIME")) {
            askValue("Imposta tempo per annullare", "Secondi per annullare %.0f", 120, 1.0,
                    sharedPref.getInt("FALL_ALARM_TIME", 30),
                    progress -> sharedPref.edit().putInt("FALL_ALARM_TIME", progress));
        }
    }

    private interface ProgressWriter {
        SharedPreferences.Editor write(int progress);
    }

    private void askValue(String title, String label, int max, double scale, int start, ProgressWriter writer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        View x = getLayoutInflater().inflate(R.layout.seek_bar_layout, null);
        SeekBar seekBar = x.findViewById(R.id.size_seekbar);
        TextView sliderLabelTextView = x.findViewById(R.id.set_size_help_text);
        builder.setView(x);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> saved(writer.write(seekBar.getProgress())))
                .setNegativeButton("Annulla", null)
                .setTitle(title);

        seekBar.setMax(max);
        seekBar.setProgress(start);
        sliderLabelTextView.setText(String.format(label, start / scale));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                sliderLabelTextView.setText(String.format(label, progress / scale));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        AlertDialog alert = builder.show();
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
