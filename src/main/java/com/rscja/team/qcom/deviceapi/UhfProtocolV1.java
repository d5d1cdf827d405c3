package com.rscja.team.qcom.deviceapi;

/**
 * Protocol version 1 of the UHF module, the BLE readers' other choice. It has the frames and
 * commands of {@link UhfCommandBase}.
 */
public class UhfProtocolV1 extends UhfCommandBase {
    private static UhfProtocolV1 instance;

    /**
     * Its own lazily created singleton, separate from UhfCommandBase.getInstance(), so both may
     * exist at once.
     */
    public static synchronized UhfProtocolV1 getInstance() {
        if (instance == null) instance = new UhfProtocolV1();
        return instance;
    }
}
