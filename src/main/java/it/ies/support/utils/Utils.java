/*
 * Static helpers for an Android app: time and duration formatting, battery readings, zip
 * extraction and file copying, a handshake with a companion manager app through intent extras and
 * broadcasts, and license, update, expiration and maintenance checks that show dialogs, plus SQL
 * literal and color formatting. In the license flow, startMainApp runs checkIfAppCanContinue
 * before launching the target activity. ProcessExpirationResponse stores PUBLISH_DATE and APP_NAME
 * in the preferences file named by R.string.user_data, and putBuildVersionInfo later copies them
 * into an intent. The COME_FROM intent extra is state shared by getApplicationManagerAsk and
 * getApplicationActionAsk: each may remove it, so whichever runs first decides what the other
 * sees.
 */
package it.ies.support.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.bbox.BBoxService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Stateless holder of static helpers; the only field is the Timber tag used by its debug logging.
 */
@SuppressWarnings("unused")
public class Utils {

    private static final String TAG = "IES_UTILS";


    //region HASHING

    public static String SHA1_Salted(String password, String salt) {
        // The password is encoded with the platform default charset while the salt is encoded as
        // UTF-8; the hex or other string form is whatever Hash.toSHA1 returns.
        return Hash.toSHA1(password.getBytes(), salt.getBytes(StandardCharsets.UTF_8));
    }

    //endregion

    public static String getNiceTime(long jmillis){
        // Splits milliseconds into clock fields, e.g. 3,725,000 ms gives 5 s, 2 min, 1 h, so
        // "01:02:05"; hours wrap at 24, so 25 hours prints as "01:00:00".
        long second = (jmillis / (1000)) % 60;
        long minutes = (jmillis / (1000*60)) % 60;
        long hours = (jmillis / (1000*60*60)) % 24;

        @SuppressLint("DefaultLocale") String time = String.format("%02d:%02d:%02d", hours, minutes, second);
        return time;
    }

    public static String getNiceHtmlTime(int jmillis){
        // The argument is treated as seconds, not milliseconds: 3725 gives 5 s, 2 min, 1 h and the
        // string "<b>01</b>h <b>02</b>m <b>05</b>s"; hours wrap at 24.
        int second = (int) (jmillis) % 60;
        int minutes = (int) ( jmillis / (60)) % 60;
        int hours = (int) ( jmillis / (60*60)) % 24;

        @SuppressLint("DefaultLocale") String time = String.format("<b>%02d</b>h <b>%02d</b>m <b>%02d</b>s", hours, minutes, second);
        return time;
    }

    public static String getShortNiceTime(long jmillis){
        // Seconds are dropped and hours wrap at 24, e.g. 3,725,000 ms becomes "01h02m".
        long minutes = (jmillis / (1000*60)) % 60;
        long hours = (jmillis / (1000*60*60)) % 24;

        @SuppressLint("DefaultLocale") String time = String.format("%02dh%02dm", hours, minutes);
        return time;
    }

    //region SHARED UTILITY

    public static float getBatteryLevel(Context contextx) {
        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent without subscribing; null means no such broadcast is available.
        Intent batteryIntent = contextx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent == null) {
            return 0.0f;
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Gives a fraction rather than a percentage, e.g. level 45 on scale 100 returns 0.45.
        return ((float)level / (float)scale);
    }

    public static int Get_Livello_Batteria(Context contextx){
        Intent batteryIntent = contextx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent == null) {
            return 0;
        }

        // Returns the raw level extra, so the value is on the device's own scale, or -1 when the
        // extra is missing.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        try(ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // Canonical paths resolve ".." and links, so the containment check below compares real
            // locations.
            String targetPath = targetDirectory.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/xy" from passing the prefix
            // test for "/data/x".
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                String filePath = file.getCanonicalPath();
                // An entry such as "../y" resolves outside the target and aborts the whole
                // extraction with an IOException; files already written by earlier entries stay on
                // disk.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPrefix)) {
                    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                }
                // Directory entries create themselves; file entries need their parent, so nested
                // files work even when the archive lists no directory entry.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (dir == null) {
                    throw new FileNotFoundException("Failed to create variabile directory: " );
                }

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }

                if (ze.isDirectory()) {
                    continue;
                }

                // Existing files with the same path are overwritten; reading stops at the end of
                // the current entry, not the whole archive.
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /**
     * Both streams are closed only after a successful copy; any exception is printed and
     * swallowed, so callers cannot tell a failed or partial copy from success.
     */
    public static void copyInputStreamToFile( InputStream in, File file ) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins entry names with a trailing ";" after each one, e.g. "a.txt;b.txt;"; an empty
     * directory gives "". Order is whatever File.list returns.
     */
    public static String getFilesNames(String path){
        File directory = new File(path);
        StringBuilder returnObject = new StringBuilder();
        String[] files = directory.list();
        for (String file : files) {
            returnObject.append(file);
            returnObject.append(";");
        }

        return returnObject.toString();
    }

    public static List<String> FileToStringList(String filename) throws IOException{
        FileInputStream fis = new FileInputStream (filename);
        // Decodes with the platform default charset; each returned line has its terminator
        // removed.
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);

        List<String> list = new ArrayList<>();
        String line = "";
        do {
            line = bufferedReader.readLine();
            if(line != null) {
                list.add(line);
            }
        } while(line != null);

        return list;
    }

    public static void startBBoxService(Context context, JsonLicenseResponse response) {

        // From API 29 on, without background location permission the method returns silently and
        // starts nothing.
        if(Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions Required
            return;
        }

        // The service starts only when the response exists and the "Android_GPS_Tracking" module
        // flag is set; false is the default when the module is absent.
        if(response != null && response.IsModuleEnable("Android_GPS_Tracking", false)) {
            Intent servIntent = new Intent(context, BBoxService.class);
            context.startService(servIntent);
        }

    }

    //endregion

    //region MODULE CALLS

    public static boolean hasApplicationManagerInfo(Activity activity) {
        final Bundle extras = activity.getIntent().getExtras();
        // True only when the launching intent carries a COME_FROM string extra.
        return extras != null && extras.getString("COME_FROM") != null;
    }

    public static void prompotInstallIesDroid(Activity activity, IesThemeInfo themeInfo) {
        // The dialog offers a single install button and cannot be dismissed by back or an outside
        // tap; the divider styling is applied to the dialog after it is shown.
        AlertDialog alertDialog = new AlertDialog.Builder(activity , themeInfo.getDialogTheme())
                .setTitle("I&S Account Manager non presente")
                .setMessage("E' necessario installare l'applicazione I&S App Manager prima di continuare")
                .setPositiveButton("Installa", (dialog, which) -> {
                    try {
                        // The store scheme is tried first; if no app handles it, the web listing
                        // for the same package is opened instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ies.droid")));
                    }
                    catch(ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.ies.droid")));
                    }
                })
                .show();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        themeInfo.getDialogDivider(alertDialog, activity);
    }

    public static boolean hasIesDroidInstalled(Activity activity) {
        boolean isIesDroidInstalled = false;
        try
        {
            // A successful lookup of the package means it is installed.
            activity.getPackageManager().getPackageInfo("it.ies.droid", 0);
            isIesDroidInstalled = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            // From API 30 on, a failed lookup still counts as installed, so on those devices this
            // method returns true.
            if(Build.VERSION.SDK_INT >= 30) {
                isIesDroidInstalled = true;
            }
        }

        return isIesDroidInstalled;
    }

    public static int getApplicationManagerAsk(Activity activity) {

        // Returns 0 for no request, 1 for RECUPERO_DATI, 2 for LICENZA_INFO, 3 for UNINSTALL and 4
        // for any value containing "ACTION_"; unknown values also give 0.
        if(!hasApplicationManagerInfo(activity)) {
            // I am not joined with Manager
            return 0;
        }

        final Bundle extras = activity.getIntent().getExtras();
        if(extras == null) {
            return 0;
        }

        final String comeFrom = extras.getString("COME_FROM");
        // The extra is consumed before it is examined, so a second call, or a later
        // getApplicationActionAsk, finds nothing; read the action first if both are needed.
        activity.getIntent().removeExtra("COME_FROM");

        if(comeFrom == null) {
            return 0;
        }

        // Checked before the switch, so a value like "ACTION_UNINSTALL" maps to 4, not 3.
        if(comeFrom.contains("ACTION_")) {
            return 4;
        }

        switch (comeFrom) {
            case "RECUPERO_DATI":
                return 1;
            case "LICENZA_INFO":
                return 2;
            case "UNINSTALL":
                return 3;
        }

        return 0;
    }

    public static String getApplicationActionAsk(Activity activity) {

        if(!hasApplicationManagerInfo(activity)) { return ""; }

        final Bundle extras = activity.getIntent().getExtras();
        if(extras == null) {
            return "ASKER.NONE";
        }

        final String comeFrom = extras.getString("COME_FROM");

        // Unlike getApplicationManagerAsk, the extra is left in place when it is not an action, so
        // a later call to that method can still read it.
        if(comeFrom == null || !comeFrom.contains("ACTION_")) {
            return "";
        }

        activity.getIntent().removeExtra("COME_FROM");
        Timber.tag(Utils.TAG).d("ACtION " + comeFrom);

        // Returns the text after the first "ACTION_", e.g. "ACTION_SVUOTAMENTO" gives
        // "SVUOTAMENTO".
        return comeFrom.split("ACTION_")[1];
    }

    public static void sendApplicationManagerLicense(Activity activity) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);
        // The broadcast carries null when no license has been stored under this key.
        String bboxLicense = settings.getString("BBOX_LICENSE", null);

        // Chiamata a IesDroid per comunicare la licenza BBOX
        Intent returnIntent = new Intent();
        returnIntent.setAction("it.ies.droid.LICENSE_INFO");
        returnIntent.putExtra("LICENSE", bboxLicense);
        returnIntent.putExtra("FROM",  activity.getApplicationInfo().packageName);
        activity.sendBroadcast(returnIntent);
        // The activity finishes right after broadcasting, so the reply is the last thing it does.
        activity.finish();

    }

    public static boolean checkIfAppCanContinue(Context context ,JsonLicenseResponse response, IesThemeInfo themeInfo, SharedPreferences settings ) {

        // A missing response is treated as permission to continue.
        if(response == null) {
            return true;
        }

        // A required update shows a dialog that cannot be cancelled, whose button opens the store
        // page for this app's own package.
        if(response.UpdateRequired) {
            AlertDialog alertDialog = new AlertDialog.Builder(context, themeInfo.getDialogTheme())
                    .setTitle("Aggiornamento Obbligatorio")
                    .setMessage("La versione che stai utilizzando non è più supportata. E' richiesto l'aggiornamento ad una nuova versione.")
                    .setPositiveButton("Scarica aggiornamento", (dialog, which) -> {
                        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    })
                    .show();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            themeInfo.getDialogDivider(alertDialog, context);

            // Stored credentials and license are blanked immediately, before the user taps
            // anything, so the next start has to log in again.
            settings.edit()
                    .putString("IES_USER", "")
                    .putString("IES_PASSWORD", "")
                    .putString("IES_DEVICENAME", "")
                    .putString("IES_LICENZA", "")
                    .apply();

            return false;
        }
        else if(response.UpdateAvailable) {
            // An optional update only shows a toast and still lets the app continue.
            IesToast.ShowIesToast(context,"\n\nÈ disponibile una nuova versione dell'applicazione sullo store \n\n", 0).show();
        }

        return true;
    }

    public static void startMainApp(Activity activity, JsonLicenseResponse response, IesThemeInfo themeInfo, int callback, Class intent, String fastAction) {

        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);

        // Nothing is launched when an update is required; the result arrives in the caller's
        // onActivityResult under the given request code.
        if(checkIfAppCanContinue(activity, response, themeInfo, settings)) {
            Intent service = new Intent(activity, intent);
            service.putExtra("LICENSE_INFO", response);
            // The fast action extra is added only for a non-null, non-empty value.
            if(fastAction != null && !fastAction.equals("")) {
                service.putExtra("FAST_ACTION", fastAction);
            }

            activity.startActivityForResult(service, callback);
        }
    }

    //endregion

    //region LAYOUT UTILITY

    public static Common.Info_App Get_App_Version(Context context){

        Common.Info_App returnObj = new Common.Info_App();

        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            // Cuts a development suffix and everything after it, e.g. "2.3.1-dev5" becomes
            // "2.3.1".
            if(version.contains("-dev")) {
                version = version.substring(0, version.indexOf("-dev"));
            }

            int verCode = pInfo.versionCode;
            String appName = pInfo.packageName;

            returnObj.packageName = appName;
            returnObj.versionName = version;
            returnObj.versionCode = verCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, fixed placeholder values are returned
            // instead of throwing.
            returnObj.packageName = "it.ies.droid";
            returnObj.versionName = "1.0";
            returnObj.versionCode = 0;
        }

        return returnObj;
    }

    public static void putBuildVersionInfo(Activity activity, Intent i) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);
        // Each extra is copied only when ProcessExpirationResponse has stored a non-empty value;
        // the version extras are always added, with the build number as a string.
        if (!settings.getString("PUBLISH_DATE", "").equals("")) {
            i.putExtra("PUBLISH_DATE", settings.getString("PUBLISH_DATE", ""));
        }

        if (!settings.getString("APP_NAME", "").equals("")) {
            i.putExtra("APP_NAME", settings.getString("APP_NAME", ""));
        }

        Common.Info_App info = Utils.Get_App_Version(activity);
        i.putExtra("APP_VERSION", info.versionName);
        i.putExtra("BUILD_VERSION", Integer.toString(info.versionCode));
    }

    public static void showAFragment(AppCompatActivity parent, Fragment fragment, String tag) {

        // Replaces whatever is in R.id.container and records the change on the back stack so Back
        // restores the previous fragment; committing with state loss allowed avoids an exception
        // after state is saved, but the change can be lost if the activity is recreated.
        parent.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    /**
     * The switch throws NullPointerException on a null model; unknown models get an empty array.
     */
    public static JsonArray getAvailableKeys(String deviceModel) {
        JsonParser parser = new JsonParser();
        JsonElement element;
        // Each call parses a new array, so callers may modify the result without affecting later
        // calls.
        switch (deviceModel) {
            case "ax6737_65_n":
                element = parser.parse("[\n" +
                        "    {\"key\":103,\"description\":\"Tasto funzione F1\"},\n" +
                        "    {\"key\":103,\"description\":\"Tasto funzione F2\"},\n" +
                        "    {\"key\":103,\"description\":\"Tasto inferiore laterale sinistro\"},\n" +
                        "    {\"key\":103,\"description\":\"Tasto superiore laterale sinistro\"},\n" +
                        "    {\"key\":103,\"description\":\"Tasto superiore laterale destro\"}\n" +
                        "    ]");
                break;
            case "C71":
                element = parser.parse("[\n" +
                        "    {\"key\":139,\"description\":\"Tasto arancione Scan\"}\n" +
                        "    ]");
                break;
            default:
                element = parser.parse("[]");
        }

        return (JsonArray) element;
    }

    /**
     * Returns a fixed list of actions, each an object with "app", "description" and "key" fields,
     * freshly parsed on every call.
     */
    public static JsonArray getAppActions() {
        JsonParser parser = new JsonParser();
        return (JsonArray) parser.parse("[\n    " +
                "{\"app\":\"it.ies.icopalm\",\"description\":\"Svuotamento semplice (UHF)\",\"key\":\"SVUOTAMENTO_SEMPLICE_UHF\"},\n    " +
                "{\"app\":\"it.ies.icocerd\",\"description\":\"Identifica Barcode\",\"key\":\"IDENTIFICA_BARCODE\"},\n    " +
                "{\"app\":\"it.ies.icopalm\",\"description\":\"Svuotamento con anomalia (UHF)\",\"key\":\"SVUOTAMENTO_ANOMALIA_UHF\"},\n    " +
                "{\"app\":\"it.ies.icopalm\",\"description\":\"Svuotamento semplice (Barcode)\",\"key\":\"SVUOTAMENTO_SEMPLICE_BARCODE\"},\n    " +
                "{\"app\":\"it.ies.icocerd\",\"description\":\"Identifica Barcode\",\"key\":\"IDENTIFICA_BARCODE\"},\n    " +
                "{\"app\":\"it.ies.icopalm\",\"description\":\"Svuotamento con anomalia (Barcode)\",\"key\":\"SVUOTAMENTO_ANOMALIA_BARCODE\"}\n    ]");
    }

    /**
     * The activity must be a LicenseCheckerActivity, because every path casts it to call
     * processPostExpiredInfo, either directly or from an alert's OK button.
     */
    public static boolean ProcessExpirationResponse(Activity currentActivity, JsonLicenseResponse jresponse) {

        // A response without an expiration date is reported as expired to the activity, yet this
        // method returns false.
        if (jresponse != null && jresponse.expirationDate == null) {
            ((LicenseCheckerActivity) currentActivity).processPostExpiredInfo(true, jresponse);
            return false;
        }

        if (jresponse != null && jresponse.release != null && jresponse.release.ReleaseDate != null) {
            SharedPreferences settings = currentActivity.getSharedPreferences(currentActivity.getString(R.string.user_data), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Only the first ten characters of the release date are kept; the string must be at
            // least that long or substring throws.
            editor.putString("PUBLISH_DATE", jresponse.release.ReleaseDate.substring(0, 10)).apply();
            editor.apply();
        }

        if (jresponse != null && jresponse.application_name != null) {
            SharedPreferences settings = currentActivity.getSharedPreferences(currentActivity.getString(R.string.user_data), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("APP_NAME", jresponse.application_name).apply();
            editor.apply();
        }

        boolean expired = true;

        Date currDate = new Date();
        // Defaults to now, so a null response or an empty expiration string yields a gap of 0 days
        // and is handled as expired.
        Date expDate = currDate;

        if (jresponse == null) {
            jresponse = new JsonLicenseResponse();
        } else if (jresponse.expirationDate != null && jresponse.expirationDate.length() > 0) {
            expDate = Common.DateFromString(jresponse.expirationDate);
        }

        long diffTime = expDate.getTime() - currDate.getTime();
        // toDays truncates toward zero, e.g. 36 hours left gives 1 day, while 20 hours left or 20
        // hours overdue both give 0.
        long diffDays = TimeUnit.MILLISECONDS.toDays(diffTime);

         // Within 30 days, or past, the license alert is shown; otherwise, if a release expiration
         // is set and is under 15 days away, the release alert is shown, else the activity
         // continues with expired set to false.
         if (diffDays <= 30) {
             ShowExpirationAlert(currentActivity, diffDays, jresponse);
         } else if (jresponse.releaseExpirationDate != null && jresponse.releaseExpirationDate.length() > 0) {

             Date releaseExpDate = Common.DateFromString(jresponse.releaseExpirationDate);

             diffTime = releaseExpDate.getTime() - currDate.getTime();
             diffDays = TimeUnit.MILLISECONDS.toDays(diffTime);
             if (diffDays < 15) {
                 Show_Release_ExpirationAlert(currentActivity, diffDays, jresponse);
             } else {
                 ((LicenseCheckerActivity) currentActivity).processPostExpiredInfo(false, jresponse);
             }
         } else {
             ((LicenseCheckerActivity) currentActivity).processPostExpiredInfo(false, jresponse);
         }
        // diffDays here is the release gap when the release branch ran, otherwise the license gap;
        // any value of 0 or less returns true.
        if (diffDays > 0) {
            expired = false;
        }

        return expired;
    }

    private static void Show_Release_ExpirationAlert(final Activity currentActivity, long diffDays, JsonLicenseResponse license) {

        // The OK button always continues with expired set to false, whatever the remaining days.
        String message = String.format("La versione di questo applicativo scadrà tra %s gg. Ricordati di aggiornare entro questa data", diffDays);

        new AlertDialog.Builder(currentActivity)
                .setTitle("Scadenza licenza")
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> ((LicenseCheckerActivity) currentActivity).processPostExpiredInfo(false, license)).create().show();
    }

    private static void ShowExpirationAlert(final Activity currentActivity, long diffDays, JsonLicenseResponse license) {

        String message = String.format("La licenza scade tra %s gg contattare il supporto di I&S per la verifica.", diffDays);

        // At 0 or fewer days the message says the license has expired and OK reports expired as
        // true to the activity.
        if (diffDays <= 0) {
            message = "La licenza é scaduta contattare il supporto di I&S per la verifica.";
        }

        new AlertDialog.Builder(currentActivity)
                .setTitle("Scadenza licenza")
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> ((LicenseCheckerActivity) currentActivity).processPostExpiredInfo(diffDays <= 0, license)).create().show();
    }

    public static boolean checkIfNotInMaintanceMode(JsonLicenseResponse response) {

        // Only the first NextMaintenance entry is checked; with no response or no entries the app
        // may proceed.
        if(response == null) { return true; }

        JsonLicenseResponse.MaintenanceInfo nextMaintenance;
        if(response.NextMaintenance == null || response.NextMaintenance.size() <= 0) { return true; }
        nextMaintenance = response.NextMaintenance.get(0);

        try {

            Calendar cbStart = Calendar.getInstance();
            cbStart.setTime(Common.Date_Hour_FromString(nextMaintenance.Start));
            Date start = cbStart.getTime();

            Calendar cbEnd = Calendar.getInstance();
            cbEnd.setTime(Common.Date_Hour_FromString(nextMaintenance.End));
            Date end = cbEnd.getTime();

            Date now = Calendar.getInstance().getTime();
            // Both bounds are exclusive: exactly at start or end still counts as outside the
            // maintenance window.
            if(now.after(start) && now.before(end)) {
                return false;
            }
            else {
                return true;
            }


        } catch (Exception e) {
            // A date that fails to parse is logged and treated as no maintenance.
            Timber.tag(Utils.TAG).d( "ERRORE DATE PARSING");
        }

        return true;
    }

    public static void checkMaintenance(Activity activity ,JsonLicenseResponse response, IesThemeInfo themeInfo) {

        JsonLicenseResponse.MaintenanceInfo nextMaintenance;
        // Unlike checkIfNotInMaintanceMode, there is no null check on the response itself.
        if(response.NextMaintenance == null || response.NextMaintenance.size() <= 0) { return; }
        nextMaintenance = response.NextMaintenance.get(0);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.manutenzione_dialog, null);

        TextView textFrom = (TextView) dialogView.findViewById(R.id.textFrom);
        TextView textTo = (TextView) dialogView.findViewById(R.id.textTo);

        try {

            Calendar cbStart = Calendar.getInstance();
            cbStart.setTime(Common.Date_Hour_FromString(nextMaintenance.Start));
            // Formats times in Italian, e.g. hour, minute, weekday, day, month name and year, for
            // the two labels.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm (EEE dd MMMM yyyy)", Locale.ITALIAN);
            Date start = cbStart.getTime();
            textFrom.setText(sdf.format(start));

            Calendar cbEnd = Calendar.getInstance();
            cbEnd.setTime(Common.Date_Hour_FromString(nextMaintenance.End));
            Date end = cbEnd.getTime();
            textTo.setText(sdf.format(end));

            Date now = Calendar.getInstance().getTime();
            // Outside the window the method returns without any dialog; the labels are filled but
            // never shown.
            if(!now.after(start) || !now.before(end)) {
                return;
            }

        } catch (Exception e) {
            // If parsing fails the method falls through and still shows the dialog, possibly with
            // empty labels.
            Timber.tag(Utils.TAG).d( "ERRORE DATE PARSING");
        }

        // The only button dismisses the dialog; the divider styling is applied after show.
        AlertDialog alertDialog = new AlertDialog.Builder(activity, themeInfo.getDialogTheme())
                .setTitle("Manutenzione Pianificata")
                .setView(dialogView)
                .setPositiveButton("Chiudi avviso", null)
                .create();

        alertDialog.show();
        themeInfo.getDialogDivider(alertDialog, activity);
    }

    public static void drawOuterCircle(Context context, TextView view, int color, int circleBgDimension, boolean fitToView) {

        // Measuring with 0,0 means unspecified size, so the view lays out its text before the
        // bounds are read.
        view.measure(0,0);
        Rect bounds = new Rect();
        Paint textPaint = view.getPaint();
        textPaint.getTextBounds(view.getText().toString(),0,view.getText().length(),bounds);

        int height = bounds.height();
        // The circle's diameter is the larger of the text height and the requested size, e.g. text
        // 30 px high with 48 requested gives a 48 px bitmap.
        int bgDimension = height >= circleBgDimension ? height : circleBgDimension;
        Bitmap bitmap = Bitmap.createBitmap(bgDimension, bgDimension, Bitmap.Config.ARGB_8888);

        Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(mutableBitmap);

        Paint mPaint = new Paint();

        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        view.setTextColor(Color.WHITE);
        if(fitToView) {
            // With fitToView the text size becomes 80% of the diameter in pixels, e.g. 48 gives
            // 38.4 px.
            float textScaleFactor = (float)((double)bgDimension * 0.8);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScaleFactor);
        }
        view.setGravity(Gravity.CENTER);

        // Center and radius use integer division, so a 49 px bitmap gets center 24 and radius 24.
        canvas.drawCircle(bgDimension/2, bgDimension/2, bgDimension/2, mPaint);

        view.setBackground(new BitmapDrawable(context.getResources(), mutableBitmap));

    }

    /**
     * Builds an SQL literal: a missing field, empty string or any-case "null" gives unquoted NULL;
     * otherwise the value is single-quoted with inner quotes doubled, e.g. O'Brien becomes
     * 'O''Brien'.
     */
    public static String getValueOrNull(JSONObject jObj, String field) {
        try {
            if(!jObj.has(field)) { return "NULL"; }
            // getString turns numbers and booleans into text, so 5 becomes '5'; a JSON null reads
            // as "null" and so becomes NULL.
            String value = jObj.getString(field);

            if(value.equals("") || value.equalsIgnoreCase("null")) { return "NULL"; }
            value = "'" + value.replace("'", "''") + "'";

            return value;
        }
        catch (Exception ex) {
            return "NULL";
        }
    }

    public static String getValueOrNullString(String value) {
        try {

            // Same rules as getValueOrNull, applied to a plain string; null also gives NULL.
            if(value == null || value.equals("") || value.equalsIgnoreCase("null")) {
                return "NULL";
            } else {
                return "'" + value.replace("'", "''") + "'";
            }

        }  catch (Exception ex) {
            return "NULL";
        }
    }

    public static String getHexColor(int color) {
        // Masking drops the alpha byte, e.g. 0xFF336699 gives "#336699" and opaque red gives
        // "#FF0000".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String Calcola_Durata(Date start, Date end){
        String result;

        long startTime = start.getTime();
        long endTime = end.getTime();

        long diff = endTime - startTime;
        // Each smaller unit is taken from what remains after the larger ones, e.g. 1 day 2 h 5 min
        // 9 s gives days 1, hours 2, minutes 5, seconds 9.
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        long hours = TimeUnit.MILLISECONDS.toHours(diff - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        // Days shown as "1g 02h 05m"; under a day but at least an hour as "03h 04m"; under an hour
        // as "04m 07s". If end is before start the parts come out negative.
        if (days > 0){
            result = String.format("%dg %02dh %02dm",days, hours, minutes);
        } else if (hours >= 1){
            result = String.format("%02dh %02dm", hours, minutes);
        } else {
            result = String.format("%02dm %02ds", minutes, seconds);
        }

        return result;
    }

    //endregion

}
