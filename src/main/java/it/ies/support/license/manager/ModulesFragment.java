package it.ies.support.license.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

/**
 * MODULI tab of LicenseActivity: the licence's EnabledModules (name, ID, expiry), the expired
 * ones flagged.
 */
public class ModulesFragment extends Fragment {

    /**
     * Only newInstance sets this, and it is not kept in the arguments Bundle. A fragment the
     * system recreates has it null and shows the empty list.
     */
    JsonLicenseResponse licenseResponse;
    private OnFragmentInteractionListener mListener;

    public ModulesFragment() {
    }

    public static ModulesFragment newInstance(JsonLicenseResponse licenseResponse) {
        ModulesFragment fragment = new ModulesFragment();
        fragment.licenseResponse = licenseResponse;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modules, container, false);
        // A missing response or module list becomes an empty list. That shows textNoModules and no
        // rows.
        List<JsonLicenseResponse.enabledModules> modules = licenseResponse == null || licenseResponse.EnabledModules == null
                ? new ArrayList<>() : licenseResponse.EnabledModules;
        view.findViewById(R.id.textNoModules).setVisibility(modules.isEmpty() ? View.VISIBLE : View.GONE);
        ListView list = view.findViewById(R.id.listModules);
        list.setAdapter(new ArrayAdapter<JsonLicenseResponse.enabledModules>(inflater.getContext(), R.layout.modules_row, modules) {
            @NonNull
            @Override
            public View getView(int position, View row, @NonNull ViewGroup parent) {
                // A recycled row passed in by the ListView is reused; a new one is inflated only
                // when there is none.
                if (row == null) row = inflater.inflate(R.layout.modules_row, parent, false);
                JsonLicenseResponse.enabledModules module = getItem(position);
                // licenseResponse is non-null here, because a null response gives an empty list
                // and so no rows. A module IsModuleEnable rejects is shown as expired.
                boolean enabled = licenseResponse.IsModuleEnable(module.ModuleName, false);
                ((TextView) row.findViewById(R.id.textModuleName)).setText(module.ModuleName);
                ((TextView) row.findViewById(R.id.textModuleId)).setText("ID " + module.ModuleID);
                TextView expiry = row.findViewById(R.id.textModuleExpiration);
                // Expired modules read "Scaduto - scadenza <date>" in IesRed; the others read
                // "Scadenza <date>" in IesDarkGray.
                expiry.setText((enabled ? "Scadenza " : "Scaduto - scadenza ") + module.ExpirationDate);
                expiry.setTextColor(ContextCompat.getColor(row.getContext(), enabled ? R.color.IesDarkGray : R.color.IesRed));
                return row;
            }
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
