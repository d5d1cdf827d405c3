package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Alarm countdown (J16): asks the communicator service for the time left (17), counts down from
 * the "value" it answers, and its button stops the alarm (16).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatusActivityTest {

    @Test
    public void countsDownAndStopsTheAlarm() throws Exception {
        CommunicatorRecorder service = new CommunicatorRecorder();
        ActivityController<AlarmStatusActivity> controller = Robolectric.buildActivity(AlarmStatusActivity.class).setup();
        AlarmStatusActivity activity = controller.get();
        // Idling lets the bind finish and request 17 reach the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.received.contains(17));

        // Message 53 carries the seconds left under "value".
        service.reply(53, "value", 5);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.textAlarm);
        assertEquals("Verrà inviato un allarme tra 5 secondi", text.getText().toString());

        // the countdown ticks once a second on a java.util.Timer
        long end = SystemClock.uptimeMillis() + 5000;
        // The Timer ticks on a real thread, so only real sleeps move it; the loop gives up after 5
        // s.
        while (!text.getText().toString().contains(" 4 ") && SystemClock.uptimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Verrà inviato un allarme tra 4 secondi", text.getText().toString());

        activity.findViewById(R.id.buttonFalseAlarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.received.contains(16));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCountdownStopsWhenItEnds() throws Exception {
        CommunicatorRecorder service = new CommunicatorRecorder();
        ActivityController<AlarmStatusActivity> controller = Robolectric.buildActivity(AlarmStatusActivity.class).setup();
        AlarmStatusActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Threads alive before the countdown starts, so the Timer thread found next is this
        // screen's own.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        service.reply(53, "value", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // the countdown's java.util.Timer thread
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();

        TextView text = activity.findViewById(R.id.textAlarm);
        IesSettingActivityTest.waitFor(activity::isFinishing);
        // The count goes down to -1 before the screen finishes.
        assertEquals("Verrà inviato un allarme tra -1 secondi", text.getText().toString());
        // Destroying the screen after the count ended must leave the text alone and the Timer
        // thread gone.
        controller.pause().stop().destroy();

        // once the count has ended nothing ticks any more
        IesSettingActivityTest.waitFor(() -> !timer.isAlive());
        assertEquals("Verrà inviato un allarme tra -1 secondi", text.getText().toString());
        assertFalse(timer.isAlive());
    }
}
