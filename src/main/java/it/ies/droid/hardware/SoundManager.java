/*
 * Plays success, failure and alarm sounds through one static SoundPool that is created on first
 * use. Each sample is loaded once and its sample id cached, with -1 meaning not yet loaded. The
 * stream of the last play is kept so KillSoundPool can stop it.
 */
package it.ies.droid.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import it.ies.droid.R;

public class SoundManager {

    private static SoundPool soundPool;
    /**
     * Holds the stream of the last sound played, which KillSoundPool stops; -1 means none.
     */
    private static int id;
    private static int successID = -1;
    private static int failureID = -1;
    private static int alarmID = -1;
    public static void PlaySound(Context context, SoundType type) {
        PlaySound(context, type, false);
    }


    private static SoundPool getSoundPool() {
        if(soundPool == null)
            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        return soundPool;
    }

    public static void PlaySound(Context context, SoundType type, boolean loop) {
        soundPool = getSoundPool();
        if(soundPool == null)
            return;
        id = -1;

        if(type == SoundType.SUCCESS) {
            if(successID == -1) {
                successID = soundPool.load(context, R.raw.barcodebeep, 1);
                try {
                    // load is asynchronous, so the first success play waits a second for the
                    // sample to be ready.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            id = successID;
        }
        else if(type == SoundType.FAILURE) {
            if(failureID == -1)
                failureID = soundPool.load(context, R.raw.serror, 1);
            id = failureID;
        }
        else if(type == SoundType.ALARM) {
            if(alarmID == -1)
                alarmID = soundPool.load(context, R.raw.alarm, 1);
            id = alarmID;
        }

        if(id != -1) {
            // play returns a stream id, which overwrites the sample id in id. A loop value of 1
            // repeats the sound once more rather than forever.
            id = soundPool.play(id, 1.0f, 1.0f, 0, loop ? 1 : 0, 0.99f);
            soundPool.setLoop(id, loop ? 1 : 0);
        }
    }

    public enum SoundType {
        FAILURE,
        SUCCESS,
        ALARM
    }

    public static void KillSoundPool() {
        // Does nothing if no sound was ever played, because soundPool is still null then.
        if(soundPool != null)
            soundPool.stop(id);
    }
}
