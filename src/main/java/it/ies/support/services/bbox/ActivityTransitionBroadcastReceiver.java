/*
 * Filters incoming intents by INTENT_ACTION and by the presence of an activity recognition result,
 * then sends a broadcast with action it.ies.ACTIVITY_TRACKER whose int extras "type" and
 * "confidence" describe the top activity. Intents that fail either check are ignored without
 * logging.
 */
package it.ies.support.services.bbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results and re-broadcasts the most probable
 * detected activity (type and confidence).
 */
public class ActivityTransitionBroadcastReceiver extends BroadcastReceiver {

    public final String TAG = "LEOBBOX_ACTIVITY_RX";
    public static final String INTENT_ACTION = "it.ies.ACTION_PROCESS_ACTIVITY_TRANSITIONS";

    public ActivityTransitionBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if(INTENT_ACTION.equals(action)) {

                // Checking hasResult first means extractResult is only called on intents that
                // carry a result.
                if(ActivityRecognitionResult.hasResult(intent)) {
                    Log.d(TAG, "GOOD ACTIVITY RESULT");
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                    DetectedActivity activity = result.getMostProbableActivity();

                    broadcastActivity(context,activity);

                }
            }
        }
    }

    private void broadcastActivity(Context context, DetectedActivity activity) {

        Intent broadcast = new Intent("it.ies.ACTIVITY_TRACKER");
        broadcast.putExtra("type",activity.getType());
        // Confidence is the library's 0 to 100 likelihood for that activity type.
        broadcast.putExtra("confidence",activity.getConfidence());
        context.sendBroadcast(broadcast);
    }
}
