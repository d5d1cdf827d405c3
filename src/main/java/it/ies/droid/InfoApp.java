/*
 * Detail screen for one installed app, named by the APP and APP_DESCRIPTION extras, showing its
 * icon, label, version and description read through PackageManager. Its buttons open the license,
 * the update screen or data recovery, or start an uninstall. For another app, the license and
 * uninstall requests launch that app with a COME_FROM extra, and broadcasts with the LICENSE_INFO
 * and UNINSTALL_INFO actions are received here. When the package is this app itself, the work is
 * done locally. After an uninstall broadcast, a handler polls every second and closes the screen
 * once the package is gone.
 */
package it.ies.droid;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesFlatButton;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.manager.LicenseActivity;

import timber.log.Timber;

public class InfoApp extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "INFO_APP";
    String appPackage = "";
    ImageView imgApp;
    TextView textAppName, textAppVersion;
    private TextView textAppDescription;
    private String appDescription;
    private IesThemeInfo theme;
    private LicenseReceiver licenseReceiver;
    private UninstallReceiver uninstallReceiver;
    private IesFlatButton buttonRecupero;
    /**
     * True when the package is it.ies.droid. The license then comes from the application, recovery
     * is disabled, and uninstall goes straight to the system dialog.
     */
    private boolean isSelf = false;
    /**
     * Set in initData and used as the context in startLicenseActivity.
     */
    private InfoApp me;
    /**
     * Shared by every poll, so onDestroy can cancel all pending polls with one call.
     */
    private final Handler uninstallHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_app);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione APP");



        // Both receivers are registered before the extras check, so they exist even when the
        // activity returns early. The flag argument used on API 33 and later lets broadcasts from
        // other apps reach them.
        String filter = "it.ies.droid.LICENSE_INFO";
        IntentFilter intentFilter = new IntentFilter(filter);
        licenseReceiver = new LicenseReceiver();
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(licenseReceiver, intentFilter, RECEIVER_EXPORTED);
        else
            registerReceiver(licenseReceiver, intentFilter);

        uninstallReceiver = new UninstallReceiver();
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(uninstallReceiver, new IntentFilter("it.ies.droid.UNINSTALL_INFO"), RECEIVER_EXPORTED);
        else
            registerReceiver(uninstallReceiver, new IntentFilter("it.ies.droid.UNINSTALL_INFO"));

        Bundle extras = getIntent().getExtras();
        // Without extras, the views keep their layout content and no button gets a click listener.
        if (extras == null) {
            return;
        }
        appPackage = extras.getString("APP");
        appDescription = extras.getString("APP_DESCRIPTION");
        //Prendo il tema di base
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
        if (appPackage.equals("it.ies.droid"))
            isSelf = true;

        Timber.tag(TAG).d(appPackage);

        imgApp = (ImageView) findViewById(R.id.imgApp);
        textAppName = (TextView) findViewById(R.id.textAppName);
        textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        textAppDescription = (TextView) findViewById(R.id.textAppDescription);


        IesFlatButton buttonLicense = (IesFlatButton) findViewById(R.id.buttonLicneza);
        IesFlatButton buttonUpdate = (IesFlatButton) findViewById(R.id.buttonAggiornamenti);
        buttonRecupero = (IesFlatButton) findViewById(R.id.buttonRecuperoo);
        IesFlatButton buttonUninstall = (IesFlatButton) findViewById(R.id.buttonDisinistalla);

        buttonLicense.setOnButtonClickListener(this);
        buttonUpdate.setOnButtonClickListener(this);
        buttonRecupero.setOnButtonClickListener(this);
        buttonUninstall.setOnButtonClickListener(this);

        // With recovery disabled, onClick shows a toast instead of opening the recovery screen.
        if(isSelf)
            buttonRecupero.setDisabled(true);


        initData();

    }

    //Gestore back di sistema, chiude l'attività
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    @Override
    public void onDestroy() {
        // Both receivers are unregistered here. Removing all handler callbacks stops a pending
        // uninstall poll from running after the activity is destroyed.
        try {
            if (licenseReceiver != null)
                unregisterReceiver(licenseReceiver);
            if (uninstallReceiver != null)
                unregisterReceiver(uninstallReceiver);
        } catch (Exception ignored) {

        }
        uninstallHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Any lookup failure, such as a package that is not installed, is only logged and leaves the
     * views as laid out.
     */
    private void initData() {
        me = this;
        PackageManager pm = getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(appPackage, 0);
            Drawable icon_app = pm.getApplicationIcon(appPackage);
            ApplicationInfo ai = pm.getApplicationInfo(appPackage, 0);

            imgApp.setImageDrawable(icon_app);

            String version = pInfo.versionName;
            textAppVersion.setText(String.format("%s", version));

            String appName = (String) pm.getApplicationLabel(ai);
            textAppName.setText(appName);

            textAppDescription.setText(appDescription);

        } catch (Exception e) {
            Timber.tag(TAG).d("NO PACKAGE FOUND %s", e.getMessage());
        }

    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        switch (tag) {
            case "LICENZA":
                // This app uses the license held by DroidApplication. Other apps are launched with
                // COME_FROM = LICENZA_INFO, and nothing happens when a package has no launch
                // intent.
                if(this.isSelf)
                    startLicenseActivity(((DroidApplication) getApplication()).getCurrentLicense(),getPackageName());
                else{
                    Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage);
                    if (intent == null) {
                        return;
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("COME_FROM", "LICENZA_INFO");
                    Timber.tag(TAG).d("START INTENT %s",appPackage);
                    startActivity(intent);
                }
                break;
            case "AGGIORNAMENTI":
                Timber.tag(TAG).d("APP CLICKED");
                Intent intent = new Intent(this, UpdateApp.class);
                intent.putExtra("APP",appPackage);
                intent.putExtra("APP_DESCRIPTION",appDescription);
                startActivity(intent);
                break;
            case "DISINSTALLA":
                AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                        .setTitle("Disinstallare applicazione")
                        .setMessage("Vuoi procedere alla rimozione di questa app?")
                        .setPositiveButton("Disinstalla", (dialog1, which) -> askUninstall())
                        .setNegativeButton("Annulla", null)
                        .show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                theme.getDialogDivider(dialog, this);
                break;
            case "RECUPERO":
                // The disabled state is set in onCreate only when the package is this app.
                if(buttonRecupero.isDisabled()){
                    IesToast.ShowIesToast(this,"funzionalità non ancora implementata per questa app",0).show();
                    return;
                }
                Intent settingIntent = new Intent(this, RecuperoDati.class);
                settingIntent.putExtra("SELECT",appPackage);
                startActivity(settingIntent);
                break;
        }

    }

    public void askUninstall() {

        // Another app first wipes its data (COME_FROM=UNINSTALL), then UNINSTALL_INFO uninstalls it
        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage);
        // This app itself, and apps without a launch intent, go straight to the system uninstall
        // dialog, and no poll is started for them.
        if (isSelf || intent == null) {
            unistallPackage();
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("COME_FROM", "UNINSTALL");
        startActivity(intent);

    }

    /**
     * Re-posts itself every second while getPackageInfo still finds the package, and finishes the
     * activity on the first lookup that fails. Example: if removal takes 3 s, three lookups
     * succeed and the fourth fails. If the user cancels the system dialog, the poll keeps running
     * until the activity is destroyed.
     */
    private void checkIfUninstalled(){
        final Handler handler = uninstallHandler;
        handler.postDelayed(() -> {

            try {
                getPackageManager().getPackageInfo(appPackage, 0);
                checkIfUninstalled();
            } catch (Exception e) {
                finish();
            }

        }, 1000);
    }



    private void unistallPackage() {
        // ACTION_UNINSTALL_PACKAGE with a "package:" URI opens the system confirmation dialog, so
        // removal still needs the user's consent.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", appPackage, null));
        startActivity(intent);
    }

    /**
     * Passes the license, the package it belongs to, and the back button flag as the string
     * "true".
     */
    private void startLicenseActivity(JsonLicenseResponse jsonLicenseResponseResult,String packageName){
        Timber.tag(TAG).d("LicenseJ: %s",jsonLicenseResponseResult);
        Intent intent = new Intent(me, LicenseActivity.class);
        intent.putExtra("packageName", packageName);
        intent.putExtra("JsonLicense", jsonLicenseResponseResult);
        intent.putExtra("ShowBackButton", "true");
        me.startActivity(intent);
    }

    /**
     * Handles LICENSE_INFO broadcasts, in which FROM names the package and LICENSE holds the
     * license JSON. JSON that cannot be parsed shows an error toast, and a missing or empty value
     * shows a no-license toast.
     */
    private class LicenseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag(TAG).d("RECIVED DATA "+intent.toString()+"from "+ intent.getStringExtra("FROM") + " licence "+intent.getStringExtra("LICENSE"));
            String from = intent.getStringExtra("FROM");
            String license = intent.getStringExtra("LICENSE");
            if(license!=null && !license.equals("")){
                try{
                JsonLicenseResponse licenseInfo = new Gson().fromJson(license, JsonLicenseResponse.class);
                startLicenseActivity(licenseInfo,from);
                }catch (Exception e){

                    IesToast.ShowIesToast(getApplicationContext(),"Errore nella gestione del file di licenza",0).show();
                }



                return;
            }
            IesToast.ShowIesToast(getApplicationContext(),"Nessun file di licenza disponibile per questa APP",0).show();
        }
    }

    /**
     * Starts the system uninstall for the package shown on this screen, whatever the broadcast
     * carries, then starts polling so the screen closes once the package is gone.
     */
    private class UninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag(TAG).d("RECIVED DATA "+intent.toString()+"from "+ intent.getStringExtra("FROM") + " uninstall");
            unistallPackage();
            checkIfUninstalled();
        }
    }
}
