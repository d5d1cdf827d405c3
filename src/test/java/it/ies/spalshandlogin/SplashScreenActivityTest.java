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

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.ies.support.license.JsonLicenseResponse;
import stubs.license.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Expiry dates lie far ahead so the licence stays valid. The module Generale is the one the
     * splash requires. LoginActivityTest shares this string.
     */
    static final String LICENCE = "{\"messaggio\":\"OK\",\"expirationDate\":\"31/12/2099\",\"LicenseSerial\":\"LS-0042\",\"devicename\":\"Palmare 1\","
            + "\"EnabledModules\":[{\"ModuleName\":\"Generale\",\"ModuleID\":\"3\",\"ExpirationDate\":\"31/12/2099 23:59:59\"}]}";

    /**
     * This returns as soon as the activity is finishing, or after 400 turns of 25 ms sleep and 100
     * ms of looper time each. Callers assert the result code themselves.
     */
    static SplashScreenActivity splash(Application app) throws InterruptedException {
        Intent i = new Intent(app, SplashScreenActivity.class).putExtra("SPLASH_LOGO", R.drawable.ic_lock_solid)
                .putExtra("APP_VERSION", "1.0").putExtra("BUILD_VERSION", "7").putExtra("PUBLISH_DATE", "01/12/2026").putExtra("APP_NAME", "Prova");
        SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class, i).setup().get();
        for (int n = 0; n < 400 && !s.isFinishing(); n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return s;
    }

    @Test
    public void aStoredValidLicenceWithGeneraleReturnsOkOtherwiseTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenseServer.start(app.getString(R.string.soap_licensing_server));
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        prefs.edit().putString("IES_LICENZA", LICENCE).commit();

        // no stored credentials: no check reaches the server and the stored licence is used
        SplashScreenActivity ok = splash(app);
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        Intent result = shadowOf(ok).getResultIntent();
        assertEquals("LS-0042", new Gson().fromJson(result.getStringExtra("LICENSE_INFO"), JsonLicenseResponse.class).LicenseSerial);
        // FROM_AUTOCOMPLETE marks a result taken from the stored licence.
        assertTrue(result.getBooleanExtra("FROM_AUTOCOMPLETE", false));
        assertTrue(prefs.getString("BBOX_LICENSE", "").contains("LS-0042"));

        // stored credentials: the licence server refuses them
        prefs.edit().putString("IES_USER", "mario.rossi").putString("IES_PASSWORD", "segreta").commit();
        SplashScreenActivity refused = splash(app);
        assertTrue(refused.isFinishing());
        // RESULT_FIRST_USER is the result that sends the caller to the login.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(refused).getResultCode());

        // a stored licence without the module Generale
        prefs.edit().putString("IES_USER", "").putString("IES_LICENZA", LICENCE.replace("Generale", "Admin")).commit();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(splash(app)).getResultCode());
    }
}
