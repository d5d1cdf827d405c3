/*
 * Shows a countdown screen driven by messages from a bound service. onCreate creates an
 * IesMessengerManager and binds it; once the service connects, the activity sends message 17. Each
 * message received then restarts a one-second countdown from the received value and closes the
 * screen when the count drops below zero. The button sends message 16 and closes the screen;
 * onDestroy stops the timer and unbinds.
 */
package it.ies.droid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.support.services.IesMessengerManager;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class AlarmStatusActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse {

    private static final String TAG = "ALARM_ACTIVITY";
    private IesMessengerManager iesMessengerManager;

    private TextView textAlarm;
    private Timer timer;

    @Override
    public void onDestroy() {
        // Cancels first so no pending tick can update the view or call finish after destruction;
        // unbind failures are ignored so super.onDestroy always runs.
        if (timer != null)
            timer.cancel();
        try {
            if (iesMessengerManager != null)
                iesMessengerManager.doUnbindService();
        } catch (Exception ignored) {

        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iesMessengerManager = new IesMessengerManager(this, this);
        iesMessengerManager.doBindService();

        setContentView(R.layout.activity_alarm_status);
        Button button = findViewById(R.id.buttonFalseAlarm);
        button.setOnClickListener(this);

        textAlarm = findViewById(R.id.textAlarm);
    }

    @Override
    public void onClick(View v) {
        iesMessengerManager.SendMessage(16, null);
        finish();
    }


    @Override
    public void onNewMessageReceived(int message, Bundle data) {
        // A one-element array, so the TimerTask's lambda can decrement a value captured from this
        // method.
        final int[] currentSec = {data.getInt("value")};
        Timber.tag(TAG).d("MESSAGE ALARM TIME ARRIVED %s", currentSec[0]);
        textAlarm.setText(String.format("Verrà inviato un allarme tra %d secondi", currentSec[0]));

        // A new Timer starts on every message received; the previous one is cancelled, and the
        // timer is cancelled when the countdown ends or the activity is destroyed.
        if (timer != null)
            timer.cancel();
        Timer t = new Timer();
        timer = t;
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on the timer's own thread, so the decrement and the view update
                // are posted to the UI thread. Starting from 3, the screen shows 2, 1, 0 and then
                // -1, and finishes on that fourth tick, about four seconds after the message.
                AlarmStatusActivity.this.runOnUiThread(() -> {
                    currentSec[0]--;
                    textAlarm.setText(String.format("Verrà inviato un allarme tra %d secondi", currentSec[0]));
                    if (currentSec[0] < 0) {
                        t.cancel();
                        finish();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onServiceConnected() {
        iesMessengerManager.SendMessage(17, null);
    }

    @Override
    public void onServiceDisconnected() {

    }
}
