package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.barcode.BarcodeUtility;

/** Drives the terminal's scanner service (keyboard helper): scan modules, output and sounds. */
public interface IBarcodeUtility {
    /**
     * Every scan call names the module it drives, by the service ids of ModuleType.
     */
    void open(Context context, BarcodeUtility.ModuleType moduleType);

    void close(Context context, BarcodeUtility.ModuleType moduleType);

    void startScan(Context context, BarcodeUtility.ModuleType moduleType);

    void stopScan(Context context, BarcodeUtility.ModuleType moduleType);

    /**
     * true makes the service broadcast failed scans as well as successful ones.
     */
    void setScanFailureBroadcast(Context context, boolean isOpenFailureBroadcast);

    void setScanResultBroadcast(Context context, String action, String data);

    void setScanOutTime(Context context, int outTime);

    void enablePlaySuccessSound(Context context, boolean isOpen);

    void setReleaseScan(Context context, boolean isRelease);

    void enableVibrate(Context context, boolean isOpen);

    void enableTAB(Context context, boolean isOpen);

    void enableEnter(Context context, boolean isOpen);

    void openKeyboardHelper(Context context);

    void closeKeyboardHelper(Context context);

    void enablePlayFailureSound(Context context, boolean isOpen);

    void setOutputMode(Context context, int outputMode);

    void setPrefix(Context context, String prefix);

    void setBarcodeEncodingFormat(Context context, int format);

    /**
     * index and value are a scan-engine parameter number and its value, passed on unchanged.
     */
    void setParam_zebra(Context context, int index, int value);

    /**
     * The time-out and interval of continuous scanning are set by the two calls that follow.
     */
    void enableContinuousScan(Context context, boolean enable);

    void setContinuousScanTimeOut(Context context, int timeOut);

    void setContinuousScanIntervalTime(Context context, int intervalTime);

    void interceptTrimLeft(Context context, int interceptTrimLeft);

    void interceptTrimRight(Context context, int interceptTrimRight);

    /**
     * Prefix and suffix are added around each code the service outputs.
     */
    void setSuffix(Context context, String suffix);

    void filterCharacter(Context context, String filterStr);}

