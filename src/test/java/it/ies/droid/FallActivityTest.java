package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Man-down settings (J16): stored under the keys the communicator service reads, which is then
 * told to reload them (message 11).
 */
@RunWith(RobolectricTestRunner.class)
public class FallActivityTest {

    private static void setBarAndConfirm(int progress) {
        // The latest alert dialog is the one the "more" row just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.size_seekbar)).setProgress(progress);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the reload message 11 to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedForTheService() {
        CommunicatorRecorder service = new CommunicatorRecorder();
        FallActivity activity = Robolectric.buildActivity(FallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);

        Switch sw = activity.findViewById(R.id.slideAttiva).findViewById(R.id.switchSlide);
        sw.setChecked(true);
        assertTrue(prefs.getBoolean("LETTORE_FALL_ENABLED", false));

        activity.findViewById(R.id.moreForceFall).performClick();
        // Progress 4500 is stored as 4.5f, the bar value divided by 1000.
        setBarAndConfirm(4500);
        assertEquals(4.5f, prefs.getFloat("FALL_FORCE", 0f), 0.001f);

        activity.findViewById(R.id.moreTimeFall).performClick();
        setBarAndConfirm(20);
        assertEquals(20, prefs.getInt("FALL_TIME", 0));

        activity.findViewById(R.id.moreAlarmTime).performClick();
        setBarAndConfirm(45);
        assertEquals(45, prefs.getInt("FALL_ALARM_TIME", 0));

        // Four reloads: one for the switch and one for each of the three dialogs.
        assertEquals(4, service.received.stream().filter(code -> code == 11).count());
    }
}
