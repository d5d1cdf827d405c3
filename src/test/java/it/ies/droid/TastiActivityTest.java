package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Switch;

import it.ies.droid.services.AccessibilityKeyDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * Quick keys (J13): a key gets an app and an action for a short and a long press; the
 * accessibility service launches the app on that key.
 */
@RunWith(RobolectricTestRunner.class)
public class TastiActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // On this model the list shows one quick key, code 139.
        ShadowBuild.setModel("C71");
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
        // an installed it.ies app with actions in Utils.getAppActions
        ComponentName main = new ComponentName("it.ies.icopalm", "it.ies.icopalm.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static void choose(int item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    /**
     * Sends a down and an up for the key, ms apart in event time, and returns the activity this
     * started, or null. Here 200 ms counts as a short press and 800 ms as a long one.
     */
    private Intent press(AccessibilityKeyDetector detector, int code, long ms) {
        detector.onKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, code, 0));
        detector.onKeyEvent(new KeyEvent(1000, 1000 + ms, KeyEvent.ACTION_UP, code, 0));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void keyActionsAreSetAndLaunchedOnShortAndLongPress() {
        // Both the key list and the detector need this module.
        Licences.give("Tasti Rapidi");
        AppTastiActivity keys = Robolectric.buildActivity(AppTastiActivity.class).setup().get();
        ListView list = keys.findViewById(R.id.listAPP);
        assertEquals(1, list.getAdapter().getCount()); // the C71 scan key
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(keys).getNextStartedActivity();
        // The key code travels as the string "139".
        assertEquals("139", next.getStringExtra("KEY_TAKED"));

        TastiActivity key = Robolectric.buildActivity(TastiActivity.class, next).setup().get();
        key.findViewById(R.id.moreShortApp).performClick();
        choose(1);                                   // it.ies.icopalm
        key.findViewById(R.id.moreShortAction).performClick();
        choose(0);                                   // Svuotamento semplice (UHF)
        ((Switch) key.findViewById(R.id.slideShortVibro).findViewById(R.id.switchSlide)).performClick();
        key.findViewById(R.id.moreLongApp).performClick();
        choose(1);
        key.findViewById(R.id.moreLongAction).performClick();
        choose(3);                                   // Svuotamento con anomalia (Barcode)
        key.findViewById(R.id.moreLongSuono).performClick();
        choose(2);                                   // beep "2"
        // Settings are keyed <code>_<SHORT|LONG>_<setting>; the default "NONE" makes a missing
        // write fail.
        assertEquals("it.ies.icopalm", prefs.getString("139_SHORT_APP", "NONE"));
        assertEquals("SVUOTAMENTO_SEMPLICE_UHF", prefs.getString("139_SHORT_ACTION", "NONE"));
        // The vibration switch, once on, stores "YES".
        assertEquals("YES", prefs.getString("139_SHORT_VIBRO", "NONE"));
        assertEquals("SVUOTAMENTO_ANOMALIA_BARCODE", prefs.getString("139_LONG_ACTION", "NONE"));
        assertEquals("2", prefs.getString("139_LONG_SUONO", "NONE"));

        AccessibilityKeyDetector detector = Robolectric.buildService(AccessibilityKeyDetector.class).create().get();
        Intent shortPress = press(detector, 139, 200);
        assertEquals("it.ies.icopalm", shortPress.getComponent().getPackageName());
        // COME_FROM is "ACTION_" followed by the stored action.
        assertEquals("ACTION_SVUOTAMENTO_SEMPLICE_UHF", shortPress.getStringExtra("COME_FROM"));
        Intent longPress = press(detector, 139, 800);
        assertEquals("ACTION_SVUOTAMENTO_ANOMALIA_BARCODE", longPress.getStringExtra("COME_FROM"));
        assertNull(press(detector, 24, 200));        // a key with nothing set
    }

    @Test
    public void detectorDoesNothingWithoutTheLicenceModule() {
        Licences.give("Generale");
        // The key settings are written directly, so only the missing licence module can stop the
        // launch.
        prefs.edit().putString("139_SHORT_APP", "it.ies.icopalm").putString("139_SHORT_ACTION", "IDENTIFICA_BARCODE").commit();
        AccessibilityKeyDetector detector = Robolectric.buildService(AccessibilityKeyDetector.class).create().get();
        assertNull(press(detector, 139, 100));
    }
}
