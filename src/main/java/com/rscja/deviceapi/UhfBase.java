package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * What every UHF reader offers, whatever links it to the terminal: set up and release, output
 * power, continuous and single inventory.
 */
public abstract class UhfBase {
    /**
     * Unlike RFIDWithUHFUART, init here takes a Context and startInventoryTag takes no arguments.
     */
    public abstract UHFTAGInfo inventorySingleTag();
    public abstract UHFTAGInfo readTagFromBuffer();
    public abstract boolean free();
    public abstract boolean init(Context context);
    public abstract boolean isWorking();
    public abstract boolean setPower(int power);
    public abstract boolean startInventoryTag();
    public abstract boolean stopInventory();
    public abstract int getPower();
}
