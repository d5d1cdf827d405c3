/*
 * Lets the operator pick either a user or a vehicle (Mezzo), chosen by the boolean argument, and
 * hands the choice to a shared LoginUserManager. The manager's mode string selects one of three
 * layouts: a searchable list, an embedded IdentificazioneFragment code reader, or a
 * name-and-password form. Typing in the search box, the sort and filter menu items, list clicks,
 * read codes and the login button all end in calls on the manager. newInstance must run before the
 * fragment is created, because it sets the static manager and theme that onCreateView reads, and
 * onCreate must read isMezzo before onCreateView uses it.
 */
package it.ies.mdbdroid.components.login;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.identificazione.IdentificazioneFragment;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;
import it.ies.support.utils.Utils;

import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * The TextWatcher reloads the list on each edit, the item listener handles list clicks, and
 * IdentificazioneResponse receives codes from the embedded reader.
 */
public class SelectUserFragment extends Fragment implements TextWatcher, AdapterView.OnItemClickListener, IdentificazioneResponse {

    private final static String TAG = "";
    EditText cercaEditText;
    ListView mylist;
    /**
     * Starts false and only picks the toast text in onOptionsItemSelected; the actual reordering
     * happens inside the adapter.
     */
    private boolean Reverse;
    /**
     * Only the adapter matching isMezzo is ever set, and loadList replaces it with a new one on
     * every call.
     */
    private UsersListAdapter Adapter;
    private MezziListAdapter MezzoAdapter;
    private static final String ARG_MEZZO = "mezzo";
    private boolean isMezzo;
    /**
     * Passed to getMezziList on each reload and flipped by the filtro_ente menu item, so the
     * vehicle list starts filtered.
     */
    private boolean filtra_per_ente = true;
    /**
     * Static, so every instance uses the manager and theme from the latest newInstance call.
     */
    private static LoginUserManager userManager;
    private static IesThemeInfo themeInfo;
    TextView tv_mostra_password;
    EditText tv_password;
    TextView tv_nome_utente;

    /**
     * The manager and theme go into static fields, while isMezzo goes into the arguments Bundle,
     * which the framework keeps across recreation.
     */
    public static SelectUserFragment newInstance(IesThemeInfo currentThemeInfo, LoginUserManager manager, boolean isMezzo1) {
        SelectUserFragment fragment = new SelectUserFragment();
        Bundle args = new Bundle();

        themeInfo = currentThemeInfo;
        userManager = manager;
        args.putBoolean(ARG_MEZZO, isMezzo1);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new adapter from the manager's filtered list, so a reversal applied through the
     * sort menu is not carried into the new list.
     */
    public void loadList(String filtro) {
        if (isMezzo) {
            final List<Mezzo> mezziList = userManager.getMezziList(filtro, filtra_per_ente);
            MezzoAdapter = new MezziListAdapter(getActivity(), R.layout.user_element, mezziList);
            mylist.setAdapter(MezzoAdapter);
        } else {
            final List<User> userList = userManager.getUserList(filtro);
            this.Adapter = new UsersListAdapter(getActivity(), R.layout.user_element, userList);
            mylist.setAdapter(this.Adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Timber.tag(TAG).d("ELEMENT NUMBER: " + position + " CLICKED");

        if (isMezzo) {
            final Mezzo itemList = MezzoAdapter.getItemList(position);
            userManager.mezzoSelected(itemList,true);
        } else {
            final User itemList = this.Adapter.getItemList(position);
            // In operator modes "11" and "21" a click asks for a password instead of selecting the
            // user directly. Vehicles are always selected directly with true.
            if (!userManager.getOperatoreMode().equals("11") && !userManager.getOperatoreMode().equals("21"))
                userManager.userSelected(itemList,true);
            else
                userManager.askPassword(itemList);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_user_fragment, container, false);

        // If the fragment is not attached, the raw layout is returned without any listeners or
        // mode handling.
        if(getActivity() == null || getContext() == null)
            return rootView;

        // The hosting activity must implement IesDrawerManager, otherwise this cast throws
        // ClassCastException.
        final IesDrawerManager drawerManager = (IesDrawerManager) getActivity();
        drawerManager.updateTitleAndMenu(2);

        final TextView textIcon = rootView.findViewById(R.id.textIconOperatore);
        final TextView textOperatore = rootView.findViewById(R.id.textOperatore);
        textIcon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), themeInfo.getSecondaryColor())));

        cercaEditText = rootView.findViewById(R.id.cercaEditText);
        cercaEditText.addTextChangedListener(this);

        mylist = rootView.findViewById(R.id.listView);
        mylist.setOnItemClickListener(this);

        LinearLayout ll_lista=rootView.findViewById(R.id.ll_lista);
        LinearLayout ll_lettori=rootView.findViewById(R.id.layoutLettori);
        LinearLayout ll_dati_utente = rootView.findViewById(R.id.ll_inserimento_dati);

        tv_nome_utente = rootView.findViewById(R.id.tv_nome_utente);
        tv_password = rootView.findViewById(R.id.tv_password);

        Button btn_login=rootView.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(v -> Tenta_Login(tv_nome_utente.getText().toString(),tv_password.getText().toString()));

        Button btn_forgot_password=rootView.findViewById(R.id.btn_forgot);
        btn_forgot_password.setOnClickListener(v -> Recupero_Password());

        tv_mostra_password = rootView.findViewById(R.id.tv_mostra_password);
        tv_mostra_password.setOnClickListener(v-> Mostra_Password());


        // The mode string must be numeric, or parseInt throws NumberFormatException. loadList runs
        // in every mode, so an adapter exists even when the list is hidden.
        final int mode = Integer.parseInt(isMezzo ? userManager.getMezzoMode() : userManager.getOperatoreMode());
        loadList("");
        // Modes 20 and 21 show only the reader area; mode 21 is also one of the password modes
        // checked in processReadCode.
        if (mode ==20 || mode==21) {
            ll_lista.setVisibility(View.GONE);
            ll_dati_utente.setVisibility(View.GONE);
            ll_lettori.setVisibility(View.VISIBLE);

            // The reader is added as a child into layoutLettori with this fragment as its
            // callback, and it reports codes through processReadCode.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            //Fragment that will manage reading the code
            IdentificazioneFragment identificazioneFragment = IdentificazioneFragment.newInstance(themeInfo, this, false);
            transaction.add(R.id.layoutLettori, identificazioneFragment);
            transaction.commit();
        } else if (mode == 30) {
            ll_lista.setVisibility(View.GONE);
            ll_lettori.setVisibility(View.GONE);
            ll_dati_utente.setVisibility(View.VISIBLE);

        } else {
            ll_lista.setVisibility(View.VISIBLE);
            ll_lettori.setVisibility(View.GONE);
            ll_dati_utente.setVisibility(View.GONE);

            // Only list mode sets the title, the search hint and the icon glyph.
            textOperatore.setText(getString(isMezzo ? R.string.SelezionaMezzo : R.string.SelezionaRisorsa));
            cercaEditText.setHint("Ricerca...");
            textIcon.setText("\uf0d1");
        }

        return rootView;
    }

    /**
     * Matches the name case-insensitively and stops at the first match. The password is accepted
     * if it equals the stored value as typed, or if its salted SHA-1 equals it ignoring case. On
     * success the typed password replaces user.Password before selection. For example, typing
     * "abc" against a stored "abc" passes on the first test. An unknown name and a wrong password
     * show the same toast.
     */
    public void Tenta_Login(String utente, String password) {
        final List<User> userList= userManager.getUserList("");
        boolean utente_trovato=false;

        for(User user: userList) {
            if (user.Name.equalsIgnoreCase(utente)) {
                utente_trovato=true;
                String salted = Utils.SHA1_Salted(password, getString(it.ies.support.R.string.hash_salt));

                if (password.equals(user.Password) || salted.equalsIgnoreCase(user.Password)) {
                    user.Password = password;
                    userManager.userSelected(user,true);
                } else {
                    IesToast.ShowIesToast(getActivity(), "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        if(!utente_trovato)
            IesToast.ShowIesToast(getActivity(), "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
    }

    /**
     * Compares against the exact combined visible type. Any other input type, including the
     * layout's initial one, switches the field to visible first; a second tap hides it again.
     */
    private void Mostra_Password() {
        if(tv_password.getInputType()!= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
            tv_password.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            tv_password.setInputType( InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void Recupero_Password() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through newInstance.
        isMezzo = getArguments().getBoolean(ARG_MEZZO);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_gestione, menu);

        // The per-ente filter only affects vehicles, so the item is hidden for users.
        final MenuItem item = menu.findItem(R.id.filtro_ente);
        item.setVisible(isMezzo);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toast names the order after the toggle: with Reverse false it shows "Ordine
        // decrescente", then Reverse becomes true.
        if(item.getItemId() == R.id.ordina_config){
            if (this.Reverse) {
                IesToast.ShowIesToast(getActivity(), "Ordine crescente", Toast.LENGTH_SHORT).show();
            } else {
                IesToast.ShowIesToast(getActivity(), "Ordine decrescente", Toast.LENGTH_SHORT).show();
            }
            Reverse = !Reverse;

            if (isMezzo) {
                this.MezzoAdapter.reverseList();
                this.MezzoAdapter.notifyDataSetChanged();
            } else {
                this.Adapter.reverseList();
                this.Adapter.notifyDataSetChanged();
            }
        }
        else if(item.getItemId() == R.id.filtro_ente){
            // The title names the action the next tap will take, and the list reloads with the
            // current search text so the filter applies at once.
            filtra_per_ente = !filtra_per_ente;
            if(filtra_per_ente)
                item.setTitle("Mostra tutti");
            else
                item.setTitle("Filtra per ente");
            loadList(cercaEditText.getText().toString());
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reloads from the full current text after each edit, so an empty box lists everything.
        loadList(s.toString());
    }

    @Override
    public void processReadCode(String readCode) {
        // For users, the code maps to an operator ID, and only a positive ID is selected. The flag
        // passed is true in modes "11" and "21", the same modes that ask for a password in
        // onItemClick. For vehicles, the raw code is passed with false.
        if (!isMezzo) {
            int operatoreID = userManager.getOperatore_FromCodice(readCode);
            if (operatoreID > 0) {
                userManager.selectUserById(String.valueOf(operatoreID), userManager.getOperatoreMode().equals("11") || userManager.getOperatoreMode().equals("21"));
            } else {
                IesToast.ShowIesToast(getActivity(), "Nessun utente con il codice " + readCode, Toast.LENGTH_LONG).show();
            }
        } else {
            userManager.selectMezzoById(readCode, false);
        }
    }

    @Override
    public void PosizioneGPS() {

    }
}
