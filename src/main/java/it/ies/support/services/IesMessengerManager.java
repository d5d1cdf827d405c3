/*
 * Client side of a Messenger link to a service in another app package. doBindService binds to it,
 * and the connection callback stores the remote Messenger and registers this client. SendMessage
 * posts request codes to the service, and replies arrive on IncomingHandler, which hands the code
 * and Bundle to the listener. isConnected, SendMessage and doUnbindService all depend on mService,
 * which is set on connection and cleared on disconnection. The listener receives every reply and
 * every connection change.
 */
package it.ies.support.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import timber.log.Timber;

public class IesMessengerManager {

    /**
     * The two private codes are used only to register and unregister this client; the public ones
     * are passed to SendMessage.
     */
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT =2;
    public static final int MSG_READ_HW_BARCODE = 3;
    public static final int MSG_READ_CAM_BARCODE = 4;
    public static final int MSG_CAM_BARCODE_RESULT = 44;
    public static final int MSG_READ_ANY_BARCODE = 5;
    public static final int MSG_ANY_BARCODE_RESULT = 44;
    public static final int MSG_READ_UHF = 6;
    public static final int GET_MODES = 7;
    public static final int MSG_WRITE_UHF = 8;
    public static final int MSG_START_PRINTING = 9;
    public static final int MSG_READ_LF = 10;
    public static final int MSG_RELOAD_CONF =11;
    public static final int MSG_READ_NFC = 12;
    public static final int MSG_READ_UHF_CONTINUES = 13;
    public static final int MSG_STOP_UHF_CONTINUES =14;
    public static final int MSG_KEY_PRESSED =15;
    public static final int MSG_STOP_ALARM =16;
    public static final int MSG_GET_ALARM_TIME = 17;
    public static final int MSG_SEND_CONTRATTO = 18;
    public static final int MSG_GET_CONTRATTI = 19;
    public static final int MSG_GET_CONTRATTI_RESULT = 20;
    public static final int MSG_READ_OCR_CAM = 21;
    public static final int MSG_GET_OCR_CAM = 22;
    public static final int MSG_BLE_READ = 23;
    public static final int MSG_BLE_GET = 24;
    public static final int MSG_BLE_CLOSE = 25;
    public static final int MSG_CLOSE_UHF = 26;

    /**
     * Reply codes sent back by the service, compared against the what value passed to the
     * listener.
     */
    public static final int MSG_ALARM_TIME_RESULT = 53;
    public static final int MSG_KEY_PRESSED_RESULT = 52;
    public static final int MSG_PRINTING_RESULT = 49;
    public static final int MSG_LF_RESULT = 50;
    public static final int MSG_NFC_RESULT = 51;
    public static final int MSG_UHF_RESULT = 46;
    public static final int MSG_WRITE_UHF_RESULT = 48;
    public static final int MSG_GET_MODES_RESULT = 47;
    public static final int MSG_GPS_ESTERNO = 54;


    private static final String TAG = "IES_MESSENGER_SERVICE";


    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private Messenger mService = null;
    private boolean mIsBound;

    private final OnNewMessageResponse mListener;
    private final Context ctx;

    /**
     * Sent as replyTo on every outgoing message. Handler's no-arg constructor ties it to the
     * Looper of the thread that creates this manager, so construct the manager on a thread with a
     * Looper, such as the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    public boolean isConnected() {
        return mService!=null;
    }

    public interface OnNewMessageResponse{

        void onNewMessageReceived(int what, Bundle obj);

        void onServiceConnected();

        void onServiceDisconnected();
    }

    public IesMessengerManager(Context ctx,OnNewMessageResponse listener){
        this.mListener = listener;
        this.ctx = ctx;
    }

    /**
     * Flags 0 means the bind does not create the service, so onServiceConnected fires only once
     * that service is running.
     */
    public void doBindService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"));
        ctx.bindService(intent, mConnection, 0);
        mIsBound = true;
        Timber.tag(TAG).d("BINDING!");
    }

    /**
     * Tells the service to drop this client before unbinding; mIsBound becomes false, so a second
     * call does nothing.
     */
    public void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            ctx.unbindService(mConnection);
            mIsBound = false;
            Timber.tag(TAG).d("UNBINDING");
        }
    }

    /**
     * When not connected, the message is dropped: a toast is shown and the other app is launched
     * with COME_FROM set to BOOT, so the caller must resend after onServiceConnected. A missing
     * launch intent returns quietly, and an exception shows a second toast.
     */
    public void SendMessage(int messageCode, Object obj){

        if(mService==null) {
            Toast.makeText(ctx, "Servizio periferiche spento, riavvio in corso...", Toast.LENGTH_LONG).show();
            Intent launchIntent = null;
            try {
                launchIntent = ctx.getPackageManager().getLaunchIntentForPackage("it.ies.droid");

                if (launchIntent == null) return;

                launchIntent.putExtra("COME_FROM", "BOOT");

                ctx.startActivity(launchIntent);
            } catch (Exception e) {
                Toast.makeText(ctx, "Attenzione IES app manager non installato", Toast.LENGTH_LONG).show();
            }

            return;
        }

        Timber.tag(TAG).d("Sending Message");

        // arg1 carries this manager's hashCode and arg2 is 0; across processes, obj should be a
        // Parcelable such as a Bundle.
        Message message = Message.obtain(null, messageCode,this.hashCode(),0,obj);
        message.replyTo = mMessenger;

        try {
            mService.send(message);
        } catch (RemoteException e) {
            Timber.tag(TAG).e("ERROR SENDING MESSAGE %s",e.getMessage());
        }
    }

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Timber.tag(TAG).d("NEW_MESSAGE_RECIVED %s", msg.toString());
            // Replies must carry a Bundle or null in obj, because any other type makes this cast
            // throw ClassCastException.
            mListener.onNewMessageReceived(msg.what, (Bundle) msg.obj);

        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            mService = new Messenger(service);
            Timber.tag(TAG).d("ATTACHED");

            // The listener is notified before the registration message is sent, so anything it
            // sends here reaches the service ahead of the registration.
            mListener.onServiceConnected();

            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                // Registration hands the service this client's replyTo Messenger.
                mService.send(msg);
            } catch (RemoteException e) {
                Timber.tag(TAG).e(e.getMessage());

            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;

            mListener.onServiceDisconnected();

            Timber.tag(TAG).d("DISCONNESSO");
        }
    };
}
