package it.ies.support.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import it.ies.support.R;
import it.ies.support.license.soap.Check;
import it.ies.support.license.soap.LicenseResponse;
import it.ies.support.license.soap.Manager;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.Utils;

import timber.log.Timber;

/**
 * Licence client over the SOAP licence server (soap.Manager / soap.Check).
 * doCheck, doNewNameSetting and doUnCheck do network work: call them off the UI thread.
 * doPostInfo and doPostNameInfo only store what was accepted in the prefs R.string.user_data
 * (IES_USER, IES_PASSWORD, IES_DEVICENAME, IES_LICENZA).
 */
public class Checker {

    private static final String TAG = "LICENSE_CHECKER";
    private static final String RELEASE_METHOD = "ReleaseLicensing";

    private final Context context;
    private final SharedPreferences settings;

    public Checker(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    /** Check with the stored credentials; null when none are stored or the server does not answer. */
    public JsonLicenseResponse doCheck() {
        String user = settings.getString("IES_USER", "");
        String pwd = settings.getString("IES_PASSWORD", "");
        // With no stored credentials this returns null without a network call, the same value as
        // an unanswered check.
        if (user.isEmpty() || pwd.isEmpty()) return null;
        return doCheck(user, pwd, null);
    }

    /** Check of user/pwd for this device (device null: the stored device name, else the model). */
    public JsonLicenseResponse doCheck(String user, String pwd, String device) {
        // The device name is the argument, else the stored IES_DEVICENAME, else the device
        // description.
        if (device == null || device.isEmpty()) device = settings.getString("IES_DEVICENAME", "");
        if (device.isEmpty()) device = InfoUtils.getDescription();
        // A stored APP_VERSION takes the place of the installed versionName.
        String version = settings.getString("APP_VERSION", "");
        if (version.isEmpty()) version = Utils.Get_App_Version(context).versionName;
        LicenseResponse answer = new Manager(context).getLicenseInfo(user, pwd, device,
                InfoUtils.getDeviceID(context), context.getPackageName(), version);
        if (answer == null) return null;
        return toJson(answer);
    }

    /** The extraData of an answer, when it is a JSON object, carries the licence's other fields. */
    static JsonLicenseResponse toJson(LicenseResponse answer) {
        JsonLicenseResponse license = null;
        // Only extraData that starts with '{' is parsed. Otherwise, or when it is not valid JSON,
        // the result has just messaggio and expirationDate.
        if (answer.extraData != null && answer.extraData.trim().startsWith("{")) {
            try {
                license = new Gson().fromJson(answer.extraData, JsonLicenseResponse.class);
            } catch (JsonParseException e) {
                Timber.tag(TAG).d("EXTRA DATA NOT JSON: %s", e.getMessage());
            }
        }
        if (license == null) license = new JsonLicenseResponse();
        // The answer's own messaggio and expirationDate override any in extraData.
        license.messaggio = answer.messaggio;
        license.expirationDate = answer.expirationDate;
        return license;
    }

    /** True only for an accepted licence ("OK" in messaggio), which is then stored as IES_LICENZA. */
    public boolean doPostInfo(JsonLicenseResponse response) {
        // "OK" may appear anywhere in messaggio.
        if (response == null || response.messaggio == null || !response.messaggio.contains("OK"))
            return false;
        // The whole response is stored as JSON; IES_DEVICENAME changes only for a non-empty name.
        SharedPreferences.Editor editor = settings.edit().putString("IES_LICENZA", new Gson().toJson(response));
        if (response.devicename != null && !response.devicename.isEmpty())
            editor.putString("IES_DEVICENAME", response.devicename);
        editor.apply();
        return true;
    }

    /** As doPostInfo(response); an accepted licence also stores the credentials. */
    public boolean doPostInfo(JsonLicenseResponse response, String user, String pwd) {
        if (!doPostInfo(response)) return false;
        settings.edit().putString("IES_USER", user).putString("IES_PASSWORD", pwd).apply();
        return true;
    }

    /** A check with the stored credentials that gives this device the new name. */
    public JsonLicenseResponse doNewNameSetting(String name) {
        // Unlike doCheck(), this sends empty stored credentials as they are.
        return doCheck(settings.getString("IES_USER", ""), settings.getString("IES_PASSWORD", ""), name);
    }

    /**
     * Stores the name locally only; the next check sends it as the device name.
     */
    public void doPostNameInfo(String name) {
        settings.edit().putString("IES_DEVICENAME", name).apply();
    }

    /** Releases this device's seat; a refusal or no answer throws. */
    public void doUnCheck(String user, String pwd) throws Exception {
        String ns = new Check().NAMESPACE;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // ksoap2 settings for a .NET service: no xsi:type on the parameters, and .NET-style
        // encoding.
        envelope.implicitTypes = true;
        envelope.dotNet = true;
        SoapObject request = new SoapObject(ns, RELEASE_METHOD);
        request.addProperty("user", user);
        request.addProperty("pwd", pwd);
        String device = settings.getString("IES_DEVICENAME", "");
        request.addProperty("devicedesc", device.isEmpty() ? InfoUtils.getDescription() : device);
        request.addProperty("imei", InfoUtils.getDeviceID(context));
        request.addProperty("appname", context.getPackageName());
        envelope.setOutputSoapObject(request);
        // The SOAP action is the namespace plus the method name, and the timeout is 60000 ms.
        // Network errors from call() propagate.
        new HttpTransportSE(context.getString(R.string.soap_licensing_server), 60000).call(ns + RELEASE_METHOD, envelope);
        // A SoapFault answer is thrown; any other answer counts as released.
        if (envelope.bodyIn instanceof SoapFault) throw (SoapFault) envelope.bodyIn;
    }
}
