/*
 * Shows one of the host activity's app lists with checkboxes and a search box, and saves which
 * packages are checked. onViewCreated reads the list type from the ARG_OBJECT argument, and
 * initData then builds a ListAppAdapter from the host's getAppList. Typing in the search field
 * filters the adapter. Whenever the adapter reports a new list size, onNewListSize writes the
 * checked package names to shared preferences under a key chosen by list type.
 */
package it.ies.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.droid.adapters.ListAppAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class AppListFragment extends Fragment implements ListAppAdapter.OnListChange, TextWatcher {

    public static final String ARG_OBJECT = "object";
    private int listType;
    private ListView listAPP;
    private ListAppAdapter appAdapter;
    private IesKioskoApps kiosko;
    private SharedPreferences sharedPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ies_kiosko_apps, container, false);
        // The cast assumes the host activity is an IesKioskoApps; any other host throws
        // ClassCastException here.
        kiosko = (IesKioskoApps) getActivity();

        EditText txtSearch = view.findViewById(R.id.textSearch);
        txtSearch.addTextChangedListener(this);

        listAPP = view.findViewById(R.id.listAPP);

        return view;
    }

    private void initData() {

        // Returns without building the adapter when the fragment has no host activity or context.
        if (getActivity() == null || getContext() == null)
            return;

        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.user_data), Context.MODE_PRIVATE);


        ArrayList<ApplicationInfoRestore> appList = kiosko.getAppList(listType);
        appAdapter = new ListAppAdapter(getActivity(), R.layout.list_app_item, appList, false, false);
        appAdapter.showCheckBox();
        appAdapter.setOnListChange(this);
        listAPP.setAdapter(appAdapter);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Without arguments, neither listType nor the adapter is set.
        if (args == null)
            return;

        listType = args.getInt(ARG_OBJECT);

        initData();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable edit) {
        String text = edit.toString();
        appAdapter.filter(text);
    }

    @Override
    public void onNewListSize(int size) {

        // A size of 0 leaves the saved set untouched.
        if (size == 0)
            return;

        // List type 0 is saved under one key, and every other value under the second key.
        String keyUser = listType == 0 ? "KIOSKO_IES_ALLOWED" : "KIOSKO_OTHER_ALLOWED";
        // copy: the set returned by SharedPreferences must not be modified in place
        Set<String> appsUser = new HashSet<>(sharedPref.getStringSet(keyUser, new HashSet<>()));

        if (appAdapter != null) {
            // Only packages shown in the adapter's list change: checked ones are added, unchecked
            // ones removed, and saved packages missing from the list are kept. commit writes
            // synchronously before returning.
            for (ApplicationInfoRestore info : appAdapter.getList()) {
                if (info.getChecked())
                    appsUser.add(info.applicationInfo.packageName);
                else
                    appsUser.remove(info.applicationInfo.packageName);
            }
            if (appsUser.size() == 0) {
                Timber.tag("APPKIOSKO").d("NO WAY %s", keyUser);
            }
            sharedPref.edit().putStringSet(keyUser, appsUser).commit();
        }
    }
}
