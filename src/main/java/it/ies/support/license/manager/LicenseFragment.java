/*
 * Fills the license page with the product name, app version, user, serial, seat count, and
 * activation and expiration dates. newInstance hands over the reply and package name through plain
 * fields, so the fragment relies on them being set when onCreateView runs. The product label comes
 * from the package manager, the version from Utils, the user from shared preferences or the reply,
 * and the rest directly from the reply's strings. The hosting activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package it.ies.support.license.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

import timber.log.Timber;

/**
 *
 * Fragment creato per la visualizzazione delle informazioni di licenza
 */
public class LicenseFragment extends Fragment {

    private static final String TAG = "LICENSE_FRAGMENT";

    JsonLicenseResponse licenseResponse;
    private String packageName; //necessario per determinare il nome dell'applicazione

    TextView userText;
    TextView versionText;
    TextView productText;
    TextView licenseCode;
    TextView expirationDate;
    TextView activationDate;
    TextView licenseNumber;
    private OnFragmentInteractionListener mListener;

    public LicenseFragment() {
// Required empty public constructor
    }

    public static LicenseFragment newInstance(JsonLicenseResponse licenseResponse, String packageName) {
        LicenseFragment fragment = new LicenseFragment();
        Bundle args = new Bundle();
        // The reply and package name are stored on the fragment's fields, not in args, which stays
        // empty.
        fragment.licenseResponse = licenseResponse;
        fragment.packageName = packageName;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_license, container, false);
        // Without an attached context and activity, the layout is returned with its placeholder
        // text, since the preferences and package manager below both need the activity.
        if(getContext() == null || getActivity()==null) return view;
        // GESTIONE INFORMAZIONI

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getActivity().getString(R.string.user_data), Context.MODE_PRIVATE);
        // Assegnazione dei valori finali
        String user_login = sharedPref.getString("IES_USER", "");
        // NOME DELL'APPLICATIVO
        // derivo il nome dell'applicazione dal package indicato
        productText = (TextView) view.findViewById(R.id.text_product_name);
        // Any failure in finding or reading the label, such as a package that is not installed,
        // falls back to the app_name string resource.
        try {
            ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(
                    packageName, 0);
            String applicationName = (String) getActivity().getPackageManager().getApplicationLabel(
                    appInfo);
            productText.setText(applicationName);
        } catch (Exception ex) {
            Timber.tag(TAG).d("APP NAME ERROR");
            productText.setText(R.string.app_name); // risorsa. string.app_name
        }
        // LISTA GENERALE DELLE INFORMAZIONI

        versionText = view.findViewById(R.id.text_version_name);

        Common.Info_App info = Utils.Get_App_Version(getContext());
        // Shows the name, then the code in parentheses, for example 1.4.2 ( 42 ).
        versionText.setText(String.format("%s ( %s )", info.versionName, info.versionCode));

        // INFORMAZIONI SULLA LICENZA
        userText = view.findViewById(R.id.text_license_user_name);
        userText.setText(user_login);
        // The stored login is only a default: a non-null user in the reply replaces it.
        if(licenseResponse.user != null)
            userText.setText(licenseResponse.user);
        licenseCode = view.findViewById(R.id.text_license_code_name);
        licenseCode.setText(licenseResponse.LicenseSerial);
        // This is plain concatenation, so SeatsUsed 3 and Seats 10 read 3 su 10 totali, and a null
        // value appears as the word null.
        String license_seat = licenseResponse.SeatsUsed + " su " + licenseResponse.Seats + " totali";
        licenseNumber = view.findViewById(R.id.text_license_number_name);
        licenseNumber.setText(license_seat);
        activationDate = view.findViewById(R.id.text_activation_name);
        // Both dates are shown exactly as received, without parsing or formatting.
        activationDate.setText(licenseResponse.CreationDate);
        expirationDate = view.findViewById(R.id.text_expiration_name);
        expirationDate.setText(licenseResponse.expirationDate);
        return view;
    }


    /**
     * Forwards the Uri to the hosting activity only while attached; after onDetach clears
     * mListener, the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here makes a host that lacks the listener crash on attach instead of silently
        // losing interactions.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
