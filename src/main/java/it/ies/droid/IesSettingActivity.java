/*
 * Settings screen that, when created, asks for runtime permissions, then finds or creates an
 * account of the authenticator type and reads its auth token. The token is parsed as a
 * JsonLicenseResponse when it is JSON. The licenceCheck task then re-checks the stored username
 * and password through the Checker on a worker thread. The license it settles on is stored on the
 * application, written to shared preferences and passed to IesCommunicatorService. The steps share
 * currentAccount, currentUsername, currentPassword and license, and the NEW_ACCOUNT entry removes
 * the account and restarts the account flow.
 */
package it.ies.droid;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.ies.droid.components.IesSlide;
import it.ies.droid.services.AccessibilityKeyDetector;
import it.ies.droid.services.IesCommunicatorService;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.LoggerACK;
import it.ies.support.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class IesSettingActivity extends AppCompatActivity implements
        View.OnClickListener, IesSlide.iesSlideInterface, LicenseCheckerActivity {
    private static final String TAG = "IES_ACCOUNT_MANAGER";
    /**
     * Only a permission result carrying this request code reruns startAccountOperation; any other
     * code just runs checkIfMustClose.
     */
    private static final int ASK_ALL = 2912;
    /**
     * Both spellings of the general module name are accepted by processPostExpiredInfo.
     */
    private static final String GENERALE_MODULE = "Generale";
    private static final String GENERAL_MODULE = "General";
    private AccountManager mAccountManager;
    private Account currentAccount;
    private String currentUsername, currentPassword;
    /**
     * Parsed from the auth token and later replaced by checkLicenseInfo with the license that was
     * applied; null while the token is not JSON.
     */
    private JsonLicenseResponse license;
    private Checker myLicenseChecker;
    private IesMore moreAccount;
    private IesThemeInfo theme;

    /**
     * Builds the candidate list for the running SDK level and requests, in one call, only the
     * permissions not yet granted. From Q on, background location is added when the level is
     * exactly Q or fine location is already granted, and Bluetooth connect and scan are added from
     * S. Below Q, phone state is asked for instead. Example: on R with fine location not yet
     * granted, background location is left out and can only be asked on a later run.
     */
    private void Check_Autorizzazioni() {

        List<String> GrantedPermission = new ArrayList<>();
        List<String> ListPermissionRequest = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                GrantedPermission.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                //BLETOOTH_CONNECT  +  BLETOOTH_SCAN
                GrantedPermission.add(Manifest.permission.BLUETOOTH_CONNECT);
                GrantedPermission.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else
            GrantedPermission.add(Manifest.permission.READ_PHONE_STATE);

        GrantedPermission.add(Manifest.permission.CAMERA);
        GrantedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        GrantedPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        GrantedPermission.add(Manifest.permission.SEND_SMS);
        GrantedPermission.add(Manifest.permission.RECEIVE_SMS);

        GrantedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        for (String s : GrantedPermission) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                ListPermissionRequest.add(s);
            }
        }

        // When every permission is already granted nothing is requested, so no result callback
        // arrives.
        if (ListPermissionRequest.size() > 0) {
            // Arrays.copyOf turns the Object[] returned by toArray into a String[] of the same
            // length.
            ActivityCompat.requestPermissions(this, Arrays.copyOf(ListPermissionRequest.toArray(), ListPermissionRequest.size(), String[].class), 101);
        }
    }

    /**
     * Each menu entry is told apart by its tag in onClick. Permissions are requested and the
     * account flow is started right away, without waiting for the permission result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ies_setting);
        LoggerACK.loadTimberLogFile(this);
        myLicenseChecker = new Checker(this);


        // Dialog theme shared by every dialog this screen shows.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        IesMore moreRecupero = findViewById(R.id.moreRecuperoDati);
        moreRecupero.setTag("RECUPERO");

        IesMore morePeriferiche = (IesMore) findViewById(R.id.morePeriferiche);
        morePeriferiche.setTag("PERIFERICHE");

        IesMore moreLicense = findViewById(R.id.moreLicenze);
        moreLicense.setTag("GESTIONE_APP");

        IesMore moreExtra = (IesMore) findViewById(R.id.moreExtra);
        moreExtra.setTag("EXTRA");

        moreAccount = findViewById(R.id.moreAccount);
        moreAccount.setTag("NEW_ACCOUNT");
        moreAccount.setOnClickListener(this);

        moreRecupero.setOnClickListener(this);
        morePeriferiche.setOnClickListener(this);
        moreLicense.setOnClickListener(this);
        moreExtra.setOnClickListener(this);

        Timber.tag(TAG).d("TEST LOG ON TIMBER");
        Check_Autorizzazioni();
        startAccountOperation();
    }

    /**
     * Finishes only when the launch intent carries COME_FROM = BOOT, so a boot-time launch closes
     * after license processing or after a failed token request.
     */
    private void checkIfMustClose() {
        String comeFrom = getIntent().getStringExtra("COME_FROM");
        if (comeFrom != null && comeFrom.equals("BOOT"))
            finish();
    }

    /**
     * Uses the first account of the authenticator type. With none, it starts the add-account flow,
     * whose callback calls this method again. The accessibility prompt depends on license, which
     * is still null on the first call from onCreate, so it can only appear on later calls.
     */
    private void startAccountOperation() {
        //Il modulo Tasti Rapidi richiede il servizio di accessibilità attivo
        if (license != null && license.IsModuleEnable("Tasti Rapidi", false)) {
            if (!isAccessServiceEnabled(this, AccessibilityKeyDetector.class)) {
                // Not cancelable, so the only way out is OK, which opens the system accessibility
                // settings.
                AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                        .setTitle("Attenzione")
                        .setMessage("E' necessario attivare la modalità accessibiltà per poter funzionare correttamente")
                        .setPositiveButton("OK", (dialogInterface, i) -> startAccessibilita())
                        .setCancelable(false)
                        .show();
                theme.getDialogDivider(dialog, this);
                Timber.tag(TAG).d("NOT ACTIVE");
            }
        }

        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("it.ies.authenticator");
        if (accounts.length == 0) {
            addNewAccount("it.ies.authenticator", "Accesso Completo");
        } else {
            // When several accounts exist, only the first is used.
            currentAccount = accounts[0];

            currentPassword = mAccountManager.getPassword(currentAccount);
            currentUsername = accounts[0].name;

            Timber.tag(TAG).d("Already account present");
            Timber.tag(TAG).d("FIRST ACCOUNT %s", accounts[0].name);
            // The password is logged masked, or as null when none is stored.
            Timber.tag(TAG).d("FIRST ACCOUNT PWS %s", currentPassword != null ? "****" : null);
            // The token request runs asynchronously, so the title below is set before any license
            // result arrives.
            checkIfLicenseIsPresent(accounts[0]);
            moreAccount.setTitle("Licenza: " + currentUsername);
        }
    }

    private void startAccessibilita() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Searches the colon-separated secure setting for the component name "<package>/<fully
     * qualified class name>", for example the package followed by
     * "/it.ies.droid.services.AccessibilityKeyDetector". A null setting counts as not enabled.
     */
    public boolean isAccessServiceEnabled(Context context, Class accessibilityService) {
        String prefString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return prefString != null && prefString.contains(context.getPackageName() + "/" + accessibilityService.getName());
    }

    /**
     * Requests the token for the "Accesso Completo" type and passes this activity, so the
     * authenticator can show its own screen if it needs to. future.getResult blocks, so it is
     * awaited on a plain thread. Any failure ends in checkIfMustClose, with no license processing.
     */
    private void checkIfLicenseIsPresent(Account account) {
        final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, "Accesso Completo", null, this, null, null);
        new Thread(() -> {
            try {
                Bundle bnd = future.getResult();
                getTokenFromBundleResult(bnd);
            } catch (AuthenticatorException e) {
                checkIfMustClose();
            } catch (IOException | OperationCanceledException operationCanceledException) {
                operationCanceledException.printStackTrace();
                checkIfMustClose();
            }
        }).start();
    }

    /**
     * @param bnd questo bundle ha al suo interno appunto il token
     */
    private void getTokenFromBundleResult(Bundle bnd) {
        // sarà nella forma di stringa contente un JSON, per cui può essere convertito nel JSONLicenseResponse
        String token = bnd.getString("authtoken");
        Timber.tag(TAG).d("JSON_STRING: %s", token);

        // A token that is not valid JSON leaves license null, so the outcome of licenceCheck alone
        // decides what is applied.
        try {
            license = new Gson().fromJson(token, JsonLicenseResponse.class);
        } catch (JsonSyntaxException notJson) { // "OK": only a password is stored
            license = null;
        }

        // Credentials come from the fields set in startAccountOperation. On the add-account path
        // they are still null, so doInBackground returns null without calling the checker, and the
        // license parsed from the token is used.
        new licenceCheck().execute(currentUsername, currentPassword);

    }

    ///Processo i dati di licenza approvati
    private void checkLicenseInfo(JsonLicenseResponse license) {
        // The field must be updated first, because startPerifericheService serializes the field,
        // not this parameter.
        this.license = license;
        Utils.ProcessExpirationResponse(this, license);
        //Inizio a processare tutte le cose collegate alle funzioni parallele
        Utils.startBBoxService(this, license);
        startPerifericheService();
        // A boot launch closes here once the services have been started.
        checkIfMustClose();

    }

    /**
     * Writes the license JSON under LICENSE_INFO with commit, which completes synchronously before
     * the service is started. The same object is also passed as the service's license extra.
     */
    private void startPerifericheService() {

        Timber.tag(TAG).d("START SERVICE NOW");
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_data), MODE_MULTI_PROCESS);
        String json_License_data = new Gson().toJson(license);
        Timber.tag(TAG).d("PUT_LICENSE_INFO %s", json_License_data);
        sharedPref.edit().putString("LICENSE_INFO", json_License_data).commit();
        Intent serviceIntent = new Intent(this, IesCommunicatorService.class);
        serviceIntent.putExtra("license", license);
        startService(serviceIntent);
    }


    /**
     * @param accountType type of account da creare
     * @param authTk      TokenDaUSare
     *                    L'account Token
     */


    private void addNewAccount(String accountType, String authTk) {
        // The authenticator collects credentials in its own activity. On success, the token is
        // parsed and startAccountOperation reruns to pick up the new account. Any failure,
        // including the user cancelling, is only printed, and the screen is left without an
        // account.
        mAccountManager.addAccount(accountType, authTk, null, null, this, future -> {
            try {
                Bundle bnd = future.getResult();
                getTokenFromBundleResult(bnd);
                Timber.tag(TAG).d("AddNewAccount Bundle is %s", bnd);
                startAccountOperation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, null);
    }

    /**
     * With no known account, a new one is added directly. Otherwise the old account is removed
     * first, and the add flow starts from the removal callback whatever its result.
     */
    private void removeCurrentAndAddNewAccount() {
        if (currentAccount == null)
            addNewAccount("it.ies.authenticator", "Accesso Completo");
        else {
            mAccountManager.removeAccount(currentAccount, future -> addNewAccount("it.ies.authenticator", "Accesso Completo"), null);
        }
    }

    /**
     * Only ASK_ALL reruns startAccountOperation; any other request code, such as the 101 passed by
     * Check_Autorizzazioni, only runs checkIfMustClose.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ASK_ALL)
            startAccountOperation();
        else checkIfMustClose();
    }

    @Override
    public void onClick(View view) {
        // Tags are set in onCreate; the checks are separate ifs, but each tag matches exactly one
        // branch.
        String tag = (String) view.getTag();
        if (tag.equals("RECUPERO"))
            startActivity(new Intent(this, RecuperoDati.class));
        if (tag.equals("GESTIONE_APP"))
            startActivity(new Intent(this, GestioneApp.class));
        if (tag.equals("EXTRA"))
            startActivity(new Intent(this, IesExtraSettingActivity.class));
        if (tag.equals("PERIFERICHE"))
            startActivity(new Intent(this, PerifericheActivity.class));
        if (tag.equals("NEW_ACCOUNT")) {
            // Confirming removes the current account and asks for new credentials; the dialog can
            // only be left through its buttons.
            AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle("Elimina Account")
                    .setMessage("Stai per eliminare questo account, ti verranno richieste le nuove credenziali")
                    .setPositiveButton("Procedi", (dialog1, which) -> removeCurrentAndAddNewAccount())
                    .setNegativeButton("Annulla", null)
                    .show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            theme.getDialogDivider(dialog, this);

        }
    }

    @Override
    public void slideMoved(Boolean isSlided) {

    }

    /**
     * Implements LicenseCheckerActivity. When either general module spelling is enabled and this
     * is not a boot run, a message without "OK" is shown and the account is replaced, while a
     * message containing "OK" changes nothing. Without a general module, or on a boot run, the
     * account is always replaced.
     */
    @Override
    public void processPostExpiredInfo(boolean isOnBoot, JsonLicenseResponse JsonLicenseResponseResult) {

        if ((JsonLicenseResponseResult.IsModuleEnable(GENERAL_MODULE, false) || JsonLicenseResponseResult.IsModuleEnable(GENERALE_MODULE, false)) && !isOnBoot) {
            if (!JsonLicenseResponseResult.messaggio.contains("OK")) {
                String message = JsonLicenseResponseResult.messaggio;
                reportFailure(message);
                this.removeCurrentAndAddNewAccount();

            }
        } else {
            Timber.tag(TAG).d("NO_GENERAL_MODULE_ACTIVE");
            this.removeCurrentAndAddNewAccount();
        }
    }

    /**
     * Shows the message as a long toast centered on screen.
     */
    private void reportFailure(String info) {
        Toast toast = IesToast.ShowIesToast(this, info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Runs the check off the UI thread and applies its result in onPostExecute on the UI thread.
     * Two parameters mean a credentials check, and a single parameter means a name setting through
     * doNewNameSetting.
     */
    private class licenceCheck extends AsyncTask<String, Void, JsonLicenseResponse> {

        String user = "";
        String password = "";

        boolean is_nameing = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse result) {
            Timber.tag(TAG).d("DONE!%s", result);
            Timber.tag(TAG).d("CHECK DATA LICENSE DONE!%s", result);
            // A null result falls back to the license parsed from the token. When both are null,
            // nothing is applied and no service is started.
            if (result == null && license != null) {
                ((DroidApplication) getApplication()).setCurrentLicense(license);
                checkLicenseInfo(license);
            } else if (result != null) {
                ((DroidApplication) getApplication()).setCurrentLicense(result);
                checkLicenseInfo(result);
            }
        }

        @Override
        protected JsonLicenseResponse doInBackground(String... params) {
            Timber.tag(TAG).d("START REQUEST!");
            if (params.length > 1) {
                user = params[0];
                password = params[1];
                Timber.tag(TAG).d("I DO LICENSE CHECK");
                is_nameing = false;
                try {
                    // Missing credentials and any checker exception both yield null, which
                    // onPostExecute treats as a fall back to the token license.
                    if (user != null && password != null)
                        return myLicenseChecker.doCheck(params[0], params[1], null);
                    else
                        return null;
                } catch (Exception error) {
                    return null;
                }
            } else {
                Timber.tag(TAG).d("I DO NAME SETTING");
                is_nameing = true;
                return myLicenseChecker.doNewNameSetting(params[0]);
            }
        }
    }
}
