/*
 * Lists apps whose package name contains "it.ies" in two lists: those installed on the device and
 * catalog products not yet installed. On each resume, initData scans the installed packages. When
 * the network is up, checkReleases then posts the stored account's credentials to the release
 * endpoint and parses the reply with Gson. It attaches the first release of each matching product
 * to its installed entry and collects the unmatched products as missing. The adapters and click
 * listeners are then set on the UI thread, and onItemClick opens InfoApp or UpdateApp depending on
 * the list's tag.
 */
package it.ies.droid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.droid.adapters.ListAppAdapter;
import it.ies.droid.api.NetworkManager;
import it.ies.droid.api.Product;
import it.ies.droid.api.Releases;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class GestioneApp extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "GESTIONE_APP";
    private TextView textViewGestione;
    private TextView textViewGestioneInsttalabi;
    private NetworkManager api;
    /**
     * Catalog parsed from the last release reply, also stored on DroidApplication through
     * setCurrentReleases.
     */
    private Releases Releases;
    ListView listAPP;
    private ListView missingListApp;
    ListAppAdapter appAdapter, missingAppAdapter;
    /**
     * Entries for installed packages, rebuilt in initData; after a successful fetch each matching
     * entry also carries its product and latest release.
     */
    private ArrayList<ApplicationInfoRestore> iesApp = new ArrayList<>();
    /**
     * Catalog products with no installed package of the same name; only checkReleases fills it, so
     * it stays empty while offline.
     */
    private ArrayList<ApplicationInfoRestore> missingApp = new ArrayList<>();

    private ProgressDialog progressDialog;
    /**
     * Credentials of the first account of type it.ies.authenticator, or the string none for both
     * when no such account exists; both go into the release request.
     */
    private String currentPassword, currentUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        setContentView(R.layout.activity_gestione_app);

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione APP");

        listAPP = (ListView) findViewById(R.id.listAPP);
        missingListApp = (ListView) findViewById(R.id.listAPPInstallabitli);

        // The licensing username and password resources are joined as user:password and
        // Base64-encoded without line wraps, the value format of HTTP Basic authorization, for the
        // NetworkManager instance.
        String encodedAuthorization = Base64.encodeToString((getString(R.string.json_licensing_username) + ":" +
                getString(R.string.json_licensing_password)).getBytes(), Base64.NO_WRAP).trim();

        api = NetworkManager.initInstance(getString(R.string.json_licensing_endpoint), encodedAuthorization);

        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of this type is used; its password is the one stored by
        // IesAuthActivity.startApp.
        Account account[] = accountManager.getAccountsByType("it.ies.authenticator");
        if (account.length > 0) {
            currentPassword = accountManager.getPassword(account[0]);
            currentUsername = account[0].name;
        } else {
            currentPassword = "none";
            currentUsername = "none";
        }

        textViewGestione = findViewById(R.id.textViewGestione);
        textViewGestioneInsttalabi = findViewById(R.id.textViewGestioneInsttalabi);

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        // Rebuilding on every resume means a package installed or removed while another screen was
        // open is reflected on return.
        initData();
    }

    private void initData() {
        // New lists rather than clear(): the previous adapters keep their old lists, and new
        // adapters are built for these.
        iesApp = new ArrayList<>();
        missingApp = new ArrayList<>();

        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> applicationList = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA);

        // Substring match on the package name, so any name containing it.ies anywhere is kept, not
        // only names that start with it.
        Iterable<ApplicationInfo> ilist = Iterables.filter(applicationList, app -> app.packageName.contains("it.ies"));
        Iterator<ApplicationInfo> iterator = ilist.iterator();

        while (iterator.hasNext()) {
            final ApplicationInfo next = iterator.next();
            iesApp.add(
                    new ApplicationInfoRestore(
                            next
                    )
            );
        }

        // The installed count is final here; only the missing count waits for the network reply.
        textViewGestione.setText(String.format("INSTALLATE (%s)", iesApp.size()));

        // Offline, both lists are shown at once without fetching releases, the missing list is
        // empty, and this branch sets no tags or click listeners.
        if (Common.isNetworkAvailableSimple(this, true)) {
            checkReleases();

        } else {
            appAdapter = new ListAppAdapter(GestioneApp.this, R.layout.list_app_item, iesApp, true, false);
            listAPP.setAdapter(appAdapter);
            missingAppAdapter = new ListAppAdapter(GestioneApp.this, R.layout.list_app_item, missingApp, true, false);
            missingListApp.setAdapter(missingAppAdapter);
            textViewGestioneInsttalabi.setText(String.format("NON INSTALLATE (%s)", missingApp.size()));
            IesToast.ShowIesToast(this, "Nessuna connessione di rete disponibile", Toast.LENGTH_LONG).show();
        }
    }


    private void checkReleases() {

        // A non-cancelable spinner blocks the screen until the reply handler, the error handler or
        // the outer catch dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Aggiornamento lista app in corso");
        progressDialog.setTitle("Attendere");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);

        JsonObject jsonObject = new JsonObject();

        String hashsalt = getString(R.string.hash_salt);

        // Request body: the account password hashed by Utils.SHA1_Salted with the hash_salt
        // resource, the account name, and ProductType 1.
        jsonObject.addProperty("pwd", Utils.SHA1_Salted(currentPassword, hashsalt));
        jsonObject.addProperty("user", currentUsername);
        jsonObject.addProperty("ProductType", 1);

        try {

            api.getReleases(jsonObject.toString())
                    .subscribe(
                            response -> {
                                // try-with-resources closes the response body on every path,
                                // including when reading or parsing throws.
                                try (ResponseBody responseBody = response.body()) {
                                    if (responseBody != null) {
                                        final String json = responseBody.string();
                                        Releases = new Gson().fromJson(json, Releases.class);

                                        DroidApplication droidApplication = (DroidApplication) getApplication();
                                        droidApplication.setCurrentReleases(Releases);

                                        // Products already installed get their release info; the rest are missing
                                        Iterable<Product> ilist = Iterables.filter(Releases.Products,
                                                informazioniAppLicenza -> {
                                                    // Guava runs this predicate lazily, so these
                                                    // assignments on installed entries happen only as
                                                    // the while loop below walks the filtered view.
                                                    for (ApplicationInfoRestore application : iesApp) {
                                                        if (application.applicationInfo.packageName.equals(informazioniAppLicenza.ProductName)) {
                                                            // The first entry of the product's Releases list is
                                                            // taken as its latest release.
                                                            application.setLatestRelease(informazioniAppLicenza.Releases.get(0));
                                                            application.productInfo = informazioniAppLicenza;
                                                            // Returning false drops an installed product from
                                                            // the missing list; a product matching no installed
                                                            // package falls through to true and is kept.
                                                            return false;
                                                        }
                                                    }
                                                    return true;
                                                }
                                        );
                                        Iterator<Product> iterator = ilist.iterator();

                                        while (iterator.hasNext()) {
                                            final Product next = iterator.next();
                                            missingApp.add(
                                                    new ApplicationInfoRestore(
                                                            next
                                                    )
                                            );
                                        }

                                        // Views may only be touched on the UI thread, so adapters,
                                        // tags, listeners and the missing count are set inside
                                        // runOnUiThread.
                                        runOnUiThread(() -> {

                                            //Lista applicazioni installate

                                            appAdapter = new ListAppAdapter(GestioneApp.this, R.layout.list_app_item, iesApp, true, false);
                                            listAPP.setAdapter(appAdapter);
                                            // onItemClick switches on this tag to choose the
                                            // backing list and the screen to open.
                                            listAPP.setTag("INSTALLED");
                                            listAPP.setOnItemClickListener(this);
                                            appAdapter.notifyDataSetChanged();

                                            //Lista applicazioni da installare
                                            missingAppAdapter = new ListAppAdapter(GestioneApp.this, R.layout.list_app_item, missingApp, true, false);
                                            missingListApp.setAdapter(missingAppAdapter);
                                            missingListApp.setTag("MISSING");
                                            missingListApp.setOnItemClickListener(this);
                                            missingAppAdapter.notifyDataSetChanged();
                                            appAdapter.notifyDataSetChanged();
                                            textViewGestioneInsttalabi.setText(String.format("NON INSTALLATE (%s)", missingApp.size()));

                                            progressDialog.dismiss();
                                            checkIfNewVersionExist();

                                        });

                                    } else {

                                        // An empty body counts as a failure: the spinner is
                                        // dismissed and a toast is shown on the UI thread.
                                        progressDialog.dismiss();
                                        runOnUiThread(() -> IesToast.ShowIesToast(getApplication(), getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show());
                                        Timber.tag(TAG).d("NETWORK ERROR");

                                    }
                                } catch (Exception ee) {
                                    progressDialog.dismiss();
                                    runOnUiThread(() -> IesToast.ShowIesToast(getApplication(), getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show());
                                    Timber.tag(TAG).d("ERROR IN JSON STUFF");
                                }
                            },
                            error -> {
                                // A failed request only dismisses the spinner and logs; no toast
                                // is shown and no adapter is set in this pass.
                                progressDialog.dismiss();
                                Timber.tag(TAG).d("CHECK NEW VERSION ERROR SUBSCRIBE %s", error.getMessage());
                            }
                    );
        } catch (Exception ee) {
            // Catches exceptions thrown while building or subscribing to the request itself, on
            // the calling thread.
            progressDialog.dismiss();
            IesToast.ShowIesToast(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
            Timber.tag(TAG).d("NETWORK ERROR");
        }

    }

    private void checkIfNewVersionExist() {

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
        Timber.tag(TAG).d("APP CLICKED");
        // The tag set in checkReleases, INSTALLED or MISSING; position indexes the list behind
        // that ListView.
        String component = (String) arg0.getTag();

        Intent intent = new Intent(this, InfoApp.class);

        switch (component) {
            case "INSTALLED": {
                ApplicationInfoRestore application = iesApp.get(position);
                intent.putExtra("APP", application.applicationInfo.packageName);
                // productInfo is only set when the catalog had a product for this package, so an
                // empty description is sent otherwise.
                if (application.productInfo != null)
                    intent.putExtra("APP_DESCRIPTION", application.productInfo.Description);
                else
                    intent.putExtra("APP_DESCRIPTION", "");
                startActivity(intent);
            }
            break;

            case "MISSING": {
                ApplicationInfoRestore application = missingApp.get(position);
                // A missing app opens UpdateApp instead, with name, first release version, icon
                // and description taken from the catalog product.
                intent = new Intent(GestioneApp.this, UpdateApp.class);
                intent.putExtra("APP", application.productInfo.ProductName);
                intent.putExtra("APP_NAME", application.productInfo.PublicName);
                intent.putExtra("APP_VERSION", application.productInfo.Releases.get(0).Release);
                intent.putExtra("APP_ICON", application.productInfo.Icon);
                intent.putExtra("APP_DESCRIPTION", application.productInfo.Description);
                startActivity(intent);
            }
            break;
        }

    }
}
