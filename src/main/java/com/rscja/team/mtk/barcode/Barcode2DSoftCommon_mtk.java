/*
 * Reads and writes scanner, camera and flashlight state for an MTK-based barcode setup through
 * three channels: one line read from a /proc entry, small text files at the root of external
 * storage, and Android global Settings backed by persistent system properties. The static
 * file-based methods need no setup. The instance methods reach Settings through a Context that
 * must first be stored with Barcode2DSoftCommon. Failed reads give -1 or an empty string instead
 * of throwing, so callers must treat those values as unknown.
 */
package com.rscja.team.mtk.barcode;

import android.content.Context;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class Barcode2DSoftCommon_mtk {
    private static boolean debug = StringUtility.a;
    private static String TAG = StringUtility.b + "SoftCommon";

    public static boolean isMTK = true;
    public static int CameraID = 1;
    public static boolean isIris = false;
    /**
     * 扫描器ID文件
     */
    @Deprecated
    public static String ScannerCameraIdFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId";

    /**
     * camera状态文件
     */
    @Deprecated
    public static String CameraStateFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerCameraState";

    /**
     * 扫描器状态文件
     */
    @Deprecated
    public static String ScannerStateFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerState";

    /**
     * Starts null and is set only by Barcode2DSoftCommon; readCameraStateNew,
     * readFlashlightStateNew and writeScannerStateNew dereference it, so calling them first throws
     * NullPointerException.
     */
    private Context context = null;

    /**
     * An ordinary void method, not a constructor, so a new instance keeps a null context until
     * this is called.
     */
    public void Barcode2DSoftCommon(Context context) {
        this.context = context;
    }

    /**
     * Returns the first line of /proc/wtk_cameraInfo. It returns an empty string when the entry is
     * missing or reading fails, and null when the entry is empty, since readLine returns null at
     * end of stream.
     */
    public static String ReadMTKScanType() {
        Log.i(TAG, "-------ReadMTKScanType----------");
        String data = "";
        FileInputStream fi = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        // 判断文件是否存在
        File folder = new File("/proc/wtk_cameraInfo");
        if(folder.exists()){
            try {

                fi = new FileInputStream("/proc/wtk_cameraInfo");
                isr = new InputStreamReader(fi);
                bufferedReader = new BufferedReader(isr, 4096);
                data = bufferedReader.readLine();
                Log.i(TAG, "ReadMTKScanType:" + data);
            } catch (Exception ex) {
                Log.i(TAG, "-------ReadMTKScanType----------ex=" + ex.getMessage());
            } finally {
                // Exceptions while closing are ignored so they cannot replace the data already
                // read.
                try {
                    if (fi != null)
                        fi.close();
                    if (isr != null)
                        isr.close();
                    if (bufferedReader != null)
                        bufferedReader.close();
                } catch (Exception ex) {
                }
            }
        }


        return data;
    }

    /**
     * 读取camera状态
     *
     * @return 文件不存在或读取失败时为-1
     */
    @Deprecated
    public static int readCameraState() {
        // Stays -1 when the file is missing, unreadable, empty (parseInt(null) throws) or not a
        // decimal integer.
        int state = -1;

        File f = new File(CameraStateFile);
        if (!f.exists()) {
            return state;
        }

        FileInputStream fi = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            fi = new FileInputStream(f);
            isr = new InputStreamReader(fi);
            bufferedReader = new BufferedReader(isr);
            // Only the first line is parsed; a file holding "1" yields 1, while " 1" fails parsing
            // and leaves -1.
            state = Integer.parseInt(bufferedReader.readLine());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null)
                    fi.close();
                if (isr != null)
                    isr.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (Exception e) {

            }
        }

        return state;
    }

    /**
     * 写入扫描器状态
     *
     * @param state 扫描器状态
     */
    public static void writeScannerState(int state) {

        File f = new File(ScannerStateFile);

        if (!f.exists()) {
            try {
                // A newly created file is given mode 0666 by a shell command whose exit status is
                // not checked; any failure here is only printed, and the write below is still
                // attempted.
                f.createNewFile();

                Runtime.getRuntime().exec("chmod 0666 " + ScannerStateFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            // Opening without append truncates, so the file holds only the latest value: state 3
            // is written as "3\n".
            fos = new FileOutputStream(f);
            String content = state + "\n";
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * 读取camera状态，Settings中没有时读取系统属性
     *
     * @return
     */
    public int readCameraStateNew() {
        // A stored Settings value wins. When the key is absent the -1 default switches to the
        // persist property, which also defaults to -1. A -1 actually stored in Settings falls
        // through the same way.
        int state = Settings.Global.getInt(context.getContentResolver(), "rscja.Camera", -1);
        if (state == -1) {
            int defaultState = SystemProperties.getInt("persist.sys.rscja.camera", -1);
            state = defaultState;
        }
        return state;
    }

    /**
     * 读取手电筒状态，Settings中没有时读取系统属性
     *
     * @return
     */
    public int readFlashlightStateNew() {
        // Same lookup order as readCameraStateNew, using the flashlight keys.
        int state = Settings.Global.getInt(context.getContentResolver(), "rscja.Flashlight", -1);
        if (state == -1) {
            int defaultState = SystemProperties.getInt("persist.sys.rscja.flashlight", -1);
            state = defaultState;
        }
        return state;
    }

    /**
     * 写入扫描器状态到Settings和系统属性
     *
     * @param cameraId
     */
    public void writeScannerStateNew(int cameraId) {

        // Writes the keys rscja.Scanner and persist.sys.rscja.scan, not the keys read above.
        // Settings.Global writes need WRITE_SECURE_SETTINGS, and the persist. prefix keeps the
        // property across reboots; an id of 2 is stored as "2".
        Settings.Global.putInt(context.getContentResolver(), "rscja.Scanner", cameraId);
        SystemProperties.set("persist.sys.rscja.scan", ""+cameraId);

    }
}
