package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A UHF reader reached over Bluetooth LE: connection, the reader's own settings, tag memory,
 * its flash, LEDs, buzzer, barcode and firmware update.
 */
public interface IUhfBle {
    HashMap<String, String> getBluetoothVersion();
    ConnectionStatus getConnectStatus();
    List<UHFTAGInfo> getTagDataFromFlash();
    List<UHFTAGInfo> readTagFromBufferList();
    List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();
    String getBleHardwareVersion();
    String getSTM32Version();
    String scanBarcode();
    boolean blinkOfLed(int onTimeMillis, int offTimeMillis, int count);
    /**
     * Note the order of parameters: the target bank and data come before the filter, the opposite
     * of the filtered writeData.
     */
    boolean blockWriteData(String password, int enumBank, int startAddr, int dataCnt, String data, int filterBank, int wordAdd, int maskLen, String maskValue);
    boolean closeLed();
    boolean deleteAllTagToFlash();
    boolean eraseData(String password, int bank, int startAddr, int dataCnt);
    /**
     * The target comes first here too, and the filter follows the data.
     */
    boolean eraseData(String password, int enumBank, int startAddr, int dataCnt, String data, int filterBank, int wordAdd, int maskLen);
    boolean killTag(String password);
    boolean killTag(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData);
    boolean lockMem(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, String lockCode);
    boolean lockMem(String password, String epcData);
    boolean openLed();
    boolean sendData(byte[] data);
    boolean setBeep(boolean enable);
    boolean setCW(int level);
    boolean setEPCAndTIDMode();
    boolean setEPCAndTIDUserMode(int startAddr, int dataCnt);
    boolean setEPCAndTIDUserModeEx(int startEpcAddr, int epcLen, int tidAddr, int tidLen, int userAddr);
    boolean setEPCMode();
    boolean setFastID(boolean enable);
    boolean setFilter(int enabled, int bank, int startAddr, String data);
    boolean setFreHop(float hop);
    boolean setFrequencyMode(int freMode);
    boolean setGen2(int minQ, int maxQ, int target, int session, int lf, int sfs, int sLen, int writeMode, int inte, int blf, int tari, int DR, int M, int TRext);
    boolean setProtocol(int protocol);
    boolean setPwm(int channel, int pwm);
    boolean setQTPara(boolean memory);
    boolean setRFLink(int mode);
    boolean setReaderAwaitSleepTime(int time);
    boolean setRemoteBluetoothName(String name);
    boolean setTagFocus(boolean en);
    boolean startLocation(Context context, String epc, int bank, int matchedEpcLength, IUHFLocationCallback callback);
    boolean stopLocation();
    boolean triggerBeep(int time);
    boolean uhfBlockPermalock(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, int bank, int readLock, int startAddr, int range, byte[] mask);
    boolean uhfGBTagLock(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, int lockEnum, int lockAction, int maskLen);
    boolean uhfGBTagLock(String password, int lockEnum, int lockAction, int maskLen);
    boolean uhfJump2Boot();
    boolean uhfJump2BootSTM32();
    boolean uhfStartUpdate();
    boolean uhfStopUpdate();
    boolean uhfUpdating(byte[] data);
    boolean writeData(String password, int bank, int startAddr, int dataCnt, String data);
    /**
     * wordAdd and maskLen are the filter's start and length, as in the other filtered calls.
     */
    boolean writeData(String password, int filterBank, int wordAdd, int maskLen, String maskValue, int bank, int startAddr, int dataCnt, String data);
    boolean writeDataToEpc(String password, String data);
    boolean writeDataToEpc(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, String data);
    byte[] getEPCAndTIDUserMode();
    byte[] scanBarcodeToBytes();
    char[] getGen2();
    int getAllTagTotalFromFlash();
    int getBattery();
    int getCW();
    /**
     * The arrays receive the values last set by setEPCAndTIDUserModeEx.
     */
    int getEPCAndTIDUserModeEx(int[] startEpcAddr, int[] epcLen, int[] tidAddr, int[] tidLen);
    int getFrequencyMode();
    int getNewTagTotalFromFlash();
    int getProtocol();
    int getRFLink();
    int getReaderAwaitSleepTime();
    int getTemperature();
    int[] getPwm();
    int[] getQTPara();
    /**
     * The text it returns is what lockMem takes as lockCode.
     */
    String generateLockCode(ArrayList<Integer> lockType, int lockFlag);
    String getVersion();
    String readData(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, int enumBank, int startAddr, int dataCnt);
    String readData(String password, int bank, int startAddr, int dataCnt);
    /**
     * The outcome of the connection reaches the status callback, not a return value.
     */
    void connect(String address);
    void connect(String address, ConnectionStatusCallback<Object> callback);
    void disconnect();
    void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback);
    void setInventoryCallback(IUHFInventoryCallback callback);
    void setKeyEventCallback(KeyEventCallback keyEventCallback);
    void setOnDataChangeListener(BluetoothReader.OnDataChangeListener onDataChangeListener);
    /**
     * Devices that are found reach the callback until stopScanBTDevices is called.
     */
    void startScanBTDevices(ScanBTCallback callback);
    void stopScanBTDevices();
}
