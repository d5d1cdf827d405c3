package it.ies.support.services.restore;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

/**
 * Data recovery of a host app for the App Manager (it.ies.droid RecuperoDati): zips the app's data,
 * uploads the zip to the releases server (POST Restore/{file}) and reports each step with the
 * broadcast it.ies.droid.RESTORE_DATA {FROM = this package, STATUS = START, DONE_FILE_CREATION,
 * UPLOADING, then DONE or ERROR}.
 */
public class RestoreUtils {

    public static final String ACTION = "it.ies.droid.RESTORE_DATA";
    private static final String TAG = "RESTORE_UTILS";

    private final Context context;
    private final String uploadUrl;
    private final File[] files;
    private final JsonLicenseResponse license;

    /**
     * @param uploadUrl base URL of the releases server; null = R.string.json_licensing_endpoint
     * @param files     files or folders to send; null = databases, shared_prefs and the *.db files
     *                  of the external files folder
     * @param license   the app's licence; without one nothing is sent (ERROR)
     */
    public RestoreUtils(Context context, String uploadUrl, File[] files, JsonLicenseResponse license) {
        this.context = context;
        // The file path is appended directly to this base, so it must end with "/".
        this.uploadUrl = uploadUrl != null ? uploadUrl : context.getString(R.string.json_licensing_endpoint);
        this.files = files;
        this.license = license;
    }

    /** Runs the whole recovery on a background thread; onEnd (may be null) runs after DONE or ERROR. */
    public Thread startRestore(Runnable onEnd) {
        Thread thread = new Thread(() -> {
            sendStatus("START");
            try {
                // Without a licence, START is followed straight by ERROR and no zip is made.
                if (license == null) throw new IOException("no licence");
                File zip = createRestoreFile();
                sendStatus("DONE_FILE_CREATION");
                sendStatus("UPLOADING");
                upload(zip);
                sendStatus("DONE");
            } catch (Exception e) {
                Timber.tag(TAG).d("RESTORE ERROR %s", e.getMessage());
                sendStatus("ERROR");
            }
            if (onEnd != null) onEnd.run();
        });
        thread.start();
        return thread;
    }

    /** Zips the data into the cache folder. */
    public File createRestoreFile() throws IOException {
        List<File> sources = new ArrayList<>();
        if (files != null) {
            for (File f : files) sources.add(f);
        } else {
            // Only the parent of the "x" path is used, which is the databases folder; "x" need not
            // exist.
            sources.add(context.getDatabasePath("x").getParentFile());
            sources.add(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
            File ext = context.getExternalFilesDir(null);
            // The external folder is null when storage is unavailable; then only databases and
            // prefs are sent. The filter matches any name containing ".db", including
            // "a.db-journal".
            File[] dbs = ext == null ? null : ext.listFiles((dir, name) -> name.contains(".db"));
            if (dbs != null) for (File f : dbs) sources.add(f);
        }
        // The name is fixed per package, so each run overwrites the previous zip in the cache.
        File zip = new File(context.getCacheDir(), "restore_" + context.getPackageName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry names start from each source's own name, as "databases/app.db" or
            // "shared_prefs/x.xml".
            for (File f : sources) addToZip(out, f, f.getName());
        }
        return zip;
    }

    private static void addToZip(ZipOutputStream out, File f, String name) throws IOException {
        // Sources that don't exist are skipped without error.
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // Empty folders add no entry to the zip.
            if (children != null) for (File c : children) addToZip(out, c, name + "/" + c.getName());
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            copy(in, out);
        }
        out.closeEntry();
    }

    private void upload(File zip) throws IOException {
        String device = license.devicename != null && !license.devicename.isEmpty() ? license.devicename : license.LicenseSerial;
        // Characters other than letters, digits, ".", "_" and "-" become "_", so "Tab 01/A" gives
        // "Tab_01_A". A null serial gives "null". The millisecond time keeps each upload name
        // distinct.
        String name = context.getPackageName() + "_" + String.valueOf(device).replaceAll("[^A-Za-z0-9._-]", "_") + "_" + System.currentTimeMillis() + ".zip";
        String auth = Base64.encodeToString((context.getString(R.string.json_licensing_username) + ":" +
                context.getString(R.string.json_licensing_password)).getBytes(), Base64.NO_WRAP);
        HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl + "Restore/" + name).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Basic " + auth);
            conn.setRequestProperty("Content-Type", "application/zip");
            // Fixed-length streaming sends the size up front instead of buffering the whole zip in
            // memory.
            conn.setFixedLengthStreamingMode(zip.length());
            try (OutputStream os = conn.getOutputStream(); InputStream in = new FileInputStream(zip)) {
                copy(in, os);
            }
            int code = conn.getResponseCode();
            // Any status outside 200-299, such as 301 or 500, fails the upload.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    public void sendStatus(String status) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("FROM", context.getPackageName());
        intent.putExtra("STATUS", status);
        context.sendBroadcast(intent);
    }
}
