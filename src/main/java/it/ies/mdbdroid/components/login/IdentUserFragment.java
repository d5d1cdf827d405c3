/*
 * Lets the user identify an operator, or a vehicle when the mezzo argument is true, either by a
 * read code or by typing it. newInstance stores the theme and the mode in the arguments, which
 * onAttach reads back, and puts the LoginUserManager in a static field, so newInstance must run
 * before the fragment is attached. onCreateView embeds an IdentificazioneFragment and passes this
 * fragment as its IdentificazioneResponse, so each code it reads arrives in processReadCode. Read
 * codes and typed codes both end in a selectMezzoById or selectUserById call on the manager.
 */
package it.ies.mdbdroid.components.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesSelectOption;
import it.ies.support.components.identificazione.IdentificazioneFragment;

public class IdentUserFragment extends Fragment implements View.OnClickListener, IdentificazioneResponse {

    private IesSelectOption optionTastierino, optionUHF, optionBarCode, optionBarCodeCam;
    private static final String ARG_THEME = "theme";
    private static final String ARG_MEZZO = "mezzo";

    /**
     * The theme and the mode are read from the arguments in onAttach, so each instance keeps its
     * own, also when Android recreates it. The manager is static and set only by newInstance, so
     * every instance shares the last one passed, or null in a new process.
     */
    private IesThemeInfo themeInfo;
    private static LoginUserManager userManager;

    /**
     * Created anew by each loadLettori call and added through the activity's fragment manager, not
     * this fragment's child manager.
     */
    private IdentificazioneFragment identFragment;

    private LinearLayout layoutLettori;
    /**
     * Read from the arguments in onAttach. When true, it switches both the labels and the lookup
     * in processReadCode from operator to vehicle.
     */
    private boolean isMezzo = false;

    public interface OnClickListener {
        void onClickIdentificaOperatore(int position);
    }
    OnClickListener mListener;

    public void RefreshImpianti() {}

    @Override
    public void PosizioneGPS() {}

    /**
     * Called back by IdentificazioneFragment. An empty code is ignored, and a null one would throw
     * on equals. The flag passed to the select call is false only when the matching mode string
     * equals "20". For example, code "A12" with operator mode "20" gives selectUserById("A12",
     * false), and any other mode gives true.
     */
    @Override
    public void processReadCode(String code) {
        if(isMezzo){
            if(!code.equals("")) {
                if (userManager.getMezzoMode().equals("20")) {
                    userManager.selectMezzoById(code, false);
                } else {
                    userManager.selectMezzoById(code, true);
                }
            }
        }
        else {
            if(!code.equals("")) {
                if (userManager.getOperatoreMode().equals("20")) {
                    userManager.selectUserById(code, false);
                } else {
                    userManager.selectUserById(code, true);
                }
            }
        }
    }

    public void Seleziona_Operatore_NoPassword(String code) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance, and these reads would then throw NullPointerException.
        themeInfo = (IesThemeInfo) getArguments().getSerializable(ARG_THEME);
        isMezzo = getArguments().getBoolean(ARG_MEZZO);
    }

    /**
     * The theme and mode go into the arguments Bundle; the manager goes into the static field,
     * so calling this again changes it for every existing instance.
     */
    public static IdentUserFragment newInstance(IesThemeInfo ThemeInfo, LoginUserManager UserManager, boolean mezzo) {
        IdentUserFragment fragment = new IdentUserFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_THEME, ThemeInfo);
        userManager = UserManager;
        args.putBoolean(ARG_MEZZO, mezzo);
        fragment.setArguments(args);
        return fragment;
    }

    public IdentUserFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ident_user, container, false);

        TextView textIconOperatore = view.findViewById(R.id.textIconOperatore);
        // themeInfo comes from the arguments that newInstance set.
        textIconOperatore.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(themeInfo.getSecondaryColor())));

        TextView textOperatore = view.findViewById(R.id.textOperatore);
        // Without the mezzo flag, the operator text and icon from the layout stay as they are.
        if(isMezzo) {
            textOperatore.setText("Identifica Mezzo");
            textIconOperatore.setText(getString(R.string.truck));
        }

        layoutLettori = view.findViewById(R.id.layoutLettori);



        loadLettori();


        return view;
    }

    private void loadLettori() {
        // With no activity, no reader is added and identFragment keeps its previous value.
        if(getActivity() == null)
            return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FragmentManager fmm = getActivity().getSupportFragmentManager();
        fmm.beginTransaction();

        // The second argument registers this fragment as the receiver of the codes, which come
        // back through processReadCode.
        identFragment = IdentificazioneFragment.newInstance(themeInfo, this, false);
        ft.add(R.id.layoutLettori, identFragment);

        // commit is asynchronous, so the reader is not yet attached when onCreateView returns.
        ft.commit();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view's tag, which must be a String. A null tag throws
        // NullPointerException in the switch, and a tag that matches no case does nothing. The
        // keyboard case is handled here; the other cases ask the manager for a UHF, barcode or
        // camera barcode read.
        switch ((String) view.getTag()) {
            case "TASTIERINO":
                insertCode();
                break;
            case "UHF":
                userManager.askUHFCode();
                break;
            case "BARCODE":
                userManager.askBarcode();
                break;
            case "BARCODECAM":
                userManager.askCamBarcode();
                break;
        }
    }


    /**
     * Shows a dialog where the code is typed. The AllCaps filter forces the text to upper case,
     * and the confirm button stays disabled while the field is empty. Confirming always goes
     * through getOperatoreMode and selectUserById, with the same "20" rule as processReadCode.
     */
    public void insertCode() {
        AlertDialog dd;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());
        final EditText insertText = new EditText(getActivity());


        insertText.setLines(4);
        insertText.setMaxLines(5);
        insertText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        insertText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        insertText.setPadding(10, 10, 10, 10);
        insertText.setGravity(Gravity.CENTER);
        insertText.setBackground(getResources().getDrawable(R.drawable.bordi_neri));

        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        insertText.setLayoutParams(params);
        container.addView(insertText);

        builder.setTitle("Inserisci codice operatore");
        builder.setView(container);
        builder.setPositiveButton("Conferma", (dialog, which) -> {
            String code = insertText.getText().toString();
            if(!code.equals("")) {
                if (userManager.getOperatoreMode().equals("20")) {
                    userManager.selectUserById(code, false);
                } else {
                    userManager.selectUserById(code, true);
                }
            }
        });
        // we now show the dialog
        dd = builder.show();

        //apply the theme styling to the dialog
        themeInfo.getDialogDivider(dd, getActivity());


        //Disable positive button
        dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        //opens the keyboard when the focus changes
        insertText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Showing the keyboard is posted to the view's queue, so it runs after the focus change
        // has been handled and the field sits in the shown dialog.
        insertText.setOnFocusChangeListener((v, hasFocus) -> insertText.post(() -> {
            InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null)
                keyboard.showSoftInput(insertText, InputMethodManager.SHOW_IMPLICIT);
        }));

        //disable positive button if no id is typed user cannot use it
        insertText.addTextChangedListener(new TextWatcher() {
            // Toggles the confirm button by the current length: typing one character enables it,
            // and deleting it disables it again. The dialog was shown before this watcher was
            // added, so getButton returns a button here, not null.
            public void afterTextChanged(Editable s) {
                if (insertText.getText().toString().length() == 0)
                    dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
        });

        // Focus is requested after the focus listener is set, so this first focus gain opens the
        // keyboard.
        insertText.requestFocus();
    }

}
