/*
 * Detects which barcode scan engine and manufacturer an MTK device carries, and caches both
 * results in two static strings. The public getters run detection only while their cached value is
 * empty. During detection, getPlatform reads system properties to classify the chipset. On an MTK
 * platform, the text from Barcode2DSoftCommon_mtk.ReadMTKScanType is matched against known
 * fragments to pick a model constant and a manufacturer constant. Any other platform records both
 * values as Unknown.
 */
package com.rscja.team.mtk.barcode;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.team.mtk.utility.LogUtility_mtk;

public class Barcode2DSHardwareInfo_mtk {

    private static String TAG = "DeviceAPI_2DSHardwareInfo";
    /**
     * Cached engine model. An empty string means detection has not yet produced a result, and that
     * is what makes getCurrentHardwareType call HardwareType.
     */
    private static String current_hardware_type = "";
    /**
     * Cached manufacturer. HardwareType fills it together with the model, and
     * getCurrentHardwareManufactor treats empty the same way.
     */
    private static String currentManufactor = "";
    /**
     * Value stored in both caches on non-MTK platforms. Because it is not empty, it stops the
     * getters from running detection again.
     */
    public static String unknown = "Unknown";

    //::扫描头生产厂家
    /**
     * Honeywell 霍尼韦尔
     */
    public static final String MANUFACTOR_HONYWELL = "HONYWELL";
    /**
     * Zebra 斑马
     */
    public static final String MANUFACTOR_ZEBRA = "Zebra";
    /**
     * IData 企锐
     */
    public static final String MANUFACTOR_IDATA = "IDATA";
    /**
     * Newland 新大陆
     */
    public static final String MANUFACTOR_NEWLAND = "NEWLAND";
    public static final String MANUFACTOR_CW = "CHAINWAY";
    /**
     * COASIA
     */
    public static final String MANUFACTOR_IA = "COASIA";
    /**
     * MOBYDATA
     */
    public static final String MANUFACTOR_MOBYDATA = "MOBYDATA";


    //::扫描头型号
    public static final String Model_IA_101 = "IA_101";
    public static final String Model_IA_166 = "IA_166";
    public static final String Model_IA_171 = "IA_171";
    public static final String Model_IA_181 = "IA_181";
    public static final String Model_IA_400 = "IA_400";
    public static final String Model_IA_417 = "IA_417";
    public static final String Model_MOBYDATA_E3200 = "e3200";
    public static final String Model_IDATA_DS7000 = "ds7000p";
    public static final String Model_HONYWELL_6603 = "N6603";
    public static final String Model_HONYWELL_N6703 = "N6703";


    public static final String Model_CW_9281 = "CW_9281";
    public static final String Model_HONYWELL_3601 = "HONYWELL_3601";
    public static final String Model_HONYWELL_3603 = "HONYWELL_3603";
    /**
     * 斑马SE4710, SE4750, SE4770, SE4850, SE2100
     */
    public static final String Model_MOTO_4710 = "SE4710";
    public static final String Model_MOTO_4750 = "SE4750";
    public static final String Model_MOTO_4770 = "SE4770";
    public static final String Model_MOTO_4850 = "SE4850";
    public static final String Model_MOTO_4720 = "SE4720";
    public static final String Model_MOTO_2100 = "SE2100";

    public static final String Model_DL_CM60 = "CM60";

    private static void setCurrentHardwareType(String mType) {
        current_hardware_type = mType;
    }

    private static void setCurrentHardwareManufactor(String mType) {
        currentManufactor = mType;
    }

    /*判断android 7.x*/
    private static boolean isAndroid7x() {
        if (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25) {
            return true;
        }
        return false;
    }

    /*判断android 10.x*/
    private static boolean isAndroid10x() {
        if (Build.VERSION.SDK_INT == 29) {
            return true;
        }
        return false;
    }

    /*判断android 9.x*/
    private static boolean isAndroid9x() {
        if (Build.VERSION.SDK_INT == 28) {
            return true;
        }
        return false;
    }

    /*判断android 8.x*/
    private static boolean isAndroid8x() {
        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
            return true;
        }
        return false;
    }

    /**
     * Fills both caches from the platform and the scanner type text. Matching is by substring and
     * only the first matching branch applies, so the order of the checks decides overlaps: text
     * holding both "hsm" and "4710" is recorded as the Honeywell N6603. On an MTK device whose
     * text matches no branch, both caches keep their previous values (empty on a first run), so
     * the next getter call runs detection again.
     */
    private static void HardwareType() {

        Log.e(TAG, "-----平台-------" + getPlatform());

        if (getPlatform().contains("mtk")) {
            String result = Barcode2DSoftCommon_mtk.ReadMTKScanType();
            LogUtility_mtk.myLogV(TAG, "-----HardwareType result=" + result);
            if (result.contains("6603") || result.contains("hsm")) {
                setCurrentHardwareType(Model_HONYWELL_6603);
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (result.contains("3601")) {
                setCurrentHardwareType(Model_HONYWELL_3601);
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (result.contains("4710") || result.contains("se47xx")) {
                setCurrentHardwareType(Model_MOTO_4710);
                setCurrentHardwareManufactor(MANUFACTOR_ZEBRA);
            } else if (result.contains("4750")) {
                setCurrentHardwareType(Model_MOTO_4750);
                setCurrentHardwareManufactor(MANUFACTOR_ZEBRA);
            } else if (result.contains("4770")) {
                setCurrentHardwareType(Model_MOTO_4770);
                setCurrentHardwareManufactor(MANUFACTOR_ZEBRA);
            }  else if (result.contains("2100")) {
                setCurrentHardwareType(Model_MOTO_2100);
                setCurrentHardwareManufactor(MANUFACTOR_ZEBRA);
            }else if (result.contains("FrontCamera:ialengmipiraw")) {//ialengmipiraw
                setCurrentHardwareType(Model_IA_400);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            } else if(result.contains("ialeng166s_mipi_raw")){
                Log.v(TAG, "-----166s");
                setCurrentHardwareType(Model_IA_166);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            }else if(result.contains("ialeng171s_mipi_raw")){
                Log.v(TAG, "-----171s");
                setCurrentHardwareType(Model_IA_171);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            }else if(result.contains("ialeng181s_mipi_raw")){
                Log.v(TAG, "-----181s");
                setCurrentHardwareType(Model_IA_181);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            }else if(result.contains("ialeng418s_mipi_raw")){
                Log.v(TAG, "-----418s");
                setCurrentHardwareType(Model_IA_181);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            }
            else if(result.contains("cm60_mipi_raw")){
                Log.v(TAG, "-----cm60");
                setCurrentHardwareType(Model_DL_CM60);
                setCurrentHardwareManufactor(MANUFACTOR_NEWLAND);
            }
            else if(result.contains("cw9281_mipi_raw")){
                Log.v(TAG, "-----cw9281");
                setCurrentHardwareType(Model_CW_9281);
                setCurrentHardwareManufactor(MANUFACTOR_CW);
            }
            else {
                Log.v(TAG, "---unknown");
            }
        } else {
            // Marks a non-MTK device as Unknown rather than leaving the caches empty, so detection
            // runs only once there.
            setCurrentHardwareType(unknown);
            setCurrentHardwareManufactor(unknown);
            Log.e(TAG, "-----非MTK平台-------");
        }
        LogUtility_mtk.myLogV(TAG, "-----HardwareType 扫描头类型=" + current_hardware_type);
        LogUtility_mtk.myLogV(TAG, "-----HardwareType 扫描头厂家=" + currentManufactor);
        Log.e(TAG, "-----HardwareType 扫描头类型=" + current_hardware_type);
        Log.e(TAG, "-----HardwareType 扫描头厂家=" + currentManufactor);
    }

    /**
     * get the current manufactor ,if there's no value. it will call the HardwareType function to get the current hardware type first.
     *
     * @return String
     */
    public static String getCurrentHardwareManufactor() {
        // Detection fills both caches together, so whichever getter is called first also prepares
        // the other.
        if (TextUtils.isEmpty(currentManufactor)) {
            HardwareType();
        }
        return currentManufactor;
    }

    /**
     * get the current hardware type name ,if there's no value. it will call the HardwareType function to get the current hardware type first.
     *
     * @return String
     */
    public static String getCurrentHardwareType() {
        if (TextUtils.isEmpty(current_hardware_type)) {
            HardwareType();
        }
        return current_hardware_type;
    }

    /**
     * Classifies the chipset from four system properties and rereads them on every call. MTK is
     * tested first: either ro.hardware.egl contains lowercase "mtk", or one of the other three
     * contains "mt67" after lowercasing. For example, a board platform of "MT6765" becomes
     * "mt6765" and gives "mtk". The qcom test runs only if every MTK test fails; it checks
     * ro.hardware for "msn" but the boot and board properties for "qcom". Anything else yields
     * "unknown".
     */
    public static String getPlatform() {
        String egl = SystemProperties.get("ro.hardware.egl");
        String hardware = SystemProperties.get("ro.hardware");
        String boot_hardware = SystemProperties.get("ro.boot.hardware");
        String board_platform = SystemProperties.get("ro.board.platform");
        if (egl.contains("mtk") || hardware.toLowerCase().contains("mt67") || boot_hardware.toLowerCase().contains("mt67") || board_platform.toLowerCase().contains("mt67")) {
            return "mtk";
        } else if (hardware.toLowerCase().contains("msn") || boot_hardware.toLowerCase().contains("qcom") || board_platform.toLowerCase().contains("qcom")) {
            return "qcom";
        }
        return "unknown";
    }

}
