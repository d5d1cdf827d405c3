/*
 * Builds the settings screen: it shows device, user and license details, lets the user edit
 * upload, result-count, reader and device-name preferences, and runs the logout flows. newInstance
 * stores the section number in the arguments Bundle, the license on the instance, and the theme,
 * app name, extra child fragment and reader flag in static fields. onCreateView reads a
 * SharedPreferences file and wires click listeners; each opens a dialog that writes one preference
 * and then calls loadSettings to refresh the labels. The delete-data and clear-cache actions need
 * network and either the Admin module or a PIN, then revoke the license, blank the stored
 * credentials and hand off to the host activity. The host activity is cast to IesBase and
 * CheckActivityInterface, so it must implement both.
 */
package it.ies.support.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.ies.support.Interface.CheckActivityInterface;
import it.ies.support.Interface.IesBase;
import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.manager.LicenseActivity;
import it.ies.support.utils.IesAskPassword;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.Utils;

import timber.log.Timber;

/**
 * Implements IesThemeInfoElement so the theme can be replaced through setIesThemeInfo; the theme
 * lives in a static field, so a change reaches every instance.
 */
public class Settings extends Fragment implements IesThemeInfoElement {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION = "section";
    private static final String TAG = "Settings";
    /**
     * Static, so every instance shares the child fragment passed to the most recent newInstance
     * call.
     */
    private static Fragment fragmentAdditionalSetting;
    private static IesThemeInfo iesThemeInfo;
    /**
     * Set only by newInstance; onCreateView and the click handlers read it without a null check,
     * so it must be assigned before the view is created.
     */
    JsonLicenseResponse licenseResponse;
    Checker myChecker;
    /**
     * Assigned in onCreateView; loadSettings and every dialog callback read and write through it.
     */
    SharedPreferences sharedPref;
    View arete_layout;
    TextView text_arete_read_type, text_user_name, text_clear_data;
    TextView text_device_user_name, text_device_name, text_arete_max_power;
    TextView text_max_result;
    TextView text_photo_resolution, text_upload_mode;
    RelativeLayout settings_details, setting_delete_cache, setting_start_site;
    RelativeLayout setting_device_user_name;
    /**
     * PIN checked by IesAskPassword for non-admin users; comes from the license custom data
     * ADMIN_PIN, with a fixed fallback when that is null or empty.
     */
    private String adminPassword;
    /**
     * True when the license enables the Admin module; admins skip the PIN prompt before
     * delete-data and clear-cache.
     */
    private boolean isAdmin;
    /**
     * Compared by is_LiteMe to decide whether the photo, Wi-Fi and result-count rows are shown and
     * refreshed.
     */
    private static String NomeApp;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static Settings newInstance(int sectionNumber, boolean show_arete_pop, JsonLicenseResponse licenseResponse, String NomeApp, IesThemeInfo IesThemeInfoParam, Fragment additionalSettings) {
        Settings fragment = new Settings();
        Bundle args = new Bundle();
        // Only the section number goes into the Bundle; every other value below is held on the
        // instance or in static fields and is not restored from the arguments.
        args.putInt(ARG_SECTION, sectionNumber);
        fragment.setArguments(args);
        // These static assignments overwrite the values from any earlier newInstance call, for all
        // existing instances as well.
        Settings.show_arete_pop = show_arete_pop;
        fragment.licenseResponse = licenseResponse;
        fragmentAdditionalSetting = additionalSettings;
        Settings.NomeApp = NomeApp;
        iesThemeInfo = IesThemeInfoParam;

        return fragment;
    }

    /**
     * When true, onCreateView shows the arete_info_section block; otherwise it sets it to GONE.
     */
    private static boolean show_arete_pop;

    public Settings() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean is_LiteMe() {
        // Case-insensitive match of the app name against one fixed package-style name; NomeApp
        // must be non-null or this call throws.
        return NomeApp.equalsIgnoreCase("it.ies.liteme");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Puts the extra settings fragment into additionalSettingSpace through the child fragment
        // manager; replace swaps out whatever a previous view creation placed there.
        if (fragmentAdditionalSetting !=null ) {
            getChildFragmentManager().beginTransaction().replace(R.id.additionalSettingSpace, fragmentAdditionalSetting).commit();
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Without an activity or context, the bare layout is returned with no preferences, labels
        // or listeners set up.
        if (getActivity() == null || getContext() == null)
            return rootView;

        // Preferences file named by the user_data string resource, private to the app; all keys
        // used on this screen live here.
        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.user_data), Context.MODE_PRIVATE);

        arete_layout = rootView.findViewById(R.id.arete_info_section);
        text_arete_max_power = (TextView) rootView.findViewById(R.id.text_arete_power_info);
        TextView text_arete_max_powerh = (TextView) rootView.findViewById(R.id.text_arete_power);
        text_arete_read_type = (TextView) rootView.findViewById(R.id.text_arete_read_info);


        text_user_name = (TextView) rootView.findViewById(R.id.text_user_name);
        text_device_name = (TextView) rootView.findViewById(R.id.text_device_name);

        TextView text_app_version = (TextView) rootView.findViewById(R.id.text_app_version_info);
        text_app_version.setText(getString(R.string.app_name));


        TextView text_device_id = (TextView) rootView.findViewById(R.id.text_imei);
        text_device_id.setText(InfoUtils.getDeviceID(getActivity()));


        TextView text_build_version = (TextView) rootView.findViewById(R.id.text_build_info);

        // Admin status and PIN are fixed when the view is created; later license changes are not
        // seen until the view is rebuilt.
        isAdmin = licenseResponse.IsModuleEnable("Admin", false);
        adminPassword = licenseResponse.GetCustomData("ADMIN_PIN");
        if (adminPassword==null || adminPassword.equals("")) {
            adminPassword = "0000";
        }
        TextView text_delete_cache = (TextView) rootView.findViewById(R.id.text_clear_cache);
        text_clear_data = (TextView) rootView.findViewById(R.id.text_clear_data);
        // Non-admins see a lock icon to the left of both the clear-cache and clear-data labels,
        // showing that a PIN will be requested.
        if (!isAdmin) {
            text_delete_cache.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_solid, 0, 0, 0);
            text_clear_data.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_solid, 0, 0, 0);
        }

        text_build_version.setText(String.format("%s", Utils.Get_App_Version(getContext()).versionName));


        text_device_user_name = (TextView) rootView.findViewById(R.id.text_device_user_name);


        // Shared by the device-name dialog and doNameSetting for the name-change calls.
        myChecker = new Checker(getActivity());

        RelativeLayout delete_data = (RelativeLayout) rootView.findViewById(R.id.setting_delete_data);

        TextView title_Naviga = rootView.findViewById(R.id.title_Naviga);
        TextView title_Fotocamera = rootView.findViewById(R.id.title_Fotocamera);

        RelativeLayout setting_photo_quality = rootView.findViewById(R.id.setting_photo_quality);
        RelativeLayout setting_wifi = rootView.findViewById(R.id.setting_wifi);
        RelativeLayout setting_max_result = rootView.findViewById(R.id.setting_max_result);

        text_photo_resolution = rootView.findViewById(R.id.text_photo_resolution);
        text_upload_mode = rootView.findViewById(R.id.text_upload_mode);
        text_max_result = rootView.findViewById(R.id.text_max_result);

        // Only LiteMe turns these rows on; for other apps they keep the visibility set in the
        // layout.
        if (is_LiteMe()) {
            title_Naviga.setVisibility(View.VISIBLE);
            title_Fotocamera.setVisibility(View.VISIBLE);
            setting_photo_quality.setVisibility(View.VISIBLE);
            setting_wifi.setVisibility(View.VISIBLE);
            setting_max_result.setVisibility(View.VISIBLE);
        }

        // Maps the stored width to a label: 1280 gives photo_top_res, 1024 photo_high_res, 800
        // photo_mid_res, and any other value, such as the default 640 or a stray 900, gives
        // photo_low_res. loadSettings repeats this mapping.
        int upload_photo_res = sharedPref.getInt("UPLOAD_PHOTO_WIDTH", 640);
        String res_desc;
        switch (upload_photo_res) {
            case 1280:
                res_desc = getString(R.string.photo_top_res);
                break;
            case 1024:
                res_desc = getString(R.string.photo_high_res);
                break;
            case 800:
                res_desc = getString(R.string.photo_mid_res);
                break;
            default:
                res_desc = getString(R.string.photo_low_res);
        }
        text_photo_resolution.setText(res_desc);

        boolean is_wifi_only = sharedPref.getBoolean("WIFI_ONLY", false);
        String wifi_only = is_wifi_only?  getString(R.string.wifi_only) : getString(R.string.wifi_and_data);
        text_upload_mode.setText(wifi_only);

        // -1 is the stored marker for no limit and is shown with the All string; any other number
        // is shown as is, with 50 as the default.
        int max_result_desc = sharedPref.getInt("MAX_RESULT", 50);
        String max_result_desc_text = max_result_desc == -1? getString(R.string.All) : String.valueOf(max_result_desc);
        text_max_result.setText(max_result_desc_text);

        setting_photo_quality.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());
            builder.setTitle(getString(R.string.dialog_photo_quality_title))
                    .setItems(R.array.photo_quality, (dialog, which) -> {
                        int upload_quality;
                        switch (which) {
                            case 0:
                                upload_quality = 1280;
                                break;
                            case 1:
                                upload_quality = 1024;
                                break;
                            case 2:
                                upload_quality = 800;
                                break;
                            default:
                                upload_quality = 640;
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // change at once, so loadSettings on the next line already reads the new
                        // width.
                        sharedPref.edit().putInt("UPLOAD_PHOTO_WIDTH", upload_quality).apply();
                        loadSettings();

                    });
            AlertDialog alert = builder.create();
            alert.show();
            iesThemeInfo.getDialogDivider(alert, getActivity());
        });
        setting_wifi.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());
            builder.setTitle(getString(R.string.dialo_photo_wifi_title))
                    .setItems(R.array.wifi_array, (dialog, which) -> {
                        // Index 0 of wifi_array means Wi-Fi only; any other index stores false,
                        // meaning Wi-Fi and mobile data.
                        sharedPref.edit().putBoolean("WIFI_ONLY", which == 0).apply();
                        loadSettings();

                    });
            AlertDialog alert = builder.create();
            alert.show();
            iesThemeInfo.getDialogDivider(alert, getActivity());

        });
        setting_max_result.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());
            builder.setTitle(getString(R.string.dialog_result_title))
                    .setItems(R.array.max_result_array, (dialog, which) -> {
                        int max_result;
                        // Index 0 saves 10, 1 saves 20, 2 saves 50, 3 saves 100; any other index,
                        // for example a fifth item at index 4, saves -1, which is shown as All.
                        switch (which) {
                            case 3:
                                max_result = 100;
                                break;
                            case 2:
                                max_result = 50;
                                break;
                            case 1:
                                max_result = 20;
                                break;
                            case 0:
                                max_result = 10;
                                break;
                            default:
                                max_result = -1;
                                break;
                        }
                        sharedPref.edit().putInt("MAX_RESULT", max_result).apply();
                        loadSettings();
                    });
            AlertDialog alert = builder.create();
            alert.show();
            iesThemeInfo.getDialogDivider(alert, getActivity());

        });

        if (show_arete_pop) {
            arete_layout.setVisibility(View.VISIBLE);
        } else {
            arete_layout.setVisibility(View.GONE);

        }

        // Evaluated once when the view is created and captured by the clear-cache listener; it is
        // true when the host reports no data via PresenzaDati.
        boolean noUserData = !((CheckActivityInterface) getActivity()).PresenzaDati();


        // Delete-data needs network first; admins go straight to the confirmation dialog, others
        // must enter adminPassword, and only a correct PIN runs deleteAllDataAndLogout.
        delete_data.setOnClickListener(v -> {
            if (Common.isNetworkAvailable(getActivity(),licenseResponse)) {
                if (isAdmin) {
                    deleteAllDataAndLogout();
                } else {
                    IesAskPassword askPassword = new IesAskPassword(adminPassword, iesThemeInfo);
                    askPassword.setOnCorrectPassword(this::deleteAllDataAndLogout);
                    askPassword.show(getActivity());
                }
            } else {
                noNetwork();
            }
        });



        setting_delete_cache = (RelativeLayout) rootView.findViewById(R.id.setting_delete_cache);
        // Same network and PIN gate as delete-data, but cancelCache also refuses to log out while
        // the app still holds data.
        setting_delete_cache.setOnClickListener(v -> {
            if (Common.isNetworkAvailable(getActivity(),licenseResponse)) {
                if (isAdmin) {
                    cancelCache(noUserData);
                } else {
                    IesAskPassword askPassword = new IesAskPassword(adminPassword, iesThemeInfo);
                    askPassword.setOnCorrectPassword(() -> cancelCache(noUserData));
                    askPassword.show(getActivity());
                }
            } else {
                noNetwork();
            }
        });


        TextView text_arete_read = (TextView) rootView.findViewById(R.id.text_arete_read);
        text_arete_read.setOnClickListener(v -> {

            int choicheWitch;
            // Preselects the current choice: any stored value containing EPC selects item 0,
            // anything else selects item 1.
            String readable_tag_mode = sharedPref.getString("IES_ARETE_READ", "EPC");
            if (readable_tag_mode.contains("EPC"))
                choicheWitch = 0;
            else
                // è il gruppo TID
                choicheWitch = 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());
            builder.setTitle("Settore da leggere")
                    .setSingleChoiceItems(R.array.uhf_array, choicheWitch, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                sharedPref.edit().putString("IES_ARETE_READ", "EPC").apply();
                                loadSettings();
                                break;
                            case 1:
                                sharedPref.edit().putString("IES_ARETE_READ", "TID").apply();
                                loadSettings();
                                break;
                        }
                    });
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog alert = builder.create();
            alert.show();
            iesThemeInfo.getDialogDivider(alert, getActivity());

        });


        text_arete_max_powerh.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            View view = layoutInflater.inflate(R.layout.seek_bar_layout, null);

            builder.setView(view);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> loadSettings()).setTitle("Imposta potenza di lettura");
            SeekBar seekbar = (SeekBar) view.findViewById(R.id.size_seekbar);
            // The seek bar covers 0 to 100 and starts at the stored power, 50 if unset;
            // setProgress runs before the listener is attached, so opening the dialog writes
            // nothing.
            seekbar.setMax(100);
            seekbar.setProgress(sharedPref.getInt("IES_ARETE_MAX_POWER", 50));
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                    // Every change is saved while dragging, but the power label is refreshed only
                    // when OK calls loadSettings.
                    sharedPref.edit().putInt("IES_ARETE_MAX_POWER", progresValue).apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            builder.create();
            AlertDialog alert = builder.show();
            iesThemeInfo.getDialogDivider(alert, getActivity());

        });


        setting_start_site = (RelativeLayout) rootView.findViewById(R.id.setting_start_site);
        setting_start_site.setOnClickListener(v -> startWebSite());

        settings_details = (RelativeLayout) rootView.findViewById(R.id.setting_details);
        settings_details.setOnClickListener(v -> startDetailsActivity());


        setting_device_user_name = (RelativeLayout) rootView.findViewById(R.id.setting_device_user_name);
        setting_device_user_name.setOnClickListener(v -> {

            final EditText edittext = new EditText(getActivity());
            edittext.setText(text_device_user_name.getText());

            AlertDialog dialog = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme())
                    .setTitle("Nome Dispositivo")
                    .setView(edittext)
                    .setNegativeButton(R.string.Annulla, null)
                    .setPositiveButton(R.string.ok, (dl, id) -> {

                    })
                    .create();
            dialog.show();
            iesThemeInfo.getDialogDivider(dialog, getActivity());

            // Buttons exist only after show(); replacing the positive listener stops the automatic
            // dismiss, so an empty name leaves the dialog open with an error.
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(view -> {

                String dname = edittext.getText().toString();
                boolean close_dialog = false;
                // A non-empty name is sent twice, once by doNameSetting in the background and once
                // through doPostNameInfo, and the label is updated locally right away.
                if (dname.length() > 0) {
                    doNameSetting ds = new doNameSetting();
                    ds.execute(dname);
                    myChecker.doPostNameInfo(dname);
                    text_device_user_name.setText(dname);
                    close_dialog = true;
                } else {
                    edittext.setError(getString(R.string.no_empty_name));
                }

                if (close_dialog) {
                    dialog.dismiss();
                    IesToast.ShowIesToast(getActivity(), "Nome dispositivo aggiornato", Toast.LENGTH_LONG).show();
                }
            });

            // The negative button is rebound to clear the text field instead of closing the
            // dialog.
            ok = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            ok.setOnClickListener(view -> edittext.setText(""));

        });


        // Fills every label from the preferences once all views and listeners are in place.
        loadSettings();
        return rootView;
    }

    /**
     * Shows a one-button warning when a logout action is attempted without network; it does
     * nothing if the fragment is detached.
     */
    private void noNetwork() {
        if (getActivity() == null || getContext() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());

        builder.setMessage("Non è possibile eseguire il logout in assenza di rete.")
                .setTitle("Attenzione");

        builder.setPositiveButton(R.string.ok, null);

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
        iesThemeInfo.getDialogDivider(dialog, getActivity());
    }

    /**
     * Asks for confirmation; on OK it logs out only when noUserData is true, and otherwise shows a
     * toast and leaves everything unchanged.
     */
    private void cancelCache(boolean noUserData) {
        if (getActivity() == null|| getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());

        builder.setMessage(getString(R.string.dialog_cancel_cache_text))
                .setTitle(getString(R.string.dialog_cancel_cache_title));

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {

            if (!noUserData) {
                IesToast.ShowIesToast(getActivity(), "Comando non disponibile / Presenti dati nell'applicazione", Toast.LENGTH_SHORT).show();
            } else {
                // revokeLicense reads IES_USER and IES_PASSWORD before the next line blanks them,
                // so these two calls must stay in this order.
                revokeLicense();
                sharedPref.edit().putString("IES_USER", "").putString("IES_PASSWORD", "").putString("IES_DEVICENAME", "").putString("IES_LICENZA", "").apply();
                IesToast.ShowIesToast(getActivity(), "Logout effettuato", Toast.LENGTH_SHORT).show();
                ((IesBase) getActivity()).deleteAllDataAndGoToLogin();

            }
        });
        builder.setNegativeButton(R.string.cancel, null);


        AlertDialog dialog = builder.create();
        dialog.show();
        iesThemeInfo.getDialogDivider(dialog, getActivity());
    }

    /**
     * Same logout as cancelCache but without the stored-data check: confirm, revoke, blank the
     * four credential keys, then let the host delete data and open login.
     */
    private void deleteAllDataAndLogout() {
        if (getActivity() == null|| getContext() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), iesThemeInfo.getDialogTheme());

        builder.setMessage(getString(R.string.dialog_delete_data_text))
                .setTitle(getString(R.string.dialog_delete_data_title));

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // Must run before the credentials are blanked, since it reads them from the
            // preferences.
            revokeLicense();
            sharedPref.edit().putString("IES_USER", "").putString("IES_PASSWORD", "").putString("IES_DEVICENAME", "").putString("IES_LICENZA", "").apply();
            ((IesBase) getActivity()).deleteAllDataAndGoToLogin();
        });
        builder.setNegativeButton(R.string.cancel, null);


        AlertDialog dialog = builder.create();
        dialog.show();
        iesThemeInfo.getDialogDivider(dialog, getActivity());
    }

    /**
     * Reads the credentials on the calling thread, then sends doUnCheck on a new thread that
     * nobody waits for; errors are only logged, so logout goes ahead even if revocation fails.
     */
    private void revokeLicense() {
        if (getActivity() == null|| getContext() == null)
            return;
        String user = sharedPref.getString("IES_USER", "");
        String password = sharedPref.getString("IES_PASSWORD", "");
        Checker c = new Checker(getActivity());
        Thread myThread = new Thread(() -> {
            try {
                c.doUnCheck(user, password);
            } catch (Exception e) {
                Timber.tag(TAG).d("UNCHEK ERRROR %s", e.getMessage());
                e.printStackTrace();
            }
        });
        myThread.start();
    }


    /**
     * Hands the whole license response to LicenseActivity under the JsonLicense extra; putExtra
     * takes it only as a Serializable or Parcelable object.
     */
    private void startDetailsActivity() {
        Timber.tag(TAG).d("LicenseJ: %s", licenseResponse);
        Intent intent = new Intent(getActivity(), LicenseActivity.class);

        intent.putExtra("JsonLicense", licenseResponse);
        startActivity(intent);
    }

    private void startWebSite() {
        String url = getString(R.string.web_site);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Refreshes the labels from the preferences; the device name falls back to
     * InfoUtils.getDescription and power is shown with a percent sign, so a stored 50 reads 50 %.
     * The photo, Wi-Fi and result rows are refreshed only for LiteMe.
     */
    private void loadSettings() {
        text_device_name.setText(InfoUtils.getDescription());

        String iesName = sharedPref.getString("IES_USER", "");
        text_user_name.setText(iesName);

        String deviceName = sharedPref.getString("IES_DEVICENAME", InfoUtils.getDescription());
        text_device_user_name.setText(deviceName);

        Integer arete_max_power = sharedPref.getInt("IES_ARETE_MAX_POWER", 50);
        text_arete_max_power.setText(String.format("%s %%", arete_max_power));

        String rfid_area = sharedPref.getString("IES_ARETE_READ", "EPC");
        text_arete_read_type.setText(rfid_area);


        if (is_LiteMe()) {
            int upload_photo_res = sharedPref.getInt("UPLOAD_PHOTO_WIDTH", 640);
            String res_desc;
            switch (upload_photo_res) {
                case 1280:
                    res_desc = getString(R.string.photo_top_res);
                    break;
                case 1024:
                    res_desc = getString(R.string.photo_high_res);
                    break;
                case 800:
                    res_desc = getString(R.string.photo_mid_res);
                    break;
                default:
                    res_desc = getString(R.string.photo_low_res);
            }
            text_photo_resolution.setText(res_desc);

            boolean is_wifi_only = sharedPref.getBoolean("WIFI_ONLY", false);
            String wifi_only = is_wifi_only ? getString(R.string.wifi_only) : getString(R.string.wifi_and_data);
            text_upload_mode.setText(wifi_only);

            int max_result_desc = sharedPref.getInt("MAX_RESULT", 50);
            String max_result_desc_text = max_result_desc == -1 ? getString(R.string.All) : String.valueOf(max_result_desc);
            text_max_result.setText(max_result_desc_text);
        }

    }

    /**
     * Reports this fragment's section number to the host through IesBase; it needs the arguments
     * Bundle, so the fragment must come from newInstance.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((IesBase) activity).sectionAttached(getArguments().getInt(ARG_SECTION));
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Sends the new device name through doNewNameSetting off the UI thread and logs the reply; no
     * onPostExecute is defined, so the result is not applied to the screen.
     */
    private class doNameSetting extends AsyncTask<String, Void, JsonLicenseResponse> {

        @Override
        protected JsonLicenseResponse doInBackground(String... params) {

            JsonLicenseResponse jr = myChecker.doNewNameSetting(params[0]);
            Timber.tag(TAG).d("NEW NAME RESPONSE %s", jr);
            return jr;
        }

    }

    /**
     * Writes the static field, so the new theme applies to dialogs opened by any instance from
     * then on.
     */
    @Override
    public void setIesThemeInfo(IesThemeInfo IesThemeInfo) {
        iesThemeInfo = IesThemeInfo;
    }

    public IesThemeInfo getIesThemeInfo() {
        return iesThemeInfo;
    }
}
