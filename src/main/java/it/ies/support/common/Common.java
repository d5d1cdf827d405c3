/*
 * Static helpers grouped in one class: connection status, RSSI checks and a DNS/TCP ping; device
 * model detection from InfoUtils.getDescription; permission prompts; reading and writing values in
 * the "user_data" preferences; SQLite schema checks, batched statements and SQL literals; date
 * parsing and formatting in fixed patterns; and hex, ASCII and masking conversions. Some methods
 * call others here, such as ping → isNetworkAvailable → isNetworkAvailableSimple → Is_C71,
 * Get_Nome_File → TimeStamp_Stringa and Remove_Non_ASCII, and Elaboratag → InvertiNibble. Most
 * date parsers return the current time instead of null when parsing fails. The only shared
 * in-memory state is the public compass field at the end.
 */
package it.ies.support.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.ies.support.R;
import it.ies.support.license.Hardware;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import timber.log.Timber;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every member is static, so the class is used without instances. Values that persist go through
 * the preferences file whose name comes from the user_data string resource.
 */
public class Common {

    /**
     * Stato_Connessione and isNetworkAvailableSimple treat a null result as "no network device".
     */
    static public ConnectivityManager getConnectivityManager(Context ctx) {
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Builds a status sentence by checking cases in this order: no connectivity service, no active
     * network, active WiFi, mobile with ACCESS_COARSE_LOCATION granted, and mobile without it.
     * Texts mix literal Italian strings with string resources.
     */
    static public String Stato_Connessione(Context ctx) {

        ConnectivityManager cm = getConnectivityManager(ctx);

        if (cm == null)
            return "Nessun device di rete connesso";

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return "Rete mobile e WiFi spenti o non connessi";

        // If the active network is WiFi but WiFi is reported disabled, no inner return runs and
        // control falls to the generic message at the end.
        if (activeNetwork.getType() == TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                return String.format("%s %s", ctx.getString(R.string.Connesso_WiFi), ctx.getString(R.string.Ma_Problemi));
            if (wifiManager.isWifiEnabled()) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    // The RSSI is in dBm and is usually negative, for example -60. It is inserted
                    // as-is after "Potenza".
                    int rssi = connectionInfo.getRssi();
                    return String.format("%s / Potenza %s", ctx.getString(R.string.Connesso_WiFi), rssi);
                } else
                    return String.format("%s %s", ctx.getString(R.string.Connesso_WiFi), ctx.getString(R.string.Potenza_Non_Disponibile));
            }
        } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Connessione metered (p.e. mobile) ma con possibilità di ottenere la potenza del segnale
            TelephonyManager teleco = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleco != null) {
                // level starts at 0 and each loop pass overwrites it, so the text reports the
                // strength of the last cell in the list. An empty list reports 0.
                int level = 0;
                try {
                    // Itera per tutte le possibili celle
                    for (final CellInfo info : teleco.getAllCellInfo()) {
                        if (info instanceof CellInfoGsm)
                            level = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                        else if (info instanceof CellInfoCdma)
                            level = ((CellInfoCdma) info).getCellSignalStrength().getLevel();
                        else if (info instanceof CellInfoLte)
                            level = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                        else if (info instanceof CellInfoWcdma)
                            level = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                        else
                            throw new Exception(String.format("%s / Tipo di segnale sconosciuto", ctx.getString(R.string.Connesso_Mobile)));
                    }
                } catch (Exception e) {
                    return String.format("%s / Impossibile ottenere informazioni dal segnale", ctx.getString(R.string.Connesso_Mobile));
                }
                return String.format("%s / Potenza %s", ctx.getString(R.string.Connesso_Mobile), level);
            } else
                return String.format("%s %s", ctx.getString(R.string.Connesso_Mobile), ctx.getString(R.string.Ma_Problemi));
        } else {
            return String.format("%s %s", ctx.getString(R.string.Connesso_Mobile), ctx.getString(R.string.Potenza_Non_Disponibile));
        }


        // Reached only when the active network is WiFi, the WifiManager exists, and isWifiEnabled
        // returns false.
        return "Nessuna informazione di rete disponibile";

    }

    /**
     * Passes false, so the RSSI test is never applied here. The && short-circuits, so the licence
     * maintenance check runs only when a network is up, and both conditions must hold.
     */
    static public boolean isNetworkAvailable(Context ctx, JsonLicenseResponse licenseResponse) {
        return isNetworkAvailableSimple(ctx, false) && Utils.checkIfNotInMaintanceMode(licenseResponse);
    }

    /**
     * Returns false when there is no service or no active network. Returns true for any non-WiFi
     * network, and for WiFi on devices that neither Is_C71 nor Is_C71_1 matches. On matched
     * devices with WiFi and Controlla_WiFi set, WiFi must be enabled with readable connection info
     * and an RSSI of at least -75 dBm: -70 passes, -80 fails.
     */
    static public boolean isNetworkAvailableSimple(Context ctx, boolean Controlla_WiFi) {

        ConnectivityManager cm = getConnectivityManager(ctx);

        if (cm == null)
            return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;

        // Con il C71 controlla anche la potenza del segnale WiFi
        if (activeNetwork.getType() == TYPE_WIFI && (Is_C71() || Is_C71_1())) {
            // Verifica la potenza del segnale WiFi
            if (Controlla_WiFi) {
                WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null)
                    return false;
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        int rssi = connectionInfo.getRssi();
                        return rssi >= -75;
                    } else
                        return false;
                } else
                    return false;
            }
        } else
            return true;
        // Reached only for WiFi on a matched device when Controlla_WiFi is false.
        return true;
    }

    /**
     * Does nothing below Android 10 (Q), because background location is a separate permission only
     * from Q on. Request code 110 comes back through the activity's onRequestPermissionsResult, so
     * the handler there must test that number.
     */
    public static void askPermissionForBackgroundUsage(Activity act) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // When the system says a rationale should be shown, a dialog comes first and the
            // request is made only on OK. ANNULLA dismisses the dialog without requesting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(act,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                new AlertDialog.Builder(act).setTitle("Autorizzazione necessaria")
                        .setMessage("E' necessario autorizzare l'applicazione a ricevere la posizione sempre.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(act,
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        110);
                            }
                        })
                        .setNegativeButton("ANNULLA", null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        110);
            }
        }
    }

    /**
     * Maps the radio type to a generation label, for example NETWORK_TYPE_HSPAP → "3G". Returns ""
     * when READ_PHONE_STATE is missing. Returns "Unknown" when there is no telephony service or
     * the type is not listed, including NETWORK_TYPE_UNKNOWN.
     */
    public static String getNetworkClass(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = NETWORK_TYPE_UNKNOWN;
        if (mTelephonyManager != null) {
            // The permission is checked before getNetworkType because that call requires it.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            networkType = mTelephonyManager.getNetworkType();
        } else
            return "Unknown";
        switch (networkType) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
                return "2G";
            case NETWORK_TYPE_NR:
                return "5G";
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                return "3G";
            case NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Unknown";
        }
    }

    /**
     * Builds timestamp_Title_device. The device name comes from "IES_DEVICENAME", with
     * InfoUtils.getDescription used both when the key is absent and when it holds an empty string.
     * Remove_Non_ASCII then removes spaces and applies its alphanumeric filter: a title of "Lista
     * articoli" becomes "Listaarticoli". The underscores survive because codes 95 to 122 pass that
     * filter.
     */
    static public String Get_Nome_File(String Titolo, Context ctx) {
        SharedPreferences SP = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
        String DeviceName = SP.getString("IES_DEVICENAME", InfoUtils.getDescription());
        String Temp = DeviceName.equals("") ? InfoUtils.getDescription() : DeviceName;

        return Remove_Non_ASCII(String.format("%s_%s_%s", TimeStamp_Stringa(), Titolo, Temp), true, true);
    }

    /**
     * Stores under "POTENZA_UHF", the same key GetUHFPower reads. apply() writes asynchronously,
     * and the method returns true whatever happens to the write.
     */
    public static boolean SetUHFPower(int power, Context context) {
        SharedPreferences temp = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = temp.edit();
        editor.putInt("POTENZA_UHF", power);
        editor.apply();
        return true;
    }

    /**
     * defaultPower is returned only when "POTENZA_UHF" has never been stored. A stored 0 is
     * returned as 0.
     */
    public static int GetUHFPower(Context context, int defaultPower) {
        SharedPreferences temp = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
        int DefaultPower = temp.getInt("POTENZA_UHF", defaultPower);
        return DefaultPower;
    }


    /**
     * Exact comparison with the description string, ignoring case only.
     */
    public static boolean Is_A7310() {
        return InfoUtils.getDescription().equalsIgnoreCase("alps h901");
    }

    /**
     * A non-empty property value means true. A null from getSystemProperty, or an empty line,
     * counts as false, because TextUtils.isEmpty covers both.
     */
    static public boolean isMiUi() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Starts a getprop child process for each call and reads only the first line of its output.
     * Returns null on IOException, or when the process prints nothing, since readLine then returns
     * null.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Matches two description strings ignoring case, and also every device Is_C71_1 or Is_ASE
     * accepts, so it is the broadest of the model checks.
     */
    static public boolean Is_C71() {
        String Type = InfoUtils.getDescription();
        return Type.equalsIgnoreCase("wtk c71") ||
                Type.equalsIgnoreCase("wtk c70se") ||
                Is_C71_1() ||
                Is_ASE();
    }

    // CHAINWAY handheld
    static public boolean Is_ASE() {
        return InfoUtils.getDescription().equalsIgnoreCase("CHAINWAY handheld");
    }

    /**
     * Logs the description at debug level under the tag "ContentValues" on every call, including
     * each call made through Is_C71.
     */
    static public boolean Is_C71_1() {
        String Type = InfoUtils.getDescription();

        Timber.tag("ContentValues").d("CHAINWAY TYPE %s", Type);

        return Type.equalsIgnoreCase("chainway c71");
    }

    /**
     * Plain Serializable holder for one scan result. Callers fill its public fields directly.
     */
    public static class Codice_a_Barre implements Serializable {
        public long timestamp;
        public String format;
        public String text;
    }

    public static class Info_App implements Serializable {
        public String packageName;
        public String versionName;
        public int versionCode;
    }

    /**
     * The defaults mean "not measured": net is "NO_CONNECTION" and both timings are
     * Integer.MAX_VALUE. ping sets net before trying the connection, and sets the other fields
     * only after a successful connect.
     */
    public static class Ping {
        public String net = "NO_CONNECTION";
        public String host = "";
        public String ip = "";
        /**
         * dns holds the milliseconds spent resolving the host, and cnt the milliseconds spent
         * opening the TCP connection.
         */
        public int dns = Integer.MAX_VALUE;
        public int cnt = Integer.MAX_VALUE;
    }

    /**
     * Tracks the minimum and maximum latitude and longitude, then pads each side by 0.01 degrees
     * and passes them in osmdroid's north, east, south, west order. For points (45.0, 9.0) and
     * (45.2, 9.3) the box is north 45.21, east 9.31, south 44.99, west 8.99. An empty list gives a
     * 0.02-degree box around 0,0.
     */
    static public BoundingBox findBoundingBoxForGivenLocations(List<GeoPoint> elencoCoordinate) {

        double latNord = 0;
        double latSud = 0;
        double lonOvest = 0;
        double lonEst = 0;

        for (int i = 0; i < elencoCoordinate.size(); i++) {
            IGeoPoint PuntoCorrente = elencoCoordinate.get(i);
            // The first point seeds all four bounds, so after it a value can exceed the maximum or
            // fall below the minimum, never both. That makes the else-if pairs sufficient.
            if (i == 0) {
                latNord = PuntoCorrente.getLatitude();
                latSud = PuntoCorrente.getLatitude();
                lonOvest = PuntoCorrente.getLongitude();
                lonEst = PuntoCorrente.getLongitude();
            } else {
                if (PuntoCorrente.getLatitude() > latNord)
                    latNord = PuntoCorrente.getLatitude();
                else if (PuntoCorrente.getLatitude() < latSud)
                    latSud = PuntoCorrente.getLatitude();

                if (PuntoCorrente.getLongitude() < lonOvest)
                    lonOvest = PuntoCorrente.getLongitude();
                else if (PuntoCorrente.getLongitude() > lonEst)
                    lonEst = PuntoCorrente.getLongitude();

            }
        }
        return new BoundingBox(latNord + 0.01, lonEst + 0.01, latSud - 0.01, lonOvest - 0.01);

    }

    /**
     * Multiplies by 1e6 and truncates to int, which selects GeoPoint's integer constructor.
     * Latitude 45.1234567 becomes 45123456, losing digits past the sixth decimal.
     */
    static public GeoPoint getGeoPoint(Location loc) {

        return new GeoPoint((int) (loc.getLatitude() * 1e6),
                (int) (loc.getLongitude() * 1e6));
    }

    /**
     * Treats 0 the same as null: both 0 and null give "NULL", while 7 gives "7".
     */
    static public String GetNullable_int(Integer Valore) {
        return (Valore == null || Valore == 0) ? "NULL" : Valore.toString();
    }

    /**
     * Only null becomes "NULL", so 0 gives "0".
     */
    static public String GetNull_Int(Integer Valore) {
        return (Valore == null) ? "NULL" : Valore.toString();
    }

    /**
     * Builds a multi-line report in this order: app package and version, Android build fields,
     * sensor names, memory, then Hardware.getInfo(). Each line ends with a space followed by the
     * system line separator.
     */
    static public String Get_Scheda_Tecnica(Context ctx) {
        StringBuilder Scheda_Tecnica = new StringBuilder();

        Info_App Informazioni = Utils.Get_App_Version(ctx);
        Scheda_Tecnica.append(String.format("Applicazione: %s %s", Informazioni.packageName, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Versione name: %s %s", Informazioni.versionName, System.getProperty("line.separator")));

        Scheda_Tecnica.append(String.format("Versione Android: %s %s", Build.VERSION.RELEASE, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Versione banda base: %s %s", Build.getRadioVersion(), System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Versione Kernel: %s %s @%s %s", System.getProperty("os.version"), Build.USER, Build.HOST, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Board: %s %s", Build.BOARD, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Bootloader: %s %s", Build.BOOTLOADER, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Brand: %s %s", Build.BRAND, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Device: %s %s", Build.DEVICE, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Display: %s %s", Build.DISPLAY, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Hardware: %s %s", Build.HARDWARE, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Manufacturer: %s %s", Build.MANUFACTURER, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Modello: %s %s", Build.MODEL, System.getProperty("line.separator")));
        Scheda_Tecnica.append(String.format("Prodotto: %s %s", Build.PRODUCT, System.getProperty("line.separator")));


        // ottieni sensori
        SensorManager SM = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (SM != null) {
            List<Sensor> ListaSensori = SM.getSensorList(Sensor.TYPE_ALL);
            // An empty sensor list writes a single NESSUNO line. A null SensorManager leaves out
            // the sensor section entirely.
            if (ListaSensori.size() == 0) Scheda_Tecnica.append(String.format("Sensori: NESSUNO%s", System.getProperty("line.separator")));
            else {
                Scheda_Tecnica.append(String.format("Sensori:%s", System.getProperty("line.separator")));
                for (Sensor Sensore : ListaSensori) {
                    Scheda_Tecnica.append(String.format("%s %s", Sensore.getName(), System.getProperty("line.separator")));
                }
            }
        }

        ActivityManager ActM = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (ActM != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActM.getMemoryInfo(memoryInfo);
            // availMem is written in raw bytes. totalMem is integer-divided by 1048576: 3221225472
            // bytes gives 3072MB.
            Scheda_Tecnica.append(String.format("Available Memory: %s %s", memoryInfo.availMem, System.getProperty("line.separator")));
            Scheda_Tecnica.append(String.format("Memoriale Totale: %sMB %s", memoryInfo.totalMem / (1024 * 1024), System.getProperty("line.separator")));
        }
        Scheda_Tecnica.append(Hardware.getInfo());

        return Scheda_Tecnica.toString();
    }

    public static boolean isIndexExists(String table, String indexName, SQLiteDatabase db) {
        if (!db.isOpen())
            return false;
        boolean indexExists = false;
        Cursor cursor = db.rawQuery("PRAGMA INDEX_LIST(" + table + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int indexColumnIndex = cursor.getColumnIndex("name");
                if (indexColumnIndex < 0) {
                    continue;
                }
                final String index = cursor.getString(indexColumnIndex);
                if (indexName.equalsIgnoreCase(index)) {
                    indexExists = true;
                    break;
                }
            }
            cursor.close();
        }
        return indexExists;
    }

    public static boolean isColumnExists(String table, String columnName, SQLiteDatabase db) {
        if (db == null || !db.isOpen())
            return false;
        boolean columnExists = false;
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int nameColumnIndex = cursor.getColumnIndex("name");
                if (nameColumnIndex < 0) {
                    continue;
                }
                final String columnInRecord = cursor.getString(nameColumnIndex);
                if (columnName.equalsIgnoreCase(columnInRecord)) {
                    columnExists = true;
                    break;
                }
            }
            cursor.close();
        }
        return columnExists;
    }

    /**
     * Builds a quoted IN list, so ["a","b"] becomes 'a','b'. The count of DISTINCT matching
     * tbl_name rows must equal the list size, so true means every listed name is present. A name
     * listed twice makes the counts differ and gives false. Any exception gives false.
     */
    public static boolean isTableExists(List<String> allTables, SQLiteDatabase database) {
        try {
            if (database == null)
                return false;
            if (!database.isOpen())
                return false;

            StringBuilder Query = new StringBuilder();
            for (int i = 0; i < allTables.size(); i++) {
                Query.append(String.format("'%s'", allTables.get(i)));
                if (i + 1 < allTables.size())
                    Query.append(",");
            }
            String QueryFinal = String.format("select DISTINCT tbl_name from sqlite_master where tbl_name in (%s)", Query);

            Cursor cursor = database.rawQuery(QueryFinal, null);
            if (cursor != null) {
                if (cursor.getCount() == allTables.size()) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        } catch (Exception ee) {
            return false;
        }
        return false;
    }

    /**
     * Appends each code verbatim after the prefix, separated by ", ", and runs a statement every
     * 500 codes: 1050 codes run as 500, 500 and 50. Nothing is added after the last code, so
     * prefix plus list must form a complete statement, and text codes must arrive already quoted,
     * for example through GetNULL_str_SQL. An empty list returns true without touching the
     * database.
     */
    public static boolean Execute_Query_List(String Prefisso_Query,
                                             List<String> Codici_In_Elenco,
                                             SQLiteDatabase database) {


        StringBuilder DeleteCommand = new StringBuilder();

        if (Codici_In_Elenco.size() == 0)
            return true;

        int Count = 0;
        for (String Codice : Codici_In_Elenco) {
            // Entries equal to a single space are skipped and do not count toward the 500.
            if (Codice.equals(" "))
                continue;

            if (Count == 0)
                DeleteCommand.append(Prefisso_Query);

            Count++;
            DeleteCommand.append(String.format("%s, ", Codice));
            if (Count == 500) {
                // Drops the trailing ", " left by the last appended code.
                String codice = DeleteCommand.substring(0, DeleteCommand.length() - 2);
                database.execSQL(codice);
                DeleteCommand.setLength(0);
                Count = 0;
            }
        }
        // Runs the final partial batch. It is empty when every entry was skipped or the count
        // ended exactly on a multiple of 500.
        if (DeleteCommand.length() != 0) {
            String codice = DeleteCommand.substring(0, DeleteCommand.length() - 2);
            database.execSQL(codice);
            DeleteCommand.setLength(0);
        }
        return true;
    }

    /**
     * null, empty and "null" in any case give the bare keyword NULL. Any other value has its
     * single quotes doubled and is wrapped in quotes, so l'auto becomes 'l''auto'.
     */
    public static String GetNULL_str_SQL(String value) {
        if (value == null || value.equals("") || value.equalsIgnoreCase("null"))
            return "NULL";

        value = value.replace("'", "''");
        return "'" + value + "'";
    }

    /**
     * Only "null", in any case, becomes the two-quote empty SQL string. Every other value is
     * returned unchanged and unquoted.
     */
    public static String Empty_IfNull(String value) {
        return value.equalsIgnoreCase("null") ? "''" : value;
    }

    /**
     * Same null rules as GetNULL_str_SQL, but the value is wrapped in % for a contains match: abc
     * becomes '%abc%'.
     */
    public static String GetNULL_str_SQL_Like(String value) {
        if (value == null || value.equals("") || value.equalsIgnoreCase("null"))
            return "NULL";

        value = value.replace("'", "''");
        return "'%" + value + "%'";
    }

    /**
     * Boolean.compareTo(false) gives 1 for true and 0 for false.
     */
    public static int boolToInt(Boolean valBooleano) {
        return valBooleano.compareTo(false);
    }

    /**
     * Parses the first 19 characters, dropping fractions and zone suffix, in the device's default
     * time zone. If that fails, it retries the first 10 characters as a date only, which gives
     * local midnight. The substring runs before the try, so input needs at least 19 characters.
     */
    public static Date DateFromJsonDate(String DataJson) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date parsedDate = new Date();
        try {
            parsedDate = format.parse(DataJson.substring(0, 19));
        } catch (ParseException e) {
            parsedDate = DateFromJsonDate_SenzaOra(DataJson.substring(0, 10));
        }
        return parsedDate;
    }

    /**
     * If parsing fails, it returns the current time that was assigned before the try.
     */
    public static Date DateFromJsonDate_SenzaOra(String DataJson) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = new Date();
        try {
            parsedDate = format.parse(DataJson);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }


    /**
     * Same as DateFromJsonDate except the full form is read as UTC. The date-only fallback still
     * goes through DateFromJsonDate_SenzaOra in the default zone, so fallback results are local
     * midnight.
     */
    public static Date DateFromJsonDateWithTimeZone(String DataJson) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = new Date();
        try {
            parsedDate = format.parse(DataJson.substring(0, 19));
        } catch (ParseException e) {
            parsedDate = DateFromJsonDate_SenzaOra(DataJson.substring(0, 10));
        }
        return parsedDate;
    }

    /**
     * Formats in UTC. '000Z' is literal text, so milliseconds always print as 000 followed by Z,
     * whatever the real milliseconds are.
     */
    public static String Date_ToJsonFormat(Date Data) {
        SimpleDateFormat formatterJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
        formatterJson.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatterJson.format(Data);
    }

    /**
     * Uses the device's default time zone, like the other dd/MM formatters below.
     */
    public static String Date_dd_MM_YYYY(Date InputDate) {
        SimpleDateFormat formatterIta = new SimpleDateFormat("dd/MM/yyyy");
        return formatterIta.format(InputDate);
    }

    public static String DateNow_to_dd_MM_YYYY() {
        SimpleDateFormat formatterIta = new SimpleDateFormat("dd/MM/yyyy");
        return formatterIta.format(new Date());
    }

    /**
     * Calendar in the default zone. Adding to DAY_OF_YEAR rolls into the next month or year as
     * needed, and a negative i goes back.
     */
    public static Date addDay(Date date, int i) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, i);
        return cal.getTime();
    }

    /**
     * Formatting and then reparsing through dd/MM/yyyy keeps only the day, giving local midnight.
     * Any failure, including null input, returns null.
     */
    public static Date getDateWithOutTime(Date date) {
        try {
            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
            return format1.parse(format1.format(date));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the absolute difference and truncates by integer division: 36 hours gives 1, and 23
     * hours 59 minutes gives 0.
     */
    public static int Giorni_Differenza(Date d1, Date d2) {
        final long DAY_IN_MILLIS = 1000L * 60L * 60L * 24L;
        return (int) ((Math.abs(d2.getTime() - d1.getTime())) / DAY_IN_MILLIS);
    }

    /**
     * Argument order does not matter: 90500 ms apart gives 90 either way.
     */
    public static int Secondi_Differenza(Date d1, Date d2) {
        // The millisecond difference is divided by 1000 as a long, and only then cast to int.
        return (int) (Math.abs((d2.getTime() - d1.getTime())) / 1000);
    }

    /**
     * The result is signed, so if d2 is before d1 both parts come out negative. 125000 ms gives
     * minutes 2 and seconds 5, shown as "02:05". The "00" pattern pads to two digits but does not
     * cap them, so 6000000 ms gives "100:00".
     */
    public static String Minuti_Secondi_Differenza(Date d1, Date d2) {
        long millis = d2.getTime() - d1.getTime();

        NumberFormat NF = new DecimalFormat("00");

        long Minuti = (millis / (1000 * 60)) ;
        long Secondi = ((millis % (1000 * 60)) / 1000);
        return String.format("%s:%s", NF.format(Minuti), NF.format(Secondi));
    }

    public static String StringFromDate(Date Data) {
        SimpleDateFormat formatterIta = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatterIta.format(Data);
    }

    public static String StringTimeFromDate(Date Data) {
        SimpleDateFormat formatterIta = new SimpleDateFormat("HH:mm:ss");
        return formatterIta.format(Data);
    }

    public static Date DateFromMillisecond(long valore) {
        return new Date(valore);
    }

    /**
     * Like DateFromString and getDate_FromTimeStamp, it returns the current time when the text
     * does not match the pattern.
     */
    public static Date Date_Hour_FromString(String Data) {
        SimpleDateFormat Formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date parsedDate = new Date();
        try {
            parsedDate = (Date) Formatter.parse(Data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static Date DateFromString(String Data) {
        SimpleDateFormat Formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date parsedDate = new Date();
        try {
            parsedDate = (Date) Formatter.parse(Data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static String getCurrentTime_DD_MM_YYYY_HH_mm_ss() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    /**
     * Millisecond precision. getDate_FromTimeStamp reads this same pattern back.
     */
    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date());
    }


    public static Date getDate_FromTimeStamp(String Data) {
        SimpleDateFormat Formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Date parsedDate = new Date();
        try {
            parsedDate = (Date) Formatter.parse(Data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Produces the full day and time with dot-separated date parts, not just year and month.
     */
    public static String getCurrentTime_YYYY_MM() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
    }

    /**
     * Compact, sortable stamp used as the file-name prefix in Get_Nome_File. Its only separator is
     * an underscore, so it passes Remove_Non_ASCII intact.
     */
    public static String TimeStamp_Stringa() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    public static String TimeStampWithoutTime_Stringa() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Same pattern that Get_Date_FromSql parses, so the two round-trip to the second in the
     * default zone.
     */
    public static String get_TimeSQL(Date data) {
        SimpleDateFormat Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return Formatter.format(data);
    }

    public static String getCurrentTime_SQL() {
        SimpleDateFormat Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return Formatter.format(new Date());
    }

    /**
     * Null, empty or unparseable text all give the current time, never null.
     */
    public static Date Get_Date_FromSql(String SqlDateTime) {
        if (SqlDateTime == null || SqlDateTime.equals("")) {
            return new Date();
        }
        SimpleDateFormat Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate = new Date();
        try {
            parsedDate = (Date) Formatter.parse(SqlDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * getTypeName gives names such as "WIFI" or "MOBILE". Returns null when there is no active
     * network.
     */
    @Nullable
    public static String getNetworkType(Context ctx) {
        ConnectivityManager cm = getConnectivityManager(ctx);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getTypeName();
        }
        return null;
    }

    /**
     * Returns the Ping defaults when isNetworkAvailable is false. Otherwise it times DNS
     * resolution, then a TCP connect to the resolved address on port 80, whatever the URL's scheme
     * or port. The calls block, so it must run off the main thread: there Android raises
     * NetworkOnMainThreadException, and the catch turns that into the default timings.
     */
    public static Ping ping(final URL url, Context ctx) {
        final Ping ping = new Ping();

        if (!isNetworkAvailable(ctx, null))
            return ping;
        ping.net = getNetworkType(ctx);

        Socket socket = null;
        try {
            long start = System.currentTimeMillis();
            InetAddress inet = InetAddress.getByName(url.getHost());
            String ip = inet.getHostAddress();
            long dns = System.currentTimeMillis();
            socket = new Socket(ip, 80);
            long cnt = System.currentTimeMillis();
            socket.close();
            // Clearing the reference keeps the finally block from closing the socket a second
            // time.
            socket = null;
            // Both timings are int milliseconds from currentTimeMillis. Stamps of 1000, 1030 and
            // 1075 give dns 30 and cnt 45.
            ping.dns = (int) (dns - start);
            ping.cnt = (int) (cnt - dns);
            ping.host = url.getHost();
            ping.ip = ip;
        } catch (final Exception e) {
            Timber.e("Unable to ping");
            return ping;
        } finally {
            if (socket != null) try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
        return ping;
    }

    public enum TipoLettore {UHF, SCAN, LF}

    /**
     * Masks text only when the licence custom data "OffuscamentoDati" equals "1". Words longer
     * than 5 characters keep 3 characters, words of 3 to 5 keep 2, and the rest is replaced with
     * x. "Magazzino centrale" becomes "Magxxxxxx cenxxxxx", and in "Via 12", "Via" becomes "Vix"
     * while "12" stays.
     */
    public static String Offuscamento_Dati(String Messaggio_in_Chiaro, JsonLicenseResponse licenseResponse) {

        if (!licenseResponse.GetCustomData("OffuscamentoDati").equals("1"))
            return Messaggio_in_Chiaro;


        String[] Parole = Messaggio_in_Chiaro.split(" ");
        StringBuilder Riformulato = new StringBuilder();

        // This exact phrase is always returned unmasked.
        if (Messaggio_in_Chiaro.equals("Non identificato"))
            return Messaggio_in_Chiaro;

        // The split is on single spaces, so consecutive spaces produce empty words. Those keep
        // their extra spaces inside the result, and trim removes only the outer ends.
        for (String Parola : Parole) {
            if (Parola.length() > 5) {
                Riformulato.append(Parola.substring(0, 3));
                Riformulato.append(Filler(Parola.length() - 3));
                Riformulato.append(" ");
            } else if (Parola.length() > 2) {
                Riformulato.append(Parola.substring(0, 2));
                Riformulato.append(Filler(Parola.length() - 2));
                Riformulato.append(" ");
            } else {
                Riformulato.append(Parola);
                Riformulato.append(" ");
            }
        }
        return Riformulato.toString().trim();
    }

    /**
     * Returns that many "x" characters. Zero or a negative count gives "".
     */
    private static String Filler(int Spazi) {
        StringBuilder Spazio = new StringBuilder();
        for (int i = 1; i <= Spazi; i++) {
            Spazio.append("x");
        }
        return Spazio.toString();
    }

    /**
     * Looks up one uppercase hex digit in the fixed table. Lowercase or any other input gives "",
     * so Elaboratag drops it.
     */
    private static String InvertiNibble(String Singolo_HEX) {
        switch (Singolo_HEX) {
            case "0":
                return "0";
            case "1":
                return "8";
            case "2":
                return "4";
            case "3":
                return "C";
            case "4":
                return "2";
            case "5":
                return "A";
            case "6":
                return "6";
            case "7":
                return "E";
            case "8":
                return "1";
            case "9":
                return "9";
            case "A":
                return "5";
            case "B":
                return "D";
            case "C":
                return "3";
            case "D":
                return "B";
            case "E":
                return "7";
            case "F":
                return "F";
        }
        return "";
    }

    /**
     * Writes each char code as hex, padded to two digits and uppercased: "A" followed by a newline
     * gives "410A". Chars above 0xFF produce 3 or 4 digits, so the output width per char can vary.
     */
    public static String ASCII_To_Hex(String Testo) {
        StringBuilder Testo_HEX = new StringBuilder();

        for (int i = 0; i < Testo.length(); i++) {
            int Codice_ASCII = Testo.charAt(i);
            String Hex_Codice = Integer.toHexString(Codice_ASCII);
            if (Hex_Codice.length() < 2)
                Testo_HEX.append(String.format("0%s", Hex_Codice));
            else
                Testo_HEX.append(Hex_Codice);
        }
        return Testo_HEX.toString().toUpperCase();
    }

    /**
     * Reads two-digit hex pairs at even offsets and drops codes below 33 or above 122, which
     * includes the space: "41204A" gives "AJ". An odd length makes the last substring run past the
     * end and throw. Non-hex digits throw NumberFormatException.
     */
    public static String Convert_To_Ascii(String Testo) {
        StringBuilder valorefinale = new StringBuilder();
        for (int count = 0; count < Testo.length(); count = count + 1) {
            if (count % 2 == 0) {
                int carattereCodice = Integer.decode("0x" + Testo.substring(count, count + 2)).intValue();
                if (carattereCodice < 33 || carattereCodice > 122)
                    continue;

                valorefinale.append((char) carattereCodice);

            }
        }
        return valorefinale.toString();
    }

    /**
     * Applies InvertiNibble to each character: "1A" gives "85". Characters outside the table
     * vanish, so the result can be shorter than the input.
     */
    public static String Elaboratag(String TagValue) {
        StringBuilder UIDcorretto = new StringBuilder();

        for (int i = 0; i < TagValue.length(); i++) {
            String Carattere_Singolo = Character.toString(TagValue.charAt(i));
            Carattere_Singolo = InvertiNibble(Carattere_Singolo);
            UIDcorretto.append(Carattere_Singolo);
        }
        return UIDcorretto.toString();
    }

    /**
     * parseInt throws NumberFormatException for null, so null gives false. Surrounding whitespace
     * fails, and a leading sign such as "+5" passes.
     */
    static public boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * parseFloat trims whitespace and accepts forms such as "1e3" or "NaN". A null input throws
     * NullPointerException, which this catch does not handle.
     */
    static public boolean tryParseFloat(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static public String Remove_Non_ASCII(String Text, boolean Rimuovi_Spazi, boolean Solo_Alfanumerici) {
        int i = 0;
        StringBuilder Text_ASCII = new StringBuilder();
        while (i < Text.length()) {
            String character = Text.substring(i, i + 1);
            // Verifica se il carattere deve essere inserito nel testo
            if (character.charAt(0) >= 32 && character.charAt(0) <= 122 && character.charAt(0) != 34 && !(character.charAt(0) == 32 && Rimuovi_Spazi)) {
                if (Solo_Alfanumerici) {
                    // With Solo_Alfanumerici, digits, uppercase letters and every code from 95 to
                    // 122 pass, which covers underscore, backquote and lowercase. Punctuation
                    // below 95 is dropped, so "A-b_1.c" gives "Ab_1c".
                    if ((character.charAt(0) >= 48 && character.charAt(0) <= 57) ||
                            (character.charAt(0) >= 65 && character.charAt(0) <= 90) ||
                            (character.charAt(0) >= 95) ||
                            (character.charAt(0) >= 97 && character.charAt(0) <= 122))
                        Text_ASCII.append(character);
                } else
                    Text_ASCII.append(character);
            }
            i = i + 1;
        }
        return Text_ASCII.toString();
    }

    public static String convertToUTF8(String s) {
        if (s == null)
            return null;
        String out = null;
        // Encoding to UTF-8 and decoding as ISO-8859-1 turns each non-ASCII character into 2 to 4
        // characters of 0x80 or above, which the ASCII filter then removes. The net effect is that
        // "città", then CR, LF, a backslash and "x" gives "cittx".
        out = new String(s.getBytes(UTF_8), ISO_8859_1);
        out = out.replaceAll("([\\r\\n])", "");
        out = out.replaceAll("[^\\p{ASCII}]", "");
        out = out.replace("\\", "");
        return out;
    }

    /**
     * getBytes uses the platform default charset. The US-ASCII decoder reports an error by default
     * for any byte of 0x80 or above, so "é" gives false and "" gives true.
     */
    public static boolean isPureAscii(String v) {
        byte bytearray[] = v.getBytes();
        CharsetDecoder d = StandardCharsets.US_ASCII.newDecoder();
        try {
            CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public static Spanned fromHtml(String html) {
        if (html == null) {
            // return an empty spannable if the html is null
            html = "";
        }

        // Raw newlines collapse to spaces when HTML is rendered, so they become <br> first.
        html = html.replace("\n", "<br>");

        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    /**
     * Cuts text into fixed-width pieces: "abcdefg" with width 3 gives abc, def, g. A null message
     * gives one empty line, while an empty string gives an empty list. LarghezzaTesto must be
     * positive, because 0 never advances i. Print prefixes each line with "|  ".
     */
    public static List<String> Spezza_Testo(String Messaggio, int LarghezzaTesto, boolean Print) {
        List<String> Divisione_Prodotto = new ArrayList<>();

        if (Messaggio == null) {
            Divisione_Prodotto.add("");
        } else {
            for (int i = 0; i < Messaggio.length(); i = i + LarghezzaTesto)
                Divisione_Prodotto.add(Messaggio.substring(i, Math.min(Messaggio.length(), i + LarghezzaTesto)));

        }
        // Applica lo spostamento a dx 2 spazi
        if (Print) {
            List<String> listaTemp = new ArrayList<>();
            for (String riga : Divisione_Prodotto)
                listaTemp.add("|  " + riga);

            Divisione_Prodotto = listaTemp;
        }
        return Divisione_Prodotto;
    }

    /**
     * Null becomes "". Longer text is cut and ".." is appended, so the length can reach the
     * maximum plus 2: "abcdef" with 4 gives "abcd..".
     */
    public static String Taglia_Testo(String Testo, int LUNGHEZZA_MASSIMA) {
        Testo = Testo == null ? "" : Testo;
        if (Testo.length() > LUNGHEZZA_MASSIMA) {
            return String.format("%s..", Testo.substring(0, LUNGHEZZA_MASSIMA));
        }
        return Testo;
    }

    public static double Round_2_Decimali(float value) {
        return Round_Decimal(value, 2);
    }

    public static double Round_Decimal(float value, int posizioneDecimali) {
        double posDec = Math.pow(10.0, posizioneDecimali);
        // 3.14159f with 2 places scales to 314.159, rounds to 314, then divides back to 3.14. The
        // float is widened first, so float representation error carries into the result.
        return Math.round(value * posDec) / posDec;
    }

    /**
     * Allocates an array of the file length, cast to int, and tries one read. Any shortfall is
     * read into tmpBuff and copied in at offset size minus remain. For a 10-byte file whose first
     * read returns 6, the next 4 bytes land at positions 6 to 9. An empty file gives an empty
     * array, and the stream is closed in finally.
     */
    public static byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {

            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * Public static value shared across the process. It is 0 until some code assigns it.
     */
    public static float DirezioneBussola;
}
