/*
 * Works out which scan engine model and maker a device carries by reading kernel sysfs and proc
 * files, choosing which files to read by the Android SDK level. The result is cached in private
 * static fields. getScanHeadType and getScanHeadManufacturer run detectScanHead only while their
 * cached field is still empty. Each detection path sets both type and manufacturer to non-empty
 * values, so later calls return the stored results. The suffix is filled only as a side effect of
 * detection, so it stays empty until one of those two getters has run.
 */
package com.rscja.team.qcom.scanhead;

import android.os.Build;
import android.util.Log;

import com.rscja.team.qcom.DeviceConfiguration_qcom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ScanHeadInfo {

        public static final String SUFFIX_DP = "DP";
        public static final String SUFFIX_SR = "SR";
        public static final String SUFFIX_MR = "MR";

        public static final String MANUFACTURER_ZEBRA = "Zebra";
        public static final String MANUFACTURER_HONYWELL = "HONYWELL";
        public static final String MANUFACTURER_COASIA = "COASIA";
        public static final String MANUFACTURER_IDATA = "IDATA";
        public static final String MANUFACTURER_MOBYDATA = "MOBYDATA";
        public static final String MANUFACTURER_NEWLAND = "NEWLAND";
        public static final String MANUFACTURER_CW = "CW";

        /**
         * Read only by readScannerId, on the path for devices whose model contains "8909".
         */
        private static String SCANNER_ID_FILE_PATH = "/storage/sdcard0/" +
                ".2DScannerId";

        public static String UNKNOWN = "Unknown";

        private static String TAG = "DeviceAPI_2DSHardwareInfo";


        /**
         * An empty string means detection has not run yet. The same applies to
         * scanHeadManufacturer below.
         */
        private static String scanHeadType = "";

        private static String scanHeadManufacturer = "";

        /**
         * Set only when applyModelNumber matches a Zebra model ending in DP, SR or MR; otherwise
         * it stays "".
         */
        private static String scanHeadSuffix = "";

        public static final String MODEL_SE4710 = "SE4710";

        public static final String MODEL_SE4750 = "SE4750";

        public static final String MODEL_SE2100 = "SE2100";
        public static final String MODEL_SE4850 = "SE4850";
        public static final String MODEL_SE4720 = "SE4720";
        public static final String MODEL_SE4770 = "SE4770";

        public static final String MODEL_N6603 = "N6603";

        public static final String MODEL_HONYWELL_3601 = "HONYWELL_3601";

        public static final String MODEL_HONYWELL_3603 = "HONYWELL_3603";

        public static final String MODEL_N6703 = "N6703";

        public static final String MODEL_N5703 = "N5703";

        public static final String MODEL_EX30 = "EX30";

        public static final String MODEL_IA_400S = "IA_400S";

        public static final String MODEL_ia100s = "ia100s";
        public static final String MODEL_ia417s = "ia417s";

        public static final String MODEL_ds7000p = "ds7000p";

        public static final String MODEL_e3200 = "e3200";

        public static final String MODEL_cm60_newland = "cm60_newland";

        public static final String MODEL_cm47_newland = "cm47_newland";

        public static final String MODEL_cm30_newland = "cm30_newland";

        public static final String MODEL_cw9281 = "cw9281";


        /**
         * Chooses a source by SDK level. SDK 24–25 uses the v4l subdevice name. SDK 28, 29 and 30
         * or later try the model-number file first, then the v4l name. Any other level, for
         * example 26, 27 or below 24, uses the scanner id file or the camera info file.
         */
        private static void detectScanHead() {
                if (isAndroid7()) {
                    String scanType = readScanType70();
                    logMessage(TAG, "android70 scantype str=" + scanType);
                    // readScanType70 returns null when neither subdevice file exists. Replacing
                    // null with "" lets the contains checks run, and "" then falls through to the
                    // Zebra SE4710 default.
                    if (scanType == null) {
                        scanType = "";
                    }

                    // Within the hsm_imager case the fragments are tested in order. "hsm_imager
                    // 6-0048" gives HONYWELL_3601, and any hsm_imager string without "6-0018" or
                    // "6-0048" gives HONYWELL_3603.
                    if (scanType.contains("hsm_imager")) {
                        if (scanType.contains("6-0018")) {
                            setScanHeadType(MODEL_N6603);
                        } else if (scanType.contains("6-0048")){
                            setScanHeadType(MODEL_HONYWELL_3601);
                        }else {
                            setScanHeadType(MODEL_HONYWELL_3603);
                        }
                        setScanHeadManufacturer(MANUFACTURER_HONYWELL);
                    }  else if (scanType.contains("qcom,enginectrl")) {
                        setScanHeadType(MODEL_IA_400S);
                        setScanHeadManufacturer(MANUFACTURER_COASIA);
                    }
                    else if (scanType.contains("qcom,se")) {
                        // SE4710 is set first and then overwritten when "2100" is present. For
                        // example, "qcom,se2100" ends as SE2100, while "qcom,se4710" stays SE4710.
                        setScanHeadType(MODEL_SE4710);

                        if (scanType.contains("2100")) {
                            setScanHeadType(MODEL_SE2100);
                        }
                        setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                    } else {
                        setScanHeadType(MODEL_SE4710);
                        setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                    }
                } else if (isAndroid9() || isAndroid10() || isAndroid11OrLater()) {
                    // The model-number file takes precedence. The v4l subdevice name is read only
                    // when that file is missing or holds a model applyModelNumber does not
                    // recognise.
                    if (!applyModelNumber()) {
                        String scanType = readScanType90();
                        logMessage(TAG, "android90 scantype str=" + scanType);
                        // null means neither subdevice file existed. An empty string instead
                        // passes through the checks below and also lands on the SE4710 default.
                        if (scanType == null) {
                         setScanHeadType(MODEL_SE4710);
                         setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                         return;
                        }
                        if (scanType.contains("hsm_imager")) {
                            if (scanType.contains("6-0018")) {
                                setScanHeadType(MODEL_N6603);
                            } else if (scanType.contains("6-0048")){
                                setScanHeadType(MODEL_HONYWELL_3601);
                            }else {
                                setScanHeadType(MODEL_HONYWELL_3603);
                            }
                            setScanHeadManufacturer(MANUFACTURER_HONYWELL);
                        } else if (scanType.contains("qcom,se")) {
                            setScanHeadType(MODEL_SE4710);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else if (scanType.contains("6-00c0")) {
                            setScanHeadType(MODEL_IA_400S);
                            setScanHeadManufacturer(MANUFACTURER_COASIA);
                        } else {
                            setScanHeadType(MODEL_SE4710);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        }
                    }
                } else {
                    // readScannerId returns -3 when the file is missing and -2 when it cannot be
                    // read or parsed. Any id of 0 or more gives Zebra SE4750, and a negative
                    // result gives Unknown for both fields. For example, a missing file yields -3,
                    // which gives Unknown/Unknown.
                    if (DeviceConfiguration_qcom.getModel().contains("8909")) {
                        int scan = readScannerId();
                        if (scan == 0) {
                            setScanHeadType(MODEL_SE4750);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else if (scan == 1) {
                            setScanHeadType(MODEL_SE4750);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else if (scan > 1) {
                            setScanHeadType(MODEL_SE4750);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else {
                            setScanHeadType(UNKNOWN);
                            setScanHeadManufacturer(UNKNOWN);
                        }
                    } else {

                        // readCameraInfo never returns null, so contains is safe here. A missing
                        // or unreadable file gives "", which ends in the Unknown branch.
                        String str = readCameraInfo();
                        logMessage(TAG, "-----HardwareType result=" + str);

                        // The first matching fragment wins, so a line containing both "6603" and
                        // "4710" is classed as N6603.
                        if (str.contains("6603")) {
                            //霍尼韦尔6603
                            setScanHeadType(MODEL_N6603);
                            setScanHeadManufacturer(MANUFACTURER_HONYWELL);
                        } else if (str.contains("3601")) {
                            //霍尼韦尔3601
                            setScanHeadType(MODEL_HONYWELL_3601);
                            setScanHeadManufacturer(MANUFACTURER_HONYWELL);
                        } else if (str.contains("4710")) {
                           //SE4710
                            setScanHeadType(MODEL_SE4710);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else if (str.contains("4750")) {
                             //SE4750
                            setScanHeadType(MODEL_SE4750);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        } else if (str.contains("2100")) {
                            //SE2100
                            setScanHeadType(MODEL_SE2100);
                            setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                        }   else if (str.contains("FrontCamera:ialengmipiraw")) {
                            setScanHeadType(MODEL_IA_400S);
                            setScanHeadManufacturer(MANUFACTURER_COASIA);
                        } else {
                            setScanHeadType(UNKNOWN);
                            setScanHeadManufacturer(UNKNOWN);
                        }
                    }
                }
                logMessage(TAG, "-----HardwareType 扫描头类型=" + scanHeadType);
                logMessage(TAG, "-----HardwareType 扫描头厂家=" + scanHeadManufacturer);
            }

            /**
             * The setters only assign the field. Callers must set both type and manufacturer to
             * keep the cache consistent.
             */
            private static void setScanHeadManufacturer(String str) {
                scanHeadManufacturer = str;
            }

            private static void setScanHeadType(String str) {
                scanHeadType = str;
            }

            /**
             * Falls back to subdevice 17 when subdevice 18 yields null or "". The result is null
             * only when the fallback file is also missing or empty.
             */
            private static String readScanType90() {
                String prefix = "/sys/class/video4linux";

                logMessage(TAG, "ReadQualcommScanType90");
                String path = prefix + "/v4l-subdev18/name";
                String data = readSysFile(path);

                if (data == null || data.isEmpty()) {
                    path = prefix + "/v4l-subdev17/name";
                    data = readSysFile(path);
                }

                return data;
            }

            public static String getScanHeadManufacturer() {
                // The field is non-empty after any detection, including UNKNOWN, so detection is
                // not repeated once either getter has run.
                if (scanHeadManufacturer.equals(""))
                    detectScanHead();
                return scanHeadManufacturer;
            }

            public static String getScanHeadType() {
                if (scanHeadType == null || "".equals(scanHeadType)) {
                    detectScanHead();
                }
                return scanHeadType;
            }

            /**
             * This getter does not trigger detection. Call getScanHeadType or
             * getScanHeadManufacturer first, or this returns "".
             */
            public static String getScanHeadSuffix() {
                return scanHeadSuffix;
            }

            /**
             * Returns true only when the model string is recognised, and in that case it has set
             * both type and manufacturer. Returning false leaves both untouched so detectScanHead
             * can fall back to the v4l name.
             */
            private static boolean applyModelNumber() {
                String str = readModelNumber();
                logMessage(TAG, "getHardwareManufactor str=" + str);


                // null means the model-number file is missing. An empty string reaches the final
                // else and also returns false.
                if (str == null) {
                    return false;
                }

                // Honeywell, IDATA, COASIA, MOBYDATA and NEWLAND models need an exact,
                // case-sensitive match. Zebra models only need to contain the model name, so
                // suffixed strings still match.
                if (str.equals(MODEL_N6703) || str.equals(MODEL_N6603) || str.equals(MODEL_N5703) || str.equals(MODEL_EX30)) {
                    //霍尼韦尔
                    if (str.equals(MODEL_N6703)) {
                        setScanHeadType(MODEL_N6703);
                    } else if (str.equals(MODEL_N6603)) {
                        setScanHeadType(MODEL_N6603);
                    } else if (str.equals(MODEL_N5703)) {
                        setScanHeadType(MODEL_N5703);
                    } else if (str.equals(MODEL_EX30)) {
                        setScanHeadType(MODEL_EX30);
                    }
                    setScanHeadManufacturer(MANUFACTURER_HONYWELL);

                } else if (str.contains(MODEL_SE4710) || str.contains(MODEL_SE4750)
                        || str.contains(MODEL_SE4850) || str.contains(MODEL_SE4720)
                        || str.contains(MODEL_SE2100) || str.contains(MODEL_SE4770)) {
                    // The first listed Zebra name contained in the string decides the type.
                    if (str.contains(MODEL_SE4710)) {
                        setScanHeadType(MODEL_SE4710);
                    } else if (str.contains(MODEL_SE4750)) {
                        setScanHeadType(MODEL_SE4750);
                    } else if (str.contains(MODEL_SE4850)) {
                        setScanHeadType(MODEL_SE4850);
                    } else if (str.contains(MODEL_SE4720)) {
                        setScanHeadType(MODEL_SE4720);
                    } else if (str.contains(MODEL_SE2100)) {
                        setScanHeadType(MODEL_SE4720);
                    }  else if (str.contains(MODEL_SE4770)) {
                        setScanHeadType(MODEL_SE4720);
                    }

                    // The suffix is taken from the end of the raw string. For example, "SE4750SR"
                    // gives type SE4750, suffix SR and manufacturer Zebra. If no suffix matches,
                    // scanHeadSuffix keeps its earlier value.
                    if (str.endsWith(SUFFIX_DP)) {
                        scanHeadSuffix = SUFFIX_DP;
                    } else if (str.endsWith(SUFFIX_SR)) {
                        scanHeadSuffix = SUFFIX_SR;
                    } else if (str.endsWith(SUFFIX_MR)) {
                        scanHeadSuffix = SUFFIX_MR;
                    }

                    setScanHeadManufacturer(MANUFACTURER_ZEBRA);
                } else if (str.equals(MODEL_ds7000p)) {
                    setScanHeadType(MODEL_ds7000p);
                    setScanHeadManufacturer(MANUFACTURER_IDATA);
                } else if (str.equals(MODEL_ia100s) || MODEL_ia417s.equals(str)) {
                    if (MODEL_ia417s.equals(str)) {
                        setScanHeadType(MODEL_ia417s);
                    } else {
                        setScanHeadType(MODEL_ia100s);
                    }
                    setScanHeadManufacturer(MANUFACTURER_COASIA);
                } else if (str.equals(MODEL_e3200)) {
                    setScanHeadType(MODEL_e3200);
                    setScanHeadManufacturer(MANUFACTURER_MOBYDATA);
                } else if (str.equals(MODEL_cm60_newland) || str.equals(MODEL_cm47_newland)
                        || str.equals(MODEL_cm30_newland)) {
                    //新大陆
                    setScanHeadType(str);
                    setScanHeadManufacturer(MANUFACTURER_NEWLAND);
                } else if (str.equalsIgnoreCase(MODEL_cw9281)) {
                    setScanHeadType(str);
                    setScanHeadManufacturer(MANUFACTURER_CW);
                }
                else {
                    //未识别
                    return false;
                }
                return true;
            }

            private static boolean isAndroid9() {
                return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
            }

            private static boolean isAndroid10() {
                return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
            }

            private static boolean isAndroid7() {
                // SDK 24 and 25 are Android 7.0 and 7.1.
                return Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25;
            }

            private static boolean isAndroid11OrLater() {
                // SDK 30 is Android 11, so every newer release takes the same path.
                return Build.VERSION.SDK_INT >= 30;
            }

            /**
             * Returns only the first line of the proc file. It gives "" when the file is missing,
             * empty or fails to read, so callers never receive null.
             */
            private static String readCameraInfo() {
                String data = "";
                final String path = "/proc/wtk_cameraInfo";
                if (!new File(path).exists()) {
                    return data;
                }
                FileInputStream mFileInputStream = null;
                InputStreamReader mInputStreamReader = null;
                BufferedReader mBufferedReader = null;
                try {
                    mFileInputStream = new FileInputStream(path);
                    mInputStreamReader = new InputStreamReader(mFileInputStream);
                    mBufferedReader = new BufferedReader(mInputStreamReader, 4096);
                    // readLine returns null for an empty file, and the check below turns that into
                    // "".
                    data = mBufferedReader.readLine();
                    logMessage(TAG, path + ":" + data);
                    if (data == null) {
                        data = "";
                    }
                } catch (Exception ex) {
                } finally {
                    try {
                        if (mFileInputStream != null) {
                            mFileInputStream.close();
                        }
                        if (mInputStreamReader != null) {
                            mInputStreamReader.close();
                        }
                        if (mBufferedReader != null) {
                            mBufferedReader.close();
                        }
                    } catch (Exception e) {
                        //don't care
                    }
                }
                return data;
            }

            /**
             * Expects the first line to hold a bare integer. Text such as " 1" or an empty file
             * makes parseInt throw, which yields -2.
             */
            private static int readScannerId() {
                File file = new File(SCANNER_ID_FILE_PATH);
                if (!file.exists()) {
                    return -3;
                }
                int id;
                FileInputStream mFileInputStream = null;
                InputStreamReader mInputStreamReader = null;
                BufferedReader mBufferedReader = null;
                try {
                    mFileInputStream = new FileInputStream(file);
                    mInputStreamReader = new InputStreamReader(mFileInputStream);
                    mBufferedReader = new BufferedReader(mInputStreamReader);
                    String idStr = mBufferedReader.readLine();
                    id = Integer.parseInt(idStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    id = -2;
                } finally {
                    try {
                        if (mFileInputStream != null) {
                            mFileInputStream.close();
                        }
                        if (mInputStreamReader != null) {
                            mInputStreamReader.close();
                        }
                        if (mBufferedReader != null) {
                            mBufferedReader.close();
                        }
                    } catch (Exception e) {
                        //don't care
                    }
                }
                return id;
            }

            private static String readModelNumber() {
                String path = "/sys/class/misc/sdl_control/model_number";
                logMessage(TAG, "ReadQualcommScanType90");
                return readSysFile(path);
            }

            private static String readScanType70() {

                String prefix = "/sys/class/video4linux";
                logMessage(TAG, "ReadQualcommScanType70");
                String path = prefix + "/v4l-subdev19/name";
                String data = readSysFile(path);

                if (data == null || data.isEmpty()) {
                    path = prefix + "/v4l-subdev18/name";
                    data = readSysFile(path);
                }

                return data;
            }

            /**
             * Returns null when the path is missing or the file is empty, since readLine then
             * returns null. An exception leaves the initial "", and otherwise the result is the
             * first line without its line terminator.
             */
            private static String readSysFile(String path) {
                if (!new File(path).exists()) {
                    logMessage(TAG, "ReadQualcommScanType ==> 找不到路径:" + path);
                    return null;
                }
                String data = "";
                FileInputStream mFileInputStream = null;
                InputStreamReader mInputStreamReader = null;
                BufferedReader mBufferedReader = null;
                try {
                    mFileInputStream = new FileInputStream(path);
                    mInputStreamReader = new InputStreamReader(mFileInputStream);
                    mBufferedReader = new BufferedReader(mInputStreamReader);
                    data = mBufferedReader.readLine();
                    logMessage(TAG, "ReadFile " + path + "==> data=" + data);
                } catch (Exception ex) {
                    logMessage(TAG, "ReadFile " + path + "==>ex=" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    try {

                        if (mFileInputStream != null) {
                            mFileInputStream.close();
                        }
                        if (mInputStreamReader != null) {
                            mInputStreamReader.close();
                        }
                        if (mBufferedReader != null) {
                            mBufferedReader.close();
                        }
                    } catch (Exception e) {
                        //don't care
                    }
                }
                return data;
            }

            /**
             * All diagnostics go to Logcat at debug level under the given tag.
             */
            private static void logMessage(String TAG, String msg) {
                Log.d(TAG, msg);
            }
        }
