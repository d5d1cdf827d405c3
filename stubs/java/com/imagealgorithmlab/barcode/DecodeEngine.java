/*
 * Stand-in for the CoAsia (Image Algorithm Lab) decode engine's static settings
 * (com.imagealgorithmlab.barcode.DecodeEngine). init(Context, licence) is the engine's licence
 * activation: here it activates nothing. The symbology switches are kept as set.
 */
package com.imagealgorithmlab.barcode;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class DecodeEngine {
    private static final Map<String, Integer> codeTypes = new LinkedHashMap<>();
    private static int scanner;

    static {
        String[] names = {"Code128", "EAN13", "EAN8", "UPCA", "Code39", "QRCode", "DataMatrix", "PDF417"};
        for (String n : names) codeTypes.put(n, 1);
    }

    public static void init(Context context, String licence) {
    }

    public static synchronized SymbologySettingItem[] GetCodeTypeList() {
        SymbologySettingItem[] out = new SymbologySettingItem[codeTypes.size()];
        int i = 0;
        for (Map.Entry<String, Integer> e : codeTypes.entrySet()) out[i++] = new SymbologySettingItem(e.getKey(), e.getValue());
        return out;
    }

    public static synchronized boolean setCodeTypeOnAndOff(String name, int status) {
        if (!codeTypes.containsKey(name)) return false;
        codeTypes.put(name, status);
        return true;
    }

    public static void setScanner(int model) {
        scanner = model;
    }

    public static String getAEVersion() {
        return "stand-in";
    }

    public static String getDecodeLibVersion() {
        return "stand-in";
    }
}
