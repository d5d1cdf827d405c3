/*
 * Lets the user view and edit the list of phone numbers and mail addresses used by the SMS
 * forwarding module, stored as one ";"-separated string under the preference key
 * SMS_FORWARD_NUMBERS_LIST. onCreate binds the messenger service, fills the device header and
 * calls compileInfo, which parses that string into a fresh SmsAdapter for the list. A bottom
 * button opens insertCode's text dialog, and confirming passes the text to processCode, which
 * validates it and appends it. Tapping a row asks for confirmation and then calls deleteNumber.
 * Both writers commit synchronously and then call compileInfo again, so the list always reflects
 * the saved string.
 */
package it.ies.droid;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.ies.droid.adapters.SmsAdapter;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesBottomButtons;
import it.ies.support.components.IesToast;
import it.ies.support.services.IesMessengerManager;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class SMSActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse, AdapterView.OnItemClickListener {

    /**
     * Bound in onCreate and unbound in onDestroy; the activity registers itself for the service
     * callbacks but leaves them all empty.
     */
    private IesMessengerManager iesMessengerManager;
    private ListView smsList;
    private SmsAdapter appAdapter;
    private SharedPreferences sharedPref;

    private IesThemeInfo theme;

    @Override
    public void onDestroy() {
        // Any exception from unbinding is swallowed so that super.onDestroy still runs.
        try {
            if (iesMessengerManager != null) iesMessengerManager.doUnbindService();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Timber.tag("SWITCH_ACTIVITY").d("RESUME");

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        iesMessengerManager = new IesMessengerManager(SMSActivity.this, this);
        iesMessengerManager.doBindService();

        setTitle("Gestione Modulo Inoltro SMS");

        TextView tv = findViewById(R.id.textDeviceName);
        TextView model = findViewById(R.id.textDeviceModel);
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 (API S) on, reading the adapter name needs BLUETOOTH_CONNECT, so a
        // notice string is shown instead; on older versions or with the permission, a device
        // without an adapter leaves the name text as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
            tv.setText(getString(R.string.Autorizzazioni_BT));

        } else if (myDevice != null)
            tv.setText(myDevice.getName());
        model.setText("Modello " + Build.MODEL);

        smsList = findViewById(R.id.smsList);

        IesBottomButtons bottomButtons = findViewById(R.id.bottomButtons);
        // onClick passes the clicked view's tag straight to insertCode, which only distinguishes
        // "ADD_NUMBER" from everything else.
        bottomButtons.addButtons(new HashMap<String, String>(){{

            put("ADD_NUMBER", "Aggiungi Numero");
            put("ADD_MAIL", "Aggiungi Mail");

        }}, SMSActivity.this);

        // Must exist before any dialog is built, since every dialog in this class takes its style
        // and divider from it.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        // Runs last because it needs smsList to be looked up already.
        compileInfo();
    }

    private void compileInfo() {
        // get preferences
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // A missing key gives "", which split turns into [""], and the loop below drops it, so the
        // list is empty.
        String mailString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
        String[] mailArray = mailString.split(";");
        ArrayList<String> mailList = new ArrayList<>();
        for (String mail : mailArray) {
            // Skips empty pieces such as the one produced by ";;" in the stored string.
            if(!mail.equals(""))
                mailList.add(mail);
        }

        // A new adapter is built on every call rather than updating the old one, so rows always
        // match the list just parsed.
        appAdapter = new SmsAdapter(this, R.layout.single_tap_item, mailList);
        smsList.setAdapter(appAdapter);
        smsList.setOnItemClickListener(this);
    }

    /**
     * Deletion only happens on "Ok"; "Annulla" passes a null listener, which just closes the
     * dialog.
     */
    private void askForElimina(String item) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Elimina Voce")
                .setMessage("Sei sicuro di voler eliminare questa voce?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> deleteNumber(item))
                .show();

        theme.getDialogDivider(alertDialog, this);
    }

    private void deleteNumber(String item) {

        // get preferences
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String mailString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
        String[] mailArray = mailString.split(";");
        StringBuilder stringList = new StringBuilder();
        // Drops every entry equal to item and re-appends the rest, each followed by ";". For
        // example, "a;b;c" with item "b" becomes "a;c;".
        for (String mail : mailArray) {
            if(!mail.equals(item))
                stringList.append(String.format("%s;", mail));
        }
        // commit writes synchronously, so the compileInfo call right after reads the updated
        // string.
        sharedPref.edit().putString("SMS_FORWARD_NUMBERS_LIST", stringList.toString()).commit();
        compileInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag decides whether insertCode asks for a number or a mail.
        String item = (String) v.getTag();

        insertCode(item);
    }




    private void showAlert(String message, String title) {
        // An activity that is finishing cannot show a dialog, so a long toast shows the message
        // instead.
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK",  null)
                    .show();

            theme.getDialogDivider(alertDialog, this);
        } else {
            IesToast.ShowIesToast(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Builds the input dialog by hand: an EditText wrapped in a FrameLayout so the dialog_margin
     * dimension can be applied on all four sides. Validation is deferred to processCode after
     * "Conferma".
     */
    public void insertCode(String type){

        String name = "mail";
        // Any type other than "ADD_NUMBER" gets the "mail" wording, but the accepted input is the
        // same either way.
        if(type.equals("ADD_NUMBER"))
            name = "numero";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        final EditText input = new EditText(this);
        input.setLines(4);
        input.setMaxLines(5);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25f);
        input.setPadding(10,10,10,10);
        input.setGravity(Gravity.CENTER);
        input.setBackground(ContextCompat.getDrawable(this, R.drawable.bordi_neri));

        // Create a FrameLayout to add margins to the EditText
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Set margins
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);

        input.setLayoutParams(params);

        frameLayout.addView(input);

        builder.setTitle(String.format("Inserisci %s", name));
        builder.setView(frameLayout);

        builder.setPositiveButton("Conferma", (dialog, which) -> processCode(input.getText().toString()));

        AlertDialog alert = builder.show();
        theme.getDialogDivider(alert, this);

        // The button only exists once show() has run, so it is disabled here. The TextWatcher then
        // enables it whenever the text is non-empty, which keeps blank confirmations out.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Posting defers showing the keyboard until the view has settled. The requestFocus at the
        // end triggers this listener.
        input.setOnFocusChangeListener((v, hasFocus) -> input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }));

        input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().length() != 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


        input.requestFocus();


    }


    private void processCode(String mail) {
        // Input is accepted if it matches either the platform email pattern or the phone pattern.
        // Otherwise an error is shown and the stored list is not touched.
        if(!isEmailValid(mail) && !isValidPhoneNumber(mail)){
            showAlert("Inserire una mail o un numero di telefono valido", "Errore");
            return;
        }

        // get preferences
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String mailString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
        String[] mailArray = mailString.split(";");
        StringBuilder stringList = new StringBuilder();
        for (String mailTmp : mailArray) {
            if(!mailTmp.equals(""))
                stringList.append(String.format("%s;", mailTmp));
        }
        stringList.append(String.format("%s", mail));
        sharedPref.edit().putString("SMS_FORWARD_NUMBERS_LIST", stringList.toString()).commit();
        compileInfo();
    }

    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    boolean isValidPhoneNumber(CharSequence phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * These service callbacks are required by the interface; this screen never talks to the
     * service.
     */
    @Override
    public void onNewMessageReceived(int i, Bundle bundle) {

    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Position i indexes the adapter built in the latest compileInfo, so the string passed on
        // matches a stored entry exactly, as deleteNumber's equality check needs.
        String item = appAdapter.getItem(i);

        askForElimina(item);
    }
}
