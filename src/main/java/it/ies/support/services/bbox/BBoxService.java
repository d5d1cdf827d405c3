package it.ies.support.services.bbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import com.google.gson.Gson;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

/**
 * Black-box tracker, started by Utils.startBBoxService. It runs only with module
 * Android_GPS_Tracking in the licence stored as pref BBOX_LICENSE.
 */
public class BBoxService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        JsonLicenseResponse license = null;
        try {
            license = new Gson().fromJson(prefs.getString("BBOX_LICENSE", ""), JsonLicenseResponse.class);
        } catch (Exception ignored) {
        }
        if (license == null || !license.IsModuleEnable("Android_GPS_Tracking", false)) {
            Toast.makeText(this, "Tracker avviato senza informazioni di licenza", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
