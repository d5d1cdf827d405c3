package it.ies.spalshandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.ies.support.common.IesThemeInfo;
import it.ies.support.license.JsonLicenseResponse;
import stubs.license.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void aTypedLoginIsRefusedOtherRefusalsOpenTheManagerAndAnAcceptedLicenceReturnsOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stub listens at the URL from resources, so the activity's requests reach it.
        LicenseServer.start(app.getString(R.string.soap_licensing_server));
        // A fixed ANDROID_ID keeps any value the activity takes from it the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a71d04e8b36");
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        // A non-empty cached licence lets the test see it cleared to "" after the refusal.
        prefs.edit().putString("IES_LICENZA", "{}").commit();
        Intent i = new Intent(app, LoginActivity.class).putExtra("IES_THEME",
                new Gson().toJson(new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();

        ((EditText) login.findViewById(R.id.email)).setText("mario.rossi");
        ((EditText) login.findViewById(R.id.password)).setText("segreta");
        login.findViewById(R.id.sign_in_button).performClick();
        // This polls up to 400 × 25 ms, about 10 s. The sleep lets work off the main thread
        // progress, and idle runs what it posts to the main looper.
        for (int n = 0; n < 400 && ShadowToast.getTextOfLatestToast() == null; n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a blocking refusal: cached licence cleared, the form again
        assertEquals(LicenseServer.REFUSAL, ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("IES_LICENZA", null));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_error).getVisibility());

        // any other refusal shows the error panel, whose button opens the droid app
        JsonLicenseResponse other = new JsonLicenseResponse();
        other.messaggio = "Licenza sospesa";
        other.application_name = "Prova";
        // This is called directly with a refusal (true), so no server round trip is needed.
        login.processPostExpiredInfo(true, other);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());
        assertEquals("Licenza sospesa", ((TextView) login.findViewById(R.id.tv_messaggio)).getText().toString());
        login.findViewById(R.id.btn_lancia).performClick();
        // The button starts an activity of another package by class name.
        assertEquals("it.ies.droid.IesSettingActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // the licence an accepting server would send: RESULT_OK with the licence, credentials stored
        login.processPostExpiredInfo(false, new Gson().fromJson(SplashScreenActivityTest.LICENCE, JsonLicenseResponse.class));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getStringExtra("LICENSE_INFO").contains("LS-0042"));
        // IES_USER holds the login typed earlier in this test.
        assertEquals("mario.rossi", prefs.getString("IES_USER", ""));
        assertTrue(prefs.getString("BBOX_LICENSE", "").contains("LS-0042"));
    }
}
