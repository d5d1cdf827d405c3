/*
 * Static capability checks built from the per-model isActive tests. Only the UHF check also
 * requires the C71 hasUHF probe, which initialises and frees the module and runs only when C71 is
 * active. NFC needs an adapter that is present and enabled, and the camera check always reports
 * true.
 */
package it.ies.droid.hardware;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class GenericHardware {

    public static boolean isUHFActive() {
        return A7310.isActive() ||
                (C71.isActive() && C71.hasUHF()) ||
                C5000.isActive();
    }

    public static boolean isLFActive() {
        return C5000.isActive();
    }

    public static boolean isNFCActive(Context ctx) {
        NfcManager manager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter gives null on devices without NFC hardware, which counts as inactive
        // here.
        NfcAdapter adapter = manager.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBarcodeActive() {
        return A7310.isActive() ||
                C71.isActive() ||
                C5000.isActive();
    }

    public static boolean isCamActive() {
        return true;
    }

}
