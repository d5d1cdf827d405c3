package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shake settings (J14): each value is stored under the key the communicator service reads, and
 * the bound service is told to reload (message 11).
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setBarAndConfirm(int progress) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.size_seekbar)).setProgress(progress);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsAreSavedForTheService() {
        CommunicatorRecorder service = new CommunicatorRecorder();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "it.ies.demo";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "it.ies.demo";
        pkg.applicationInfo.nonLocalizedLabel = "Demo";
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        idle();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);

        // a missing flag counts as enabled; the switch turns it off
        Switch sw = activity.findViewById(R.id.slideAttiva).findViewById(R.id.switchSlide);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        assertFalse(prefs.getBoolean("LETTORE_SHAKE_ENABLED", true));

        activity.findViewById(R.id.moreNumberShake).performClick();
        setBarAndConfirm(7);
        assertEquals(7, prefs.getInt("SHAKE_NUMBER", 0));

        activity.findViewById(R.id.moreForceShake).performClick();
        setBarAndConfirm(3500);
        assertEquals(3.5f, prefs.getFloat("SHAKE_FORCE", 0f), 0.001f);

        activity.findViewById(R.id.moreTimeShake).performClick();
        setBarAndConfirm(2500);
        assertEquals(2.5f, prefs.getFloat("SHAKE_TIME", 0f), 0.001f);

        activity.findViewById(R.id.moreApp).performClick();
        AlertDialog apps = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = apps.getListView();
        int demo = 0;
        while (!"Demo".equals(list.getAdapter().getItem(demo).toString())) demo++;
        shadowOf(list).performItemClick(demo);
        idle();
        assertEquals("it.ies.demo", prefs.getString("SHAKE_APP", "NONE"));

        assertTrue(service.received.contains(11));
    }
}
