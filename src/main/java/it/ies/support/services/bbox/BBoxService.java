package it.ies.support.services.bbox;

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
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import it.ies.support.R;
import it.ies.support.gps.GPSActivity;
import it.ies.support.gps.GPSTracker;
import it.ies.support.gps.bbox.BBoxPacket;
import it.ies.support.gps.bbox.Comunicator;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.InfoUtils;

/**
 * Black-box tracker, started by Utils.startBBoxService. It runs only with module
 * Android_GPS_Tracking in the licence stored as pref BBOX_LICENSE.
 * Each fix is stored in DBBBox; the stored rows are then sent, one BBoxPacket position message
 * each, to the tracker server (host and port: prefs BBOX_SERVER_HOST / BBOX_SERVER_PORT, else
 * R.string.bbox_server_host / bbox_server_port) and removed once written.
 * Activity recognition (ActivityTransitionBroadcastReceiver, re-broadcast as
 * it.ies.ACTIVITY_TRACKER) tells whether the device is in a car or still.
 */
public class BBoxService extends Service implements GPSActivity {

    private static final String TAG = "BBOX_SERVICE";
    public static final String ACTIVITY_TRACKER = "it.ies.ACTIVITY_TRACKER";
    private static final String CHANNEL_ID = "BBOX_SERVICE";
    private static final int NOTIFICATION_ID = 4012;
    /**
     * At most 50 rows go out per send pass; the remainder waits for the pass started by the next
     * fix.
     */
    private static final int SEND_BLOCK = 50;

    private DBBBox dbBBox;
    private GPSTracker gpsTracker;
    private Comunicator comunicator;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private PendingIntent activityIntent;
    private BroadcastReceiver activityReceiver;
    private Location lastLocation;
    /**
     * Volatile because the receiver writes these on the main thread and the sender thread reads
     * them.
     */
    private volatile boolean isMovement;
    private volatile boolean stationary;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        JsonLicenseResponse license = null;
        try {
            // A missing or unparsable licence leaves license null, so the service stops below.
            license = new Gson().fromJson(prefs.getString("BBOX_LICENSE", ""), JsonLicenseResponse.class);
        } catch (Exception ignored) {
        }
        if (license == null || !license.IsModuleEnable("Android_GPS_Tracking", false)) {
            Toast.makeText(this, "Tracker avviato senza informazioni di licenza", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start keeps the tracker already running, so the setup below runs only once. The
        // licence check above still runs on every start and can stop the service.
        if (dbBBox != null) return START_STICKY;

        startInForeground();

        String host = prefs.getString("BBOX_SERVER_HOST", getString(R.string.bbox_server_host));
        // A non-numeric port pref throws NumberFormatException here, before the tracker is set up.
        int port = Integer.parseInt(prefs.getString("BBOX_SERVER_PORT", getString(R.string.bbox_server_port)));
        comunicator = newComunicator(host, port, prefs);
        dbBBox = new DBBBox(this);

        activityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("type", DetectedActivity.UNKNOWN);
                // Any other activity type, walking for example, sets both flags false.
                isMovement = type == DetectedActivity.IN_VEHICLE;
                stationary = type == DetectedActivity.STILL;
                Log.d(TAG, "ACTIVITY " + type + " car " + isMovement + " still " + stationary);
            }
        };
        // From API 33 the receiver is registered not exported, so only broadcasts from inside the
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(activityReceiver, new IntentFilter(ACTIVITY_TRACKER), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(activityReceiver, new IntentFilter(ACTIVITY_TRACKER));
        requestActivityUpdates();

        gpsTracker = new GPSTracker(this, this);
        // rows left unsent by an earlier run
        sendPositions();
        return START_STICKY;
    }

    private Comunicator newComunicator(String host, int port, SharedPreferences prefs) {
        Comunicator c = new Comunicator(host, port);
        String deviceName = prefs.getString("IES_DEVICENAME", "");
        // The device is named by IES_DEVICENAME when set, else by "manufacturer model".
        c.SetImeiDevice(deviceName.isEmpty() ? InfoUtils.getDescription() : deviceName, InfoUtils.getDeviceID(this));
        return c;
    }

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Tracker", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lock_solid)
                .setContentTitle("Tracker attivo")
                .setOngoing(true)
                .build();
        // From API 29 the foreground service declares the location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(NOTIFICATION_ID, notification);
    }

    private void requestActivityUpdates() {
        Intent intent = new Intent(this, ActivityTransitionBroadcastReceiver.class)
                .setAction(ActivityTransitionBroadcastReceiver.INTENT_ACTION);
        // From API 31 a mutability flag is required; mutable lets Play services add the detected
        // activity to the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        activityIntent = PendingIntent.getBroadcast(this, 0, intent, flags);
        try {
            // 30 * 1000 = 30000 ms between activity updates.
            ActivityRecognition.getClient(this).requestActivityUpdates(30 * 1000, activityIntent);
        } catch (Exception e) {
            // no Play services or no ACTIVITY_RECOGNITION permission: positions only
            Log.d(TAG, "NO ACTIVITY RECOGNITION " + e.getMessage());
        }
    }

    @Override
    public void newGpsPosition(Location location) {
        // Each fix is stored before any send, so it is kept while the server is unreachable.
        // lastLocation at this point is still the previous fix.
        dbBBox.insertPosition(location, lastLocation, isMovement, false, stationary);
        lastLocation = location;
        sendPositions();
    }

    private void sendPositions() {
        // The single-thread executor runs passes one after another. A queued pass starts only
        // after the previous one has removed its sent rows, so no row is sent twice by overlapping
        // passes.
        sender.execute(() -> {
            File log = new File(getFilesDir(), "bbox_communication.log");
            for (GPSPosition position : dbBBox.getPositionsList(SEND_BLOCK)) {
                ByteBuffer packet = BBoxPacket.getPositionMessage(position.getLocation(), 0f, isMovement, position.getStatus(), true, 0, 0);
                try {
                    comunicator.SendAMessage(packet, log, false);
                } catch (IOException e) {
                    Log.d(TAG, "TRACKER SERVER NOT REACHED " + e.getMessage());
                    // the rows stay for the next fix; reconnect then
                    comunicator = newComunicator(comunicator.getServerName(), comunicator.getPort(),
                            getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE));
                    // The pass ends at the first failure; that row and the rest stay in DBBBox.
                    return;
                }
                // A row is removed only after its send returned without IOException.
                dbBBox.removeRow(position.getID());
            }
        });
    }

    @Override
    public void OnNewPosition() {
    }

    @Override
    public Location getCurrentLocation() {
        return lastLocation;
    }

    @Override
    public void onDestroy() {
        // Each teardown is guarded because onStartCommand can stop the service before creating
        // these.
        if (gpsTracker != null) gpsTracker.stopUsingGPS();
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        if (activityIntent != null) {
            try {
                ActivityRecognition.getClient(this).removeActivityUpdates(activityIntent);
            } catch (Exception ignored) {
            }
        }
        // GPS is stopped first, so no new fix tries to queue a pass on the shut executor.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
