/*
 * Stand-in for the C5000's UHF module driver (com.android.hdhe.uhf.reader.UhfReader, a UART
 * reader reached through the vendor library). It implements the project's CommendManager
 * contract. An inventory round returns the tags a run or test put in the field with
 * putTag(...), each once; an empty field gives an empty list. The output power and work area
 * set by the caller are kept for reading back. The members nobody calls throw.
 */
package com.android.hdhe.uhf.reader;

import com.android.hdhe.uhf.readerInterface.CommendManager;
import com.android.hdhe.uhf.readerInterface.TagModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UhfReader implements CommendManager {

    private static UhfReader instance;
    private static final ConcurrentLinkedQueue<TagModel> field = new ConcurrentLinkedQueue<>();

    private int outputPower = -1;
    private int workArea = -1;
    private boolean open = true;

    public static synchronized UhfReader getInstance() {
        if (instance == null || !instance.open) instance = new UhfReader();
        return instance;
    }

    /** A tag brought into the antenna field. */
    public static void putTag(TagModel tag) {
        field.add(tag);
    }

    public int getOutputPower() {
        return outputPower;
    }

    public int getWorkArea() {
        return workArea;
    }

    @Override
    public List<TagModel> inventoryRealTime() {
        List<TagModel> found = new ArrayList<>();
        if (!open) return found;
        TagModel t;
        while ((t = field.poll()) != null) found.add(t);
        return found;
    }

    @Override
    public boolean setOutputPower(int onPower) {
        outputPower = onPower;
        return true;
    }

    public void setWorkArea(int area) {
        workArea = area;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override public byte[] getFirmware() { throw new UnsupportedOperationException(); }
    @Override public void selectEPC(byte[] epc) { throw new UnsupportedOperationException(); }
    @Override public byte[] readFrom6C(int bank, int ptr, int cnt, byte[] psd) { throw new UnsupportedOperationException(); }
    @Override public boolean writeTo6C(byte[] epc, int bank, int ptr, int cnt, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public boolean lock6C(byte[] psd, int lockField, int lockType) { throw new UnsupportedOperationException(); }
    @Override public void setSensitivity(int Sensitivity) { throw new UnsupportedOperationException(); }
    @Override public int setFrequency(int Region, int MaxFre, int MinFre) { throw new UnsupportedOperationException(); }
    @Override public boolean setBaudrate() { throw new UnsupportedOperationException(); }
    @Override public byte checkSum(byte[] data) { throw new UnsupportedOperationException(); }
}
