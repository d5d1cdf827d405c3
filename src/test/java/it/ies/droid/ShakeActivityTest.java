package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import it.ies.droid.services.IesCommunicatorService;
import it.ies.droid.services.IesCommunicatorServiceTest;

/**
 * Shake settings (J14): each value is stored under the key the communicator service reads, the
 * bound service is told to reload (message 11), and the shakes then launch the chosen app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the dialog's seek bar and confirms. The bar's integer progress is what the screen
     * turns into the stored value.
     */
    private static void setBarAndConfirm(int progress) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.size_seekbar)).setProgress(progress);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsAreSavedAndTheAppPickedLastIsLaunchedByShakes() {
        Application app = RuntimeEnvironment.getApplication();
        // Installs it.ies.demo, labelled "Demo", with a launcher activity, so it shows in the app
        // picker and can be started.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "it.ies.demo";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "it.ies.demo";
        pkg.applicationInfo.nonLocalizedLabel = "Demo";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName main = new ComponentName("it.ies.demo", "it.ies.demo.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shakes below need an accelerometer; getDefaultSensor later returns this one.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // the communicator service as the launcher starts it, with the Shake module
        Intent start = new Intent(app, IesCommunicatorService.class).putExtra("license", IesCommunicatorServiceTest.licence("Shake"));
        // Created, then started with the licence in its start intent.
        IesCommunicatorService service = Robolectric.buildService(IesCommunicatorService.class, start).create().startCommand(0, 1).get();
        // Binding from ShakeActivity returns this same service instance, so the reload message
        // reaches the service that gets the sensor events.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"), service.onBind(start));
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        // Lets the bind and its first messages run before the screen is used.
        idle();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);

        // a missing flag counts as enabled; the switch turns it off and on
        Switch sw = activity.findViewById(R.id.slideAttiva).findViewById(R.id.switchSlide);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        // The default true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean("LETTORE_SHAKE_ENABLED", true));
        // Turned back on, so the shakes at the end still launch the app.
        sw.setChecked(true);

        activity.findViewById(R.id.moreNumberShake).performClick();
        setBarAndConfirm(3);
        assertEquals(3, prefs.getInt("SHAKE_NUMBER", 0));

        activity.findViewById(R.id.moreForceShake).performClick();
        setBarAndConfirm(3500);
        // The force and time bars count thousandths: progress 3500 is stored as 3.5f and 2500 as
        // 2.5f.
        assertEquals(3.5f, prefs.getFloat("SHAKE_FORCE", 0f), 0.001f);

        activity.findViewById(R.id.moreTimeShake).performClick();
        setBarAndConfirm(2500);
        assertEquals(2.5f, prefs.getFloat("SHAKE_TIME", 0f), 0.001f);

        activity.findViewById(R.id.moreApp).performClick();
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        int demo = 0;
        while (!"Demo".equals(list.getAdapter().getItem(demo).toString())) demo++;
        shadowOf(list).performItemClick(demo);
        idle();

        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Three events 300 ms apart, 900 ms in all, inside the 2.5 s window, one for each of the 3
        // required shakes. The clock advances before each event.
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{40f, 0f, 9.81f}).build());
        }
        // After the third shake the last app picked is launched.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
