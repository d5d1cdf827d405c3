package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the command frames of a UHF module and reads its reply frames. Every
 * {@code ...SendData} returns a whole frame; every {@code parse...} takes a whole reply frame
 * and returns null/false/-1 when it is not the expected, well-formed, successful reply.
 * Filter arguments: bank, start bit, length in bits, hex data; password: hex text.
 */
public interface IUHFProtocolParse {
    // power, inventory
    byte[] setPowerSendData(int power);
    boolean parseSetPowerData(byte[] data);
    byte[] getPowerSendData();
    int parseGetPowerData(byte[] data);
    byte[] getStartInventoryTagSendData();
    byte[] getStopInventorySendData();
    byte[] getReadTagSendData();
    byte[] getInventoryDataSendData(int seq);
    /**
     * Use the parser that matches the mode set by setEPCModeSendData or one of the EPC and TID
     * mode commands.
     */
    List<UHFTAGInfo> parseReadTagData_EPC(byte[] data);
    List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data);
    byte[] getInventorySingleTagSendData();
    UHFTAGInfo parseInventorySingleTagData(byte[] data);

    // tag memory
    byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           int bank, int ptr, int cnt);
    /**
     * The data read comes back as hex text, or null when the read failed.
     */
    String parseReadData(byte[] data);
    /**
     * cnt counts 16-bit words, so writeData must hold cnt words as hex, four digits each; 2 words
     * means 8 digits.
     */
    byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                            int bank, int ptr, int cnt, String writeData);
    boolean parseWriteData(byte[] data);
    /**
     * Unlike getWriteSendData, bank and cnt are chars here; pass their numeric value, not a digit
     * character.
     */
    byte[] blockWriteDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData,
                                  char bank, int ptr, char cnt, String writeData);
    boolean parseBlockWriteData(byte[] data);
    byte[] blockEraseDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData,
                                  char bank, int ptr, char cnt);
    boolean parseBlockEraseDataData(byte[] data);
    byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockCode);
    boolean parseLockData(byte[] data);
    /**
     * The text it returns is what getLockSendData expects as lockCode.
     */
    String generateLockCode(ArrayList<Integer> lockBanks, int lockAction);
    byte[] GBTagLockSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData,
                             char lockMemType, char lockType, char lockStatus);
    byte[] getKillSendData(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData);
    boolean parseKillData(byte[] data);

    // reader settings
    byte[] setFrequencyModeSendData(int mode);
    boolean parseSetFrequencyModeData(byte[] data);
    byte[] getFrequencyModeSendData();
    int parseGetFrequencyModeData(byte[] data);
    byte[] setJumpFrequencySendData(int kHz);
    boolean parseSetJumpFrequencyData(byte[] data);
    byte[] setProtocolSendData(int protocol);
    boolean parseSetProtocolData(byte[] data);
    byte[] getProtocolSendData();
    int parseGetProtocolData(byte[] data);
    byte[] setRFLinkSendData(int mode);
    boolean parseSetRFLinkData(byte[] data);
    byte[] getRFLinkSendData();
    int parseGetRFLinkData(byte[] data);
    /**
     * Fourteen Gen2 settings, the same count that IUhfBle.setGen2 takes.
     */
    byte[] setGen2SendData(char p1, char p2, char p3, char p4, char p5, char p6, char p7,
                           char p8, char p9, char p10, char p11, char p12, char p13, char p14);
    boolean parseSetGen2Data(byte[] data);
    byte[] getGen2SendData();
    byte[] parseGetGen2Data(byte[] data);
    /**
     * The length is a bit count here, as in the filter arguments of the tag-memory calls.
     */
    byte[] setFilterSendData(char bank, int ptr, int bitCnt, String data);
    boolean parseSetFilterData(byte[] data);
    byte[] setEPCModeSendData();
    boolean parseSetEPCModeData(byte[] data);
    byte[] setEPCAndTIDModeSendData();
    boolean parseSetEPCAndTIDModeData(byte[] data);
    /**
     * userPtr and userCnt select the USER words that are read with each tag.
     */
    byte[] setEPCAndTIDUserModeSendData(int userPtr, int userCnt);
    boolean parseSetEPCAndTIDUserModeData(byte[] data);
    byte[] getEPCTIDModeSendData(char p1, char p2);
    byte[] parseGetEPCTIDModeData(byte[] data);
    byte[] setFastIdSendData(int enable);
    boolean parseFastIdData(byte[] data);
    byte[] setTagfocusSendData(char enable);
    boolean parseSetTagfocusData(byte[] data);
    byte[] setCWSendData(char flag);
    boolean parseSetCWData(byte[] data);
    byte[] getCWSendData();
    int parseGetCWData(byte[] data);
    byte[] setR6WorkmodeSendData(char mode);
    boolean parseSetR6WorkModeData(byte[] data);
    byte[] setReaderAwaitSleepTimeSendData(char time);
    boolean parseSetReaderAwaitSleepTimeData(byte[] data);
    byte[] getReaderAwaitSleepTimeSendData();
    int parseGetReaderAwaitSleepTimeData(byte[] data);

    // reader info
    byte[] getVersionSendData();
    String parseVersionData(byte[] data);
    byte[] getSTM32VersionSendData();
    String parseSTM32VersionData(byte[] data);
    byte[] getTemperatureSendData();
    int parseTemperatureData(byte[] data);

    // firmware update
    byte[] uhfJump2BootSendData(char target);
    boolean parseUHFJump2BootData(byte[] data);
    /**
     * Firmware update steps: jump to boot, start the update, send the chunks in file order, stop
     * the update last.
     */
    byte[] uhfStartUpdateSendData();
    boolean parseUHFStartUpdateData(byte[] data);
    byte[] uhfUpdatingSendData(byte[] chunk);
    boolean parseUHFUpdatingData(byte[] data);
    byte[] UHFStopUpdateSendData();
    boolean parseUHFStopUpdateData(byte[] data);

    // tags kept in the reader's flash
    byte[] btGetAllTagNumFromFlashSendData();
    int parseBtGetAllTagNumFromFlashData(byte[] data);
    byte[] btGetNewTagNumFromFlashSendData();
    int parseBtGetNewTagNumFromFlashData(byte[] data);
    byte[] btGetTagDataFromFlashSendData();
    /**
     * The stored tag bytes are returned raw and still have to be turned into tags.
     */
    byte[] parseBtGetTagDataFromFlashData(byte[] data);
    byte[] btDeleteAllTagToFlashSendData();
    boolean parseBtDeleteAllTagToFlashData(byte[] data);
}
