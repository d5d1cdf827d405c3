/*
 * Settings screen for an external GPS receiver and its RTK correction source, plus a header with
 * the device's Bluetooth name and model. Each switch or value is saved in the private preferences
 * file under the same string that serves as its view's tag, then sent as a one-extra broadcast
 * inside this app's package. initData reads those keys back on create and on every resume to set
 * switch states, enabled flags and descriptions, while onClick routes each tap by tag to a toggle,
 * an edit dialog or the NTRIP test. The baud rate needs only the external-receiver switch on; the
 * RTK fields need both switches on.
 */
package it.ies.droid;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.droid.components.IesSlide;
import it.ies.mdbdroid.services.NTRIPClient;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;

import java.util.Arrays;

import timber.log.Timber;

public class GPSActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Log tag used for every Timber message in this class.
     */
    private static final String TAG = "LETTORI_ACTIVITY";
    /**
     * Private preferences file named by R.string.user_data; every key read or written here lives
     * in it.
     */
    private SharedPreferences sharedPref;
    private IesSlide slideGpsEsterno, slideRtk;
    private IesMore moreBaudRate;
    private IesMore rtkIp;
    private IesMore rtkPort;
    private IesMore rtkMountPoint;
    private IesMore rtkUser;
    private IesMore rtkPwd;
    /**
     * Holds the loading dialog from the latest initData call.
     */
    private Dialog progressDialog;

    /**
     * Supplies the dialog theme for the baud-rate picker and the getDialogDivider call made after
     * each dialog is shown.
     */
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);

        // All view lookup, tagging, listener setup and theme creation happen only inside this
        // branch.
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Gestione GPS");

            TextView daName = findViewById(R.id.textDeviceName);
            TextView textModel = findViewById(R.id.textDeviceModel);

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // On API 31 and above, a missing BLUETOOTH_CONNECT grant shows a permission message
            // instead of the adapter name; below 31 the ternary yields false, so the name is shown
            // whenever an adapter exists, and with no adapter the label keeps its layout text.
            if (android.os.Build.VERSION.SDK_INT >= 31 ? (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) : false) {
                daName.setText(getString(R.string.Autorizzazioni_BT));

            } else if (bluetoothAdapter != null)
                daName.setText(bluetoothAdapter.getName());

            sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

            slideGpsEsterno = findViewById(R.id.slideGpsEsterno);
            moreBaudRate = findViewById(R.id.baudrate);

            slideRtk = findViewById(R.id.slideGpsRtk);
            rtkIp = findViewById(R.id.rtkIp);
            rtkPort = findViewById(R.id.rtkPort);
            rtkMountPoint = findViewById(R.id.rtkMountPoint);
            rtkUser = findViewById(R.id.rtkUser);
            rtkPwd = findViewById(R.id.rtkPassword);
            IesMore rtkTest = findViewById(R.id.rtkTest);

            initData();
            //init element
            slideGpsEsterno.setTag("GPS_ESTERNO");
            moreBaudRate.setTag("GPS_ESTERNO_BAUDRATE");

            slideRtk.setTag("GPS_ESTERNO_RTK");
            rtkIp.setTag("GPS_ESTERNO_RTK_IP");
            rtkPort.setTag("GPS_ESTERNO_RTK_PORT");
            rtkMountPoint.setTag("GPS_ESTERNO_RTK_MOUNT");
            rtkUser.setTag("GPS_ESTERNO_RTK_USER");
            rtkPwd.setTag("GPS_ESTERNO_RTK_PWD");
            rtkTest.setTag("GPS_ESTERNO_RTK_TEST");

            //listen
            slideGpsEsterno.setOnClickListener(this);
            moreBaudRate.setOnClickListener(this);

            slideRtk.setOnClickListener(this);
            rtkIp.setOnClickListener(this);
            rtkPort.setOnClickListener(this);
            rtkMountPoint.setOnClickListener(this);
            rtkUser.setOnClickListener(this);
            rtkPwd.setOnClickListener(this);
            rtkTest.setOnClickListener(this);

            // Build.MODEL is the device model string reported by the platform.
            textModel.setText(String.format("Modello %s", Build.MODEL));
            theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox,
                    -1, -1, "");

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity returns to the previous screen; returning true marks the Up action
        // as handled.
        GPSActivity.this.finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        // Re-reading preferences here makes the screen show the stored state every time the
        // activity comes back to the front.
        initData();
    }

    private void initData() {

        // Indeterminate dialog with an empty title, shown before the background work starts.
        final Dialog loadingDialog = ProgressDialog.show(this, "", "Caricamento stato periferiche", true);
        progressDialog = loadingDialog;

        // The background task only dismisses the dialog; every view update is posted back with
        // runOnUiThread because views may only be touched on the main thread.
        AsyncTask.execute(() -> {
            loadingDialog.dismiss();
            runOnUiThread(() -> {
                // A missing key reads as false, so on first run both switches start off and every
                // dependent field is disabled.
                boolean esternoAttivo = getIfEnabled("GPS_ESTERNO");
                slideGpsEsterno.setSlideStatus(esternoAttivo);
                if (esternoAttivo) {
                    slideGpsEsterno.setDescription("La periferica è abilitata");
                    // The RTK switch is enabled only here, when the external receiver is on; with
                    // RTK off its five fields are disabled.
                    boolean rtkAttivo = getIfEnabled("GPS_ESTERNO_RTK");
                    slideRtk.setSlideStatus(rtkAttivo);
                    slideRtk.setDisabled(false);
                    if (rtkAttivo) {
                        slideRtk.setDescription("La correzione RTK è abilitata");
                    } else {
                        slideRtk.setDescription("La correzione RTK è disabilitata");
                        rtkIp.setDisabled(true);
                        rtkPort.setDisabled(true);
                        rtkMountPoint.setDisabled(true);
                        rtkUser.setDisabled(true);
                        rtkPwd.setDisabled(true);
                    }
                } else {
                    slideGpsEsterno.setDescription("La periferica è disabilitata");
                    // The stored RTK flag is still shown on the switch even though the whole RTK
                    // section is disabled, so it reappears as it was when the receiver is turned
                    // back on.
                    slideRtk.setSlideStatus(getIfEnabled("GPS_ESTERNO_RTK"));
                    slideRtk.setDescription("La correzione RTK è disabilitata");
                    moreBaudRate.setDisabled(true);

                    slideRtk.setDisabled(true);
                    rtkIp.setDisabled(true);
                    rtkPort.setDisabled(true);
                    rtkMountPoint.setDisabled(true);
                    rtkUser.setDisabled(true);
                    rtkPwd.setDisabled(true);
                }

                // Password mask has one '*' per stored character, e.g. a stored "abc" shows "***"
                // and an absent key shows an empty description.
                char[] pwdMask = new char[sharedPref.getString("GPS_ESTERNO_RTK_PWD", "").length()];
                Arrays.fill(pwdMask, '*');
                String sePwd = new String(pwdMask);

                // Defaults when nothing is stored yet: 38400 baud and port 2101.
                moreBaudRate.setDescription(String.valueOf(sharedPref.getInt("GPS_ESTERNO_BAUDRATE", 38400)));
                rtkIp.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_IP", ""));
                rtkPort.setDescription(String.valueOf(sharedPref.getInt("GPS_ESTERNO_RTK_PORT", 2101)));
                rtkMountPoint.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_MOUNT", ""));
                rtkUser.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_USER", ""));
                rtkPwd.setDescription(sePwd);

            });
        });
    }

    @Override
    public void onClick(View v) {

        // The tag set in onCreate picks the case; each case checks the same switches that initData
        // uses to enable fields.
        String tag = (String) v.getTag();

        switch (tag) {
            case "GPS_ESTERNO":
                // The switch state is saved and broadcast first; the rest of this case only
                // updates the UI and does not change the stored RTK flag.
                setIfEnabled(tag, slideGpsEsterno.isChecked());
                if (slideGpsEsterno.isChecked()) {
                    slideGpsEsterno.setDescription("La periferica è abilitata");
                    moreBaudRate.setDisabled(false);
                    slideRtk.setDisabled(false);
                    // The RTK fields follow the RTK switch's current checked state, so re-enabling
                    // the receiver restores whichever RTK setting was left before.
                    if (slideRtk.isChecked()) {
                        slideRtk.setDescription("La correzione RTK è abilitata");
                        rtkIp.setDisabled(false);
                        rtkPort.setDisabled(false);
                        rtkMountPoint.setDisabled(false);
                        rtkUser.setDisabled(false);
                        rtkPwd.setDisabled(false);
                    } else {
                        slideRtk.setDescription("La correzione RTK è disabilitata");
                        rtkIp.setDisabled(true);
                        rtkPort.setDisabled(true);
                        rtkMountPoint.setDisabled(true);
                        rtkUser.setDisabled(true);
                        rtkPwd.setDisabled(true);
                    }
                } else {
                    slideGpsEsterno.setDescription("La periferica è disabilitata");
                    moreBaudRate.setDisabled(true);
                    slideRtk.setDisabled(true);
                    rtkIp.setDisabled(true);
                    rtkPort.setDisabled(true);
                    rtkMountPoint.setDisabled(true);
                    rtkUser.setDisabled(true);
                    rtkPwd.setDisabled(true);
                }
                break;
            case "GPS_ESTERNO_BAUDRATE":
                // Baud rate depends only on the external receiver switch, not on RTK.
                if(slideGpsEsterno.isChecked())
                    baudrateDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK":

                // The RTK flag is saved and broadcast only while the external receiver is on;
                // otherwise just a toast appears and nothing is stored.
                if(slideGpsEsterno.isChecked()) {
                    setIfEnabled(tag, slideRtk.isChecked());
                    if (slideRtk.isChecked()) {
                        slideRtk.setDescription("La correzione RTK è abilitata");
                        rtkIp.setDisabled(false);
                        rtkPort.setDisabled(false);
                        rtkMountPoint.setDisabled(false);
                        rtkUser.setDisabled(false);
                        rtkPwd.setDisabled(false);
                    } else {
                        slideRtk.setDescription("La correzione RTK è disabilitata");
                        rtkIp.setDisabled(true);
                        rtkPort.setDisabled(true);
                        rtkMountPoint.setDisabled(true);
                        rtkUser.setDisabled(true);
                        rtkPwd.setDisabled(true);
                    }
                }
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_IP":
                // This and the four cases below require both switches on before opening their edit
                // dialog.
                if(slideRtk.isChecked() && slideGpsEsterno.isChecked())
                    rtkIpDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_PORT":
                if(slideRtk.isChecked() && slideGpsEsterno.isChecked())
                    rtkPortDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_MOUNT":
                if(slideRtk.isChecked() && slideGpsEsterno.isChecked())
                    rtkMountDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_USER":
                if(slideRtk.isChecked() && slideGpsEsterno.isChecked())
                    rtkUserDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_PWD":
                if(slideRtk.isChecked() && slideGpsEsterno.isChecked())
                    rtkPasswordDialog();
                else {
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata",
                            0).show();
                    return;
                }
                break;
            // Unlike the other options, the test is not gated by either switch; it uses whatever
            // values are stored.
            case "GPS_ESTERNO_RTK_TEST":
                testNtrip();
                break;
        }
    }

    /**
     * Picks a baud rate from the R.array.baud_rate list; the chosen position maps to a fixed rate,
     * then it is stored, shown and broadcast.
     */
    private void baudrateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, theme.getDialogTheme());
        alertDialogBuilder.setTitle(getString(R.string.dialog_scanner_seconds_title))
                .setItems(R.array.baud_rate, (dialog, which) -> {
                    int baudrate;
                    // The mapping depends on the array's order: index 0 gives 4800 up to index 4
                    // giving 57600, and index 5 or any higher index falls to 115200. For example,
                    // picking index 2 stores 19200, sets the description to "19200" and broadcasts
                    // "19200".
                    switch (which) {
                        case 0:
                            baudrate = 4800;
                            break;
                        case 1:
                            baudrate = 9600;
                            break;
                        case 2:
                            baudrate = 19200;
                            break;
                        case 3:
                            baudrate = 38400;
                            break;
                        case 4:
                            baudrate = 57600;
                            break;

                        default:
                            baudrate = 115200;
                            break;
                    }
                    sharedPref.edit().putInt("GPS_ESTERNO_BAUDRATE",
                            baudrate).apply();

                    moreBaudRate.setDescription(String.valueOf(baudrate));
                    sendToService("GPS_ESTERNO_BAUDRATE",Integer.toString(baudrate));
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Free-text dialog for the caster address; the text is stored, displayed and broadcast as
     * entered, including an empty string.
     */
    private void rtkIpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Indirizzo IP");

        // A new EditText is made for each dialog, so it always opens empty rather than prefilled
        // with the stored value.
        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            sharedPref.edit().putString("GPS_ESTERNO_RTK_IP", String.valueOf(input.getText())).apply();
            rtkIp.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_IP", String.valueOf(input.getText()));
        });
        // Cancel only closes the dialog; nothing is stored or sent.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Annulla
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Port dialog: input is parsed to an int before anything is stored.
     */
    private void rtkPortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Porta");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            int port;
            try {
                // Text that is not a whole number, such as "abc", an empty field or "99999999999"
                // (past int range), throws here and the lambda returns, leaving the stored port
                // unchanged.
                port = Integer.parseInt(String.valueOf(input.getText()));
            } catch (NumberFormatException e) {
                // Porta non numerica: nessuna modifica
                return;
            }
            // The parsed int is stored, but the description and broadcast use the raw text, so
            // "02101" is stored as 2101 yet shown and sent as "02101".
            sharedPref.edit().putInt("GPS_ESTERNO_RTK_PORT", port).apply();
            rtkPort.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_PORT", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Annulla
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Same store, display and broadcast steps as the address dialog, for the mount point.
     */
    private void rtkMountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mount point");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            sharedPref.edit().putString("GPS_ESTERNO_RTK_MOUNT", String.valueOf(input.getText())).apply();
            rtkMountPoint.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_MOUNT", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Annulla
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Same store, display and broadcast steps, for the username.
     */
    private void rtkUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Username");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            sharedPref.edit().putString("GPS_ESTERNO_RTK_USER", String.valueOf(input.getText())).apply();
            rtkUser.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_USER", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Annulla
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Password dialog: the field hides typed characters; the plain text is stored and broadcast
     * while only a mask is displayed.
     */
    private void rtkPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Password");

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            // Mask length follows the entered text, e.g. "secret" gives "******", matching the
            // mask built in initData.
            char[] pwdMask = new char[String.valueOf(input.getText()).length()];
            Arrays.fill(pwdMask, '*');

            String sePwd = new String(pwdMask);
            sharedPref.edit().putString("GPS_ESTERNO_RTK_PWD", String.valueOf(input.getText())).apply();
            rtkPwd.setDescription(sePwd);
            sendToService("GPS_ESTERNO_RTK_PWD", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Annulla
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    /**
     * Reads the five RTK settings straight from preferences, using the same defaults as initData
     * (empty strings and port 2101).
     */
    private void testNtrip() {

        String ip, mount, username, password;
        int port;
        ip = sharedPref.getString("GPS_ESTERNO_RTK_IP", "");
        port = sharedPref.getInt("GPS_ESTERNO_RTK_PORT", 2101);
        mount = sharedPref.getString("GPS_ESTERNO_RTK_MOUNT", "");
        username = sharedPref.getString("GPS_ESTERNO_RTK_USER", "");
        password = sharedPref.getString("GPS_ESTERNO_RTK_PWD", "");
        // A fresh client is built for each tap, with null as its last argument, and its testNtrip
        // method is called at once.
        new NTRIPClient(this, ip, port, mount, username, password,null).testNtrip();
    }


    /**
     * Reads a switch flag by key; a key never written reads as false.
     */
    private boolean getIfEnabled(String tag) {
        boolean enabled = sharedPref.getBoolean(tag, false);
        Timber.tag(TAG).d("PERIFERICA %s", enabled);
        return enabled;
    }

    /**
     * Stores a switch flag and broadcasts it as the string "true" or "false".
     */
    private void setIfEnabled(String tag, boolean box) {

        Timber.tag(TAG).d("SET ENABLED %s", box);
        // commit writes synchronously, so the flag is saved before the broadcast below goes out,
        // unlike the apply calls used for the other fields.
        sharedPref.edit().putBoolean(tag, box).commit();
        sendToService(tag, Boolean.toString(box));
    }

    /**
     * Each call sends one broadcast carrying a single string extra whose key is the setting's key,
     * e.g. GPS_ESTERNO_BAUDRATE mapped to "38400".
     */
    private void sendToService(String k, String v) {
        Intent intent = new Intent();
        intent.setAction("it.ies.droid.GPS_ACTIVITY");
        // Setting the package limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(k, v);
        sendBroadcast(intent);
    }

}
