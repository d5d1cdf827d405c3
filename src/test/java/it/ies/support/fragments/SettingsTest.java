package it.ies.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.ies.support.Interface.CheckActivityInterface;
import it.ies.support.Interface.IesBase;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.license.JsonLicenseResponse;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A host app's activity, as Settings needs it. */
    public static class Host extends AppCompatActivity implements IesBase, CheckActivityInterface {
        /**
         * Set when Settings asks the host to wipe its data.
         */
        boolean wiped;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // Settings is added under this id.
            container.setId(R.id.container);
            setContentView(container);
        }

        @Override public void deleteAllDataAndGoToLogin() { wiped = true; }
        @Override public String getAppName() { return "Prova"; }
        @Override public String getAppVersion() { return "1.0"; }
        @Override public void sectionAttached(int sectionNumber) { }
        @Override public String getMockLocProvider() { return null; }
        @Override public boolean PresenzaDati() { return false; }
    }

    /**
     * Types the text, confirms and runs posted work. Returns the newest dialog: the next step's
     * dialog if one opened, otherwise the same one.
     */
    static AlertDialog answer(EditText field, String text, AlertDialog dialog) {
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deviceNameChangeAndAPinGatedWipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        // A stored login, so the test can check the header shows it and the wipe blanks it.
        prefs.edit().putString("IES_USER", "mario.rossi").putString("IES_PASSWORD", "segreta").commit();
        // The licence's extraData carries ADMIN_PIN 4321, which the wipe asks for.
        JsonLicenseResponse licence = new Gson().fromJson("{\"messaggio\":\"OK\",\"extraData\":[{\"Name\":\"ADMIN_PIN\",\"Value\":\"4321\"}]}", JsonLicenseResponse.class);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, Settings.newInstance(1, false, licence, "it.ies.droid",
                new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""), null)).commitNow();
        assertEquals("mario.rossi", ((TextView) host.findViewById(R.id.text_user_name)).getText().toString());

        host.findViewById(R.id.setting_device_user_name).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        answer((EditText) shadowOf(nameDialog).getView(), "Magazzino 3", nameDialog);
        // The new device name is saved under IES_DEVICENAME and shown at once.
        assertEquals("Magazzino 3", prefs.getString("IES_DEVICENAME", ""));
        assertEquals("Magazzino 3", ((TextView) host.findViewById(R.id.text_device_user_name)).getText().toString());
        assertEquals("Nome dispositivo aggiornato", ShadowToast.getTextOfLatestToast());

        // no module Admin: the wipe asks for the licence's ADMIN_PIN
        host.findViewById(R.id.setting_delete_data).performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        answer(shadowOf(pin).getView().findViewById(R.id.textPassowrd), "0000", pin);
        // A wrong pin only shows a toast and wipes nothing.
        assertEquals("Password Errata", ShadowToast.getTextOfLatestToast());
        assertFalse(host.wiped);

        host.findViewById(R.id.setting_delete_data).performClick();
        pin = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog confirm = answer(shadowOf(pin).getView().findViewById(R.id.textPassowrd), "4321", pin);
        // The right pin opens a second, confirmation dialog. Only its positive button wipes.
        assertNotSame(pin, confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.wiped);
        // Login and password are overwritten with empty strings rather than removed; a removed key
        // would return the null default.
        assertEquals("", prefs.getString("IES_USER", null));
        assertEquals("", prefs.getString("IES_PASSWORD", null));
    }
}
