package com.rscja.team.mtk.utility;

import android.util.Log;

import com.rscja.team.qcom.util.LogUtil;

/** The mtk classes' log helper; debug and verbose output follow {@link LogUtil#isDebug()}. */
public class LogUtility_mtk {
    public static boolean isDebug() { return LogUtil.isDebug(); }
    public static void myLogDebug(String tag, String msg) { if (isDebug()) Log.d(tag, msg); }
    public static void myLogV(String tag, String msg) { if (isDebug()) Log.v(tag, msg); }
    /**
     * Info and error output is always written; only debug and verbose follow isDebug.
     */
    public static void myLogInfo(String tag, String msg) { Log.i(tag, msg); }
    public static void myLogErr(String tag, String msg) { Log.e(tag, msg); }
}
