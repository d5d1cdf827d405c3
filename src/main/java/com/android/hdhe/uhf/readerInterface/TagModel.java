package com.android.hdhe.uhf.readerInterface;

public class TagModel {
    private byte[] mEpcBytes;
    private byte mRssi;

    /**
     * The EPC array is stored as given, so later changes by the caller show through getmEpcBytes.
     */
    public TagModel(byte[] epc,byte rssi) {
        this.mEpcBytes = epc;
        this.mRssi = rssi;
    }

    public byte[] getmEpcBytes() {
        return mEpcBytes;
    }

    public byte getmRssi() {
        return mRssi;
    }
}
