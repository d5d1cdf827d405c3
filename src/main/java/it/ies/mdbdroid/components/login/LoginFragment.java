/*
 * Shows the operator and the vehicle currently chosen, each with a button that starts choosing a
 * new one. onCreateView starts a user data load through the static LoginUserManager, with this
 * fragment as the callback. It then fills the labels and hides each row that the manager says need
 * not be chosen. The manager reports back through doneLoadingUserSql or errorLoadingUserSql, and
 * after a full reload started by initUserInfo, the done callback chains into a normal load. The
 * theme and the manager are static, set by newInstance and shared by every instance.
 */
package it.ies.mdbdroid.components.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;

public class LoginFragment extends Fragment implements UserLoginFragmentInterface, View.OnClickListener {
    private TextView textOperatore;
    private TextView textIconOperatore;
    private Button buttonOperatore;
    private TextView textMezzo;
    private TextView textIconMezzo;
    private Button buttonMezzo;



    /**
     * True between initUserInfo and the callback that ends it. It tells doneLoadingUserSql to
     * follow a reload with loadUserInfo.
     */
    private boolean imInInit = false;

    /**
     * True once the silent reload for an empty local user database has really been started (not
     * skipped because another load was running), so that its callbacks do not start it again.
     */
    private boolean silentReloadStarted = false;

    /**
     * Null in a process where newInstance has not run. The arguments Bundle carries nothing, so
     * these values are not restored with the fragment.
     */
    private static IesThemeInfo themeInfo;
    private static LoginUserManager userManager;
    /**
     * Non-null only while a visible reload runs. initUserInfo checks it before showing, so two
     * reloads do not stack two dialogs.
     */
    private ProgressDialog progressDialog;

    public static LoginFragment newInstance(IesThemeInfo themeinfo, LoginUserManager callBack) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        themeInfo = themeinfo;
        userManager = callBack;
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reload_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reload menu item logs out, shows the progress dialog and reloads the user database.
        if (item.getItemId()==R.id.reloadUserDB){
            initUserInfo(true);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With company filtering on, the current login is dropped first, even when the check below
     * then stops with the empty-database toast. Otherwise the manager decides between opening the
     * selection screen and the identification screen.
     */
    public void setNewUser() {
        if(LoginUserManager.isFilterCompany()){
            LoginUserManager.logout();
        }

        if(userManager.getUserNumber() <= 0) {
            IesToast.ShowIesToast(getActivity(), "Nessun operatore in locale - Caricare DB utenti", Toast.LENGTH_LONG).show();
            return;
        }

        if(userManager.mustDoSelecteUser())
            userManager.goToSelect(false);
        else
            userManager.goToIdent(false);
    }

    /**
     * Follows the same shape as setNewUser, but for vehicles and without the logout.
     * Identification is opened with true instead of false.
     */
    public void setNewMezzo() {
        if(userManager.getMezzoNumber() <= 0) {
            IesToast.ShowIesToast(getActivity(), "Nessun mezzo in locale - Caricare DB", Toast.LENGTH_LONG).show();
            return;
        }

        if(userManager.mustDoSelectMezzo())
            userManager.goToSelectMezzo();
        else
            userManager.goToIdent(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // we recover the instance of the main activity to change the toolbar's title
        if(getActivity() == null || getContext() == null)
            return view;

        // The activity must implement IesDrawerManager, or this cast throws ClassCastException.
        IesDrawerManager mainInstance = (IesDrawerManager) getActivity();
        mainInstance.updateTitleAndMenu(0);

        textIconOperatore = view.findViewById(R.id.textIconOperatore);
        textIconOperatore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));
        textIconMezzo = view.findViewById(R.id.textIconMezzo);
        textIconMezzo.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));

        buttonOperatore = view.findViewById(R.id.buttonOperatore);
        buttonOperatore.setOnClickListener(this);
        textOperatore = view.findViewById(R.id.textOperatore);

        buttonMezzo = view.findViewById(R.id.buttonMezzo);
        buttonMezzo.setOnClickListener(this);
        textMezzo = view.findViewById(R.id.textMezzo);

        setHasOptionsMenu(true);

        // The load is started with imInInit cleared before the labels are filled, and the rows are
        // shown or hidden last.
        loadUserInfo();
        loadCurrentUserInfo();
        hideOrShowParts();

        return view;
    }

    private void loadCurrentUserInfo() {
        // Guards callbacks that run before onCreateView has set the views.
        if(textOperatore == null)
            return;
        if(LoginUserManager.isUserLogged()) {
            textOperatore.setText(LoginUserManager.getCurrentUser().getDisplayName());
            buttonOperatore.setText(getString(R.string.Cambia).toUpperCase());
        }
        else {
            textOperatore.setText(getString(R.string.NonSelezionato));
            buttonOperatore.setText(getString(R.string.Configura).toUpperCase());
        }

        if(LoginUserManager.isMezzoLogged()) {
            textMezzo.setText(LoginUserManager.getCurrentMezzo().getDescrizione());
            buttonMezzo.setText(getString(R.string.Cambia).toUpperCase());
        }
        else {
            textMezzo.setText(getString(R.string.NonSelezionato));
            buttonMezzo.setText(getString(R.string.Configura).toUpperCase());
        }

        // With no local users, this starts a silent reload without a progress dialog, only once per
        // fragment. That reload logs out and ends in doneLoadingUserSql, which calls this method again.
        if(userManager.getUserNumber() <= 0 && !silentReloadStarted)
            initUserInfo(false);
    }

    /**
     * A row's icon, text and button are shown only when the manager requires that choice;
     * otherwise all three are GONE.
     */
    private void hideOrShowParts() {
        if(userManager.mustDoSelecteUser()) {
            textIconOperatore.setVisibility(View.VISIBLE);
            textOperatore.setVisibility(View.VISIBLE);
            buttonOperatore.setVisibility(View.VISIBLE);
        }
        else {
            textIconOperatore.setVisibility(View.GONE);
            textOperatore.setVisibility(View.GONE);
            buttonOperatore.setVisibility(View.GONE);
        }

        if(userManager.mustDoSelectMezzo()) {
            textIconMezzo.setVisibility(View.VISIBLE);
            textMezzo.setVisibility(View.VISIBLE);
            buttonMezzo.setVisibility(View.VISIBLE);
        }
        else {
            textIconMezzo.setVisibility(View.GONE);
            textMezzo.setVisibility(View.GONE);
            buttonMezzo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog dlg;
        if(getActivity() == null || getContext() == null)
            return;

        // The tag must be a String. USER and MEZZO behave alike: when something is already chosen,
        // a confirm dialog asks first, and otherwise the change starts at once.
        switch ((String) v.getTag()) {
            case "USER":
                if (LoginUserManager.isUserLogged()) {
                    dlg = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                            .setTitle("Cambia utente")
                            .setMessage("Confermi di voler cambiare utente con cui stai operando?")
                            .setPositiveButton("Sì", (dialog, whichButton) -> setNewUser())
                            .setNegativeButton("No", null).show();

                    //CHANGE DIALOG DIVIDER COLOR
                    themeInfo.getDialogDivider(dlg, getActivity());
                }
                else {
                    setNewUser();
                }
                break;

            case "MEZZO":
                if (LoginUserManager.isMezzoLogged()) {
                    dlg = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                            .setTitle("Cambio mezzo")
                            .setMessage("Confermi di voler cambiare mezzo con cui stai operando?")
                            .setPositiveButton("Sì", (dialog, whichButton) ->
                                    setNewMezzo())

                            .setNegativeButton("No", null).show();

                    //CHANGE DIALOG DIVIDER COLOR
                    themeInfo.getDialogDivider(dlg, getActivity());
                }
                else {
                    setNewMezzo();
                }
                break;

        }
    }

    private void loadUserInfo() {
        // Cleared so that the done callback of this plain load does not chain into another load.
        imInInit = false;
        userManager.loadUserInfo(this);
    }

    /**
     * Always logs out first. show picks between a visible reload with a progress dialog, used by
     * the menu, and a silent one, used for an empty database. The manager's result marks the
     * silent reload as started only when it really began. For example, initUserInfo(false)
     * returning false leaves the flag clear, so the next label refresh tries again.
     */
    private void initUserInfo(boolean show) {
        LoginUserManager.logout();
        imInInit = true;
        if (show && progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.Attendere), getString(R.string.Caricamento_Utenti), true);
        }
        if (userManager.initUserInfo(this) && !show)
            silentReloadStarted = true;
    }

    /**
     * Returns at once when the fragment is detached. The label refresh goes through runOnUiThread,
     * which runs it at once on the main thread and posts it otherwise. The flag and the progress
     * dialog are cleared, but no follow-up load is started.
     */
    @Override
    public void errorLoadingUserSql(Throwable e) {
        if(getActivity() == null || getContext() == null)
            return;
        try {
            throw e;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            e.printStackTrace();
            getActivity().runOnUiThread(this::loadCurrentUserInfo);
            imInInit = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void doneLoadingUserSql() {
        if(getActivity() == null || getContext() == null)
            return;
        requireActivity().runOnUiThread(this::loadCurrentUserInfo);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (imInInit) {
            imInInit = false;
            getActivity().runOnUiThread(this::loadUserInfo);
        }
    }
}
