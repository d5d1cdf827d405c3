/*
 * Stand-in for the mtk terminals' scan LED service (com.rscja.team.mtk.scanner.led.ScanLedManage_mtk):
 * hands out the one ScanLed_mtk.
 */
package com.rscja.team.mtk.scanner.led;

public class ScanLedManage_mtk {
    private static final ScanLedManage_mtk instance = new ScanLedManage_mtk();
    private final ScanLed_mtk led = new ScanLed_mtk();

    public static ScanLedManage_mtk getInstance() {
        return instance;
    }

    public ScanLed_mtk getScanLed() {
        return led;
    }
}
