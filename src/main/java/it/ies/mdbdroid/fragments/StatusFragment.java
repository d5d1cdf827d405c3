/*
 * Shows the state of a data synchronisation and lets the user start a sync, start a selective
 * download, or read a summary. It switches between three panes (status, advanced and download)
 * inside one layout. The host activity must implement OnStatusFragmentListener, which receives the
 * user's requests. Progress and completion come back through the MDB.MDBListener callbacks and
 * drive the circular progress bar, chronometer, status texts and error bar. setSyncView can be
 * called before or after the view exists, because onCreateView applies the stored counts again.
 * Several settings are static, so every instance shares them and they outlive any single fragment.
 */
package it.ies.mdbdroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.components.SyncDataInfo;
import it.ies.support.adapter.CheckBoxAdapter;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.components.IesHeader;
import it.ies.support.components.IesToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class StatusFragment extends Fragment implements MDB.MDBListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MDB_STATUS_FRAGMENT";
    private static final String ARG_MENUS = "menus";

    private OnStatusFragmentListener mListener;
    /**
     * Menu resource ids taken from the arguments; each one is inflated after the base status menu,
     * in list order.
     */
    private List<Integer> menus;
    /**
     * HTML summary for the advanced pane. It is read only when that menu item is selected, so a
     * later setAvanzateText call shows up the next time the pane opens.
     */
    private String avanzateText = "";
    /**
     * Starts as the fragment's creation time; setLatestUpload(null) makes the advanced pane say
     * that no update has happened.
     */
    private Date latestUpload = new Date();
    private TextView textLatestUpload;
    private TextView textRiepilogo;
    private ImageButton buttonStatus;
    private TextView textStatusAvanzate;
    TextView iconStatus;
    TextView textStatusDesc;
    TextView textStatusTitle;
    TextView textErrorBar;
    TextView textErrorBarIcon;
    TextView textErrorBarText;
    TextView textErrorDesc;

    private boolean isASyncView;
    private View avanzateView;
    private View statusView;
    private Button buttonSincronizzaAvanzate;
    Button buttonSincronizza;


    /**
     * Counts given to setSyncView. objectToSync only chooses between the nothing-to-send and
     * data-to-send states, while segnToSync and attachToSync are shown and summed.
     */
    private int objectToSync;
    private int attachToSync;
    private int segnToSync;

    /**
     * Denominator for onProgressUpdate(double). It is set only when there is data to send, and
     * those progress updates are dropped while it is zero.
     */
    private int totalElement;

    private Chronometer simpleChronometer;
    private String detailedMsg;
    CircleProgressView progressBar;
    /**
     * Last percentage from onProgressPercentUpdate, kept so onCreateView can restore the bar after
     * the view is rebuilt.
     */
    private int progressValue = 0;
    /**
     * Static and set by newInstance. When true, the progress bar spins with its text blanked
     * instead of showing a number.
     */
    private static boolean indefinite;
    /**
     * Static, written through hideScaricaDati(boolean) and read when the options menu is built.
     */
    private static boolean hideScaricaDati;
    /**
     * Set when a download starts. It is cleared by a successful load or by a click that takes the
     * sync path; see onClick.
     */
    private boolean latestClickIsDownload;
    /**
     * Static flag set by newInstance and passed to the adapter on every row tap.
     */
    private static boolean exclusive;

    private CheckBoxAdapter adapter;
    /**
     * Static and set only by newInstance, so a fragment recreated by the system without
     * newInstance keeps whatever list the last call stored, or an empty one in a new process; the
     * adapter and doDownloadReview read it directly.
     */
    private static List<SyncDataInfo> syncListData = new ArrayList<>();
    private View scaricaView;


    public StatusFragment() {
        // Required empty public constructor
    }

    /**
     * Only the menu list travels in the arguments Bundle. The other three values go into static
     * fields, so creating a second instance overwrites them for any instance already showing.
     */
    public static StatusFragment newInstance(ArrayList<Integer> menus, boolean isIndefinite, List<SyncDataInfo> dataToSync, boolean isExclusive) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        indefinite = isIndefinite;
        syncListData = dataToSync;
        exclusive = isExclusive;
        args.putIntegerArrayList(ARG_MENUS, menus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor alone; menus
        // then stays null and only the base menu appears.
        if (getArguments() != null) {
            menus = getArguments().getIntegerArrayList(ARG_MENUS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The advanced and download items only swap pane visibility. The summary text and upload
        // date are copied into the advanced pane each time it opens.
        if (item.getItemId() == R.id.status_avanzate) {
            statusView.setVisibility(View.GONE);
            avanzateView.setVisibility(View.VISIBLE);
            scaricaView.setVisibility(View.GONE);
            textRiepilogo.setText(Common.fromHtml(avanzateText));
            if (latestUpload == null) {
                textLatestUpload.setText("Nessun aggiornamento");
            } else {
                textLatestUpload.setText(String.format("Aggiornato il: %s", Common.StringFromDate(latestUpload)));
            }
        } else if (item.getItemId() == R.id.status_scarica) {
            statusView.setVisibility(View.GONE);
            avanzateView.setVisibility(View.GONE);
            scaricaView.setVisibility(View.VISIBLE);
        } else if (item.getItemId() == R.id.status_recupera) {
            mListener.doRecover();
        } else {
            if (mListener != null) {
                mListener.onMenuStatusClicked(item.getItemId());
            }
        }
        // Every item is reported as handled here.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // The three panes must be looked up before restoreView below, which sets their visibility.
        avanzateView = view.findViewById(R.id.avanzateView);
        statusView = view.findViewById(R.id.statusView);
        scaricaView = view.findViewById(R.id.scaricaView);
        Button buttonScarica = view.findViewById(R.id.buttonScarica);
        buttonScarica.setTag("SYNC_DOWNLOAD");
        buttonScarica.setOnClickListener(this);
        ListView listView = view.findViewById(R.id.syncList);
        // The adapter is given the static syncListData list, the same list doDownloadReview later
        // filters by getSelected.
        adapter = new CheckBoxAdapter(getActivity(), R.layout.ies_simple_check_box, syncListData, R.color.IesDarkGray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        IesHeader headerAvanzate = view.findViewById(R.id.headerAvanzate);
        headerAvanzate.setHeaderText(false, "AVANZATE", "");
        IesHeader headerScarica = view.findViewById(R.id.headerScarica);
        headerScarica.setHeaderText(false, "SCARICA DATI", "");
        textLatestUpload = view.findViewById(R.id.textLatestUpload);
        textRiepilogo = view.findViewById(R.id.textRiepilogo);
        textRiepilogo.setMovementMethod(new ScrollingMovementMethod());
        buttonSincronizzaAvanzate = view.findViewById(R.id.buttonSincronizzaAvanzate);
        buttonSincronizzaAvanzate.setTag("SYNC_NEW");
        buttonSincronizzaAvanzate.setOnClickListener(this);
        buttonStatus = view.findViewById(R.id.buttonStatus);
        textStatusAvanzate = view.findViewById(R.id.txt_Autorizzazione_Desc);
        // Each new view opens on the status pane, whatever pane was showing before.
        restoreView();
        iconStatus = view.findViewById(R.id.iconStatus);
        textStatusDesc = view.findViewById(R.id.textStatusDesc);
        textStatusTitle = view.findViewById(R.id.textStatusTitle);
        textErrorBar = view.findViewById(R.id.textErrorBar);
        textErrorBarIcon = view.findViewById(R.id.textErrorBarIcon);
        textErrorBarText = view.findViewById(R.id.textErrorBarText);
        textErrorDesc = view.findViewById(R.id.textErrorDesc);
        progressBar = view.findViewById(R.id.progressBar);
        buttonSincronizza = view.findViewById(R.id.buttonSincronizza);
        buttonSincronizza.setTag("SYNC_NEW");
        buttonSincronizza.setOnClickListener(this);
        simpleChronometer = view.findViewById(R.id.simpleChronometer);
        // The base is reset to now on every view creation, so a restored running sync counts time
        // from the rebuild, not from the original start.
        simpleChronometer.setBase(SystemClock.elapsedRealtime());

        // Restores the last percentage when the view is recreated during a sync; at 0 the bar and
        // chronometer stay idle.
        if (progressValue > 0) {
            progressBar.setValue(progressValue);
            simpleChronometer.start();
        }

        setHasOptionsMenu(true);

        // Applies counts from a setSyncView call that arrived before the views existed, when
        // prepareSyncView returned early.
        if (isASyncView) {
            prepareSyncView();
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.status_menu, menu);
        // The item is hidden after inflation, so hideScaricaDati must be set before the menu is
        // built to take effect.
        if (hideScaricaDati) {
            menu.findItem(R.id.status_scarica).setVisible(false);
        }
        if (menus != null)
            for (Integer menuId : menus) {
                inflater.inflate(menuId, menu);
            }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context makes attaching fail
        // with an exception.
        if (context instanceof OnStatusFragmentListener) {
            mListener = (OnStatusFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnStatusFragmentListener");
        }
    }

    /**
     * Marks the fragment as showing pending-sync counts and applies them at once if the views
     * exist; otherwise onCreateView applies them.
     */
    public void setSyncView(int objectToSync, int attachToSync, int segnToSync) {
        this.isASyncView = true;
        this.objectToSync = objectToSync;
        this.attachToSync = attachToSync;
        this.segnToSync = segnToSync;
        prepareSyncView();
    }

    private void prepareSyncView() {
        // Without a context, or before onCreateView has found the views, there is nothing to
        // update; the stored counts remain for later.
        if (getContext() == null)
            return;
        if(iconStatus == null)
            return;
        // With zero objects the nothing-to-send state is shown, both sync buttons are hidden, and
        // totalElement is left unchanged.
        if (this.objectToSync == 0) {
            this.iconStatus.setVisibility(View.VISIBLE);
            this.iconStatus.setText("\uF058");
            this.iconStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.IesLowGray));
            this.textStatusTitle.setText("Nessun dato");
            this.textStatusDesc.setText("Non ci sono dati da inviare");
            setOnGoingState(true, "Sincronizza");
            this.progressBar.setVisibility(View.GONE);
            this.simpleChronometer.setVisibility(View.GONE);
            setAlertState(false);
            this.buttonStatus.setImageResource(R.drawable.ic_icon_azioni_consegna);
            this.textStatusAvanzate.setText("Nessun dato da allineare");
        } else {
            this.iconStatus.setVisibility(View.VISIBLE);
            this.iconStatus.setText("\uF321");
            this.iconStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.IesDarkYellow));
            this.textStatusTitle.setText("Dati da inviare");
            // For example, 3 edits and 2 attachments produce a text naming 3 and 2, and a
            // totalElement of 5.
            this.textStatusDesc.setText(String.format("Ci sono %d modifiche ad oggetti locali e %d allegati da sincronizzare", segnToSync, attachToSync));
            this.totalElement = segnToSync + attachToSync;
            this.progressBar.setVisibility(View.GONE);
            this.simpleChronometer.setVisibility(View.GONE);
            setAlertState(false);
            setOnGoingState(false, "Sincronizza");
            this.buttonStatus.setImageResource(R.drawable.ic_yellow_warning);
            this.textStatusAvanzate.setText("Dati da inviare");
        }
    }

    @Override
    public void onProgressUpdate(final String message) {
        Timber.tag(TAG).d("PROGRESS %s", message);
        // Each textual progress message is logged and shown as a short toast.
        IesToast.ShowIesToast(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressPercentUpdate(final double percentage) {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        // The value is truncated, so 42.9 becomes 42. It is stored even when the bar is missing,
        // so onCreateView can restore it.
        final int calcPercentage = (int) percentage;
        if(progressBar != null){
            progressBar.setBarColor(ContextCompat.getColor(getContext(), R.color.IesDarkGray));
            progressBar.setSpinBarColor(ContextCompat.getColor(getContext(), R.color.IesLightGray));
            progressBar.setValue(calcPercentage);
        }
        progressValue = calcPercentage;
    }

    @Override
    public void onProgressUpdate(final double percent) {
        // Updates are dropped while the fragment is hidden or detached, has no view, or
        // totalElement is zero; the zero check also prevents a division by zero below.
        if (getContext() == null || getActivity() == null
                || totalElement == 0 || !isVisible() || progressBar == null) {
            return;
        }
        // Each update switches the screen to the in-progress state before drawing the value.
        setOngoingSync();
        // The cast applies to percent * 100 before the integer division. Percent 3 with
        // totalElement 12 gives 300 / 12 = 25; percent 2.5 with totalElement 4 gives 250 / 4 = 62.
        final int calc = (int) (percent * 100) / totalElement;
        progressBar.setBarColor(ContextCompat.getColor(getContext(), R.color.IesDarkGray));
        progressBar.setSpinBarColor(ContextCompat.getColor(getContext(), R.color.IesLightGray));
        progressBar.setValue(calc);

    }

    /**
     * Posts its work to the UI thread, so the MDB callbacks can call it. It hides the status icon
     * and both sync buttons and shows the bar and chronometer.
     */
    private void setOngoingSync() {
        if(iconStatus == null)
            return;
        if (getActivity() != null && getContext() != null) {
            getActivity().runOnUiThread(() -> {
                setAlertState(false);
                setOnGoingState(true, "Sincronizza");
                setSyncStatus("Allineamento in corso", "Questa operazione potrebbe tardare qualche minuto!");
                iconStatus.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                simpleChronometer.setVisibility(View.VISIBLE);
                // In indefinite mode the numeric text is blanked and the bar spins until
                // onLoadingDone stops it.
                if (indefinite) {
                    progressBar.setTextMode(TextMode.TEXT);
                    progressBar.setText("");
                    progressBar.setUnit("");
                    progressBar.spin();
                }
            });
        }

    }

    @Override
    public void onLoadingDone(final String message) {
        if(getContext() == null || getActivity() == null) {
            return;
        }
        Timber.tag(TAG).d("ALL_DATA_LOADED");
        final Activity act = getActivity();
        if(act == null)
            return;
        // The download flag is cleared and the success toast shown even when the view is gone;
        // only drawing the completed state needs a visible fragment.
        act.runOnUiThread(() -> {
            latestClickIsDownload = false;
            IesToast.ShowIesToast(getActivity(), "Sincronizzazione avvenuta con successo", Toast.LENGTH_LONG).show();
            if (!isVisible() || iconStatus == null) {
                return;
            }
            progressBar.setBarColor(ContextCompat.getColor(getContext(), R.color.IesDarkGreen));
            progressBar.setSpinBarColor(ContextCompat.getColor(getContext(), R.color.IesDarkGreen));
            setSyncStatus("Allineamento completato correttamente", "");
            // The bar is forced to 100 whatever value was last reported.
            progressBar.setValue(100.0f);
            progressBar.invalidate();
            simpleChronometer.stop();
            // An empty label with ongoing set keeps both sync buttons hidden after a success.
            setOnGoingState(true, "");
            if (indefinite) {
                progressBar.stopSpinning();
            }

        });
    }

    @Override
    public void onLoadingDoneWithError(final Throwable t, final Boolean hasMDBEndUserError) {
        if(getContext() == null || getActivity() == null) {
            return;
        }
        // Shows the error bar and relabels both sync buttons as retry. A null exception message
        // falls back to a generic text, and the exact message "timeout" is replaced by a dedicated
        // one.
        getActivity().runOnUiThread(() -> {
            progressBar.setBarColor(ContextCompat.getColor(getContext(), R.color.IesRed));
            progressBar.setSpinBarColor(ContextCompat.getColor(getContext(), R.color.IesRed));
            setSyncStatus("Allineamento Fallito", "");
            setAlertState(true);
            progressBar.invalidate();
            simpleChronometer.stop();
            setOnGoingState(false, "Riprova");
            String msg = t.getMessage() != null ? t.getMessage() :
                    "Errore di allineamento. Si prega attendere e riprovare";
            if (msg.equals("timeout")) {
                msg = "Errore di timeout...";
            }
            textErrorDesc.setText(msg);
            IesToast.ShowIesToast(getActivity(), msg, Toast.LENGTH_LONG).show();
            Timber.tag(TAG).d("BAM");
        });
    }

    /**
     * The error bar, its icon, its label and the error description are shown together, and the
     * normal description is hidden while they are.
     */
    private void setAlertState(boolean isAlert) {
        textStatusDesc.setVisibility(isAlert ? View.GONE : View.VISIBLE);
        textErrorBar.setVisibility(isAlert ? View.VISIBLE : View.GONE);
        textErrorBarIcon.setVisibility(isAlert ? View.VISIBLE : View.GONE);
        textErrorBarText.setVisibility(isAlert ? View.VISIBLE : View.GONE);
        textErrorDesc.setVisibility(isAlert ? View.VISIBLE : View.GONE);
    }

    /**
     * Both sync buttons, in the status and advanced panes, share visibility and label. True hides
     * them, and the label is still set.
     */
    private void setOnGoingState(boolean ongoing, String buttonText) {
        buttonSincronizzaAvanzate.setVisibility(ongoing ? View.GONE : View.VISIBLE);
        buttonSincronizzaAvanzate.setText(buttonText);
        buttonSincronizza.setVisibility(ongoing ? View.GONE : View.VISIBLE);
        buttonSincronizza.setText(buttonText);
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // The tag decides the action: SYNC and SYNC_NEW become the sync flags, SYNC_DOWNLOAD
            // starts a download, and ERROR_DETAIL opens the error dialog.
            boolean isCurrentSync = view.getTag().equals("SYNC");
            boolean isSyncNew = view.getTag().equals("SYNC_NEW");
            boolean isDownload = view.getTag().equals("SYNC_DOWNLOAD");
            // Once a download has started, later clicks on any tagged button, including a retry
            // after an error, go down the download path again until a loading completes and clears
            // the flag.
            if(isDownload || latestClickIsDownload)
                isDownload = true;
            // Every action, even opening the error detail, first needs a network connection;
            // without one only a toast is shown.
            if (Common.isNetworkAvailable(getActivity(), null)) {
                // This check comes before the download path, so error details stay reachable while
                // latestClickIsDownload is set.
                if(view.getTag().equals("ERROR_DETAIL")){
                    showDetailAlertDialog();
                } else if(isDownload){
                    doDownloadReview();
                } else {
                    latestClickIsDownload = false;
                    doSyncReview(isCurrentSync, isSyncNew);
                }
            } else {
                IesToast.ShowIesToast(getActivity(), getString(R.string.alert_activate_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showDetailAlertDialog(){
        if(getContext() == null || getActivity() == null)
            return;
        // The host activity must also implement IesThemeInfoElement to supply the dialog theme.
        IesThemeInfo info = ((IesThemeInfoElement)getActivity()).getIesThemeInfo();
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), info.getDialogTheme())
                .setTitle("Dettaglio Errore")
                .setMessage(detailedMsg)
                .setPositiveButton("OK", null)
                .show();
        // The dialog can be closed only with its OK button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        info.getDialogDivider(dialog, getActivity());
    }

    private void doDownloadReview() {
        if(iconStatus == null)
            return;
        if(mListener != null) {
            List<SyncDataInfo> listToDownload = new ArrayList<>();
            // Only entries whose selected flag is set are passed on, in list order.
            for(SyncDataInfo elem: syncListData){
                if(elem.getSelected()){
                    listToDownload.add(elem);
                }
            }
            // With nothing selected, the user is told to pick at least one entry and no download
            // starts.
            if(listToDownload.size() == 0){
                IesToast.ShowIesToast(getActivity(), "Devi selezionare almeno un elemento", Toast.LENGTH_SHORT).show();
            } else {
                // Returns to the status pane and restarts the chronometer from zero before handing
                // the list to the host.
                restoreView();
                setOngoingSync();
                simpleChronometer.setBase(SystemClock.elapsedRealtime());
                simpleChronometer.start();
                latestClickIsDownload = true;
                mListener.doDownloadData(listToDownload);
            }
        }
    }

    private void doSyncReview(boolean currentSync, boolean isSyncNew) {
        if(iconStatus == null)
            return;
        // Same sequence as a download: status pane, in-progress state, chronometer from zero, then
        // the host call.
        restoreView();
        setOngoingSync();
        if (mListener != null) {
            simpleChronometer.setBase(SystemClock.elapsedRealtime());
            simpleChronometer.start();
            mListener.redoSync(currentSync, isSyncNew);
        }
    }

    private void setSyncStatus(String title, String description) {

        if(iconStatus == null)
            return;
        textStatusTitle.setText(title);
        textStatusDesc.setText(description);
    }

    /**
     * Starts a sync as if neither SYNC nor SYNC_NEW had been clicked, and skips the network check
     * that onClick performs.
     */
    public void initDB() {
        if (mListener != null) {
            doSyncReview(false, false);
        }
    }

    public void setAvanzateText(String avanzateText) {
        this.avanzateText = avanzateText;
    }

    /**
     * Passing null makes the advanced pane say that no update has happened.
     */
    public void setLatestUpload(Date d) {
        this.latestUpload = d;
    }

    /**
     * From the advanced or download pane it returns to the status pane; from the status pane it
     * pops the fragment back stack. It needs the view to exist.
     */
    public void backPressed() {
        if (statusView.getVisibility() == View.GONE) {
            restoreView();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private void restoreView() {
        statusView.setVisibility(View.VISIBLE);
        avanzateView.setVisibility(View.GONE);
        scaricaView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the tapped row's position together with the static exclusive flag from
        // newInstance.
        this.adapter.setCheckBox(i, exclusive);

    }

    @Override
    public void openFile(File f) {

    }

    public interface OnStatusFragmentListener {
        void redoSync(boolean currentSync, boolean isSyncNew);

        void doRecover();

        void doDownloadData(List<SyncDataInfo> listToDownload);

        void onMenuStatusClicked(int menuId);
    }

    @Override
    public void onLDAPCheck(Boolean checkResult, String errorMsg) {

    }

    @Override
    public void onResume() {
        Timber.tag("DEBUG").e("onResume of LoginFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        Timber.tag("DEBUG").e("OnPause of loginFragment");
        super.onPause();
    }

    @Override
    public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> list, String s) {

    }

    /**
     * Static, so it affects every instance; it is read only when the options menu is built.
     */
    public void hideScaricaDati(boolean hideScaricaDati) {
        StatusFragment.hideScaricaDati = hideScaricaDati;
    }
}
