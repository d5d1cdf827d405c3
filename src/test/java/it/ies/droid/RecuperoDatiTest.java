package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import it.ies.support.license.JsonLicenseResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Data recovery: the checked it.ies apps are launched with COME_FROM=RECUPERO_DATI and report
 * their progress back through RESTORE_DATA broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecuperoDatiTest {

    /** Installs an app with a launcher activity, as the other it.ies apps are. */
    static void installApp(String pkg, String version) {
        DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label is the last package segment, e.g. "it.ies.alpha" gives "alpha".
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        spm.installPackage(pi);
        spm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // An activity with a MAIN/LAUNCHER filter makes the package resolvable and launchable. The
        // checked exception is rethrown unchecked, so callers need no throws clause.
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            spm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void licence() {
        // behind the licence check: the licence is the one IesSettingActivity would have set
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(new JsonLicenseResponse());
    }

    @Test
    public void checkedAppsAreLaunchedAndTheirStatusesShown() {
        installApp("it.ies.alpha", "1.0.0");
        installApp("it.ies.beta", "1.0.0");
        ActivityController<RecuperoDati> c = Robolectric.buildActivity(RecuperoDati.class,
                new Intent().putExtra("SELECT", "it.ies.alpha")).setup();
        RecuperoDati a = c.get();
        ListView list = a.findViewById(R.id.listAPP);
        assertEquals(2, list.getAdapter().getCount()); // it.ies.droid itself is left out

        a.findViewById(R.id.buttonAvviaRecupero).performClick();
        Intent launched = shadowOf(a).getNextStartedActivity();
        assertEquals("it.ies.alpha", launched.getComponent().getPackageName());
        assertEquals("RECUPERO_DATI", launched.getStringExtra("COME_FROM"));
        // Each call consumes one started intent, so null here means exactly one app was launched.
        assertEquals(null, shadowOf(a).getNextStartedActivity()); // beta was not checked
        TextView status = a.findViewById(R.id.textStatus);
        assertEquals("Elaborazione in corso...", status.getText().toString());

        // Alpha's row position is looked up instead of assumed to be 0.
        int alpha = ((it.ies.droid.adapters.ApplicationInfoRestore) list.getAdapter().getItem(0)).applicationInfo.packageName.equals("it.ies.alpha") ? 0 : 1;
        // Delivered on the main looper, so idle before reading the row. UPLOADING shows the row's
        // progress bar and leaves the overall status running.
        a.sendBroadcast(new Intent("it.ies.droid.RESTORE_DATA").putExtra("FROM", "it.ies.alpha").putExtra("STATUS", "UPLOADING"));
        shadowOf(Looper.getMainLooper()).idle();
        // A null convertView makes the adapter build a fresh row from its current state.
        View row = list.getAdapter().getView(alpha, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Elaborazione in corso...", status.getText().toString());

        // DONE hides the bar and sets the row text. With alpha the only checked app, the overall
        // status turns to completed.
        a.sendBroadcast(new Intent("it.ies.droid.RESTORE_DATA").putExtra("FROM", "it.ies.alpha").putExtra("STATUS", "DONE"));
        shadowOf(Looper.getMainLooper()).idle();
        row = list.getAdapter().getView(alpha, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Upload dati completato", ((TextView) row.findViewById(R.id.descriptionText)).getText().toString());
        assertTrue(status.getText().toString().contains("Completato"));
        c.destroy();
    }

    @Test
    public void nothingCheckedStartsNothing() {
        installApp("it.ies.alpha", "1.0.0");
        RecuperoDati a = Robolectric.buildActivity(RecuperoDati.class).setup().get();
        a.findViewById(R.id.buttonAvviaRecupero).performClick();
        // With nothing checked no app is launched and the status says so.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("Nessuna operazione di recupero avviata", ((TextView) a.findViewById(R.id.textStatus)).getText().toString());
    }
}
