package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import it.ies.droid.components.IesPeriferica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * Peripherals menu (J10), the reader list (J11) and one reader's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PerifericheActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Set before any activity is built, so the screens below see this manufacturer and model
        // and list its readers.
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("ax6737_65_n"); // a C5000: UHF, LF, barcode
        Licences.give(); // behind the launcher's licence check
        new CommunicatorRecorder(); // the running service the reader settings bind to
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    /**
     * Class name of the next started activity, plus ":" and its TYPE extra when present, e.g.
     * "it.ies.droid.LettoreActivity:UHF"; null when nothing was started. Each call consumes that
     * intent.
     */
    private static String next(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName() + (i.hasExtra("TYPE") ? ":" + i.getStringExtra("TYPE") : "");
    }

    /**
     * Idles the main looper until the condition holds, for at most 200 rounds of 10 ms (about 2
     * s). It returns quietly on timeout, so the asserts that follow are what fail.
     */
    private static void idleUntil(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void menuReaderListAndReaderSettings() throws Exception {
        PerifericheActivity menu = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        menu.findViewById(R.id.morePeriferiche).performClick();
        assertEquals(LettoriActivity.class.getName(), next(menu));
        menu.findViewById(R.id.moreStampanti).performClick();
        assertEquals(StampantiActivity.class.getName(), next(menu));
        menu.findViewById(R.id.moreGPS).performClick();
        assertEquals(GPSActivity.class.getName(), next(menu));

        // Stored before the list is built. LF then reads as disabled, but the row itself stays
        // enabled; only its description changes.
        prefs.edit().putBoolean("LETTORE_LF_ENABLED", false).commit();
        LettoriActivity list = Robolectric.buildActivity(LettoriActivity.class).setup().get();
        IesPeriferica uhf = list.findViewById(R.id.lettoreUHF);
        IesPeriferica lf = list.findViewById(R.id.lettoreLF);
        IesPeriferica nfc = list.findViewById(R.id.lettoreNFC);
        // The row descriptions are filled in later, not during setup, so wait until LF's is set
        // before reading any row.
        idleUntil(() -> !((TextView) lf.findViewById(R.id.textDescription)).getText().toString().isEmpty());
        assertFalse(uhf.isDisabled());
        assertFalse(lf.isDisabled());
        assertEquals("Disabilitato", ((TextView) lf.findViewById(R.id.textDescription)).getText().toString());
        assertEquals("Abilitato", ((TextView) uhf.findViewById(R.id.textDescription)).getText().toString());
        nfc.performClick(); // no NFC on this device: the row is disabled
        assertEquals(null, next(list));
        uhf.performClick();
        assertEquals(LettoreActivity.class.getName() + ":UHF", next(list));

        LettoreActivity reader = Robolectric.buildActivity(LettoreActivity.class,
                new Intent(app, LettoreActivity.class).putExtra("TYPE", "UHF")).setup().get();
        reader.findViewById(R.id.morePotenza).performClick();
        // Item 4 of the power list stores 50. The default of 100 makes a missing write fail the
        // assert.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        assertEquals(50, prefs.getInt("UHF_MAX_POWER", 100));
        ((Switch) reader.findViewById(R.id.slideBeep).findViewById(R.id.switchSlide)).performClick();
        assertFalse(prefs.getBoolean("LETTORE_UHF_BEEP_ENABLED", true));
        ((Switch) reader.findViewById(R.id.slideAttiva).findViewById(R.id.switchSlide)).performClick();
        assertFalse(prefs.getBoolean("LETTORE_UHF_ENABLED", true));
    }

    @Test
    public void quickKeysNeedTheirLicenceModule() {
        // With only "Generale" the quick-keys row starts nothing.
        Licences.give("Generale");
        PerifericheActivity menu = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        menu.findViewById(R.id.moreTastiFunzione).performClick();
        assertEquals(null, next(menu));
        // The same menu follows a licence given after it was built, so the module is checked at
        // click time.
        Licences.give("Tasti Rapidi");
        menu.findViewById(R.id.moreTastiFunzione).performClick();
        assertEquals(AppTastiActivity.class.getName(), next(menu));
    }
}
