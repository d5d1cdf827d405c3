/*
 * Stand-in for the scan LED of mtk terminals (com.rscja.team.mtk.scanner.led.ScanLed_mtk). It
 * has no light: init, free and blink do nothing.
 */
package com.rscja.team.mtk.scanner.led;

import android.content.Context;

public class ScanLed_mtk {
    public void init(Context context) {
    }

    public void free() {
    }

    public void blink() {
    }
}
