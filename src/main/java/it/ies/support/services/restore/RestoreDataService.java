package it.ies.support.services.restore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

/**
 * Answers the App Manager's COME_FROM=RECUPERO_DATI: a host app starts it when
 * Utils.getApplicationManagerAsk returns ASKER.RECUPERO_DATI (and declares it in its manifest).
 * Sends the app's data with RestoreUtils, for the licence stored in BBOX_LICENSE, then stops.
 */
public class RestoreDataService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String stored = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE).getString("BBOX_LICENSE", null);
        JsonLicenseResponse license = stored == null ? null : new Gson().fromJson(stored, JsonLicenseResponse.class);
        new RestoreUtils(this, null, null, license).startRestore(() -> stopSelf(startId));
        return START_NOT_STICKY;
    }
}
