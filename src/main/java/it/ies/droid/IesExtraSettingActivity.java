/*
 * Shows the extra-feature menu: each entry is enabled or disabled from the current license's
 * modules, and clicks are routed by view tag to the matching feature screen or to a "not
 * available" toast. onCreate loads the license once. checkPasswordBoxInfo then derives isAdmin and
 * adminPassword from it and marks the kiosk entry, so it must run after kisoko is looked up. The
 * kiosk entry needs the Kiosko module; non-admin licenses must also pass an admin PIN dialog
 * styled with theme before IesKioskoSettings opens.
 */
package it.ies.droid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.license.Hardware;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.IesAskPassword;

public class IesExtraSettingActivity extends AppCompatActivity implements View.OnClickListener, IesSlide.iesSlideInterface {
    private SharedPreferences sharedPref ;
    private IesSlide gpsSwitch;
    private JsonLicenseResponse license;
    private String adminPassword;
    private boolean isAdmin;
    private IesThemeInfo theme;
    private IesMore kisoko;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_extra_setting);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Funzioni Extra");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        // The license can be null; the checks below test for it.
        license = ((DroidApplication) this.getApplication()).getCurrentLicense();

        gpsSwitch = (IesSlide) this.findViewById(R.id.gpsSlide);
        gpsSwitch.setTag("GPS");
        // Sets the initial GPS slide state without a toast: on when the GPS tracking module is
        // licensed, otherwise off and disabled.
        checkGPS(license, false);
        gpsSwitch.setOnClickListener(this);

        IesMore shakeSlide = (IesMore) this.findViewById(R.id.shakeSlide);
        shakeSlide.setTag("SHAKE");
        shakeSlide.setOnClickListener(this);

        IesMore smsSlide = (IesMore) this.findViewById(R.id.smsForward);
        smsSlide.setTag("SMS");
        smsSlide.setOnClickListener(this);

        IesMore fallSlide = (IesMore) this.findViewById(R.id.fallSlide);
        fallSlide.setTag("FALL");
        fallSlide.setOnClickListener(this);

        kisoko = (IesMore) this.findViewById(R.id.morePeriferiche);
        kisoko.setTag("KIOSKO");
        kisoko.setOnClickListener(this);

        IesMore hardware = (IesMore) this.findViewById(R.id.moreHardware);
        hardware.setTag("HARDWARE");
        hardware.setOnClickListener(this);

        // Shake is disabled whenever the module is not confirmed, including a null license. Fall
        // and SMS are disabled only when a license exists and lacks the module, so with a null
        // license they stay clickable and onClick answers with the unavailable toast.
        if(license==null || !license.IsModuleEnable("Shake", false)) {
            shakeSlide.setDisabled(true);
        }

        if(license!=null && !license.IsModuleEnable("uomo_a_terra", false)) {
            fallSlide.setDisabled(true);
        }

        if(license!=null && !license.IsModuleEnable("SMS_Forward", false)) {
            smsSlide.setDisabled(true);
        }

        // Must follow the kisoko lookup above, since it may set the admin icon on that view.
        checkPasswordBoxInfo();

        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
    }

    /**
     * The GPS slide always mirrors the license and is never toggled by the user. A click
     * re-applies the licensed state and explains it: "cannot disable" when licensed, "disabled"
     * otherwise.
     */
    private void checkGPS(JsonLicenseResponse license, boolean toastMessage) {
        if(license!=null && license.IsModuleEnable("Android_GPS_Tracking", false)) {
            if(toastMessage) {
                IesToast.ShowIesToast(IesExtraSettingActivity.this, "Disabilitazione non possibile", Toast.LENGTH_SHORT).show();
            }
            gpsSwitch.setSlideStatus(true);
        }
        else {
            gpsSwitch.setSlideStatus(false);
            gpsSwitch.setDisabled(true);
            if(toastMessage) {
                IesToast.ShowIesToast(IesExtraSettingActivity.this, "Funzionalità disabilitata", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public void onClick(View v) {
        // Each clickable view gets a distinct String tag in onCreate, so exactly one branch below
        // matches per click; the cast relies on every registered view carrying a String tag.
        String tag = (String) v.getTag();

        if(tag.equals("GPS")) {
            checkGPS(license, true);
        }

        if(tag.equals("HARDWARE")) {
            Intent intent = new Intent(this, Hardware.class);
            startActivity(intent);
        }

        if(tag.equals("SMS")) {
            if(license!=null && license.IsModuleEnable("SMS_Forward", false)) {
                Intent intent = new Intent(this, SMSActivity.class);
                startActivity(intent);
            } else {
                IesToast.ShowIesToast(this,"funzionalità non disponibile", Toast.LENGTH_SHORT).show();
            }
        }

        if(tag.equals("SHAKE")) {
            if(license!=null && license.IsModuleEnable("Shake", false)) {
                Intent intent = new Intent(this, ShakeActivity.class);
                startActivity(intent);
            } else {
                // When Shake is not licensed, its stored enabled flag is also forced to false, so
                // a value saved earlier cannot stay on.
                sharedPref.edit().putBoolean("LETTORE_SHAKE_ENABLED", false).commit();
                IesToast.ShowIesToast(this,"funzionalità non disponibile", Toast.LENGTH_SHORT).show();
            }
        }

        if(tag.equals("FALL")) {
            if(license!=null && license.IsModuleEnable("uomo_a_terra", false)) {
                Intent intent = new Intent(this, FallActivity.class);
                startActivity(intent);
            } else {
                IesToast.ShowIesToast(this,"funzionalità non disponibile", Toast.LENGTH_SHORT).show();
            }
        }

        if(tag.equals("KIOSKO")) {
            if(license!=null && license.IsModuleEnable("Kiosko", false)) {
                // Admin licenses skip the PIN. Other licenses get a dialog checked against
                // adminPassword, whose callback opens the same settings screen.
                if(isAdmin) {
                    openKioskoSetting();
                } else {
                    IesAskPassword askPassword = new IesAskPassword(adminPassword, theme);
                    askPassword.setOnCorrectPassword(() -> {
                        openKioskoSetting();
                    });
                    askPassword.show(this);
                }
            } else {
                IesToast.ShowIesToast(this,"funzionalità non disponibile", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rechecks the Kiosko module before starting the settings screen.
     */
    private void openKioskoSetting() {
        if(license!=null && license.IsModuleEnable("Kiosko", false)) {
            Intent intent = new Intent(this, IesKioskoSettings.class);
            startActivity(intent);
        } else {
            IesToast.ShowIesToast(this,"funzionalità non disponibile", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Slide movements are ignored; the GPS slide is handled through onClick instead.
     */
    @Override
    public void slideMoved(Boolean enable) {
    }



    /**
     * Derives the admin flag from the Admin module and the PIN from the license's ADMIN_PIN custom
     * data. A null license, a missing PIN or an empty PIN all fall back to "0000". For example,
     * with no license, isAdmin is false, the PIN is "0000" and the kiosk entry shows the admin
     * icon.
     */
    private void checkPasswordBoxInfo() {
        isAdmin = license!=null && license.IsModuleEnable("Admin", false);
        adminPassword = license!=null ? license.GetCustomData("ADMIN_PIN") : null;
        if (adminPassword == null || adminPassword.equals("")) {
            adminPassword = "0000";
        }

        if(!isAdmin) {
            kisoko.setAdminIcon(true);
        }
    }

}
