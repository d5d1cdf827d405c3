package com.rscja.team.mtk;

/** Whether the vendor's native libraries of the mtk scan engines ship with the app. */
public class DeviceConfiguration_mtk {
    /** The vendor .so files are not shipped, so none is loaded. */
    public static boolean isLoadLibrary = false;
}
