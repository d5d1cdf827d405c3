package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import it.ies.droid.services.AuthenticatorService;
import it.ies.droid.services.IesCommunicatorService;
import it.ies.support.license.JsonLicenseResponse;
import stubs.license.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class IesSettingActivityTest {

    /** The device as the login needs it, and the licence-server stand-in at the app's setting. */
    static Application device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's licence calls go to the address in R.string.soap_licensing_server, so
        // LicenseServer is started there.
        LicenseServer.start(app.getString(R.string.soap_licensing_server));
        // Battery optimisation is ignored and a fixed ANDROID_ID is set because the login needs
        // both.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a71d04e8b36");
        return app;
    }

    /** What the system does for AccountManager.addAccount: binds AuthenticatorService and returns its login intent. */
    static Intent addAccountIntent(Application app) throws Exception {
        // The permission is granted before the authenticator service is bound.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        Bundle[] reply = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { reply[0] = value; }
            @Override public void onRequestContinued() { }
            // Any authenticator error fails the test at once.
            @Override public void onError(int code, String message) { fail(message); }
        }, AccountGeneral.ACCOUNT_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, new Bundle());
        return reply[0].getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * Polls up to 400 times every 25 ms, about 10 seconds, idling the main looper each round so
     * results posted from background threads are delivered. It returns quietly on timeout and
     * leaves the failure to the assertions that follow.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void typeAndSignIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void appStartsAtSettingsAndATypedLoginIsRefusedByTheLicenceServer() throws Exception {
        Application app = device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry point must be IesSettingActivity.
        assertEquals(IesSettingActivity.class.getName(), launch.getComponent().getClassName());
        IesSettingActivity start = Robolectric.buildActivity(IesSettingActivity.class, launch).setup().get();
        assertFalse(start.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
        // the user grants what the start asks: the login is opened once
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // new int[n] is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // counts as granted.
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Robolectric's shadow keeps a list of addAccount calls, read here by reflection. Exactly
        // one entry means the login was asked for once.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(shadowOf(AccountManager.get(app)), "addAccountOptionsList").size());

        Intent loginIntent = addAccountIntent(app);
        assertEquals(IesAuthActivity.class.getName(), loginIntent.getComponent().getClassName());
        IesAuthActivity login = Robolectric.buildActivity(IesAuthActivity.class, loginIntent).setup().get();
        typeAndSignIn(login, "mario.rossi", "segreta");
        // Waits for any toast at all; the next line checks that it is the refusal.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(LicenseServer.REFUSAL, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
        // After a refusal, no licence may be stored.
        assertNull(app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).getString("IES_LICENZA", null));
        assertNotNull(login.findViewById(R.id.sign_in_button));
    }

    /**
     * Clicks a row and checks that the next started activity is the expected class, consuming that
     * intent.
     */
    static void click(IesSettingActivity s, int id, Class<?> opens) {
        s.findViewById(id).performClick();
        assertEquals(opens.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredAccountsLicenceIsCheckedSetAsCurrentAndTheMenuShown() throws Exception {
        Application app = device();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("mario.rossi", AccountGeneral.ACCOUNT_TYPE);
        // no password stored: the launcher makes no licence call and works with the licence of the token
        am.addAccountExplicitly(account, null, null);
        // The token is the JSON of an accepted licence, so nothing needs to reach the server.
        am.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, new com.google.gson.Gson().toJson(IesAuthActivityTest.acceptedLicence("Palmare 1")));
        IesSettingActivity s = Robolectric.buildActivity(IesSettingActivity.class).setup().get();
        DroidApplication application = (DroidApplication) app;
        // The licence is set in the background, so wait for it.
        waitFor(() -> application.getCurrentLicense() != null);

        assertEquals("LS-0042", application.getCurrentLicense().LicenseSerial);
        assertEquals("Licenza: mario.rossi", ((android.widget.TextView) s.findViewById(R.id.moreAccount).findViewById(R.id.textTitle)).getText().toString());
        assertEquals(1, am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
        assertTrue(app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).getString("LICENSE_INFO", "").contains("LS-0042"));
        // The communicator service is started with the current licence as a serializable extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IesCommunicatorService.class.getName(), service.getComponent().getClassName());
        assertEquals("LS-0042", ((JsonLicenseResponse) service.getSerializableExtra("license")).LicenseSerial);

        click(s, R.id.moreRecuperoDati, RecuperoDati.class);
        click(s, R.id.moreLicenze, GestioneApp.class);
        click(s, R.id.moreExtra, IesExtraSettingActivity.class);
        click(s, R.id.morePeriferiche, PerifericheActivity.class);
        s.findViewById(R.id.moreAccount).performClick();
        assertEquals("Elimina Account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aTokenWithoutLicenceIsCheckedWithTheServerWhoseRefusalRemovesTheAccount() throws Exception {
        Application app = device();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("mario.rossi", AccountGeneral.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, "segreta", null);
        // what IesAccountAuthenticator.getAuthToken gives when only a password is stored
        am.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "OK");
        Robolectric.buildActivity(IesSettingActivity.class).setup();
        // Removing the account is the sign that the server's refusal has been processed.
        waitFor(() -> am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length == 0);

        assertEquals(0, am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
        // The refusal message is kept in the current licence's messaggio.
        assertEquals(LicenseServer.REFUSAL, ((DroidApplication) app).getCurrentLicense().messaggio);
    }
}
