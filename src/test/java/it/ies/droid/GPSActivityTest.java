package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.ies.stubs.ntrip.NtripCaster;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import java.util.List;

/**
 * External GPS / RTK settings (J17): each change is saved and broadcast to the app's own package.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSActivityTest {

    private static String lastBroadcast(Application app, String key) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked; it must stay within the app's own package.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("it.ies.droid.GPS_ACTIVITY", last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        return last.getStringExtra(key);
    }

    private static void type(String text) {
        // The dialog's view is the EditText itself.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rtkTest(GPSActivity gps) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        gps.findViewById(R.id.rtkTest).performClick();
        // Up to 750 × 20 ms = 15 s for the toast, because the NTRIP check runs off the main
        // thread.
        for (int i = 0; i < 750 && ShadowToast.shownToastCount() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ntripTestAgainstTheCaster() throws Exception {
        Licences.give(); // behind the launcher's licence check
        // The caster accepts mount IES_RTK with user rover and password secret, and streams
        // "RTCM".
        NtripCaster caster = new NtripCaster("IES_RTK", "rover", "secret", "RTCM".getBytes(StandardCharsets.US_ASCII), 0).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
            prefs.edit().putString("GPS_ESTERNO_RTK_IP", InetAddress.getLoopbackAddress().getHostAddress())
                    .putInt("GPS_ESTERNO_RTK_PORT", caster.getPort()).putString("GPS_ESTERNO_RTK_MOUNT", "IES_RTK")
                    .putString("GPS_ESTERNO_RTK_USER", "rover").putString("GPS_ESTERNO_RTK_PWD", "secret").commit();
            GPSActivity gps = Robolectric.buildActivity(GPSActivity.class).setup().get();
            assertEquals("NTRIP: connessione OK", rtkTest(gps));
            // Changed after the screen was built: each test click reads the settings again, so an
            // unknown mount fails.
            prefs.edit().putString("GPS_ESTERNO_RTK_MOUNT", "NO_SUCH_MOUNT").commit();
            assertEquals("NTRIP: connessione fallita", rtkTest(gps));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port held.
            caster.stop();
        }
    }

    @Test
    public void settingsAreSavedAndBroadcast() {
        Licences.give(); // behind the launcher's licence check
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        GPSActivity gps = Robolectric.buildActivity(GPSActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        // With RTK off the row opens no dialog, so the latest dialog stays the same.
        gps.findViewById(R.id.rtkIp).performClick(); // RTK off: nothing to edit
        assertEquals(before, ShadowAlertDialog.getLatestDialog());

        ((Switch) gps.findViewById(R.id.slideGpsEsterno).findViewById(R.id.switchSlide)).performClick();
        assertTrue(prefs.getBoolean("GPS_ESTERNO", false));
        assertEquals("true", lastBroadcast(app, "GPS_ESTERNO"));

        gps.findViewById(R.id.baudrate).performClick();
        // Item 1 of the baud rate list is 9600.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(9600, prefs.getInt("GPS_ESTERNO_BAUDRATE", 0));
        assertEquals("9600", lastBroadcast(app, "GPS_ESTERNO_BAUDRATE"));

        ((Switch) gps.findViewById(R.id.slideGpsRtk).findViewById(R.id.switchSlide)).performClick();
        assertTrue(prefs.getBoolean("GPS_ESTERNO_RTK", false));
        gps.findViewById(R.id.rtkIp).performClick();
        type("127.0.0.1");
        assertEquals("127.0.0.1", prefs.getString("GPS_ESTERNO_RTK_IP", ""));
        gps.findViewById(R.id.rtkPort).performClick();
        // The letter O makes the parse fail, so the key is never written and the default 2101
        // comes back.
        type("21O1"); // not a number: nothing saved
        assertEquals(2101, prefs.getInt("GPS_ESTERNO_RTK_PORT", 2101));
        assertTrue(!prefs.contains("GPS_ESTERNO_RTK_PORT"));
        gps.findViewById(R.id.rtkMountPoint).performClick();
        type("RTCM3");
        assertEquals("RTCM3", lastBroadcast(app, "GPS_ESTERNO_RTK_MOUNT"));
    }
}
