package com.rscja.team.qcom.util;

import android.util.Log;

/**
 * The SDK's one log helper (the files import it as ...qcom.util, ...qcom.utils and ...qcom.log;
 * those imports point here). Debug output is off unless {@link #setDebug} turns it on.
 */
public class LogUtil {
    private static boolean debug = false;

    public static void setDebug(boolean on) { debug = on; }
    public static boolean isDebug() { return debug; }
    public static boolean isDebugEnabled() { return debug; }

    public static void log(String tag, String msg) { if (debug) Log.d(tag, msg); }
    public static void debug(String tag, String msg) { if (debug) Log.d(tag, msg); }
    public static void d(String tag, String msg) { if (debug) Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
}
