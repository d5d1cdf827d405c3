/*
 * Shows a themed dialog asking for an administrator password and runs a callback only when the
 * typed text equals the password given at construction. The confirm button starts disabled, and a
 * text watcher enables it whenever the field is not empty. A wrong entry shows an error toast. The
 * callback is read inside the click handler, so it must be set before confirm is pressed.
 */
package it.ies.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;

public class IesAskPassword {

    private final IesThemeInfo themeInfo;
    private final String currentPassowrd;
    private onCorrectPassword listener;


    public IesAskPassword(String currentPassowrd, IesThemeInfo themeInfo) {

        this.currentPassowrd = currentPassowrd;
        this.themeInfo = themeInfo;
    }

    public void setOnCorrectPassword(onCorrectPassword start) {

        this.listener = start;
    }

    public void show(Activity ctx){

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,themeInfo.getDialogTheme());
        LayoutInflater inflater = ctx.getLayoutInflater();
        View v = inflater.inflate(R.layout.password_layout,null);

        builder.setTitle("Password amministratore");
        builder.setView(v);

        EditText pwd = v.findViewById(R.id.textPassowrd);
        pwd.setHint("0000");

        builder.setPositiveButton(R.string.Conferma, (dialog, id) -> {

            String pswd = pwd.getText().toString();

            // Requires a non-empty, exact, case-sensitive match; the dialog closes after confirm
            // in both outcomes, so a retry needs a new call to show.
            if(!pswd.equals("") && pswd.equals(currentPassowrd)){

                if(listener !=null){

                    listener.run();
                }

            }else{

                IesToast.ShowIesToast(ctx,"Password Errata",1).show();
            }

        });

        AlertDialog dd = builder.show();

        themeInfo.getDialogDivider(dd,ctx);

        // getButton returns a button only once the dialog is shown, so this lookup has to come
        // after show.
        Button ok = dd.getButton(AlertDialog.BUTTON_POSITIVE);

        ok.setEnabled(false);

        // Posting defers the keyboard request until the field can take input; the requestFocus
        // call at the end is what triggers this listener.
        pwd.setOnFocusChangeListener((view, hasFocus) -> pwd.post(() -> {

            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {

                imm.showSoftInput(pwd, InputMethodManager.SHOW_IMPLICIT);
            }
        }));

        pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                ok.setEnabled(!editable.toString().equals(""));
            }
        });

        pwd.requestFocus();
    }

    public interface onCorrectPassword{

        void run();
    }

}
