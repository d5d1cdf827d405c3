/*
 * Driver for one device model, chosen when the device description matches a fixed string.
 * initDevice only logs, and the two power getters read percentages from private shared
 * preferences.
 */
package it.ies.droid.hardware;

import android.content.Context;
import android.content.SharedPreferences;

import it.ies.droid.R;
import it.ies.support.utils.InfoUtils;

import timber.log.Timber;

public class A7310 implements UHFReader, BarcodeReader, HardwareDevice {

    private static final String TAG = "A7310_DRIVER";
    private final SharedPreferences sharedPref;

    public A7310(Context ctx){
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    public static boolean isActive(){
        // The match ignores case, so any capitalisation of the description selects this driver.
        return InfoUtils.getDescription().equalsIgnoreCase("alps h901");
    }

    @Override
    public void initDevice(OnNewBarcodeResponse listener, OnNewUHFResponse UHFListener) {
        Timber.tag(TAG).d("INIT A7310");
    }

    @Override
    public void readBarcode() {
        //TODO: UNIMPLEMENTED
    }

    @Override
    public int GetDefaultUHFPower() {
        // Falls back to 100 when the key has never been stored. The key names are the same as in
        // the other drivers.
        return sharedPref.getInt("UHF_MAX_POWER", 100);
    }

    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER", 100);
    }
}
