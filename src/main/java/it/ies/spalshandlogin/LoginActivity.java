/*
 * Drives the login screen: onCreate reads a theme and saved credentials, then either starts a
 * license check at once or shows the input form. Each check or device-naming request runs in the
 * doLicenceCheck background task. Its result goes to Utils.ProcessExpirationResponse; with no
 * response and no usable cached license, processPostExpiredInfo is called directly.
 * processPostExpiredInfo then returns the license to the caller as RESULT_OK, asks for a device
 * name (which starts a second, naming task), shows the blocking error panel, or reopens the form.
 * The fields user, password and is_nameing are written by the background task and read later on
 * the UI thread, so they describe the latest task started.
 */
package it.ies.spalshandlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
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

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;

import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.soap.Manager;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Activity for login page.
 */
@SuppressWarnings("ALL")
public class LoginActivity extends Activity implements LicenseCheckerActivity {

    // Nome del modulo fondamentare che controlla l'accesso
    private static final String GENERALE_MODULE = "Generale";

    private static final String TAG = "LITE_ME_CHECK_LICENSE";
    /**
     * Shared preferences
     */
    private SharedPreferences settings;
    /**
     * Views ids
     */
    private View loginForm;
    private EditText userView;
    private EditText passwordView;
    private View errrorForm;
    /**
     * User name loaded from preferences in onCreate; inputLogin uses it to prefill the user field.
     */
    private String User;

    /**
     * Response currently being handled; startApp serializes it into the result.
     */
    JsonLicenseResponse last_response;
    /**
     * Written by doInBackground on a credential check and later passed to doPostInfo; they stay
     * empty until a check has run.
     */
    String user = "", password = "";
    /**
     * True when the latest task was a naming request (one parameter) and false for a credential
     * check; it chooses the branch taken in processPostExpiredInfo.
     */
    boolean is_nameing = false;
    /**
     * Whether the current attempt used stored credentials; startApp returns it to the caller as
     * FROM_AUTOCOMPLETE.
     */
    private boolean fromAutoCompile;
    ProgressBar progressBar;
    TextView updateText;
    Manager mySoap;
    Checker myLicenseChecker;
    /**
     * Parsed from the IES_THEME extra; askForNewUsername needs it for the dialog theme and
     * divider.
     */
    private IesThemeInfo theme;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.login);

        loginForm = findViewById(R.id.login_form);
        errrorForm = findViewById(R.id.login_error);
        progressBar = findViewById(R.id.loadingProgressActionBar);
        updateText = findViewById(R.id.textViewLoadingStatus);
        // Kept hidden until a task runs; onPreExecute shows it and onPostExecute hides it again.
        updateText.setVisibility(View.INVISIBLE);

        TextView txtTesto = findViewById(R.id.tv_logo_nome_utente);
        // Each of these four header labels gets the support library's fa_solid font along with its
        // own string resource.
        txtTesto.setTypeface(ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid));
        txtTesto.setText(getString(R.string.Logo_Utente));

        TextView txtPassword = findViewById(R.id.tv_logo_password);
        txtPassword.setTypeface(ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid));
        txtPassword.setText(getString(R.string.Logo_Password));

        TextView txtLocalTesto = findViewById(R.id.tv_logo_testatalogin);
        txtLocalTesto.setTypeface(ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid));
        txtLocalTesto.setText(getString(R.string.Logo_Testata_Login));

        TextView txtLocalTestoErrore = findViewById(R.id.tv_logo_testata_error);
        txtLocalTestoErrore.setTypeface(ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid));
        txtLocalTestoErrore.setText(getString(R.string.Logo_Testata_Alert_Login));

        TextView webSite = this.findViewById(R.id.web_site);
        webSite.setOnClickListener(v -> navigateToWebsite());

        TextView email = this.findViewById(R.id.email_address);
        email.setOnClickListener(v -> composeEmail());

        TextView qr = this.findViewById(R.id.qr_code);
        qr.setOnClickListener(v -> AttivateQRcode());

        CheckBox chk_mostra_password = loginForm.findViewById(R.id.chk_mostra_password);
        // The handler uses passwordView, which is assigned only in inputLogin, so it relies on the
        // form having been set up.
        chk_mostra_password.setOnCheckedChangeListener((buttonView, isChecked) -> togglePasswordVisibility(isChecked));

        Bundle intentValues = this.getIntent().getExtras();
        // Without extras onCreate stops here: no theme, checker, preferences or login attempt, and
        // only the link handlers above are active.
        if (intentValues == null)
            return;

        Gson gson = new Gson();

        theme = gson.fromJson(intentValues.getString("IES_THEME"), IesThemeInfo.class);

        mySoap = new Manager(this);
        myLicenseChecker = new Checker(this);

        // Get User & Password
        settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        User = settings.getString("IES_USER", "");
        String Password = settings.getString("IES_PASSWORD", "");
        Timber.tag(TAG).d("USER: " + User);

        // Check if user and password are loaded from shared preferences
        if ((User.length() > 0) && (Password.length() > 0)) {
            // Both values must be non-empty for an automatic attempt flagged true; a stored user
            // "abc" with an empty password falls through to the form, prefilled with "abc".
            attemptLogin(User, Password, true);
        } else {
            inputLogin();
        }
    }


    //-------------------------------------- My Route --------------------------------------
    private void reportFailure(@StringRes int error) {
        // Resolves the string resource and shows it through the String overload.
        reportFailure(getString(error));
    }

    private void reportFailure(String error) {
        // Long toast centered on the screen.
        Toast toast = IesToast.ShowIesToast(this, error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void navigateToWebsite() {
        String url = getString(R.string.web_site);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void AttivateQRcode() {
        Toast toast = IesToast.ShowIesToast(this, getString(R.string.NoSviluppata), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void composeEmail() {
        String mail = getString(R.string.email_address);
        // ACTION_SENDTO with a mailto Uri restricts the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mail, null));
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    private void togglePasswordVisibility(boolean isChecked) {
        if (isChecked) {
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Utilizzato in caso di Errori bloccanti di Autanticazione
     */
    private void cleanStoredCredential() {
        // Only the IES_LICENZA key is blanked; IES_USER and IES_PASSWORD stay. That key is what
        // onPostExecute reads as its offline fallback, so blanking it keeps the rejected license
        // from being reused.
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("IES_LICENZA", "").apply();
    }

    private void ShowAlertError(JsonLicenseResponse last_response) {

        // Mostro il form di alert
        loginForm.setVisibility(View.GONE);
        // Swaps the form for the error panel before filling it.
        errrorForm.setVisibility(View.VISIBLE);

        Button btnLancia = findViewById(R.id.btn_lancia);
        btnLancia.setOnClickListener(view -> Lancia_App_Manager());

        TextView txtViewNomeApp = findViewById(R.id.tv_nome_app);
        // Prefers application_name, falling back to application when it is null.
        txtViewNomeApp.setText(last_response.application_name == null ? last_response.application : last_response.application_name);

        TextView txtVersioneApp = findViewById(R.id.tv_versione_app);
        txtVersioneApp.setText(last_response.app_version);

        TextView txtVersioneNewApp = findViewById(R.id.tv_versione_aggiornamento);
        txtVersioneNewApp.setText(last_response.releaseAvailableVersion);

        // long_messagge is used when it is non-null and non-empty, otherwise messaggio; the chosen
        // text is rendered as HTML.
        String testo = (last_response.long_messagge == null || last_response.long_messagge.length() == 0) ? last_response.messaggio : last_response.long_messagge;

        TextView txtMessaggio = findViewById(R.id.tv_messaggio);
        txtMessaggio.setText(Common.fromHtml(testo));

    }

    /**
     * Show the login form.
     */
    private void inputLogin() {

        // Mostro il form di Input
        loginForm.setVisibility(View.VISIBLE);
        errrorForm.setVisibility(View.GONE);

        // Sets up edit texts
        userView = findViewById(R.id.email);
        // The user is prefilled from preferences, while the password is cleared on every call so a
        // failed attempt never leaves the old one in place.
        userView.setText(User);

        passwordView = findViewById(R.id.password);
        passwordView.setText("");

        View mSignInButton = findViewById(R.id.sign_in_button);
        // The click goes through the validating overload, not straight to the task.
        mSignInButton.setOnClickListener(view -> attemptLogin());
    }


    /**
     * The user has completed the login.
     */
    private void attemptLogin() {

        // Order matters: the user field is checked before the password, and the first empty one
        // gets the error and focus and ends the method, so only one error shows at a time.
        List<EditText> mValorisedView = Arrays.asList(userView, passwordView);

        // Reset errors.
        for (EditText eView : mValorisedView) {
            eView.setError(null);
        }

        // Check for a valid user
        for (EditText eView : mValorisedView) {
            if (TextUtils.isEmpty(eView.getText().toString())) {
                eView.setError(getString(R.string.error_field_required));
                eView.requestFocus();
                return;
            }
        }


        // Connectivity is checked before the device id, and each failure only shows a toast and
        // leaves the form visible.
        boolean isAviableInternet = Common.isNetworkAvailableSimple(this, true);

        // Problemi di connesione
        if (!isAviableInternet) {
            reportFailure(R.string.alert_activate_connection);
            return;
        }


        String IESSID = InfoUtils.getDeviceID(this);
        // A device id equal to the fake_imei resource counts as unusable, and login is refused.
        if (IESSID.equals(getString(R.string.fake_imei))) {
            reportFailure(R.string.alert_no_imei);
            return;
        }

        // Show a progress spinner
        attemptLogin(userView.getText().toString(), passwordView.getText().toString(), false);
    }

    public void attemptLogin(final String user, final String password, final boolean fromAutoCompile) {

        // AsyncTask takes Strings, so the flag travels as "TRUE" or "FALSE". doInBackground looks
        // only at the parameter count: three here means a credential check, while a single name
        // means naming.
        String LocalFromAutoComplete = fromAutoCompile ? "TRUE" : "FALSE";
        // Kept in a field for startApp, which runs later on the UI thread.
        this.fromAutoCompile = fromAutoCompile;

        // INVISIBLE keeps the form's space in the layout while the task runs; inputLogin makes it
        // visible again after a failure.
        loginForm.setVisibility(View.INVISIBLE);

        new doLicenceCheck().execute(user, password, LocalFromAutoComplete);

    }


    // Blocking Error Login MEssages
    private ArrayList<String> Messaggi_Errore_Login_Bloccanti(String product) {

        // Lowercased so processPostExpiredInfo can compare the server message case-insensitively.
        // With a null product the list has two entries; otherwise a third carries the product
        // name, for "X" giving "prodotto x non registrato per l'account richiesto".
        ArrayList<String> ErrorMessage = new ArrayList<>();
        ErrorMessage.add("Prodotto non abilitato a sistema".toLowerCase());
        ErrorMessage.add("Utente e/o password errati".toLowerCase());
        if (product != null) {
            ErrorMessage.add(String.format("Prodotto %s non registrato per l'account richiesto", product).toLowerCase());
        }

        return ErrorMessage;
    }


    @Override
    public void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse last_response) {

        // Stored first so startApp and the failure branch below read this response.
        this.last_response = last_response;
        // Starts true so the naming path, which skips doPostInfo, counts as granted.
        boolean GeneralAcess = true;

        //Check Network Activity Error
        if (last_response == null) {

            // A null response shows the generic credential error and reopens the form.
            reportFailure(R.string.error_invalid_credentials);
            inputLogin();

        } else {

            // Checkin of user is enable at moment
            if (last_response.IsModuleEnable(GENERALE_MODULE, false) && !isExpired) {

                // doPostInfo runs only after a credential check, using the user and password
                // captured by doInBackground.
                if (!is_nameing)
                    GeneralAcess = myLicenseChecker.doPostInfo(last_response, user, password);

                // On a granted check, a non-empty devicename starts the app, while a null or empty
                // one, for example "", opens the naming dialog.
                if (GeneralAcess && !is_nameing) {
                    if (last_response.devicename != null) {
                        if (last_response.devicename.length() > 0) {
                            startApp();
                        } else {
                            askForNewUsername();
                        }
                    } else {
                        askForNewUsername();
                    }
                }
                // On a naming result, the app starts with that response and the device name is not
                // checked again.
                if (GeneralAcess && is_nameing) {
                    Timber.tag(TAG).d("START APP!");
                    this.last_response = last_response;
                    startApp();
                }

                // On denial, the server message is shown when present, otherwise the generic
                // error, and the form returns.
                if (!GeneralAcess) {
                    if (this.last_response.messaggio != null)
                        reportFailure(this.last_response.messaggio);
                    else
                        reportFailure(R.string.error_invalid_credentials);
                    inputLogin();
                }


            } else {

                // Reached when the Generale module is disabled or the license is expired.
                Timber.tag(TAG).d("NO_GENERAL_MODULE_ACTIVE");

                reportFailure(last_response.messaggio);

                // A message matching a blocking login error clears the cached license and reopens
                // the form; any other message shows the error panel with version details.
                if (Messaggi_Errore_Login_Bloccanti(last_response.application).contains(last_response.messaggio.toLowerCase())) {
                    cleanStoredCredential();
                    inputLogin();
                } else {
                    ShowAlertError(last_response);
                }

            }

        }

    }

    /**
     * Opens a fixed package through its launch intent; a null intent, as when it is not installed,
     * gives a toast instead.
     */
    public void Lancia_App_Manager() {

        String pkgName = "it.ies.droid";
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);

        if (intent != null)
            startActivity(intent);
        else
            Toast.makeText(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
    }


    /**
     * Asyncronus task for license check
     */
    private class doLicenceCheck extends AsyncTask<String, Void, JsonLicenseResponse> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("UnusedParameters")
        public void Analizza_Response(JsonLicenseResponse response) {
            // Passes the activity, which implements LicenseCheckerActivity, so the helper can act
            // on its callback.
            Utils.ProcessExpirationResponse(LoginActivity.this, response);
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse response) {

            Timber.tag(TAG).d("DONE!%s", response);

            Timber.tag(TAG).d("CHECK DATA LICENSE DONE! %s", response);

            // The spinner is hidden before branching, so every outcome clears it.
            progressBar.setVisibility(View.INVISIBLE);
            updateText.setVisibility(View.INVISIBLE);

            //Errore di connessione Offilne

            if (response != null) {
                Analizza_Response(response);
            } else {
                // Offline fallback: the last license JSON saved under IES_LICENZA is parsed, and
                // it is usable only if it has an expirationDate.
                JsonLicenseResponse last_response = new Gson().fromJson(settings.getString("IES_LICENZA", ""), JsonLicenseResponse.class);
                //Check Last
                if (last_response != null && last_response.expirationDate != null) {
                    Analizza_Response(last_response);
                } else {
                    // Neither a fresh nor a cached license: a synthetic response carrying a
                    // network message is passed as expired. With application null the blocking
                    // list has two entries, so this message falls through to the error panel.
                    last_response = new JsonLicenseResponse();
                    last_response.messaggio = "Problemi di rete - Ritentare tra alcuni minuti";
                    processPostExpiredInfo(true, last_response);

                }
            }

        }


        @Override
        protected JsonLicenseResponse doInBackground(String... params) {

            Timber.tag(TAG).d("START REQUEST!");

            JsonLicenseResponse jsonResponse;

            // Three parameters mean a credential check and one means a naming request, which sets
            // the branch flag read later on the UI thread.
            if (params.length > 1) {
                // Saved in the outer fields for the doPostInfo call in processPostExpiredInfo.
                user = params[0];
                password = params[1];

                Timber.tag(TAG).d("I DO LICENSE CHECK");
                is_nameing = false;
                jsonResponse = myLicenseChecker.doCheck(params[0], params[1], null);
            } else {
                Timber.tag(TAG).d("I DO NAME SETTING");
                is_nameing = true;
                // The single parameter is the new device name typed in the dialog.
                jsonResponse = myLicenseChecker.doNewNameSetting(params[0]);
            }

            return jsonResponse;
        }
    }

    // Ask for a new device name when the license has none
    private void askForNewUsername() {

        final EditText nameInput = new EditText(this);

        // Non-cancelable with theme.getDialogTheme(), so theme must have been set in onCreate.
        final AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Cambia Nome Dispositivo")
                .setMessage("Scegli un nuovo nome Dispositivo")
                .setView(nameInput)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog1, id) -> {
                })
                .create();

        dialog.show();

        // The click handler is swapped in after show(), because the button exists only then. The
        // default listener would dismiss on every click, while this one keeps the dialog open on
        // empty input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            boolean shallDismiss = true;
            String input = nameInput.getText().toString();
            if (input.length() > 0) {
                // Starts the naming task, then sends the name through doPostNameInfo on the UI
                // thread.
                new doLicenceCheck().execute(input);
                myLicenseChecker.doPostNameInfo(input);
            } else {
                shallDismiss = false;
                nameInput.setError(getString(R.string.no_empty_name));
            }
            if (shallDismiss) {
                dialog.dismiss();
                // After dismissal a manual login is started again with the current field values,
                // alongside the naming task, when the form was set up.
                if (userView != null)
                    attemptLogin();
            }
        });

        // Divider styling is applied once the dialog has been shown.
        theme.getDialogDivider( dialog, this);

    }

    private void startApp() {

        Intent intentEvent = new Intent();
        if (last_response != null) {

            // The license goes back as JSON under LICENSE_INFO and is also saved under
            // BBOX_LICENSE in the support library's user_data preferences; a null response yields
            // an empty LICENSE_INFO.
            intentEvent.putExtra("LICENSE_INFO", new Gson().toJson(last_response));

            // SAVE LATEST LICENSE INFO
            SharedPreferences settings = getSharedPreferences(getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
            String lastLicense = new Gson().toJson(last_response);
            settings.edit().putString("BBOX_LICENSE", lastLicense).apply();

        } else {
            intentEvent.putExtra("LICENSE_INFO", "");
        }

        intentEvent.putExtra("FROM_AUTOCOMPLETE", fromAutoCompile);

        // RESULT_OK followed by finish hands the license back to the activity that started this
        // one.
        setResult(Activity.RESULT_OK, intentEvent);

        finish();
    }


    //-------------------------------------- Public Function --------------------------------------
    // Used by other activity to start login activity
    public static void startLogin(Activity activity, Class targetClass) {
        // Finishes the calling activity before starting the target class.
        Intent intent = new Intent(activity, targetClass);

        activity.finish();
        activity.startActivity(intent);
    }


    /**
     * Back is ignored, so leaving this screen needs a result from startApp.
     */
    @Override
    public void onBackPressed() {
        // disabilito il BackButton
    }
}
