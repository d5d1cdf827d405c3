/*
 * Watches hardware key presses as an accessibility service and, when the license enables the
 * "Tasti Rapidi" module, classes each key release as a short or long press. The key code and press
 * kind build keys into the user-data preferences. If both an app and an action are stored, the app
 * is launched with the action as an extra, then optional vibration, tone or spoken feedback read
 * from matching keys is played. The tone generator and speech engine live in fields, so each new
 * use and onDestroy release the previous one.
 */
package it.ies.droid.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import it.ies.droid.DroidApplication;
import it.ies.droid.R;
import it.ies.support.license.JsonLicenseResponse;

import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public class AccessibilityKeyDetector extends AccessibilityService {

    private final String TAG = "AccessKeyDetector";

    /**
     * Holds the time of the last key-down event for each key code, read on key-up to measure how
     * long the key was held.
     */
    HashMap<Integer, Long> histories = new HashMap<>();

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        JsonLicenseResponse response = ((DroidApplication) this.getApplication()).getCurrentLicense();
        if (response != null && response.IsModuleEnable("Tasti Rapidi", false))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                histories.put(event.getKeyCode(), event.getEventTime());
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Long savedTime = histories.get(event.getKeyCode());
                // A release with no recorded press returns false without passing the event to the
                // superclass.
                if (savedTime == null) return false;


                long duration = event.getEventTime() - savedTime;
                Timber.tag(TAG).d("Duration %s", duration);
                Timber.tag(TAG).d("IS longo press %s", event.isLongPress());
                // A key held longer than 500 ms counts as LONG, so 700 ms gives LONG and 300 ms
                // gives SHORT.
                if (duration > 500) {
                    checkIfAction(event, "LONG");
                } else {
                    checkIfAction(event, "SHORT");
                }
            }
        }
        Timber.tag(TAG).d("Key pressed via accessibility is: %s", event.getKeyCode());
        // Reached for every event except an unmatched release, whether or not a shortcut fired.
        return super.onKeyEvent(event);
    }

    private void checkIfAction(KeyEvent event, String duration)
    {
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.user_data), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // For key code 24 held long, the keys read are "24_LONG_APP" and "24_LONG_ACTION". A
        // missing key reads as "NONE" and cancels the shortcut.
        String app = String.format("%d_%s_APP", event.getKeyCode(), duration);
        String action = String.format("%d_%s_ACTION", event.getKeyCode(), duration);
        String foundApp = sharedPref.getString(app, "NONE");
        String foundAction = sharedPref.getString(action, "NONE");
        if (!foundApp.equals("NONE") && !foundAction.equals("NONE")) {
            final PackageManager packageManager = getPackageManager();

            Intent newIntent = packageManager.getLaunchIntentForPackage(foundApp);
            // A package with no launchable activity stops here, so no feedback plays.
            if (newIntent ==null){
                Timber.tag(TAG).d("APP NOT FOUND %s", foundApp);
                return;
            }
            // NEW_TASK is needed to start an activity from a non-activity context such as this
            // service, and CLEAR_TASK clears the target's existing task first.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("COME_FROM", String.format("ACTION_%s", foundAction));
            Timber.tag(TAG).d("START INTENT %s", foundApp);
            startActivity(newIntent);
            checkFeedBackInfo(String.valueOf(event.getKeyCode()), duration);
        }
    }

    private void checkFeedBackInfo(String code, String duration) {
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.user_data), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String vibroKey = String.format("%s_%s_%s", code, duration, "VIBRO");
        String soundKey = String.format("%s_%s_%s", code, duration, "SUONO");
        String foundVibro = sharedPref.getString(vibroKey, "NONE");
        String foundSound = sharedPref.getString(soundKey, "NONE");

        // Only the exact value "YES" vibrates, for 500 ms.
        if (foundVibro.equals("YES")) {

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            //Deprecated in API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(500);
            }


        }

        // The values "1" to "3" choose a tone lasting 300, 600 or 900 ms on the alarm stream. Any
        // other value except "testo" plays no sound.
        if (foundSound.equals("1") || foundSound.equals("2") || foundSound.equals("3")) {
            int type = Integer.parseInt(foundSound);
            if (toneGenerator != null) {
                // The previous generator is released before a new one replaces it, so only the
                // latest one holds audio resources.
                toneGenerator.release();
            }
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            if (type == 1) {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP,300);
            }
            if (type == 2) {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2,600);
            }
            if (type == 3) {
                toneGenerator.startTone(87,900);
            }
        }
        if (foundSound.equals("testo")) {
            String soundKeyPhrase = String.format("%s_%s_%s", code, duration, "TESTO_SUONO");
            // With no stored phrase, the default Italian text is spoken.
            String phrase = sharedPref.getString(soundKeyPhrase, "Operazione Eseguita");

            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            // The engine starts asynchronously, so the phrase is spoken only from the init
            // callback. A status of -1 is TextToSpeech.ERROR and skips speaking.
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Setting speech language
                    if (status != -1) {
                        textToSpeech.setLanguage(Locale.ITALY);
                        // QUEUE_FLUSH drops any speech still queued on this engine.
                        textToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        }
    }

    private TextToSpeech textToSpeech;

    private ToneGenerator toneGenerator;

    @Override
    public void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }


    @Override
    protected void onServiceConnected() {
        Timber.tag(TAG).i("Service connected");
    }

    /**
     * Accessibility events are ignored; only key events are handled.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
