package it.ies.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

/** The expiry rules of Utils.ProcessExpirationResponse, as the code writes them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsExpirationTest {

    /**
     * Implements LicenseCheckerActivity so ProcessExpirationResponse can report the outcome
     * through processPostExpiredInfo.
     */
    public static class Checking extends Activity implements LicenseCheckerActivity {
        /**
         * Null means processPostExpiredInfo has not been called yet.
         */
        Boolean expired;

        @Override
        public void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse response) {
            expired = isExpired;
        }
    }

    /**
     * Dates are relative to today, in the dd/MM/yyyy form the licence uses.
     */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(c.getTime());
    }

    static JsonLicenseResponse licence(String expiry, String releaseExpiry) {
        JsonLicenseResponse l = new JsonLicenseResponse();
        l.expirationDate = expiry;
        l.releaseExpirationDate = releaseExpiry;
        return l;
    }

    /** Runs the check; answers the alert, if one is shown, and returns its message (null: no alert). */
    static String check(Checking activity, JsonLicenseResponse licence, boolean[] returned) {
        // Reset so a report from this check can be told apart from an earlier one.
        activity.expired = null;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        returned[0] = Utils.ProcessExpirationResponse(activity, licence);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog as before means no new alert was shown.
        if (alert == before) return null;
        // While an alert is shown, the outcome comes only after the positive button is pressed.
        assertNull("the outcome waits for the alert", activity.expired);
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void missingExpiryIsExpiredAtOnceAndAFarOneIsValidAtOnce() {
        Checking a = Robolectric.buildActivity(Checking.class).setup().get();
        boolean[] returned = new boolean[1];
        assertNull(check(a, licence(null, null), returned));
        assertTrue(a.expired);
        // A missing expiry reports expired, yet the method returns false.
        assertFalse(returned[0]);

        JsonLicenseResponse far = licence(day(100), null);
        far.application_name = "Prova";
        assertNull(check(a, far, returned));
        assertFalse(a.expired);
        assertFalse(returned[0]);
        // A valid licence stores application_name as APP_NAME in the user_data prefs.
        assertEquals("Prova", a.getSharedPreferences(a.getString(R.string.user_data), Context.MODE_PRIVATE).getString("APP_NAME", ""));
    }

    @Test
    public void anExpiryWithin30DaysAlertsAndCountsAsExpiredFromItsDayOn() {
        Checking a = Robolectric.buildActivity(Checking.class).setup().get();
        boolean[] returned = new boolean[1];
        // The count is one less than the calendar difference: an expiry 10 days ahead reads "9
        // gg".
        assertTrue(check(a, licence(day(10), null), returned).startsWith("La licenza scade tra 9 gg"));
        assertFalse(a.expired);
        assertFalse(returned[0]);

        assertTrue(check(a, licence(day(-5), null), returned).contains("scaduta"));
        assertTrue(a.expired);
        // The method returns true only after an alert for an expired licence.
        assertTrue(returned[0]);

        // today, and a date that does not parse: the alert says "scaduta" and the outcome agrees
        assertTrue(check(a, licence(day(0), null), returned).contains("scaduta"));
        assertTrue(a.expired);
        assertTrue(returned[0]);
        // An expiry that does not parse is handled like a past one.
        assertTrue(check(a, licence("mai", null), returned).contains("scaduta"));
        assertTrue(a.expired);
    }

    @Test
    public void aReleaseExpiringWithin15DaysAlertsButTheLicenceStaysValid() {
        Checking a = Robolectric.buildActivity(Checking.class).setup().get();
        boolean[] returned = new boolean[1];
        String message = check(a, licence(day(100), day(6)), returned);
        // The same off-by-one count applies here: a release 6 days ahead reads "5 gg". At 40 days
        // it is outside the 15-day window and shows no alert.
        assertTrue(message, message.startsWith("La versione di questo applicativo scadrà tra 5 gg"));
        assertFalse(a.expired);
        assertNull(check(a, licence(day(100), day(40)), returned));
        assertFalse(a.expired);
    }
}
