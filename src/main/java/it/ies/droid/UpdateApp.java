/*
 * Shows one application's details and its published releases, and lets the user download and
 * install a chosen release. onCreate reads the app's identity from the launching intent's extras
 * and sets up the licensing client and account credentials; initData then fills the header and the
 * release list from the application-wide Releases for the matching product. Tapping a release
 * re-checks the installed version, then either offers to uninstall first (for an older release) or
 * asks for confirmation and opens the download dialog. The downloadAPK task fetches the release in
 * the background, downloadFile streams it to app.apk while posting progress, and onPostExecute
 * hands the file to the system installer. The abortDownload flag, progressDialog and downloadTask
 * are shared between the UI callbacks and the background download.
 */
package it.ies.droid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import it.ies.droid.adapters.ListNewAppAdapter;
import it.ies.droid.api.NetworkManager;
import it.ies.droid.api.Product;
import it.ies.droid.api.Release;
import it.ies.droid.api.Releases;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;

import timber.log.Timber;

public class UpdateApp extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "UPDATE_APP";
    /**
     * Release catalogue held by DroidApplication; initData searches its Products for the one whose
     * ProductName equals appPackage.
     */
    private Releases currentReleases;
    String appPackage = "";
    private String appVersion, appName, appDescription, appIcon;
    TextView textAppName, textAppVersion;
    private TextView textAppDescription;
    ImageView imgApp;
    private ListView listaAggiornamenti;
    /**
     * Releases of the matching product; it stays empty when no product matches, and list positions
     * index straight into it.
     */
    private List<Release> avaiableRelease = new ArrayList<>();
    /**
     * True when the package is present on the device; initData sets it, and onItemClick recomputes
     * it on every tap.
     */
    private boolean alreadyInstalled;
    private NetworkManager api;
    private String currentPassword, currentUsername;
    /**
     * Kept so resetDownLoad can cancel the running download before a new one starts or when the
     * user aborts.
     */
    private AsyncTask<Release, String, File> downloadTask;
    private ProgressBar progressBar;
    private TextView progresStatusPercent;
    private TextView progresStatus;
    private AlertDialog progressDialog;
    /**
     * Set by the dialog's cancel button on the UI thread and polled by the read loop in
     * downloadFile on the background thread.
     */
    private boolean abortDownload;
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Aggiornamenti");
        final Bundle extras = getIntent().getExtras();
        // Without extras the activity stays on an empty layout: the views are not looked up and
        // initData never runs.
        if (extras == null)
            return;
        appPackage = extras.getString("APP");
        appVersion = extras.getString("APP_VERSION");
        appName = extras.getString("APP_NAME");
        appDescription = extras.getString("APP_DESCRIPTION");
        appIcon = extras.getString("APP_ICON");
        currentReleases = ((DroidApplication) getApplication()).getCurrentReleases();
        Timber.tag(TAG).d(appPackage);
        imgApp = (ImageView) findViewById(R.id.imgApp);
        textAppName = (TextView) findViewById(R.id.textAppName);
        textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        textAppDescription = (TextView) findViewById(R.id.textAppDescription);
        listaAggiornamenti = (ListView) findViewById(R.id.listAPPInstallabitli);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
        // The header value is Base64 of "username:password" built from string resources, the form
        // used by HTTP Basic authentication; NO_WRAP keeps it on one line.
        api = NetworkManager.initInstance(getString(R.string.json_licensing_endpoint), Base64.encodeToString((getString(R.string.json_licensing_username) + ":" + getString(R.string.json_licensing_password)).getBytes(), Base64.NO_WRAP).trim());
        AccountManager mAccountManager = AccountManager.get(this);
        // Only the first account of this type is used; with none, user and password both fall back
        // to the literal "none", which is still sent to the server.
        Account[] accounts = mAccountManager.getAccountsByType("it.ies.authenticator");
        if (accounts.length > 0) {
            currentPassword = mAccountManager.getPassword(accounts[0]);
            currentUsername = accounts[0].name;
        } else {
            currentPassword = "none";
            currentUsername = "none";
        }
        initData();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the header and the release list. A null appVersion means the caller gave no version,
     * so the app counts as installed and its icon, label and version come from PackageManager;
     * otherwise the extras are shown and the Base64 icon is decoded. Any exception, such as a
     * package that is not found, is only logged, and the list then gets no adapter.
     */
    private void initData() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            if (appVersion == null) {
                alreadyInstalled = true;
                pi = pm.getPackageInfo(appPackage, 0);
                Drawable icon = pm.getApplicationIcon(appPackage);
                ApplicationInfo ai = pm.getApplicationInfo(appPackage, 0);
                imgApp.setImageDrawable(icon);
                appVersion = pi.versionName;
                textAppVersion.setText(String.format("%s", appVersion));
                appName = (String) pm.getApplicationLabel(ai);
                textAppName.setText(appName);
                appVersion = pi.versionName;
            } else {
                alreadyInstalled = false;
                textAppVersion.setText(String.format("%s", appVersion));
                textAppName.setText(appName);
                if (appIcon != null) {
                    byte[] decodedString = Base64.decode(appIcon, Base64.DEFAULT);
                    Bitmap myIcon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imgApp.setImageBitmap(myIcon);
                }
            }
            // If more than one product has this name, the last one wins.
            for (Product P : currentReleases.Products) {
                if (P.ProductName.equals(appPackage)) {
                    avaiableRelease = P.Releases;
                }
            }
            textAppDescription.setText(appDescription);
            // Besides the releases, the adapter receives the current version and install state.
            ListNewAppAdapter adapter = new ListNewAppAdapter(this, R.layout.list_new_app_item, avaiableRelease, appVersion, alreadyInstalled);
            listaAggiornamenti.setAdapter(adapter);
            listaAggiornamenti.setOnItemClickListener(this);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.tag(TAG).d("NO PACKAGE FOUND %s", e.getMessage());
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly to avaiableRelease because the same list backs the adapter.
        Release Select = avaiableRelease.get(position);
        try {
            // Install state is re-read on each tap because the app may have been installed or
            // uninstalled since initData ran; a missing package throws NameNotFoundException,
            // which lands in the catch and means not installed.
            PackageInfo pInfo = getPackageManager().getPackageInfo(appPackage, 0);
            if (pInfo == null) {
                alreadyInstalled = false;
            } else {
                alreadyInstalled = true;
                appVersion = pInfo.versionName;
            }
        } catch (Exception ex) {
            alreadyInstalled = false;
        }

        // Reached when the app is installed and Release reports the entry as neither newer nor the
        // same, so it is older; the user is offered an uninstall instead of a download.
        if (alreadyInstalled && !Select.isNewVersion(appVersion) && !Select.isSameVersion(appVersion)) {
            AlertDialog alert6 = new AlertDialog.Builder(UpdateApp.this, theme.getDialogTheme())
                    .setTitle("Disinstallare applicazione")
                    .setMessage("Stai cercando di installare una versione precedente a quella attualmente presente, " +
                            "per procedere é necessario prima disintallare la versione attuale")
                    .setPositiveButton("Disinstalla", (dialog, which) -> {
                        Intent unistall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        unistall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        unistall.setData(Uri.fromParts("package", appPackage, null));
                        startActivity(unistall);
                    })
                    .setNegativeButton("Annulla", null).show();
            alert6.setCanceledOnTouchOutside(false);
            alert6.setCancelable(false);
            theme.getDialogDivider(alert6, this);
            return;
        }
        String message;
        String title;
        // Title and message follow the install state and the version comparison: not installed,
        // same version (reinstall), newer, or older; a Type of "Test" switches to the test
        // wording.
        if (!alreadyInstalled) {
            title = "Conferma installazione";
            message = "Vuoi installare questa applicazione, attualmente non presente sul tuo dispositivo?";
        } else {
            if (Select.isSameVersion(appVersion)) {
                title = "Conferma reinstallazione";
                if (Select.Type.equals("Test"))
                    message = "Vuoi reinstallare questa applicazione di test?";
                else
                    message = "Vuoi reinstallare questa applicazione ?";
            } else {
                if (Select.isNewVersion(appVersion)) {
                    title = "Conferma installazione";
                    if (Select.Type.equals("Test"))
                        message = "Vuoi aggiornare questa applicazione con una versione piú recente di test?";
                    else
                        message = "Vuoi aggiornare questa applicazione con una versione piú recente?";
                } else {
                    title = "Versione precedente";
                    if (Select.Type.equals("Test"))
                        message = "Vuoi aggiornare questa applicazione con una versione meno recente di test?";
                    else
                        message = "Vuoi aggiornare questa applicazione con una versione meno recente?";
                }
            }

        }
        AlertDialog alert6 = new AlertDialog.Builder(UpdateApp.this, theme.getDialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Procedi", (dialog, which) -> showDownloadDialogAlert(Select))
                .setNegativeButton("Annulla", null).show();
        alert6.setCanceledOnTouchOutside(false);
        alert6.setCancelable(false);
        theme.getDialogDivider(alert6, this);

    }

    /**
     * abortDownload is cleared before resetDownLoad so that an earlier cancel cannot stop the new
     * read loop; any previous dialog is dismissed and any previous task is cancelled first.
     */
    private void showDownloadDialogAlert(Release Select) {
        abortDownload = false;
        resetDownLoad();
        // The progress views are re-bound from a freshly inflated layout each time, so
        // downloadFile always updates the dialog currently on screen.
        View view = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        progressBar = view.findViewById(R.id.progressBar);
        progresStatus = view.findViewById(R.id.progressStatus);
        progresStatusPercent = view.findViewById(R.id.progressStatusPercent);

        progressDialog = new AlertDialog.Builder(UpdateApp.this, theme.getDialogTheme())
                .setTitle("Download " + appName)
                .setView(view)
                .setNegativeButton("Annulla Download", (dialog, which) -> {
                    // The flag is set before cancelling so the read loop stops even if the thread
                    // ignores the interrupt; a cancelled AsyncTask does not get onPostExecute, so
                    // no install starts.
                    abortDownload = true;
                    resetDownLoad();
                })
                .show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        theme.getDialogDivider(progressDialog, this);
        downloadTask = new downloadAPK().execute(Select);
    }

    /**
     * The null checks let this run when nothing is shown or running; cancelling a task that has
     * already finished has no effect.
     */
    private void resetDownLoad() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result, returns to IesSettingActivity with CLEAR_TOP, so an
        // existing instance is brought to the front instead of stacked again.
        Timber.tag(TAG).d("UNISTALLED");
        Intent i = new Intent(this, IesSettingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }

    private class downloadAPK extends AsyncTask<Release, String, File> {
        /**
         * Runs off the UI thread, so the Retrofit call is executed synchronously; only the first
         * Release argument is used.
         */
        protected File doInBackground(Release... release) {
            JsonObject Credentials = new JsonObject();
            String hash = getString(R.string.hash_salt);
            // The password is sent as the result of Utils.SHA1_Salted on the account password and
            // the hash_salt resource; the JSON object goes to getRelease as a string.
            Credentials.addProperty("pwd", Utils.SHA1_Salted(currentPassword, hash));
            Credentials.addProperty("user", currentUsername);
            try {
                Call<ResponseBody> CallApp = api.getRelease(String.valueOf(release[0].ReleaseID), Credentials.toString());
                okhttp3.ResponseBody body = CallApp.execute().body();
                // A null body makes requireNonNull throw, and like any network or write error this
                // is logged and turned into a null result.
                return downloadFile(Objects.requireNonNull(body));
            } catch (Exception e) {
                Timber.tag(TAG).d(e.getMessage());
                return null;
            }
        }

        /**
         * Runs on the UI thread after a normal finish; a null file, from an error or an abort,
         * only closes the dialog.
         */
        protected void onPostExecute(File f) {
            Timber.tag(TAG).d("DONE %s", f);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (f != null) {
                File directory = getExternalFilesDir(null);
                // Rebuilds the same app.apk path that downloadFile wrote instead of using f.
                File file = new File(directory, "app.apk");
                Uri uri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(UpdateApp.this, "it.ies.droid.fileprovider", file);
                }
                Intent intents = new Intent("android.intent.action.INSTALL_PACKAGE");
                // Asks the installer not to treat the caller as an unknown source.
                intents.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intents.setData(uri);
                intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intents);
            }
        }
    }

    /**
     * Streams the body into app.apk in the external files directory, overwriting any earlier
     * download, in 4 KB chunks through an 8 KB buffer, and posts progress to the dialog views on
     * the UI thread.
     */
    private File downloadFile(ResponseBody ResponseBody) throws IOException {
        int count;
        byte[] data = new byte[1024 * 4];
        long fileSize = ResponseBody.contentLength();
        // Whole megabytes by integer division: 5,500,000 bytes gives 5, shown as 5.00.
        long Mbytes = fileSize / 1024 / 1024;
        InputStream bis = new BufferedInputStream(ResponseBody.byteStream(), 1024 * 8);
        File responseFile = new File(getExternalFilesDir(null), "app.apk");
        OutputStream output = new FileOutputStream(responseFile);
        long total = 0;
        int counter = 1;
        long startTime = System.currentTimeMillis();
        Timber.tag(TAG).d("FILE SIZE %s", fileSize);
        runOnUiThread((() -> {
            progresStatus.setText(String.format("%.2f/%.2f MB", 0d, (float) Mbytes));
            progresStatusPercent.setText(String.format("%d%%", 0));
        }));


        // abortDownload is checked after each read, so the chunk read when the flag flips is not
        // written.
        while ((count = bis.read(data)) != -1 && !abortDownload) {
            total += count;
            // Half is the received size rounded to whole MB: 2,621,440 bytes is 2.5 MB, which
            // rounds to 3 and shows as 3.00.
            double step = (double) total / (Math.pow(1024, 2));
            double Half = Math.round(step);
            // Percent uses integer math: 2,621,440 of 10,485,760 bytes gives 25.
            int progress = (int) (total * 100 / fileSize);
            // Thresholds are counter times 200 ms measured from the start, not from the last
            // refresh; after a slow read at 650 ms with counter 1, the next read at 660 ms passes
            // the 400 ms threshold and refreshes again.
            long timeCount = System.currentTimeMillis() - startTime;
            // refresh the progress UI at most every 200 ms
            if (timeCount > counter * 200L) {
                Timber.tag(TAG).d("PROGRESS %s", progress);
                Timber.tag(TAG).d("PROGRESS SIZE %s", total);
                // Half and progress are effectively final locals, so the lambda can capture them
                // for the UI thread.
                runOnUiThread((() -> {
                    progresStatus.setText(String.format("%.2f/%.2f MB", (float) Half, (float) Mbytes));
                    progresStatusPercent.setText(String.format("%d%%", progress));
                    progressBar.setProgress(progress);
                }));
                counter++;
            }
            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        bis.close();

        Timber.tag(TAG).d("END DOWNLOADED");
        // An aborted download leaves a partial app.apk on disk, but returning null makes
        // onPostExecute skip the installer.
        if (abortDownload)
            return null;
        return responseFile;
    }
}
