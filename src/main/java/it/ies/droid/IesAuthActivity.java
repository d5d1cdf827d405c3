/*
 * Login screen that AccountManager opens to create or refresh an account. onCreate requests
 * runtime permissions and saves the app version, then logs in with credentials stored in
 * preferences or shows the form. attemptLogin passes battery-optimization, MIUI, network and
 * device-ID gates before running doLicenceCheck off the UI thread. Its result leads to startApp,
 * to a device-name dialog whose answer reruns doLicenceCheck in naming mode, or back to the form.
 * startApp saves the license JSON, adds the account or updates its password, hands the result to
 * AccountManager and finishes.
 */
package it.ies.droid;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.BatteryOptCheck;
import it.ies.support.utils.InfoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class IesAuthActivity extends AccountAuthenticatorActivity {
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    private static final String TAG = "IES_AUTH";
    private AccountManager mAccountManager;
    ProgressBar progressBar;
    TextView updateText;
    private EditText userView, passwordView;
    private View loginForm;
    /**
     * Most recent license reply; startApp serializes it, and a null here sends an empty
     * LICENSE_INFO.
     */
    JsonLicenseResponse last_response;
    private String User;
    /**
     * Credentials of the last attempt, set by attemptLogin() from the form and by doInBackground;
     * startApp needs user non-null and stores password on the account.
     */
    private String password,user;
    Checker myLicenseChecker;
    private IesThemeInfo theme;
    /**
     * Set before the MIUI prompt is shown, so that prompt appears once per activity instance and
     * the next attempt goes past it.
     */
    private boolean Autorizzazione_miui =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);
        loginForm = findViewById(R.id.login_form);
        findViewById(R.id.login_error).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgressActionBar);
        updateText = (TextView) findViewById(R.id.textViewLoadingStatus);
        updateText.setVisibility(View.INVISIBLE);
        mAccountManager = AccountManager.get(getBaseContext());
        ((TextView) findViewById(R.id.web_site)).setOnClickListener(view -> navigateToWebsite());
        ((TextView) findViewById(R.id.email_address)).setOnClickListener(view -> composeEmail());

        Check_Autorizzazioni();

        ((CheckBox)loginForm.findViewById(R.id.chk_mostra_password)).setOnCheckedChangeListener((buttonView, isChecked) -> togglePasswordVisibility(isChecked));
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
        SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String APP_VERSION = pInfo.versionName;
            // A development suffix is cut together with everything after it, e.g. 2.4.0-dev3
            // becomes 2.4.0.
            if (APP_VERSION.contains("-dev")) {
                int last_text = APP_VERSION.indexOf("-dev");
                APP_VERSION = APP_VERSION.substring(0, last_text);
            }
            editor.putString("APP_VERSION", APP_VERSION).apply();
        } catch (Exception prex) {
            // If the package info lookup throws, 1.0 is stored instead.
            editor.putString("APP_VERSION", "1.0").apply();
        }
        editor.apply();
        myLicenseChecker = new Checker(this);

        settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        User = settings.getString("IES_USER", "");
        String Password = settings.getString("IES_PASSWORD", "");

        Timber.tag(TAG).d("USER: "+User);

        // Both stored values must be non-empty to try auto-login; otherwise the form is shown,
        // prefilled with the stored username, which may be empty.
        if (User.length() > 0 && Password.length() > 0) {
            attemptLogin(User, Password, true);
        } else {
            inputLogin();
        }
    }

    private void Check_Autorizzazioni() {

        List<String> permissionList = new ArrayList<>();
        List<String> permissionMissing = new ArrayList<>();

        // Android 10 and later ask for background location instead of phone state; Android 12 and
        // later also ask for Bluetooth connect and scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 11 and later, background location is only requested once fine location is
            // already granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.SEND_SMS);
        permissionList.add(Manifest.permission.RECEIVE_SMS);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only permissions not yet granted are requested, all in one call with request code 101;
        // nothing is asked when all are granted.
        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionMissing.add(permission);
            }
        }

        if (permissionMissing.size() > 0) {
            // Arrays.copyOf with String[].class turns the Object[] from toArray into the String[]
            // that requestPermissions expects.
            ActivityCompat.requestPermissions(this, Arrays.copyOf(permissionMissing.toArray(), permissionMissing.size(), String[].class), 101);
        }
    }


    private void reportFailure(int stringID) {
        reportFailure(getString(stringID));
    }

    private void reportFailure(final String text) {

        Toast myToast = IesToast.ShowIesToast(this, text, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();

    }

    private void navigateToWebsite() {
        String url = getString(R.string.web_site);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }

    public void composeEmail() {
        String adr = getString(R.string.email_address);
        Intent mailto = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", adr, null));
        startActivity(Intent.createChooser(mailto, getString(R.string.send_email)));
    }

    /**
     * Also the fallback after any failed check: it shows the form again, clears the password and
     * rebinds the sign-in button.
     */
    private void inputLogin() {
        loginForm.setVisibility(View.VISIBLE);
        userView = (EditText) findViewById(R.id.email);
        userView.setText(User);
        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setText("");
        findViewById(R.id.sign_in_button).setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        // The fields are bound only by inputLogin, so before the form has been shown this does
        // nothing.
        if (userView == null || passwordView == null) {
            return;
        }

        EditText[] list = {userView, passwordView};
        List<EditText> editList = Arrays.asList(list);

        for (EditText editText : editList) {
            editText.setError(null);
        }

        // Stops at the first empty field, marking it with an error and focusing it; the username
        // is checked first.
        for (EditText editText : editList) {
            String trimmed = editText.getText().toString();
            if (TextUtils.isEmpty(trimmed)) {
                editText.setError(getString(R.string.error_field_required));
                editText.requestFocus();
                return;

            }
        }

        if (!Common.isNetworkAvailableSimple(this, true)) {
            reportFailure(R.string.alert_activate_connection);
            return;
        }

        user = userView.getText().toString();
        password = passwordView.getText().toString();
        attemptLogin(user, password, false);

    }

    /**
     * Back is consumed with no action, so it does not close the login screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void attemptLogin(String user, String password, boolean fromAutologin) {

        // Unless checkIfOptimizationIsOn returns true, the battery prompt is shown and login
        // stops; for auto-login the form is also shown so the user can retry by hand.
        if (!BatteryOptCheck.checkIfOptimizationIsOn(this)){
            BatteryOptCheck.askIgnoreOptimization(this, new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""));
            if (fromAutologin) inputLogin();
            return;
        }

        if (Common.isMiUi() && ! Autorizzazione_miui){
            Autorizzazione_miui=true;
            BatteryOptCheck.askAutorizzazioneXiaomi(this, new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""));
            if (fromAutologin) inputLogin();
            return;
        }

        if (!Common.isNetworkAvailableSimple(this, true)) {
            reportFailure(R.string.alert_activate_connection);
            return;
        }

        // A device ID equal to the fake_imei resource stops the login with an alert.
        if (InfoUtils.getDeviceID(this).equals(getString(R.string.fake_imei))) {
            reportFailure(R.string.alert_no_imei);
            return;
        }

        // AsyncTask takes only Strings, so the flag is passed as TRUE or FALSE; doInBackground
        // tells the modes apart by argument count, three here versus one for naming.
        final String FromAutologin = fromAutologin ? "TRUE" : "FALSE";

        // Hidden rather than gone while the check runs; inputLogin makes it visible again on
        // failure.
        loginForm.setVisibility(View.INVISIBLE);

        new doLicenceCheck().execute(user, password, FromAutologin);

    }

    private void askForNewUsername() {
        EditText editText = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Cambia Nome Dispositivo")
                .setMessage("Scegli un nuovo nome Dispositivo")
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog1, which) -> {
                })
                .create();

        dialog.show();

        // The positive button's listener is replaced after show(), once getButton returns the
        // button, so an empty name keeps the dialog open instead of dismissing it.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            boolean is_to_close = false;
            String input_name = editText.getText().toString();
            if (input_name.length() > 0) {
                is_to_close = true;
                // A single argument runs doLicenceCheck in naming mode, which goes on to startApp
                // for any non-null reply.
                new doLicenceCheck().execute(input_name);
                myLicenseChecker.doPostNameInfo(input_name);
            } else {
                editText.setError(getString(R.string.no_empty_name));
            }
            if (is_to_close) {
                dialog.dismiss();
                // Re-reads the form; if inputLogin never ran, userView is null and this returns at
                // once.
                attemptLogin();
            }
        });
        theme.getDialogDivider(dialog, this);
    }

    public void togglePasswordVisibility(boolean isChecked) {
        if (isChecked) {
            // without TYPE_CLASS_TEXT the text is not masked
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }


    private class doLicenceCheck extends AsyncTask<String, Void, JsonLicenseResponse> {

        /**
         * Per-task mode flag set in doInBackground and read afterwards on the UI thread in
         * Analizza_Response.
         */
        boolean is_nameing = false;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }

        @Override
        protected JsonLicenseResponse doInBackground(String... params) {
            Timber.tag(TAG).d("START REQUEST!");
            if (params.length > 1) {
                // Copied into the activity fields so startApp can build the account from them.
                user = params[0];
                password = params[1];
                Timber.tag(TAG).d("I DO LICENSE CHECK");
                is_nameing = false;
                return myLicenseChecker.doCheck(params[0], params[1], null);
            } else {
                Timber.tag(TAG).d("I DO NAME SETTING");
                is_nameing = true;
                return myLicenseChecker.doNewNameSetting(params[0]);
            }
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse response) {
            Timber.tag(TAG).d("DONE!%s", response);
            Timber.tag(TAG).d("CHECK DATA LICENSE DONE!%s", response);
            progressBar.setVisibility(View.INVISIBLE);
            updateText.setVisibility(View.INVISIBLE);
            Analizza_Response(response);
        }

        public void Analizza_Response(JsonLicenseResponse response) {
            last_response = response;
            // A null reply from either mode is treated as bad credentials, and the form is shown
            // again.
            if (last_response == null) {
                reportFailure(R.string.error_invalid_credentials);
                inputLogin();
                return;
            }
            boolean is_ok =true;
            // Only a credential check is validated by doPostInfo; in naming mode is_ok stays true,
            // so the failure branch below is reached only after a credential check.
            if (!is_nameing) {

                is_ok = myLicenseChecker.doPostInfo(response, user, password);

            }

            if (is_ok && !is_nameing) {

                // An empty or null device name means the device has none yet, so the naming dialog
                // is shown instead of finishing.
                if (response.devicename != null) {
                    if (response.devicename.length() > 0) {
                        startApp();

                    } else {

                        askForNewUsername();
                    }
                } else {

                    askForNewUsername();
                }
            }

            if (is_ok && is_nameing) {

                Timber.tag(TAG).d("START APP!");

                last_response = response;

                startApp();
            }


            if (!is_ok) {
                // The server message is preferred; the generic invalid-credentials text is used
                // when none came back.
                if (response.messaggio!=null){
                    reportFailure(response.messaggio);
                }else {
                    reportFailure(R.string.error_invalid_credentials);
                }
                inputLogin();
            }
        }


    }

    private void startApp() {
        final Intent res = new Intent();
        String Extra_License="";
        if (last_response != null) {
            // The same JSON is returned to the caller as LICENSE_INFO and saved under BBOX_LICENSE
            // in the user_data preferences.
            Extra_License = new Gson().toJson(last_response);
            res.putExtra("LICENSE_INFO", new Gson().toJson(last_response));
            SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
            settings.edit().putString("BBOX_LICENSE", new Gson().toJson(last_response)).apply();
        } else {
            res.putExtra("LICENSE_INFO", "");
        }

        // user comes from the form or a credential check; if it is still null, the form is shown
        // and no account is written.
        if (user == null) {
            inputLogin();
            return;
        }
        // Same account type string that GestioneApp looks up.
        final Account account = new Account(user, "it.ies.authenticator");
        // Set by IesAccountAuthenticator.addAccount: a new account gets the password and the
        // license JSON as its Accesso Completo token, which getAuthToken later returns; otherwise
        // only the password of the account with this name is updated.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            Timber.tag(TAG).d("%s> finishLogin > addAccountExplicitly", TAG);
            mAccountManager.addAccountExplicitly(account, password, null);
            mAccountManager.setAuthToken(account, "Accesso Completo", Extra_License);
        } else {
            Timber.tag("auth_sample").d("%s> finishLogin > setPassword", TAG);
            mAccountManager.setPassword(account, password);
        }
        // Hands the extras to the AccountManager response carried in the launching intent before
        // finish() closes the screen.
        setAccountAuthenticatorResult(res.getExtras());
        setResult(RESULT_OK, res);
        finish();
    }
}
