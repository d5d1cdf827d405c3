package it.ies.support.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Writes the Timber log of the app to a file in its external files folder.
 */
public class LoggerACK {

    private static final String LOG_FILE = "ies_log.txt";

    private static boolean planted = false;

    public static synchronized void loadTimberLogFile(Context context) {
        // Planting twice would make Timber write every line twice to the file.
        if (planted) return;
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal files when external storage is unavailable.
        if (dir == null) dir = context.getFilesDir();
        Timber.plant(new FileTree(new File(dir, LOG_FILE)));
        planted = true;
    }

    private static class FileTree extends Timber.DebugTree {

        private final File file;
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ITALY);

        FileTree(File file) {
            this.file = file;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The file is opened in append mode for each line. A failed write only goes to Logcat
            // and is never thrown to the caller.
            try (FileWriter writer = new FileWriter(file, true)) {
                // priority is the numeric Log level, for example 3 for DEBUG.
                writer.write(format.format(new Date()) + " " + priority + "/" + tag + ": " + message + "\n");
                if (t != null) writer.write(Log.getStackTraceString(t) + "\n");
            } catch (IOException e) {
                Log.e("LoggerACK", "log file not written", e);
            }
        }
    }
}
