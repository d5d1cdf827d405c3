/* Stand-in for the terminal's scanner service interface (com.rscja.scanner.IScanner); see ScannerService. */
package com.rscja.scanner;

import android.content.Context;

public interface IScanner {
    void open(Context context);
    void close(Context context);
    void enableFunction(Context context, int module);
    void disableFunction(Context context, int module);
    void startScan(Context context, int module);
    void stopScan(Context context, int module);
    void setScanFailureBroadcast(Context context, boolean enable);
    void setScanResultBroadcast(Context context, String action, String dataKey);
    void setScanOutTime(Context context, int seconds);
    void enablePlaySuccessSound(Context context, boolean enable);
    void enablePlayFailureSound(Context context, boolean enable);
    void setReleaseScan(Context context, boolean release);
    void enableVibrate(Context context, boolean enable);
    void enableTAB(Context context, boolean enable);
    void enableEnter(Context context, boolean enable);
    void setOutputMode(Context context, int mode);
    void setPrefix(Context context, String prefix);
    void setSuffix(Context context, String suffix);
    void setBarcodeEncodingFormat(Context context, int format);
    void setParam_zebra(Context context, int index, int value);
    void setContinuousScan(Context context, boolean enable);
    void setContinuousScanTimeOut(Context context, int seconds);
    void setContinuousScanIntervalTime(Context context, int ms);
    void interceptTrimLeft(Context context, int count);
    void interceptTrimRight(Context context, int count);
    void filterCharacter(Context context, String chars);
}
