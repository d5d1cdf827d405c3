package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import it.ies.support.components.IesMore;
import it.ies.support.license.Hardware;
import it.ies.support.license.JsonLicenseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Extra menu (J8), reached behind the licence: the test hands the screen a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class IesExtraSettingActivityTest {

    /** A licence with the given modules (valid for a year) and extra data "name=value" pairs. */
    static void giveLicence(String[] modules, String... extra) {
        // The JSON is assembled by hand, so names and values go in unescaped; a quote or backslash
        // in one would break the parse. Every module gets an expiration date far in the future, so
        // none of them counts as expired.
        StringBuilder json = new StringBuilder("{\"messaggio\":\"OK\",\"EnabledModules\":[");
        for (int i = 0; i < modules.length; i++)
            json.append(i > 0 ? "," : "").append("{\"ModuleName\":\"").append(modules[i])
                    .append("\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}");
        json.append("],\"extraData\":[");
        for (int i = 0; i < extra.length; i++) {
            // Each pair is split on "=", so "ADMIN_PIN=4321" becomes Name "ADMIN_PIN" and Value
            // "4321". An entry without "=" throws ArrayIndexOutOfBoundsException at kv[1], and for
            // "a=b=c" only "b" is kept.
            String[] kv = extra[i].split("=");
            json.append(i > 0 ? "," : "").append("{\"Name\":\"").append(kv[0]).append("\",\"Value\":\"").append(kv[1]).append("\"}");
        }
        json.append("]}");
        // The licence goes on the application itself. Each test sets it before building the
        // activity and rebuilds the activity after changing it.
        DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
        app.setCurrentLicense(new Gson().fromJson(json.toString(), JsonLicenseResponse.class));
    }

    /**
     * A row counts as disabled only when its title is drawn in IesLowGray2; the text colour is the
     * only signal checked.
     */
    private static boolean looksDisabled(IesMore row) {
        TextView title = row.findViewById(R.id.textTitle);
        Context ctx = RuntimeEnvironment.getApplication();
        return title.getCurrentTextColor() == ContextCompat.getColor(ctx, R.color.IesLowGray2);
    }

    /**
     * Returns null when nothing was started. Each call consumes the started intent, so a result
     * reflects only the starts since the previous call.
     */
    private static String nextStarted(IesExtraSettingActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rowsFollowTheLicenceModules() {
        giveLicence(new String[]{"Shake", "uomo_a_terra", "Android_GPS_Tracking"});
        IesExtraSettingActivity activity = Robolectric.buildActivity(IesExtraSettingActivity.class).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.gpsSlide).findViewById(R.id.switchSlide)).isChecked());

        IesMore shake = activity.findViewById(R.id.shakeSlide);
        IesMore sms = activity.findViewById(R.id.smsForward);
        assertFalse(looksDisabled(shake));
        assertEquals(true, looksDisabled(sms));
        assertFalse(looksDisabled(activity.findViewById(R.id.fallSlide)));

        // Every click is checked right after it happens, because each nextStarted call takes one
        // intent off the queue.
        shake.performClick();
        assertEquals(ShakeActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.fallSlide).performClick();
        assertEquals(FallActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.moreHardware).performClick();
        assertEquals(Hardware.class.getName(), nextStarted(activity));

        // modules not in the licence are refused
        sms.performClick();
        assertNull(nextStarted(activity));
        assertEquals("funzionalità non disponibile", ShadowToast.getTextOfLatestToast());
        // Kiosko is not in this licence, so the row opens nothing and asks for no PIN, and no
        // dialog appears.
        activity.findViewById(R.id.morePeriferiche).performClick();
        assertNull(nextStarted(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // without a licence in memory the screen still opens and refuses every module; the shake
        // flag is forced off
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(null);
        activity = Robolectric.buildActivity(IesExtraSettingActivity.class).setup().get();
        assertFalse(((Switch) activity.findViewById(R.id.gpsSlide).findViewById(R.id.switchSlide)).isChecked());
        // The flag is written after setup, so it is the click that must clear it. The read below
        // defaults to true, so a removed key would also fail.
        activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putBoolean("LETTORE_SHAKE_ENABLED", true).commit();
        activity.findViewById(R.id.shakeSlide).performClick();
        assertNull(nextStarted(activity));
        assertFalse(activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE)
                .getBoolean("LETTORE_SHAKE_ENABLED", true));
    }

    /**
     * Works on the latest dialog only, so call it straight after the click that opens it. Idling
     * lets the positive button's work, a toast or an activity start, finish before anything is
     * asserted.
     */
    private static void typePin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.textPassowrd)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kioskRowAsksTheAdminPin() {
        giveLicence(new String[]{"Kiosko"}, "ADMIN_PIN=4321");
        IesExtraSettingActivity activity = Robolectric.buildActivity(IesExtraSettingActivity.class).setup().get();
        IesMore kiosk = activity.findViewById(R.id.morePeriferiche);

        kiosk.performClick();
        // This PIN differs from the ADMIN_PIN value 4321 carried in the licence extra data.
        typePin("0000");
        assertNull(nextStarted(activity));
        assertEquals("Password Errata", ShadowToast.getTextOfLatestToast());

        kiosk.performClick();
        typePin("4321");
        assertEquals(IesKioskoSettings.class.getName(), nextStarted(activity));

        // with module Admin the settings open without a PIN
        giveLicence(new String[]{"Kiosko", "Admin"});
        activity = Robolectric.buildActivity(IesExtraSettingActivity.class).setup().get();
        activity.findViewById(R.id.morePeriferiche).performClick();
        assertEquals(IesKioskoSettings.class.getName(), nextStarted(activity));
    }
}
