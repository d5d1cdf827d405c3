package com.rscja.team.qcom;

import android.os.Build;

/** What this qcom terminal is and whether the vendor's native libraries ship with the app. */
public class DeviceConfiguration_qcom {
    /** The vendor .so files of the scan engines are not shipped, so none is loaded. */
    public static boolean isLoadLibrary = false;

    /** The board/SoC platform name (e.g. "msm8909"). */
    public static String getModel() {
        String platform = android.os.SystemProperties.get("ro.board.platform", "");
        // An empty or unset ro.board.platform falls back to Build.BOARD, and String.valueOf keeps
        // the result non-null.
        return platform.isEmpty() ? String.valueOf(Build.BOARD) : platform;
    }
}
