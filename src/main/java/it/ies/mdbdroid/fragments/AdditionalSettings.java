/*
 * Shows the photo resolution setting and lets the user change it through a list dialog, keeping
 * the choice in the private shared preferences named by R.string.user_data. onCreateView reads
 * PHOTO_QUALITY to fill the label and reads the PHOTO_QUALITY_LICENZA flag to decide what a tap on
 * the resolution row does. When an item is chosen, it writes HIGH, MEDIUM or LOW back and updates
 * the label to match.
 */
package it.ies.mdbdroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;

public class AdditionalSettings extends Fragment {

    private final static int PATH_CAR = 1001;
    private final static int PATH_PED = 1002;

    TextView text_photo_resolution;
    TextView text_photo_resolution_set;

    RelativeLayout setting_auto_beep;
    RelativeLayout setting_auto_beep_volume;

    RelativeLayout setting_path_car;
    RelativeLayout setting_path_ped;

    RelativeLayout setting_profile;
    RelativeLayout setting_marker;

    TextView text_marker;
    TextView text_profile;

    int auto_beep_volume;
    boolean auto_beep;

    SharedPreferences sharedPref;

    Checker myChecker;

    /**
     * Static and set only by newInstance; if the fragment is created another way it stays null,
     * and the dialog falls back to the default theme.
     */
    private static IesThemeInfo iesThemeInfo;


    public static AdditionalSettings newInstance(IesThemeInfo themeInfo) {
        AdditionalSettings fragment = new AdditionalSettings();
        Bundle args = new Bundle();
        iesThemeInfo = themeInfo;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_additional_settings, container, false);

        text_photo_resolution = view.findViewById(R.id.text_photo_resolution);
        text_photo_resolution_set = view.findViewById(R.id.text_photo_resolution_set);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        // A missing key defaults to "LOW", and any unrecognised stored value is also shown as
        // "Bassa".
        String quality = sharedPref.getString("PHOTO_QUALITY", "LOW");

        switch (quality){
            case "HIGH":
                text_photo_resolution_set.setText("Alta");
                break;

            case "MEDIUM":
                text_photo_resolution_set.setText("Media");
                break;

            case "LOW":
                text_photo_resolution_set.setText("Bassa");
                break;

            default:
                text_photo_resolution_set.setText("Bassa");
                break;
        }



        // controllo licenza
        boolean modificabile = false;
        // Only the exact string "1" sets modificabile; a missing key reads as "0".
        String lic = sharedPref.getString("PHOTO_QUALITY_LICENZA", "0");

        if(lic.equals("1")) {
            modificabile = true;
        }

        // Copied into a final local so the click lambda can capture it.
        final boolean modif = modificabile;

        text_photo_resolution.setOnClickListener(v -> {
            // While the flag is set, a tap shows a toast instead of opening the chooser.
            if (modif){
                IesToast.ShowIesToast(getActivity(), "Modifica non autorizzata", 1).show();
            }else{
                AlertDialog.Builder builder = iesThemeInfo != null
                        ? new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme())
                        : new AlertDialog.Builder(getActivity());
                builder.setTitle("Selezione risoluzione")
                        .setItems(R.array.photo_array, (dialog, which) -> {

                            // Positions 0, 1 and 2 map to HIGH, MEDIUM and LOW, so
                            // R.array.photo_array must list its entries in that order; any other
                            // position changes nothing.
                            switch (which){

                                case 0:
                                    // apply() writes to disk asynchronously, and the label is
                                    // updated right away without waiting for it.
                                    sharedPref.edit().putString("PHOTO_QUALITY", "HIGH").apply();
                                    text_photo_resolution_set.setText("Alta");

                                    break;

                                case 1:

                                    sharedPref.edit().putString("PHOTO_QUALITY", "MEDIUM").apply();
                                    text_photo_resolution_set.setText("Media");
                                    break;

                                case 2:
                                    sharedPref.edit().putString("PHOTO_QUALITY", "LOW").apply();
                                    text_photo_resolution_set.setText("Bassa");
                                    break;
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                if (iesThemeInfo != null) {
                    iesThemeInfo.getDialogDivider(dialog, getActivity());
                }
            }
        });  //fine onClick


        return view;
    }
}
