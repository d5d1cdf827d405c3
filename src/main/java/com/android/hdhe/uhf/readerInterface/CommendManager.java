package com.android.hdhe.uhf.readerInterface;

import java.util.List;

/**
 * Contract for a UHF reader command layer; this interface gives no ranges or units for banks,
 * pointers, power or frequency values.
 */
public interface CommendManager {

    byte[] getFirmware();

    List<TagModel> inventoryRealTime();

    void close();

    void selectEPC(byte[] epc);

    byte[] readFrom6C(int bank, int ptr, int cnt, byte[] psd);

    boolean writeTo6C(byte[] epc, int bank, int ptr, int cnt, byte[] data);

    boolean lock6C(byte[] psd, int lockField, int lockType);

    void setSensitivity(int Sensitivity);

    boolean setOutputPower(int onPower);

    int setFrequency(int Region, int MaxFre, int MinFre);

    boolean setBaudrate();

    byte checkSum(byte[] data);
}
