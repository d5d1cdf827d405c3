/*
 * Offers a set of identification options (keypad entry, hardware barcode, camera barcode, UHF,
 * NFC, GPS) and passes each code read back to the caller. newInstance stores the theme, caller and
 * proximity flag in static fields, which every instance then shares. onCreate binds the messenger
 * service, clicks send numbered requests to it, and its replies arrive in onNewMessageReceived.
 * Keypad, service and NFC results all end in processCode. NFC and UHF reads show a progress dialog
 * with a 15-second timeout; a code arriving clears testOnGoing, so the later timeout does nothing.
 */
package it.ies.support.components.identificazione;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesSelectOption;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.services.IesMessengerManager;

import timber.log.Timber;

public class IdentificazioneFragment extends Fragment implements View.OnClickListener , IesMessengerManager.OnNewMessageResponse , NFCReciver{
    private static final String TAG = "IDENTIFICAZIONE_FRGM";
    /**
     * Static, so the values from the most recent newInstance call apply to every instance, and
     * they are not kept in the arguments Bundle.
     */
    private static IdentificazioneResponse caller ;
    private static boolean Prossimita ;
    private static IesThemeInfo themeInfo ;
    IesMessengerManager iesMessengerManager;

    /**
     * True while an NFC or UHF read is waiting for a code; the timeout shows its error only while
     * this is true.
     */
    private boolean testOnGoing;

    /**
     * Created in onCreateView, so it is null until the view exists; onDestroyView cancels its
     * pending runnable.
     */
    private Handler alertTimeout;
    private Runnable alertRunnable;

    /**
     * Read in onClick to decide whether the camera barcode request carries extra arguments.
     */
    private String packageName;


    public IdentificazioneFragment()    {
    }

    public static IdentificazioneFragment newInstance(IesThemeInfo mThemeInfo, IdentificazioneResponse pFragment,boolean ProssimitaFlag) {
        IdentificazioneFragment fragment = new IdentificazioneFragment();
        themeInfo=mThemeInfo ;
        caller = pFragment ;
        Prossimita = ProssimitaFlag ;

        Bundle args = new Bundle();

        // The Bundle is empty; all configuration travels through the static fields set above.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before the view exists, so replies can arrive before onCreateView;
        // processCode tolerates a null progressDialog.
        loadService();
    }

    @Override
    public void onDestroy() {
        // Unbinding here pairs with the bind in onCreate, so the connection lasts for the
        // fragment's whole life.
        unLoadService();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending timeout, because once the view is gone the runnable's getActivity()
        // call may return null.
        if (alertTimeout != null) {
            alertTimeout.removeCallbacks(alertRunnable);
        }
        super.onDestroyView();
    }

    private void unLoadService() {
        iesMessengerManager.doUnbindService();
    }

    private void loadService(){
        // This fragment receives both message replies and connection events from the manager.
        iesMessengerManager = new IesMessengerManager(getActivity() , this);
        iesMessengerManager.doBindService();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_identificazione, container, false);


        // When detached, the layout is returned without any listeners or visibility rules.
        if(getActivity()==null || getContext() ==null ){
            return root;
        }

        IesSelectOption optionTastierino = root.findViewById(R.id.optionTastierino);
        IesSelectOption optionBarCode = root.findViewById(R.id.optionBarCode);
        IesSelectOption optionBarCodeCam = root.findViewById(R.id.optionBarCodeCam);
        IesSelectOption optionHUF = root.findViewById(R.id.optionUHF);
        IesSelectOption optionNFC = root.findViewById(R.id.optionNFC);
        IesSelectOption optionGPS = root.findViewById(R.id.optionGPS);

        optionTastierino.setOnButtonClickListener(this);
        optionBarCode.setOnButtonClickListener(this);
        optionBarCodeCam.setOnButtonClickListener(this);
        optionHUF.setOnButtonClickListener(this);
        optionNFC.setOnButtonClickListener(this);
        optionGPS.setOnButtonClickListener(this);
        optionHUF.setVisibility(View.GONE);

        packageName = getActivity().getApplicationContext().getPackageName();

        //visibilita moduli
        if(Common.Is_C71()|| Common.Is_C71_1()){
            optionBarCode.setVisibility(View.VISIBLE);
            optionHUF.setVisibility(View.VISIBLE);
        }else{
            optionBarCode.setVisibility(View.GONE);
            optionHUF.setVisibility(View.GONE);

        }
        // The GPS option depends on the flag passed to newInstance.
        if(Prossimita){
            optionGPS.setVisibility(View.VISIBLE);
        }else{
            optionGPS.setVisibility(View.GONE);
        }

        // NFC is offered only if the device has an adapter and it is enabled.
        if(isNFCActive(getActivity())){
            optionNFC.setVisibility(View.VISIBLE);
        }else{
            optionNFC.setVisibility(View.GONE);
        }

        // Timeout per la lettura
        alertTimeout = new Handler();
        // Runs 15 seconds after startDialog; if no code has arrived by then, it dismisses the
        // progress dialog and reports a read error.
        alertRunnable = () -> {
            Timber.tag("IDENTIFICAZIONE_FRGM").d("STOP ALL %s",testOnGoing);
            // The pending timeout is removed in onDestroyView, so the fragment is still attached
            // when it runs.
            getActivity().runOnUiThread(() -> {
                if (testOnGoing ) {
                    progressDialog.dismiss();
                    showAlert("Non \u00e9 stato possibile effetturare la lettura", "Errore di lettura");
                }
            });

        };


        return root;
    }
    /**
     * Shows an alert when the fragment is visible and otherwise falls back to a toast; any
     * exception while building either one is only logged.
     */
    private void showAlert(String msg, String title) {
        if(getActivity()==null || getContext() ==null ){
            return;
        }
        try {
            if (isVisible()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity(),themeInfo.getDialogTheme())
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("OK",null)
                        .show();

                themeInfo.getDialogDivider(dialog,getActivity());
            }
            else{
                IesToast.ShowIesToast(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e ){
            Timber.tag(TAG).d("Erro in toast generationation");
        }

    }


    /**
     * Set only by startDialog and never reset to null, so processCode may dismiss an already
     * dismissed dialog.
     */
    private Dialog progressDialog;
    @Override
    public void onClick(View v) {
        // Each option view carries one of the string tags below as its tag; a tag that matches no
        // case does nothing.
        String value = (String) v.getTag();
        Bundle args = null ;
        switch (value) {


            case "GPS":
                caller.PosizioneGPS();
                break;
            case "BARCODECAM" :
                // Only for this one application package does the camera request carry NO_TASK = 1;
                // otherwise the arguments stay null.
                if (packageName.equals("it.ies.droid")) {
                    args = new Bundle();
                    args.putInt("NO_TASK", 1);
                    Timber.tag("IDENTIFICAZIONE_FRGM").d("GOTONOTASK");
                }
                // Request type 4 asks the service for a camera barcode scan, type 3 for a hardware
                // barcode scan and type 6 for a UHF read.
                iesMessengerManager.SendMessage(4,args);
                break;
            case "TASTIERINO":
                insertCode();
                break;
            case "BARCODE":
                iesMessengerManager.SendMessage(3,null);
                break;

            case "NFC":
                readNFC();
                break;
            case "UHF":
                // The dialog and timeout start before the UHF request, so the full 15 seconds
                // covers the read.
                startDialog();
                args = new Bundle();
                args.putInt("HUF_POWER", 100);
                iesMessengerManager.SendMessage(6, args);
                break;
        }
    }

    /**
     * Marks a read as in progress, replaces any earlier timeout with a fresh one and shows an
     * indeterminate progress dialog.
     */
    private void startDialog() {
        testOnGoing = true;
        if (alertTimeout != null) {
            // Without this removal, a timeout posted by an earlier read could fire early and cut
            // the new read short.
            alertTimeout.removeCallbacks(alertRunnable);
        }
        progressDialog = ProgressDialog.show(getActivity(), "", "Lettura in corso", true);
        startDialogTimeout();
    }

    private void startDialogTimeout() {
        // 15 * 1000 = 15000 ms.
        alertTimeout.postDelayed(alertRunnable, 15 * 1000);
    }


    /**
     * Starts the dialog and registers this fragment with the host activity as the NFC receiver;
     * the cast requires the host to be an IesDrawerActivity.
     */
    private void readNFC() {
        if(getActivity()==null || getContext() ==null ){
            return ;
        }
        startDialog();
        ((IesDrawerActivity) getActivity()).setNFCCaller(this);

    }

    private void stopNfc(){

        IesToast.ShowIesToast(getActivity(), "Nessun tag NFC letto" ,Toast.LENGTH_LONG);

    }

    /**
     * Reads the tag from the activity's intent and formats its ID as lowercase hex bytes, each
     * followed by a space and with no leading zero: bytes 0x04, 0xA1 give "4 a1 ".
     */
    private void getTagInfo() {
        if(getActivity()==null || getContext() ==null ){
            return ;
        }
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }
        Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mytag == null) {
            return;
        }
        Timber.tag("IDENTIFICAZIONE_FRGM").d("NEW_TAG_MESSAGE_RECIVED" );
        byte[] bytes = mytag.getId();
        StringBuilder resultat = new StringBuilder();
        for (byte octet : bytes) {
            // Masking turns the signed byte into 0 to 255, so -95 becomes 161 and prints as "a1"
            // instead of a negative value.
            int intVal = octet & 0xff;
            resultat.append(Integer.toHexString(intVal));
            resultat.append(" ");
        }
        String tagID = resultat.toString();
        processCode(tagID);
  }
    /**
     * Opens a dialog with a large, centred, upper-case text field; Confirm stays disabled until
     * the field is non-empty, then sends the text to processCode.
     */
    public void insertCode(){
        if(getActivity()==null || getContext() ==null ){
            return;
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity() ,themeInfo.getDialogTheme());
        final EditText input = new EditText(getActivity());
        input.setLines(4);
        input.setMaxLines(5);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        input.setPadding(10,10,10,10);
        input.setGravity(Gravity.CENTER);
        input.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bordi_neri));
        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        input.setLayoutParams(params);
        container.addView(input);

        builder.setTitle("Inserisci codice");
        builder.setView(container);

        builder.setPositiveButton("Conferma", (dialog, which) -> {
            processCode(input.getText().toString());
        });


        // The positive button exists only after the dialog is shown, so show() must come before
        // getButton below.
        AlertDialog b = builder.show();
        themeInfo.getDialogDivider(b,getActivity());


        b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Posting to the view defers the keyboard request until the field is ready; it fires on
        // each focus change.
        input.setOnFocusChangeListener(( v, hasFocus) ->
          input.post(() -> {
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null) {
                  imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
              }
          }));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // Re-evaluated after every edit, so clearing the field disables Confirm again.
                b.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!text.toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Requesting focus triggers the listener above, which opens the soft keyboard.
        input.requestFocus();

    }

    @Override
    public void onNewMessageReceived(int messageType, Bundle args) {
        Timber.tag("IDENTIFICAZIONE_FRGM").d("NEW_MESSAGE_RECIVED %s", messageType );

        switch (messageType) {

            case 46 :
                String epc = args.getString("epc");
                double power = args.getDouble("power");
                Timber.tag("IDENTIFICAZIONE_FRGM").d("UHF RsEADED " +epc + " power "+ power);
                processCode(epc);
                break;

            case 44 :
                String value = args.getString("value");
                processCode(value);
                break;
        }
    }

    @Override
    public void onServiceConnected() {

    }

    /**
     * Dismisses any progress dialog and clears testOnGoing so a pending timeout shows no error,
     * then forwards the code to the caller.
     */
    private void processCode(String value) {
        if(progressDialog!= null) {
            progressDialog.dismiss();
        }
        testOnGoing = false;
        Timber.tag("IDENTIFICAZIONE_FRGM").d("CODE READED %s", value);
        caller.processReadCode(value);
    }

    @Override
    public void onServiceDisconnected() {
        // Every 500 ms, if the service is still disconnected, it rebinds and schedules another
        // check by calling itself; the loop ends once isConnected returns true.
        new Handler().postDelayed(() -> {
            Timber.tag("IDENTIFICAZIONE_FRGM").i("TRY RECONNECT TO SERVICES");

            if(!iesMessengerManager.isConnected()) {
                iesMessengerManager.doBindService();
                onServiceDisconnected();
            }
        }, 500);


    }
    /**
     * Returns false when the device has no NFC adapter or the adapter is switched off.
     */
    public static boolean isNFCActive(Context context){

        NfcManager nfcManager = (NfcManager) context.getSystemService(
                Context.NFC_SERVICE);
        NfcAdapter mAdapter = nfcManager.getDefaultAdapter();
        return mAdapter != null && mAdapter.isEnabled();
    }

    @Override
    public void newNFCScanned(String tagID) {

        processCode(tagID);

    }
}
