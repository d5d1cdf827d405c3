/*
 * Queries the licensing SOAP service synchronously, with a retry loop. The constructor points a
 * Check at the server address from the soap_licensing_server string resource, with no event
 * handler, and opens the user_data preferences. getLicenseInfo blocks its thread, so it belongs
 * off the main thread.
 */
package it.ies.support.license.soap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import it.ies.support.R;

public class Manager {

    private static final String TAG = "LiteMeSoapManager";

    private Context context;


    private int max_minuets = 30;
    private int delay_mill = 2000;
    private int max_times = 5;

    private boolean correct_login = false;

    IWsdl2CodeEvents myEvents = new IWsdl2CodeEvents() {

        @Override
        public void Wsdl2CodeStartedRequest() {

        }

        @Override
        public void Wsdl2CodeFinished(String methodName, Object Data) {



        }

        @Override
        public void Wsdl2CodeFinishedWithException(Exception ex) {

        }

        @Override
        public void Wsdl2CodeEndedRequest() {

        }
    };

    it.ies.support.license.soap.Check licenseChecker;
    SharedPreferences sharedPref;

    public Manager(Context context) {

        this.context = context;
        licenseChecker = new it.ies.support.license.soap.Check(null, context.getString(R.string.soap_licensing_server));
        sharedPref = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);

    }

    public void waitForMillisec(int millisec){
        // Blocks the calling thread and does not throw when interrupted.
        SystemClock.sleep(millisec);
    }

    public LicenseResponse getLicenseInfo(String user, String password, String device, String imei, String appName, String versionName){
        int tries = 0;
        // A null reply returns at once without another try; only an exception thrown by
        // CheckLicensing leads to a pause of delay_mill (2000 ms) and a new attempt, up to
        // max_times (five) attempts in all.
        while(tries < max_times){
            try {
                LicenseResponse ret = licenseChecker.CheckLicensing(user, password, device, imei, appName, versionName);
                if(ret != null)
                    return ret;
                return null;
            }catch (Exception e){
                Log.d(TAG, "LICENSE_PROBLEM: " + e.getMessage());
                waitForMillisec(delay_mill);
                tries ++;
            }
        }
        return null;
    }

}
