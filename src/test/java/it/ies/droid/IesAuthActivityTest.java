package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import it.ies.support.license.JsonLicenseResponse;
import stubs.license.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class IesAuthActivityTest {

    /** A licence as an accepting server would send it (the stand-in never does). */
    static JsonLicenseResponse acceptedLicence(String deviceName) {
        // Field names as the licence JSON spells them; deviceName goes in unescaped.
        return new Gson().fromJson("{\"messaggio\":\"OK\",\"expirationDate\":\"31/12/2099\",\"LicenseSerial\":\"LS-0042\","
                + "\"devicename\":\"" + deviceName + "\",\"EnabledModules\":[{\"ModuleName\":\"Generale\",\"ModuleID\":\"3\","
                + "\"ExpirationDate\":\"31/12/2099 23:59:59\"}]}", JsonLicenseResponse.class);
    }

    /** Hands a licence answer to the screen, as its background check does when it ends. */
    static void handToScreen(IesAuthActivity login, JsonLicenseResponse licence) throws Exception {
        // doLicenceCheck is an inner class, so its constructor takes the screen as its outer
        // instance.
        Class<?> task = Class.forName(IesAuthActivity.class.getName() + "$doLicenceCheck");
        Constructor<?> c = task.getDeclaredConstructor(IesAuthActivity.class);
        c.setAccessible(true);
        // getMethod finds only public methods, so Analizza_Response must stay public.
        Method analyse = task.getMethod("Analizza_Response", JsonLicenseResponse.class);
        analyse.setAccessible(true);
        // Runs on the test thread, without the background check itself.
        analyse.invoke(c.newInstance(login), licence);
    }

    @Test
    public void storedCredentialsLogInByThemselvesAndAnAcceptedLicenceAddsTheAccount() throws Exception {
        Application app = IesSettingActivityTest.device();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        prefs.edit().putString("IES_USER", "mario.rossi").putString("IES_PASSWORD", "segreta").commit();
        IesAuthActivity login = Robolectric.buildActivity(IesAuthActivity.class, IesSettingActivityTest.addAccountIntent(app)).setup().get();
        // The stored credentials start a check without any tap; its toast marks the end.
        IesSettingActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // the stand-in refuses the stored credentials: the form comes back, with the user filled in
        assertEquals(LicenseServer.REFUSAL, ShadowToast.getTextOfLatestToast());
        assertEquals("mario.rossi", ((EditText) login.findViewById(R.id.email)).getText().toString());

        handToScreen(login, acceptedLicence("Palmare 1"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The first account of the type, the one the accepted licence just added.
        Account account = AccountManager.get(app).getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0];
        assertEquals("mario.rossi", account.name);
        // The auth token holds the licence itself as JSON.
        assertEquals("LS-0042", new Gson().fromJson(AccountManager.get(app).peekAuthToken(account,
                AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS), JsonLicenseResponse.class).LicenseSerial);
        assertEquals("Palmare 1", prefs.getString("IES_DEVICENAME", ""));
    }

    @Test
    public void emptyFieldIsFlaggedAndALicenceWithoutDeviceNameAsksForOne() throws Exception {
        Application app = IesSettingActivityTest.device();
        IesAuthActivity login = Robolectric.buildActivity(IesAuthActivity.class, IesSettingActivityTest.addAccountIntent(app)).setup().get();
        IesSettingActivityTest.typeAndSignIn(login, "mario.rossi", "");
        EditText password = login.findViewById(R.id.password);
        assertEquals(app.getString(R.string.error_field_required), password.getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        IesSettingActivityTest.typeAndSignIn(login, "mario.rossi", "segreta");
        IesSettingActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An empty devicename makes the screen ask for one instead of finishing.
        handToScreen(login, acceptedLicence(""));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Cambia Nome Dispositivo", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name keeps the dialog open and sets an error on the field.
        assertTrue(dialog.isShowing());
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals(app.getString(R.string.no_empty_name), name.getError().toString());
        name.setText("Magazzino 2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Magazzino 2", app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).getString("IES_DEVICENAME", ""));
        // the name goes to the licence server with the new check the dialog starts
        IesSettingActivityTest.waitFor(() -> login.isFinishing());
    }

    @Test
    public void storedCredentialsWithBatteryOptimisationOnLeaveAWorkingLoginForm() throws Exception {
        Application app = IesSettingActivityTest.device();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Battery optimisation still applied, so the autologin shows the prompt.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        prefs.edit().putString("IES_USER", "mario.rossi").putString("IES_PASSWORD", "segreta").commit();
        IesAuthActivity login = Robolectric.buildActivity(IesAuthActivity.class, IesSettingActivityTest.addAccountIntent(app)).setup().get();

        // the autologin stops at the battery prompt; the user lets the app run in background
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Esecuzione in background", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shadow does not change this by itself when the prompt is accepted.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true); // what the system settings do

        // the form's button signs in
        assertTrue(login.findViewById(R.id.sign_in_button).hasOnClickListeners());
        // The form, not the autologin, sends these credentials; the refusal toast shows it reached
        // the server.
        IesSettingActivityTest.typeAndSignIn(login, "mario.rossi", "segreta");
        IesSettingActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(LicenseServer.REFUSAL, ShadowToast.getTextOfLatestToast());
    }
}
