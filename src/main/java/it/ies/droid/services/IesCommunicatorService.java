package it.ies.droid.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import it.ies.droid.AlarmStatusActivity;
import it.ies.droid.R;
import it.ies.droid.components.DBHandler;
import it.ies.droid.hardware.A7310;
import it.ies.droid.hardware.BarcodeReader;
import it.ies.droid.hardware.C5000;
import it.ies.droid.hardware.C71;
import it.ies.droid.hardware.HardwareDevice;
import it.ies.droid.hardware.PrinterSelectionActivity;
import it.ies.droid.hardware.SoundManager;
import it.ies.droid.hardware.UHFReader;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.IesMessengerManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Peripheral bridge of the droid app. Clients bind it (IesMessengerManager) and talk to it with
 * Messenger codes; replies go to the client that asked. Started by IesSettingActivity with the
 * licence, it also runs the licensed background modules: shake, man-down and SMS forward.
 */
public class IesCommunicatorService extends Service implements BarcodeReader.OnNewBarcodeResponse,
        UHFReader.OnNewUHFResponse, SensorEventListener {

    private static final String TAG = "IES_COMMUNICATOR";

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    private static final String CHANNEL_ID = "IES_PERIFERICHE";
    private static final float G = SensorManager.GRAVITY_EARTH;

    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private SharedPreferences sharedPref;
    private JsonLicenseResponse license;
    private HardwareDevice device;
    private DBHandler dbHandler;

    private Messenger barcodeRequester, uhfRequester, lfRequester, writeRequester;

    private SensorManager sensorManager;
    private boolean shakeOn, fallOn;
    private int shakeNumber;
    private float shakeForce, shakeTime;
    private String shakeApp;
    private int shakeCount;
    private long firstShake, lastShake;

    private float fallForce;
    private int fallTime, fallAlarmTime;
    private long impactAt = -1;
    private int alarmSecondsLeft = 0;

    private BroadcastReceiver smsReceiver;

    private final Runnable alarmTick = new Runnable() {
        @Override
        public void run() {
            alarmSecondsLeft--;
            if (alarmSecondsLeft <= 0) {
                alarmSecondsLeft = 0;
                sendAlarm();
            } else {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        if (C71.isActive()) device = new C71(this);
        else if (C5000.isActive()) device = new C5000(this);
        else if (A7310.isActive()) device = new A7310(this);
        if (device != null) device.initDevice(this, this);
        Timber.tag(TAG).d("DEVICE %s", device);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getSerializableExtra("license") != null)
            license = (JsonLicenseResponse) intent.getSerializableExtra("license");
        goForeground();
        loadConf();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        stopModules();
        mainHandler.removeCallbacks(alarmTick);
        worker.shutdownNow();
        if (dbHandler != null) dbHandler.close();
        super.onDestroy();
    }

    private void goForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Periferiche", NotificationManager.IMPORTANCE_HIGH));
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("IES Periferiche")
                .setContentText("Servizio periferiche attivo")
                .setSmallIcon(R.drawable.ic_lock_solid)
                .build();
        startForeground(1, n);
    }

    /**
     * The licence handed over by the launcher, or the copy it stored in LICENSE_INFO.
     */
    private boolean isModuleEnabled(String module) {
        if (license == null) {
            String json = sharedPref.getString("LICENSE_INFO", null);
            if (json != null && !json.equals("null"))
                license = new Gson().fromJson(json, JsonLicenseResponse.class);
        }
        return license != null && license.IsModuleEnable(module, false);
    }

    // ---------------------------------------------------------------- messages

    private class IncomingHandler extends Handler {
        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Timber.tag(TAG).d("MESSAGE %s", msg.what);
            Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : null;
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    if (msg.replyTo != null && !mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case IesMessengerManager.MSG_READ_HW_BARCODE:
                    barcodeRequester = msg.replyTo;
                    if (device instanceof BarcodeReader)
                        worker.execute(((BarcodeReader) device)::readBarcode);
                    else
                        onNewMessageReceived(null);
                    break;
                case IesMessengerManager.MSG_READ_UHF:
                case IesMessengerManager.MSG_READ_UHF_CONTINUES:
                    uhfRequester = msg.replyTo;
                    boolean continuous = msg.what == IesMessengerManager.MSG_READ_UHF_CONTINUES;
                    int power = data != null ? data.getInt("HUF_POWER", -1) : -1;
                    worker.execute(() -> {
                        if (device instanceof C71) ((C71) device).readUHF(continuous, power, false);
                        else if (device instanceof C5000) ((C5000) device).readUHF(continuous);
                    });
                    break;
                case IesMessengerManager.MSG_STOP_UHF_CONTINUES:
                    if (device instanceof C71) ((C71) device).closeContinues();
                    else if (device instanceof C5000) ((C5000) device).closeContinues();
                    break;
                case IesMessengerManager.MSG_CLOSE_UHF:
                    if (device instanceof C71) ((C71) device).closeAll();
                    break;
                case IesMessengerManager.MSG_WRITE_UHF:
                    writeRequester = msg.replyTo;
                    if (device instanceof C71 && data != null)
                        worker.execute(() -> ((C71) device).writeUHF(data.getString("epc"), data.getString("password", "00000000"), data.getString("filter")));
                    else
                        onNewWriteReceived(false);
                    break;
                case IesMessengerManager.MSG_READ_LF:
                    lfRequester = msg.replyTo;
                    if (device instanceof C5000) ((C5000) device).readLF();
                    else onNewLfMessageRecevied("");
                    break;
                case IesMessengerManager.MSG_START_PRINTING:
                    startPrinting(msg.replyTo, data);
                    break;
                case IesMessengerManager.MSG_RELOAD_CONF:
                    loadConf();
                    // the barcode library may have changed: the device prepares its scanner again, between reads
                    if (device != null) worker.execute(() -> device.initDevice(IesCommunicatorService.this, IesCommunicatorService.this));
                    break;
                case IesMessengerManager.MSG_STOP_ALARM:
                    stopAlarm();
                    break;
                case IesMessengerManager.MSG_GET_ALARM_TIME:
                    Bundle b = new Bundle();
                    b.putInt("value", alarmSecondsLeft);
                    reply(msg.replyTo, IesMessengerManager.MSG_ALARM_TIME_RESULT, b);
                    break;
                case IesMessengerManager.MSG_SEND_CONTRATTO:
                    if (data != null)
                        contratti().Insert_Contratti(data.getString("ID_CONTRATTO"),
                                data.getString("DESC_INTESTATARIO"), data.getString("VIA_CIVICO_COMUNE"), data.getString("TIPO_UTENZA"));
                    break;
                case IesMessengerManager.MSG_GET_CONTRATTI:
                    Bundle c = new Bundle();
                    c.putStringArrayList("value", contratti().get_Contratti());
                    reply(msg.replyTo, IesMessengerManager.MSG_GET_CONTRATTI_RESULT, c);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private DBHandler contratti() {
        if (dbHandler == null) dbHandler = new DBHandler(this);
        return dbHandler;
    }

    private void reply(Messenger to, int what, Bundle data) {
        if (to == null) return;
        Message m = Message.obtain(null, what);
        m.obj = data;
        try {
            to.send(m);
        } catch (RemoteException e) {
            // the client is gone
            mClients.remove(to);
        }
    }

    private void startPrinting(Messenger requester, Bundle data) {
        Intent i = new Intent(this, PrinterSelectionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putStringArrayListExtra("PRINT_MESSAGE", data != null ? data.getStringArrayList("PRINT_MESSAGE") : new ArrayList<>());
        i.putExtra("PRINTER_MESSAGE", new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Bundle b = new Bundle();
                b.putBoolean("value", resultData.getBoolean("PRINT_RESULT"));
                reply(requester, IesMessengerManager.MSG_PRINTING_RESULT, b);
            }
        });
        startActivity(i);
    }

    // ---------------------------------------------------------------- hardware callbacks

    @Override
    public void onNewMessageReceived(String barcode) {
        Bundle b = new Bundle();
        b.putString("value", barcode);
        reply(barcodeRequester, IesMessengerManager.MSG_ANY_BARCODE_RESULT, b);
    }

    @Override
    public void onNewMessageReceived(String epc, Double temperature, boolean converted) {
        Bundle b = new Bundle();
        b.putString("epc", epc);
        b.putDouble("power", temperature);
        reply(uhfRequester, IesMessengerManager.MSG_UHF_RESULT, b);
    }

    @Override
    public void onNewLfMessageRecevied(String lfdata) {
        Bundle b = new Bundle();
        b.putString("value", lfdata);
        reply(lfRequester, IesMessengerManager.MSG_LF_RESULT, b);
    }

    @Override
    public void onNewWriteReceived(boolean result) {
        Bundle b = new Bundle();
        b.putBoolean("value", result);
        reply(writeRequester, IesMessengerManager.MSG_WRITE_UHF_RESULT, b);
    }

    // ---------------------------------------------------------------- modules

    /**
     * Reads the shake, man-down and SMS forward settings again and (re)starts what they enable.
     */
    private void loadConf() {
        stopModules();
        shakeOn = isModuleEnabled("Shake") && sharedPref.getBoolean("LETTORE_SHAKE_ENABLED", true)
                && !sharedPref.getString("SHAKE_APP", "NONE").equals("NONE");
        shakeNumber = sharedPref.getInt("SHAKE_NUMBER", 4);
        shakeForce = sharedPref.getFloat("SHAKE_FORCE", 2.0f);
        shakeTime = sharedPref.getFloat("SHAKE_TIME", 1.5f);
        shakeApp = sharedPref.getString("SHAKE_APP", "NONE");
        shakeCount = 0;

        fallOn = isModuleEnabled("uomo_a_terra") && sharedPref.getBoolean("LETTORE_FALL_ENABLED", false);
        fallForce = sharedPref.getFloat("FALL_FORCE", 3.0f);
        fallTime = sharedPref.getInt("FALL_TIME", 10);
        fallAlarmTime = sharedPref.getInt("FALL_ALARM_TIME", 30);
        impactAt = -1;

        if (shakeOn || fallOn) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc != null) sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        }

        if (isModuleEnabled("SMS_Forward")) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    forwardSms(intent);
                }
            };
            IntentFilter f = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(smsReceiver, f, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(smsReceiver, f);
        }
        Timber.tag(TAG).d("CONF shake %s fall %s sms %s", shakeOn, fallOn, smsReceiver != null);
    }

    private void stopModules() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        sensorManager = null;
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        smsReceiver = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z) / G;
        long now = SystemClock.elapsedRealtime();
        if (shakeOn) checkShake(g, now);
        if (fallOn) checkFall(g, now);
    }

    /**
     * SHAKE_NUMBER peaks above SHAKE_FORCE g, at least 100 ms apart, within SHAKE_TIME seconds
     * launch SHAKE_APP.
     */
    private void checkShake(double g, long now) {
        if (g < shakeForce || now - lastShake < 100) return;
        if (shakeCount == 0 || now - firstShake > shakeTime * 1000) {
            shakeCount = 0;
            firstShake = now;
        }
        lastShake = now;
        shakeCount++;
        if (shakeCount >= shakeNumber) {
            shakeCount = 0;
            Intent i = getPackageManager().getLaunchIntentForPackage(shakeApp);
            Timber.tag(TAG).d("SHAKE -> %s", shakeApp);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * An impact above FALL_FORCE g followed by FALL_TIME seconds without movement (within 0.5 g of
     * rest) starts the alarm countdown.
     */
    private void checkFall(double g, long now) {
        if (alarmSecondsLeft > 0) return;
        if (g >= fallForce) {
            impactAt = now;
            return;
        }
        if (impactAt < 0) return;
        if (Math.abs(g - 1.0) > 0.5 && now - impactAt > 1000) {
            impactAt = -1;
            return;
        }
        if (now - impactAt >= fallTime * 1000L) {
            impactAt = -1;
            startAlarmCountdown();
        }
    }

    private void startAlarmCountdown() {
        Timber.tag(TAG).d("MAN DOWN: countdown %s s", fallAlarmTime);
        alarmSecondsLeft = fallAlarmTime;
        SoundManager.PlaySound(this, SoundManager.SoundType.ALARM, true);
        Intent i = new Intent(this, AlarmStatusActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Uomo a terra")
                .setContentText("Allarme in corso")
                .setSmallIcon(R.drawable.ic_lock_solid)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, n);
        startActivity(i);
        mainHandler.postDelayed(alarmTick, 1000);
    }

    private void stopAlarm() {
        Timber.tag(TAG).d("ALARM STOPPED");
        mainHandler.removeCallbacks(alarmTick);
        alarmSecondsLeft = 0;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
        try {
            SoundManager.KillSoundPool();
        } catch (Exception e) {
            Timber.tag(TAG).d("NO SOUND");
        }
    }

    /**
     * The countdown ran out: an SMS to every phone number of SMS_FORWARD_NUMBERS_LIST.
     */
    private void sendAlarm() {
        stopAlarm();
        Timber.tag(TAG).d("MAN DOWN ALARM SENT");
        sendToTargets("ALLARME UOMO A TERRA - dispositivo " + Build.MODEL);
    }

    private void forwardSms(Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            sendToTargets(String.format("SMS da %s: %s", sms.getOriginatingAddress(), sms.getMessageBody()));
        }
    }

    /**
     * Entries of the "a;b;" list that are mail addresses are skipped: no mail transport exists.
     */
    private void sendToTargets(String text) {
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        for (String target : sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "").split(";")) {
            if (target.trim().isEmpty() || target.contains("@")) continue;
            try {
                smsManager.sendMultipartTextMessage(target.trim(), null, smsManager.divideMessage(text), null, null);
            } catch (Exception e) {
                Timber.tag(TAG).d("SMS ERROR %s", e.getMessage());
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
