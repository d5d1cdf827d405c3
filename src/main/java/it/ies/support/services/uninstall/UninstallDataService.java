/*
 * Runs an uninstall as a foreground service. On creation it posts an ongoing notification, loads
 * the stored license JSON into a RestoreUtils helper and lets the subclass set itself up. On every
 * start command it revokes the license on a background thread, blanks the stored credentials,
 * deletes database files from the app's external files directory and then hands over to the
 * subclass's uninstall step. The subclass reports completion through doneUninstallCreation, which
 * broadcasts a status intent. The preferences handle is opened in onCreate and must exist before
 * any start command runs the cleanup.
 */
package it.ies.support.services.uninstall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import it.ies.support.R;
import it.ies.support.gps.bbox.Comunicator;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.restore.RestoreUtils;

import java.io.File;

import org.acra.ACRA;

public abstract class UninstallDataService extends Service {

    private static int FOREGROUND_ID = 5338;
    private static int NOTIFY_ID = 5731;
    /**
     * Holds the service itself so the delayed lambda in selfDestruct has a Context for its toast.
     */
    private final UninstallDataService mContext;
    /**
     * Parsed from the BBOX_LICENSE preference in onCreate and open to subclasses; null when that
     * preference is absent, since Gson returns null for a null string.
     */
    protected JsonLicenseResponse licenseResponse;
    protected RestoreUtils restoreUtils;
    private String mDescription;
    private String mImei, servicePort, serviceIp;
    private float totalDistance;
    private boolean firstTimeGPSOff,isACar,gpsOff, realodComunicator;
    private SharedPreferences sharedPref;
    private long startTime, startOff;
    private Thread currentThread;
    private Intent batteryStatus;
    private JsonLicenseResponse license;
    private Criteria criteria;
    private boolean isInPause;
    private Location latestPosition,lastSentPosition, prevPosition;
    private static final String AUTHORITY = "ies.services.restore.provider";
    private static final String TAG = "UNINSTALL_SERVICE";
    private Comunicator comunicator;
    private Notification notification;

    public UninstallDataService() {

        Log.d(TAG,"SERVICE_INIT");
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; the service is driven only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {

        // From Android O a notification must name an existing channel, so the channel is created
        // first; both branches end in startForeground with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startNotificationChannel();

        } else {

            notification = buildForegroundNotification();
            startForeground(NOTIFY_ID, notification);
        }

        // The cleanup later reads and writes this same preferences file, so this must run before
        // onStartCommand.
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        String bbox_license = sharedPref.getString("BBOX_LICENSE", null);
        licenseResponse = new Gson().fromJson(bbox_license, JsonLicenseResponse.class);
        restoreUtils = new RestoreUtils(this, null, null, licenseResponse);
        // Subclass hook, called only after the license and the restore helper are set, so an
        // implementation may use both.
        initService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        Log.d(TAG,"START_COMMAND "+ startId);

        // Runs the whole cleanup and the subclass's uninstall step synchronously on the calling
        // thread; only the license revocation gets its own thread.
        boolean ok =  initData();
        getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        if(!ok){

            Log.d(TAG,"NO_INTENT");
            Exception e = new Exception("NO_INTENT");
            ACRA.getErrorReporter().handleSilentException(e);

            selfDestruct();
            return START_NOT_STICKY;
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and repeats the cleanup.
        return START_STICKY;
    }

    private void selfDestruct(){

        // A Handler built without a Looper binds to the current thread's looper; start commands
        // arrive on the main thread, so the toast and stopSelf run there one second later.
        Handler handler = new Handler();

        handler.postDelayed(() -> {

            Toast.makeText(mContext,"Tracker avviato senza informazioni di licenza", Toast.LENGTH_LONG).show();
            this.stopSelf();

        }, 1000);
    }

    private boolean initData() {

        boolean valid = true;
        cleanAndDeleteAll();
        startUninstall();

        return valid;
    }

    private void cleanAndDeleteAll(){

        // Order matters: revokeLicense reads the user and password into locals before starting its
        // thread, so blanking them on the next line does not affect the request.
        revokeLicense();
        // Values are overwritten with empty strings rather than removed, and apply writes them
        // asynchronously.
        sharedPref.edit().putString("IES_USER","").putString("IES_PASSWORD","").putString("IES_DEVICENAME","").putString("IES_LICENZA","").apply();
        eraseAllDBS();
    }

    public void eraseAllDBS() {

        // Only the top level of this directory is scanned; subfolders are not entered.
        File externalFilesDirectory = getExternalFilesDir(null);
        File directory = new File(externalFilesDirectory.getAbsolutePath());
        File[] files = directory.listFiles();

        Log.d("Files", "Size: " + files.length);

        for (File file : files) {

            Log.d("Files", "FileName:" + file.getName());
            String fn = file.getName();
            // Matches ".db" anywhere in the name, so a file such as data.db-journal is deleted as
            // well as data.db; the result of delete is not checked.
            if (fn.contains(".db")) {
                Log.d(TAG,"Deleteing "+fn);
                File thisfile = new File(directory, fn);
                thisfile.delete();
            }
        }
    }

    private void revokeLicense() {

        String user = sharedPref.getString("IES_USER", "");
        String pass = sharedPref.getString("IES_PASSWORD", "");
        Checker checker = new Checker(this);

        // The network call runs on a new thread so the caller is not blocked; any exception is
        // logged and dropped, and the cleanup goes on whether or not revocation succeeds.
        new Thread(()->{

            try {

                checker.doUnCheck(user,pass);

            } catch (Exception e) {

                Log.d(TAG,"UNCHEK ERRROR "+e.getMessage());
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Sends an implicit broadcast carrying the status and this app's package name, so receivers
     * can tell which app reported.
     */
    private void sendBroadCast(String status) {

        Intent intent = new Intent();
        intent.setAction("it.ies.droid.UNINSTALL_INFO");
        intent.putExtra("STATUS", status);
        intent.putExtra("FROM", getApplicationInfo().packageName);
        sendBroadcast(intent);
    }

    /**
     * initService runs once at the end of onCreate. startUninstall runs on each start command
     * after the license, credentials and database files have been cleared. An implementation
     * signals completion by calling doneUninstallCreation.
     */
    public abstract void initService();
    public abstract void startUninstall();


    /**
     * The channel id given to the builder is the same constant used when the channel is created;
     * before Android O the id is ignored.
     */
    private Notification buildForegroundNotification() {

        final PackageManager pm = getApplicationContext().getPackageManager();
        final String applicationName = (String) pm.getApplicationLabel(getApplicationInfo());

        return (new NotificationCompat.Builder(this, AUTHORITY)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_menu_allineamento_dati)
                .setContentTitle(applicationName)
                .setContentText("Disinstallazione in corso...")
                .setShowWhen(false)
                .setColor(this.getResources().getColor(R.color.IesDarkGreen))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE))
                .build();
    }


    private void startNotificationChannel() {

        // IMPORTANCE_MIN keeps the channel silent and low in the shade; creating a channel that
        // already exists does not fail, so repeated service creation is allowed.
        NotificationChannel notificationChannel = new NotificationChannel(AUTHORITY, "IES Disintallazione App Service", NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        notification = buildForegroundNotification();
        startForeground(NOTIFY_ID, notification);
    }


    /**
     * Protected and not called in this class; a subclass ends its uninstall step by calling it,
     * which broadcasts DONE_UNINSTALL.
     */
    protected void doneUninstallCreation(){

        Log.d(TAG,"DONE UNINSTALL PROCEDURE");
        sendBroadCast("DONE_UNINSTALL");
    }
}
