/*
 * Lets the user pick other installed it.ies apps and start a data recovery in each, then tracks
 * their status through broadcasts. initData lists the matching packages into iesApp and shows them
 * with checkboxes, pre-checking the one named by the SELECT extra. onClick launches each checked
 * app with COME_FROM set to RECUPERO_DATI. Status arrives through the it.ies.droid.RESTORE_DATA
 * broadcast, carrying FROM and STATUS extras, which RestoreReceiver maps onto the entries. An
 * entry is unchecked when it reports DONE or ERROR, and once none stays checked the screen shows
 * completion.
 */
package it.ies.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.common.collect.Iterables;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.droid.adapters.ListAppAdapter;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;

import java.util.ArrayList;
import java.util.Objects;

import timber.log.Timber;

public class RecuperoDati extends AppCompatActivity implements View.OnClickListener, ListAppAdapter.OnListChange {

    private final static String TAG = "RECUPERO_DATI";


    ListView listAPP;
    ListAppAdapter appAdapter;

    private Button buttonRecupero;
    private TextView textImageStatus;
    private TextView textStatus;

    /**
     * Shared by the adapter, onClick and the receiver; the checked flag marks entries still
     * pending, because the receiver clears it when an app finishes.
     */
    private final ArrayList<ApplicationInfoRestore> iesApp = new ArrayList<>();

    private RestoreReceiver restoreReceiver;
    /**
     * Package name from the SELECT extra, or null; it is read only by initData to pre-check one
     * entry.
     */
    private String autoSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupero_dati);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Recupero Dati");
        listAPP = (ListView) findViewById(R.id.listAPP);
        textImageStatus = findViewById(R.id.textImageStatus);
        textStatus = findViewById(R.id.textStatus);
        // Impostazione dei listener per la pressione del pulsante di recupero
        buttonRecupero = findViewById(R.id.buttonAvviaRecupero);
        buttonRecupero.setOnClickListener(this);

        this.autoSelect = this.getIntent().getStringExtra("SELECT");

        IntentFilter intentFilter = new IntentFilter("it.ies.droid.RESTORE_DATA");
        restoreReceiver = new RestoreReceiver();
        // From API 33 an export flag must be given; RECEIVER_EXPORTED lets broadcasts sent by the
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(restoreReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(restoreReceiver, intentFilter);
        }
        initData();

    }

    @Override
    public void onDestroy() {
        // Unregister can throw if registration never ran.
        try {
            if (restoreReceiver != null) unregisterReceiver(restoreReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    private void initData() {


        // Keeps any package whose name contains "it.ies", such as it.ies.foo, but drops this app's
        // own package.
        Iterable<ApplicationInfo> iesInfo = Iterables.filter(getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA), app -> app.packageName.contains("it.ies") && !app.packageName.equals("it.ies.droid"));

        for (ApplicationInfo ai : iesInfo) {
            ApplicationInfoRestore e = new ApplicationInfoRestore(ai);
            if (this.autoSelect != null && this.autoSelect.equals(ai.packageName)) e.setChecked(true);
            this.iesApp.add(e);
        }

        appAdapter = new ListAppAdapter(this, R.layout.list_app_item, iesApp, false, false);
        appAdapter.showCheckBox();
        appAdapter.setOnListChange(this);


        listAPP.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();
        // The size argument is not used; the call colours the button from the current checked
        // count, so a SELECT pre-check shows as active at once.
        onNewListSize(0);

    }

    public void askRestore(ApplicationInfoRestore applicationInfo) {
        // A package with no launch activity returns null and is skipped with only a log line.
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(applicationInfo.applicationInfo.packageName);
        if (intent == null) {
            Timber.tag(TAG).d("APP NOT FOUND %s", applicationInfo.applicationInfo.packageName);
            //skip to next
            return;
        }
        // NEW_TASK runs the target app in its own task, and CLEAR_TOP brings a running instance of
        // its launch activity to the top, closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("COME_FROM", "RECUPERO_DATI");
        Timber.tag(TAG).d("START INTENT %s", applicationInfo.applicationInfo.packageName);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // With no network nothing is launched and the status area is left unchanged.
        if (!Common.isNetworkAvailableSimple(this, false)) {
            IesToast.ShowIesToast(this, getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_SHORT).show();
            return;
        }
        // Avvia il recupero per ogni APP selezionata
        int count = 0;
        for (ApplicationInfoRestore entry : iesApp) {
            if (entry.getChecked()) {
                askRestore(entry);
                // Counted even when askRestore skipped the app, so count reflects the selection,
                // not the launches.
                count++;
            }
        }
        if (count == 0) {

            IesToast.ShowIesToast(this, "Nessuna APP selezionata", Toast.LENGTH_SHORT).show();

            // Icon text and colour marking that no recovery was started.
            textImageStatus.setText("\uf056");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesLightGray));
            textStatus.setText("Nessuna operazione di recupero avviata");

        } else {
            textImageStatus.setText("\uf017");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesVeryDarkGray));
            textStatus.setText("Elaborazione in corso...");
        }


    }

    @Override
    public void onNewListSize(int size) {
        // Controlla se almeno una APP è selezionata e aggiorna il colore del pulsante di recupero
        int count = 0;
        for (ApplicationInfoRestore entry : iesApp) {
            if (entry.getChecked()) count++;
        }
        // A grey button text signals that nothing is selected; the button still responds to taps.
        if (count == 0)
            buttonRecupero.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesLowGray2));
        else buttonRecupero.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.Black));
    }

    /**
     * Runs after each DONE or ERROR; completion is shown only when no entry is still checked, so
     * with two apps selected it appears after the second one reports.
     */
    private void checkAllDone() {
        int count = 0;
        for (ApplicationInfoRestore entry : iesApp) {
            if (entry.getChecked()) count++;
        }
        if (count == 0) {
            textImageStatus.setText("\uf058");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesVeryDarkGreen));
            textStatus.setText("Recupero Dati\nCompletato");
            IesToast.ShowIesToast(this, "File di recupero inviati", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can change iesApp and
     * the views directly.
     */
    private class RestoreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag(TAG).d("RECIVED DATA " + intent.toString() + "from " + intent.getStringExtra("FROM") + " status " + intent.getStringExtra("STATUS"));
            String from = intent.getStringExtra("FROM");
            String status = intent.getStringExtra("STATUS");
            // A null or unknown FROM matches no entry, so the broadcast only refreshes the list.
            for (ApplicationInfoRestore entry : iesApp) {
                if (entry.applicationInfo.packageName.equals(from)) {
                    // For a matching package a missing STATUS throws NullPointerException; an
                    // unknown status value leaves the entry unchanged.
                    switch (Objects.requireNonNull(status)) {
                        case "START":
                        case "UPLOADING":
                        case "DONE_FILE_CREATION":
                            // Intermediate states: the entry is shown as running and not yet
                            // finished.
                            entry.setInProgress(true);
                            entry.setDone(false);
                            continue;
                        case "DONE":
                        case "ERROR":
                            // ERROR is handled like DONE; unchecking the entry is what lets
                            // checkAllDone count it as finished.
                            entry.setInProgress(true);
                            entry.setDone(true);
                            entry.setChecked(false);
                            checkAllDone();
                    }
                }
            }

            // Pushes the entries back to the adapter after every broadcast, matched or not.
            appAdapter.setNewList(iesApp);
        }
    }

}
