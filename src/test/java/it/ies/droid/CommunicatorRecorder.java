package it.ies.droid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side of the Messenger link to it.ies.droid.services.IesCommunicatorService: binding to that
 * component gets this recorder, which keeps the codes it receives and can answer a client.
 */
class CommunicatorRecorder extends Handler {
    final List<Integer> received = new ArrayList<>();
    Messenger lastClient;

    CommunicatorRecorder() {
        // On the main looper, messages are handled only when a test idles it.
        super(Looper.getMainLooper());
        Application app = RuntimeEnvironment.getApplication();
        // The component name must match what the screens bind to, or they never reach this
        // recorder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"),
                new Messenger(this).getBinder());
    }

    @Override
    public void handleMessage(Message msg) {
        received.add(msg.what);
        // lastClient stays null until a message arrives, so reply() can only answer after one.
        lastClient = msg.replyTo;
    }

    void reply(int what, String key, int value) throws RemoteException {
        Bundle b = new Bundle();
        b.putInt(key, value);
        // The Bundle travels as msg.obj, not as the message data.
        lastClient.send(Message.obtain(null, what, b));
    }
}
