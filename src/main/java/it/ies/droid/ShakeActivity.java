/*
 * Lets the user configure the shake module: turn it on or off, choose an installed package to
 * launch, and set the shake count, force and time window. All settings are stored in the user_data
 * preferences. onCreate binds the messenger service, collects candidate apps, tags each control
 * and calls compileInfo to paint the labels from preferences. Each control's click opens a dialog
 * whose confirm button saves one value and calls the matching putCorrect* helper. That helper
 * refreshes its label and, once onServiceConnected has set serviceReady, sends message 11 so the
 * service can pick up the change.
 */
package it.ies.droid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.services.IesMessengerManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShakeActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse {

    /**
     * These rows are routed through onClick by their string tags, set in onCreate.
     */
    private IesMore moreApp;
    private IesMore moreNumberShake;
    private IesMore moreForceShake;
    private IesMore moreTimeShake;
    private TextView textDeviceModel;

    /**
     * Always "SHAKE" after onCreate; it forms the enable key LETTORE_SHAKE_ENABLED.
     */
    private String type;
    private SharedPreferences sharedPref;
    private IesMessengerManager iesMessengerManager;
    /**
     * Stays false until onServiceConnected and goes back to false on disconnect. While it is
     * false, the putCorrect* helpers only update labels and send nothing.
     */
    private boolean serviceReady;
    private PackageManager packageManager;
    /**
     * Filled once by loadAppList. Its order is also the order of the items in askForApp's dialog,
     * which lets the clicked index map back to a package.
     */
    private List<ApplicationInfo> iesApp;

    private IesThemeInfo theme;

    private final String TAG = "SWITCH_ACTIVITY";

    private IesSlide slideAttiva;

    @Override
    public void onDestroy() {
        // Any exception from unbinding is swallowed so that super.onDestroy still runs.
        try {
            if (iesMessengerManager != null) iesMessengerManager.doUnbindService();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Timber.tag("SWITCH_ACTIVITY").d("RESUME");

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shake);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        iesMessengerManager = new IesMessengerManager(ShakeActivity.this, this);
        iesMessengerManager.doBindService();

        setTitle("Gestione Modulo Shake");

        TextView tv = findViewById(R.id.textDeviceName);
        textDeviceModel = findViewById(R.id.textDeviceModel);
        // get preferences
        sharedPref = getSharedPreferences(
                getString(R.string.user_data), Context.MODE_PRIVATE);

        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 (API S) on, reading the adapter name needs BLUETOOTH_CONNECT, so a
        // notice string is shown instead. With no adapter, the text stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
            tv.setText(getString(R.string.Autorizzazioni_BT));

        } else if (myDevice != null)
            tv.setText(myDevice.getName());
        // compileInfo later overwrites this same view with the enabled or disabled status.
        textDeviceModel.setText("Modello " + Build.MODEL);

        // Must be set before compileInfo and before any click, since both build the enable key
        // from it.
        type = "SHAKE";

        // Must run before compileInfo, because putCorrectShakeApp searches iesApp.
        loadAppList();

        moreApp = findViewById(R.id.moreApp);
        moreApp.setTag("APP");
        moreApp.setOnClickListener(this);

        slideAttiva = findViewById(R.id.slideAttiva);
        slideAttiva.setTag("ATTIVA");
        slideAttiva.setOnClickListener(this);

        moreNumberShake = findViewById(R.id.moreNumberShake);
        moreNumberShake.setTag("SHAKE_NUMBER");
        moreNumberShake.setOnClickListener(this);

        moreForceShake = findViewById(R.id.moreForceShake);
        moreForceShake.setTag("SHAKE_FORCE");
        moreForceShake.setOnClickListener(this);

        moreTimeShake = findViewById(R.id.moreTimeShake);
        moreTimeShake.setTag("SHAKE_TIME");
        moreTimeShake.setOnClickListener(this);

        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        // Runs after every view lookup, because each putCorrect* helper writes into one of these
        // rows.
        compileInfo();
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void loadAppList() {
        packageManager = getPackageManager();

        iesApp = new ArrayList<>();
        final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        // Keeps any installed package whose name contains the text "it.ies" anywhere, not only as
        // a prefix.
        for (ApplicationInfo packageInfo : Iterables.filter(packages,
                applicationInfo -> applicationInfo.packageName.contains("it.ies"))) {

            iesApp.add(packageInfo);
        }
    }

    /**
     * Refreshes every label from preferences. The put* helpers each notify the service when it is
     * ready, so one call can send message 11 up to four times.
     */
    private void compileInfo() {

        textDeviceModel.setText(String.format("%s", getIfEnabled(type) ? "Abilitato" : "Disabilitato"));
        slideAttiva.setSlideStatus(getIfEnabled(type));

        if (getIfEnabled(type)) {
            slideAttiva.setTitle("Disabilita Modulo");
            slideAttiva.setDescription("Il modulo \u00e9 attualmente attivo");
        } else {
            slideAttiva.setTitle("Abilita Modulo");
            slideAttiva.setDescription("Il modulo \u00e9 attualmente disabilitato");
        }

        putCorrectForceNumber();

        putCorrectShakeNumber();

        putCorrectTimeNumber();

        putCorrectShakeApp();
    }

    private boolean getIfEnabled(String code) {
        boolean ret;
        // A missing key reads as true, so the module counts as enabled until the user turns it
        // off.
        ret = sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED", code), true);

        Timber.tag("SWITCH_ACTIVITY").d("PERIFERICA %s", ret);

        return ret;
    }

    private void setIfEnabled(String code, boolean val) {
        Timber.tag("SWITCH_ACTIVITY").d("SET ENABLED %s", val);

        // commit is synchronous, so the compileInfo call that follows reads the new value.
        sharedPref.edit().putBoolean(String.format("LETTORE_%s_ENABLED", code), val).commit();

        compileInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        // The slide's checked state is read after the click and stored as is. compileInfo then
        // refreshes its title and description.
        if (tag.equals("ATTIVA")) {
            setIfEnabled(type, slideAttiva.isChecked());
        }

        if (tag.equals("APP")) {
            askForApp();
        }

        if (tag.equals("SHAKE_NUMBER")) {
            askNumberDialog();
        }

        if (tag.equals("SHAKE_FORCE")) {
            askForceDialog();
        }

        if (tag.equals("SHAKE_TIME")) {
            askTimeDialog();
        }

    }

    private void askForApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this, theme.getDialogTheme());
        builder.setTitle("Choose an animal");
        List<String> dialogList = new ArrayList<>();

        // Labels are added in iesApp order so that which in the click handler indexes the same
        // ApplicationInfo.
        for (ApplicationInfo app : iesApp) {
            dialogList.add((String) packageManager.getApplicationLabel(app));
        }

        builder.setItems(dialogList.toArray(new String[0]), (dialog, which) -> {

            ApplicationInfo appInfo = iesApp.get(which);
            // Only the package name is stored. putCorrectShakeApp resolves it back to a label
            // through iesApp.
            sharedPref.edit().putString("SHAKE_APP", appInfo.packageName).apply();
            putCorrectShakeApp();
        })
                .setTitle("Seleziona Applicazione");

        AlertDialog alert = builder.create();
        alert.show();

        theme.getDialogDivider(alert, this);
    }

    private void askForceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this, theme.getDialogTheme());

        // Set the layout
        LayoutInflater inflater = getLayoutInflater();

        View x = inflater.inflate(R.layout.seek_bar_layout, null);

        SeekBar seekBar = x.findViewById(R.id.size_seekbar);
        TextView sliderLabelTextView = x.findViewById(R.id.set_size_help_text);

        builder.setView(x);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Progress runs from 0 to 4000 and is stored divided by 1000, so 0.0 to 4.0. For
            // example, progress 2500 saves 2.5f.
            sharedPref.edit().putFloat("SHAKE_FORCE", (float) (seekBar.getProgress() / 1000.0)).apply();
            putCorrectForceNumber();
        }).setTitle("Imposta forza dello shake");

        // Initialize the SeekBar
        seekBar.setMax(4000);
        seekBar.incrementProgressBy(500);

        float startSetting = sharedPref.getFloat("SHAKE_FORCE", 2.0f);

        // Converts the stored value back to progress. The default 2.0f gives 2000, and the label
        // shows "2.0".
        seekBar.setProgress((int) (startSetting * 1000.0f));
        sliderLabelTextView.setText(String.format("Forza dello shake %.1f", startSetting));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int newValInt, boolean onTouch) {
                double newValDouble = (double) newValInt;
                sliderLabelTextView.setText(String.format("Forza dello shake %.1f", newValDouble / 1000.0));
            }


            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Create the AlertDialog
        AlertDialog alert = builder.create();
        // Only the dialog returned by show() is displayed and styled; the one from create() is
        // replaced.
        alert = builder.show();
        theme.getDialogDivider(alert, this);

    }

    private void askTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this, theme.getDialogTheme());

        // Set the layout
        LayoutInflater inflater = getLayoutInflater();

        View x = inflater.inflate(R.layout.seek_bar_layout, null);

        SeekBar seekBar = x.findViewById(R.id.size_seekbar);
        TextView sliderLabelTextView = x.findViewById(R.id.set_size_help_text);

        builder.setView(x);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Same scaling as the force dialog: progress 1500 saves 1.5f, which is also the
            // default when nothing is stored.
            sharedPref.edit().putFloat("SHAKE_TIME", (float) (seekBar.getProgress() / 1000.0)).apply();
            putCorrectTimeNumber();
        }).setTitle("Imposta timeout shake");

        // Initialize the SeekBar
        seekBar.setMax(4000);
        seekBar.incrementProgressBy(500);

        float startSetting = sharedPref.getFloat("SHAKE_TIME", 1.5f);

        seekBar.setProgress((int) (startSetting * 1000.0f));
        sliderLabelTextView.setText(String.format("Timeout dello shake %.1f", startSetting));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int newValInt, boolean onTouch) {
                double newValDouble = (double) newValInt;
                sliderLabelTextView.setText(String.format("Timeout dello shake %.1f", newValDouble / 1000.0));
            }


            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Create the AlertDialog
        AlertDialog alert = builder.create();
        alert = builder.show();
        theme.getDialogDivider(alert, this);

    }


    private void askNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this, theme.getDialogTheme());

        // Set the layout
        LayoutInflater inflater = getLayoutInflater();

        View x = inflater.inflate(R.layout.seek_bar_layout, null);

        SeekBar seekBar = x.findViewById(R.id.size_seekbar);
        TextView sliderLabelTextView = x.findViewById(R.id.set_size_help_text);

        builder.setView(x);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Stored as the raw progress, so the value is a whole count from 0 to 10; the default
            // when unset is 4.
            sharedPref.edit().putInt("SHAKE_NUMBER", seekBar.getProgress()).apply();
            putCorrectShakeNumber();

        }).setTitle("Imposta numero di shake");

        // Initialize the SeekBar
        seekBar.setMax(10);

        int startSetting = sharedPref.getInt("SHAKE_NUMBER", 4);

        seekBar.setProgress(startSetting);

        sliderLabelTextView.setText(String.format("Numero di shake %d", startSetting));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int newVal, boolean onTouch) {
                sliderLabelTextView.setText(String.format("Numero di shake %d", newVal));
            }


            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Create the AlertDialog
        AlertDialog alert = builder.create();
        alert = builder.show();
        theme.getDialogDivider(alert, this);

    }

    /**
     * Each helper reads its own key with the same default used in its dialog, so label and slider
     * agree even before anything is saved.
     */
    private void putCorrectShakeNumber() {
        int number = sharedPref.getInt("SHAKE_NUMBER", 4);

       moreNumberShake.setDescription(String.format("Numero di shake per attivare la funzione (%d)",
                       number));

        // notify the service that the shake settings changed
        if (serviceReady)
            iesMessengerManager.SendMessage(11, null);
    }

    private void putCorrectForceNumber() {
        float number = sharedPref.getFloat("SHAKE_FORCE", 2.0f);

        moreForceShake.setDescription(String.format("Forza necessaria per ogni shake (%.1f g)",
                number));

        if (serviceReady)
            iesMessengerManager.SendMessage(11, null);
    }

    private void putCorrectTimeNumber() {
        float number = sharedPref.getFloat("SHAKE_TIME", 1.5f);

        moreTimeShake.setDescription(String.format("Intervallo massimo per eseguire gli shake (%.1f secondi)",
                number));

        if (serviceReady)
            iesMessengerManager.SendMessage(11, null);
    }

    private void putCorrectShakeApp() {
        String packageName;
        ApplicationInfo appInfo;

        // Written first, so it remains whenever the stored package is not in iesApp, for example
        // when nothing has been chosen yet ("NONE").
        moreApp.setDescription("Nessuna applicazione selezionata");

        // get app/activity to launch:
        packageName = sharedPref.getString("SHAKE_APP", "NONE");

        // Matches only packages gathered by loadAppList, so a stored name outside that list shows
        // as no selection.
        Optional<ApplicationInfo> selectedApp = Iterables.tryFind(iesApp,
                app -> app.packageName.equals(packageName));

        if (selectedApp.isPresent()) {
            appInfo = selectedApp.get();
            moreApp.setDescription(String.format("Attivo su %s",
                    packageManager.getApplicationLabel(appInfo)));
        }

        if (serviceReady)
            iesMessengerManager.SendMessage(11, null);
    }


    /**
     * Required by the interface; replies from the service are not used here.
     */
    @Override
    public void onNewMessageReceived(int i, Bundle bundle) {

    }

    @Override
    public void onServiceConnected() {
        // Enables message 11 from the putCorrect* helpers. Settings changed before this point are
        // saved but not sent.
        serviceReady = true;
    }

    @Override
    public void onServiceDisconnected() {
        serviceReady = false;
    }
}
