package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;

import it.ies.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void successFailureAndLoopingAlarmThenKill() {
        Application app = RuntimeEnvironment.getApplication();
        // SoundManager keeps the pool and the sound ids in static fields, which outlive a test in
        // the same process. They are reset here so this test's playbacks are recorded in a pool
        // made in its own environment.
        ReflectionHelpers.setStaticField(SoundManager.class, "soundPool", null);
        for (String f : new String[]{"successID", "failureID", "alarmID"})
            ReflectionHelpers.setStaticField(SoundManager.class, f, -1);
        SoundManager.PlaySound(app, SoundManager.SoundType.SUCCESS);
        SoundManager.PlaySound(app, SoundManager.SoundType.FAILURE);
        SoundManager.PlaySound(app, SoundManager.SoundType.ALARM, true);
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.barcodebeep));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.serror));
        List<ShadowSoundPool.Playback> alarm = shadowOf(pool).getResourcePlaybacks(R.raw.alarm);
        // The true third argument to PlaySound shows up as loop 1 in the alarm's recorded
        // playback.
        assertEquals(1, alarm.get(0).loop);
        // KillSoundPool stops the stream play() gave back (the stand-in pool numbers streams from
        // 1), not the alarm's sound id (3, the third sound loaded)
        assertEquals(1, (int) ReflectionHelpers.getStaticField(SoundManager.class, "id"));
        assertEquals(3, (int) ReflectionHelpers.getStaticField(SoundManager.class, "alarmID"));
        // Called only after the static fields have been read, since it stops the looping alarm
        // started above.
        SoundManager.KillSoundPool();
    }
}
