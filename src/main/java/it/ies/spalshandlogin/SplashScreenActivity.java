/*
 * Shows a splash screen with version details taken from the launching intent, runs a license check
 * in the background and then finishes with a result for the caller. RESULT_OK carries the license
 * JSON when the Generale module is enabled, doPostInfo passes and the license is not expired;
 * otherwise RESULT_FIRST_USER tells the caller to go to login. Both outcomes are posted through
 * handler so they land no sooner than SPLASH_DURATION ms after startTime, set in onCreate.
 * Check_Autorizzazioni runs before a response is analysed and again in goToLogin. Without intent
 * extras onCreate returns early and no check starts.
 */
package it.ies.spalshandlogin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SplashScreenActivity extends Activity implements LicenseCheckerActivity {
    private static final String TAG = "SPLASH SCREEN";
    // Nome del modulo fondamentare che controlla l'accesso
    private static final String GENERALE_MODULE = "Generale";
    /**
     * Created in onCreate; both result paths post their delayed finish on it.
     */
    Handler handler;
    // Shared preferences
    private SharedPreferences settings;
    // Expiration check
    Checker myLicenseChecker;
    // Last json response
    JsonLicenseResponse last_response;
    /**
     * Taken in onCreate just before the task starts; the base for the minimum display time.
     */
    long startTime;
    // Minimum time the splash screen stays visible
    private final int SPLASH_DURATION = 3000;
    // Back key press flag
    private final boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash_screen);

        TextView txtViewRel = findViewById(R.id.splash_release);
        TextView txtViewRelBuild = findViewById(R.id.splash_release_build);

        // Il Logo
        ImageView imgViewLogo = findViewById(R.id.splash_logo);

        //Get Data From Intent
        Bundle intentValues = this.getIntent().getExtras();
        if (intentValues == null)
            return;

        int resourceId = intentValues.getInt("SPLASH_LOGO");
        String releaseVer = intentValues.getString("APP_VERSION");
        String releaseV = intentValues.getString("BUILD_VERSION");
        String releaseB = intentValues.getString("PUBLISH_DATE");
        String app_name = intentValues.getString("APP_NAME");

        txtViewRel.setText(releaseVer);

        // Both build values give "Build 12 del x", only the build number gives "Build ( 12 )", and
        // with neither the build label keeps its layout state.
        if (releaseV != null && !releaseV.equals("")) {

            String mMessaggio;
            if (releaseB != null && !releaseB.equals("")) {
                mMessaggio = String.format("Build %s del %s", releaseV, releaseB);
            } else {
                mMessaggio = String.format("Build ( %s )", releaseV);
            }

            txtViewRelBuild.setText(mMessaggio);
            txtViewRelBuild.setVisibility(View.VISIBLE);
        }

        if (app_name != null && !app_name.equals("")) {
            TextView txtShowName = findViewById(R.id.splash_app_name);
            txtShowName.setText(app_name);
        }

        imgViewLogo.setImageResource(resourceId);

        // Get User & Password
        settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        handler = new Handler();

        Timber.tag(TAG).d("START LOGIN ");

        // Instance of license checker
        myLicenseChecker = new Checker(getApplicationContext());

        startTime = System.currentTimeMillis();


        new doLicenceCheck().execute();
    }


    /**
     * Blanks only the IES_LICENZA key used as the offline fallback, and always returns true.
     */
    public boolean cleanStoredCredential() {

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("IES_LICENZA", "").apply();

        Timber.tag(TAG).d("CLEAR ALL DATA");
        return true;
    }

    private void Check_Autorizzazioni() {

        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> ListPermission = new ArrayList<>();

        ListPermission.add(Manifest.permission.CAMERA);
        ListPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        ListPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // API 29 is the boundary: below it READ_PHONE_STATE is added, from it on
        // ACTIVITY_RECOGNITION, so exactly one of the two is ever in the list.
        if (Build.VERSION.SDK_INT < 29)
            ListPermission.add(Manifest.permission.READ_PHONE_STATE);

        if (Build.VERSION.SDK_INT >= 29)
            ListPermission.add(Manifest.permission.ACTIVITY_RECOGNITION);

        // Check for each permission
        for (String Permission : ListPermission) {
            // Only permissions not yet granted are requested, all together with request code 101;
            // nothing is requested when all are granted.
            int iSprmisionLevel = ContextCompat.checkSelfPermission(this, Permission);
            if (iSprmisionLevel != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Permission);
            }
        }

        // If requester authorization
        if (listPermissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 101);
        }

    }


    private void goToLogin() {

        Check_Autorizzazioni();

        long now = System.currentTimeMillis();
        int elapsed = (int) (now - startTime);

        // Waits out the rest of the splash time: 1200 ms elapsed gives 1800, while 3500 ms elapsed
        // gives 0.
        int postdelay = elapsed > SPLASH_DURATION ? 0 : SPLASH_DURATION - elapsed;

        handler.postDelayed(() -> {
            Intent i = new Intent();
            // RESULT_FIRST_USER tells the caller that login is needed; the fade replaces the
            // default exit animation.
            setResult(Activity.RESULT_FIRST_USER, i);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }, postdelay);
    }


    private void startApp() {

        long now = System.currentTimeMillis();
        int elapsed = (int) (now - startTime);

        int postdelay = elapsed > SPLASH_DURATION ? 0 : SPLASH_DURATION - elapsed;

        handler.postDelayed(() -> {

            Timber.tag(TAG).d("START MAIN APP");

            Intent i = new Intent();

            // As in the login screen, the license goes back as JSON and is saved under
            // BBOX_LICENSE; FROM_AUTOCOMPLETE is always true here.
            if (last_response != null) {

                i.putExtra("LICENSE_INFO", new Gson().toJson(last_response));

                // SAVE LICENSE INFO
                SharedPreferences settings = getSharedPreferences(getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
                String last_response_String = new Gson().toJson(last_response);
                settings.edit().putString("BBOX_LICENSE", last_response_String).apply();

            } else {
                i.putExtra("LICENSE_INFO", "");
            }

            i.putExtra("FROM_AUTOCOMPLETE", true);

            setResult(Activity.RESULT_OK, i);

            finish();

        }, postdelay);
    }

    //-------------------------------------- My Route --------------------------------------
    private void reportFailure(String error) {
        Toast toast = IesToast.ShowIesToast(this, error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    @Override
    public void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse last_response ) {

        // A response without the Generale module goes straight to login, before doPostInfo runs.
        if (!last_response.IsModuleEnable(GENERALE_MODULE, false)) {
            goToLogin();
            return;
        }

        // doPostInfo always runs first and isExpired is checked only after it succeeds; either
        // failing leads to login.
        if ((myLicenseChecker.doPostInfo(last_response)) && (!isExpired)) {
            this.last_response = last_response;
            Timber.tag(TAG).d("START APP OK LOGIN");
            startApp();
        } else {
            goToLogin();
        }

    }

    @Override
    public void onBackPressed() {
        // disabilito il BackButton
    }

    /**
     * Asyncronus task for license check
     */
    private class doLicenceCheck extends AsyncTask<Void, Void, JsonLicenseResponse> {

        @Override
        protected void onPreExecute() {
            Timber.tag(TAG).d("START REQUEST ");
        }

        private void Analizza_Response(JsonLicenseResponse response) {
            // Permissions are requested before the response is analysed.
            Check_Autorizzazioni();
            Utils.ProcessExpirationResponse(SplashScreenActivity.this, response);
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse response) {
            Timber.tag(TAG).d("STOP REQUEST %s", response);

            //Errore di connessione Offilne

            if (response != null) {
                Analizza_Response(response);
            } else {
                // Offline fallback: the JSON cached under IES_LICENZA is used only when it parses
                // to a response with an expirationDate; otherwise login follows.
                JsonLicenseResponse last_response = new Gson().fromJson(settings.getString("IES_LICENZA", ""), JsonLicenseResponse.class);
                //Check Last
                if (last_response != null && last_response.expirationDate != null) {
                    Analizza_Response(last_response);
                } else {
                    goToLogin();
                }
            }

        }

        @Override
        protected JsonLicenseResponse doInBackground(Void... params) {

            JsonLicenseResponse jsonResponse;
            // Runs on a background thread; the no-argument check takes no credentials from this
            // screen.
            jsonResponse = myLicenseChecker.doCheck();
            return jsonResponse;
        }
    }
}
