package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.manager.LicenseActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoAppTest {

    /**
     * The current licence is set first because the app's own licence button shows it directly. The
     * package under test goes in the "APP" extra.
     */
    private static InfoApp start(String pkg) {
        JsonLicenseResponse licence = new JsonLicenseResponse();
        licence.LicenseSerial = "SELF-1";
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
        return Robolectric.buildActivity(InfoApp.class, new Intent().putExtra("APP", pkg).putExtra("APP_DESCRIPTION", "Alpha app")).setup().get();
    }

    private static void click(InfoApp a, int id) {
        // Each button is a compound view, so the click goes to its inner btnFlat.
        a.findViewById(id).findViewById(R.id.btnFlat).performClick();
    }

    @Test
    public void licenceUpdatesAndRecoveryOfAnotherApp() {
        RecuperoDatiTest.installApp("it.ies.alpha", "1.0.0");
        InfoApp a = start("it.ies.alpha");
        assertEquals("1.0.0", ((TextView) a.findViewById(R.id.textAppVersion)).getText().toString());
        assertEquals("alpha", ((TextView) a.findViewById(R.id.textAppName)).getText().toString());

        click(a, R.id.buttonLicneza);
        Intent launched = shadowOf(a).getNextStartedActivity();
        assertEquals("it.ies.alpha", launched.getComponent().getPackageName());
        assertEquals("LICENZA_INFO", launched.getStringExtra("COME_FROM"));
        JsonLicenseResponse other = new JsonLicenseResponse();
        other.LicenseSerial = "ALPHA-7";
        // The other app answers with a LICENSE_INFO broadcast carrying FROM and the licence as
        // JSON. Idling lets the receiver run before its result is checked.
        a.sendBroadcast(new Intent("it.ies.droid.LICENSE_INFO").putExtra("FROM", "it.ies.alpha").putExtra("LICENSE", new Gson().toJson(other)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("it.ies.alpha", shown.getStringExtra("packageName"));
        assertEquals("ALPHA-7", ((JsonLicenseResponse) shown.getSerializableExtra("JsonLicense")).LicenseSerial);

        click(a, R.id.buttonAggiornamenti);
        assertEquals(UpdateApp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.buttonRecuperoo);
        assertEquals("it.ies.alpha", shadowOf(a).getNextStartedActivity().getStringExtra("SELECT"));
    }

    @Test
    public void ownLicenceIsShownDirectly() {
        // For this app's own package there is no round trip to another app; the current licence is
        // shown straight away.
        InfoApp a = start("it.ies.droid");
        click(a, R.id.buttonLicneza);
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("SELF-1", ((JsonLicenseResponse) shown.getSerializableExtra("JsonLicense")).LicenseSerial);
    }

    @Test
    public void uninstallFirstAsksTheAppToWipeItsDataThenUninstallsAndCloses() {
        RecuperoDatiTest.installApp("it.ies.alpha", "1.0.0");
        InfoApp a = start("it.ies.alpha");
        click(a, R.id.buttonDisinistalla);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(a).getNextStartedActivity();
        assertEquals("it.ies.alpha", launched.getComponent().getPackageName());
        assertEquals("UNINSTALL", launched.getStringExtra("COME_FROM"));

        // the app's UninstallDataService reports it is done
        a.sendBroadcast(new Intent("it.ies.droid.UNINSTALL_INFO").putExtra("FROM", "it.ies.alpha").putExtra("STATUS", "DONE_UNINSTALL"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:it.ies.alpha", uninstall.getDataString());

        // After one second the package is still installed, so the activity stays open. Once the
        // package is deleted, the activity finishes within another second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, a.isFinishing()); // still installed
        shadowOf(a.getPackageManager()).deletePackage("it.ies.alpha");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }
}
