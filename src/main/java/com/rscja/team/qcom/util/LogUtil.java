package com.rscja.team.qcom.util;

import android.util.Log;

import com.rscja.utility.StringUtility;

/**
 * The SDK's one log helper (the files import it as ...qcom.util, ...qcom.utils and ...qcom.log;
 * those imports point here). Debug output follows the SDK's debug flag, {@link StringUtility#a}.
 */
public class LogUtil {
    public static boolean isDebug() { return StringUtility.a; }
    public static boolean isDebugEnabled() { return StringUtility.a; }

    public static void log(String tag, String msg) { if (isDebug()) Log.d(tag, msg); }
    public static void debug(String tag, String msg) { if (isDebug()) Log.d(tag, msg); }
    public static void d(String tag, String msg) { if (isDebug()) Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
}
