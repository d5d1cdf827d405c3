/*
 * Adapts UHF RFID reader operations to a Bluetooth link. Each operation asks the protocol parser
 * for a command frame, sends it through transceive over the shared IBluetoothData, and hands any
 * non-empty reply back to the parser to build the result. When there is no link or no reply, the
 * method returns its default: false, -1 or null. The parser is chosen once, when the singleton is
 * first built, so protocolMode must be set before the first getInstance call and setBluetoothData
 * before any command. During an inventory, startInventoryTag sets the working flag, the
 * buffer-read methods poll the reader for tags, and stopInventory or a DISCONNECTED status clears
 * the flag again.
 */
package com.rscja.team.qcom.ble;

import android.content.Context;
import android.text.TextUtils;

import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.team.qcom.deviceapi.UhfCommandBase;
import com.rscja.team.qcom.deviceapi.UhfHelper;
import com.rscja.team.qcom.deviceapi.UhfProtocolV1;
import com.rscja.team.qcom.util.LogUtil;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BleUhfReader extends UhfBase implements IUhfBle, ConnectionStatusCallback {

    /**
     * Tag used for the debug messages written by the buffer-read methods and by getStatus.
     */
    private final String logTag = "RFIDWithUHFBLEN51";
    private int tagIndex = -1;
    /**
     * Tags from the last buffer poll that readTagFromBuffer has not yet returned; null means
     * nothing has been fetched since startInventoryTag cleared it.
     */
    private List<UHFTAGInfo> tagBuffer = null;
    /**
     * The single reader, created lazily by getInstance.
     */
    private static BleUhfReader instance;
    private UhfHelper helper;
    /**
     * Static, so the link set by setBluetoothData serves every call; while it is null, transceive
     * returns null and every command fails with its default result.
     */
    static IBluetoothData bluetoothData;
    /**
     * Timeout for polling the tag buffer during an inventory, shorter than the general command
     * timeout; it is passed to sendAndReceive in the same units as timeout.
     */
    protected final int readTimeout = 400;
    protected IUHFProtocolParse protocol = null;
    /**
     * Selects the protocol parser: 1 uses UhfCommandBase, any other value uses UhfProtocolV1.
     */
    public static int protocolMode = 0;
    /**
     * Timeout passed with every command except the buffer polls (readTimeout) and the inventory
     * start (10).
     */
    protected final int timeout = 1000;
    /**
     * True from startInventoryTag until stopInventory runs or getStatus reports DISCONNECTED;
     * isWorking reports it.
     */
    private boolean working = false;

    /**
     * Reads protocolMode only here, so changing protocolMode after the singleton exists does not
     * change the parser it uses.
     */
    private BleUhfReader() {
        helper = null;
        if (BleUhfReader.protocolMode == 1) {
            protocol = UhfCommandBase.getInstance();
        } else {
            protocol = UhfProtocolV1.getInstance();
        }
    }

    /**
     * Writes the static link field, so replacing it redirects every later command, including polls
     * of an inventory already running.
     */
    public void setBluetoothData(IBluetoothData data) {
        bluetoothData = data;
    }

    @Override
    public boolean blockWriteData(java.lang.String password, int enumBank, int startAddr,
                                  int dataCnt, java.lang.String data, int filterBank, int wordAdd, int maskLen, java.lang.String maskValue) {
        boolean result = false;
        // enumBank, filterBank and maskLen are narrowed to char (unsigned 16-bit), so a negative
        // value such as -1 reaches the parser as 0xFFFF.
        byte[] cmd = protocol.blockWriteDataSendData(password, (char) enumBank, startAddr, dataCnt, data, (char) filterBank, wordAdd, (char) maskLen, maskValue);
        byte[] response = transceive(cmd, timeout);
        // A null reply (no link or timeout) and an empty reply are both treated as failure, and
        // the parser is never called with them; every command below repeats this check.
        if (response != null && response.length > 0) {
            result = protocol.parseBlockWriteData(response);
        }
        return result;
    }

    @Override
    public boolean deleteAllTagToFlash() {
        boolean result = false;
        byte[] cmd = protocol.btDeleteAllTagToFlashSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseBtDeleteAllTagToFlashData(response);
        }
        return result;
    }

    @Override
    public boolean eraseData(java.lang.String password, int enumBank, int startAddr, int dataCnt, java.lang.String data, int filterBank, int wordAdd, int maskLen) {
        boolean result = false;
        byte[] cmd = protocol.blockEraseDataSendData(password, (char) enumBank, startAddr, dataCnt, data, (char) filterBank, wordAdd, ((char) maskLen));
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseBlockEraseDataData(response);
        }
        return result;
    }

    @Override
    public java.lang.String generateLockCode(ArrayList<Integer> lockType, int lockFlag) {
        // Builds the code locally through the parser and sends nothing to the reader.
        return protocol.generateLockCode(lockType, lockFlag);
    }

    @Override
    public int getAllTagTotalFromFlash() {
        // -1 is kept when no reply arrives; otherwise the parser's count is returned as it stands.
        int result = -1;
        byte[] cmd = protocol.btGetAllTagNumFromFlashSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseBtGetAllTagNumFromFlashData(response);
        }
        return result;
    }

    @Override
    public int getCW() {
        int result = -1;
        byte[] cmd = protocol.getCWSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetCWData(response);
        }
        return result;
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        byte[] result = null;
        // Requests the mode with both arguments zero; the returned bytes are the parser's payload,
        // not decoded further here.
        byte[] cmd = protocol.getEPCTIDModeSendData((char) 0x00, (char) 0x00);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetEPCTIDModeData(response);
        }
        return result;
    }

    @Override
    public int getFrequencyMode() {
        int result = -1;
        byte[] cmd = protocol.getFrequencyModeSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetFrequencyModeData(response);
        }
        return result;
    }

    @Override
    public char[] getGen2() {
        char[] result = null;
        byte[] cmd = protocol.getGen2SendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            // The Gen2 payload is converted to chars over its full length; a missing or empty
            // payload leaves the result null.
            byte[] gen2 = protocol.parseGetGen2Data(response);
            if (gen2 != null && gen2.length > 0) {
                result = StringUtility.bytesTochars(gen2, gen2.length);
            }
        }
        return result;
    }

    @Override
    public int getNewTagTotalFromFlash() {
        int result = -1;
        byte[] cmd = protocol.btGetNewTagNumFromFlashSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseBtGetNewTagNumFromFlashData(response);
        }
        return result;
    }

    @Override
    public int getPower() {
        int result = -1;
        byte[] cmd = protocol.getPowerSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetPowerData(response);
        }
        return result;
    }

    @Override
    public int getProtocol() {
        // Stays -1 when no reply arrives, so callers can tell a failed request from a parsed
        // protocol type.
        int type = -1;
        byte[] cmd = protocol.getProtocolSendData();
        byte[] response = transceive(cmd, timeout);

        if (response != null && response.length > 0) {
            type = protocol.parseGetProtocolData(response);
        }
        return type;
    }

    @Override
    public int getRFLink() {
        int result = -1;
        byte[] cmd = protocol.getRFLinkSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetRFLinkData(response);
        }
        return result;
    }

    @Override
    public int getReaderAwaitSleepTime() {
        int result = -1;
        byte[] cmd = protocol.getReaderAwaitSleepTimeSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseGetReaderAwaitSleepTimeData(response);
        }
        return result;
    }

    /**
     * Returns null when there is no reply or no payload, but an empty list when the payload
     * reports zero tags.
     */
    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        List<UHFTAGInfo> uhftagInfos = null;
        byte[] cmd = protocol.btGetTagDataFromFlashSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            byte[] data = protocol.parseBtGetTagDataFromFlashData(response);
            if (data != null && data.length > 0) {
                // First byte is the tag count, followed by length-prefixed EPCs
                uhftagInfos = new ArrayList<UHFTAGInfo>();
                // The count byte is masked to 0..255. For example, the payload 02 02 AA BB 01 CC
                // gives two tags: a length of 2 with the EPC bytes AA BB, then a length of 1 with
                // CC.
                int tagCount = data[0] & 0xFF;
                int startIndex = 1;
                for (int i = 0; i < tagCount; i++) {
                    // Stops early if the count promises more tags than the payload holds, keeping
                    // the tags parsed so far.
                    if (startIndex >= data.length) {
                        break;
                    }
                    int len = data[startIndex++] & 0xFF;
                    // A length that runs past the end of the payload also ends parsing, so a
                    // truncated EPC is never copied.
                    if (len > data.length - startIndex) {
                        break;
                    }
                    UHFTAGInfo uhftagInfo = new UHFTAGInfo();
                    byte[] epc = Arrays.copyOfRange(data, startIndex, startIndex + len);
                    uhftagInfo.setEPC(StringUtility.bytesHexString(epc, epc.length));
                    uhftagInfos.add(uhftagInfo);
                    // Moves past this EPC to the next length byte; in the example above, from
                    // index 2 to index 4.
                    startIndex += len;
                }
            }
        }
        return uhftagInfos;
    }

    @Override
    public int getTemperature() {
        int result = -1;
        byte[] cmd = protocol.getTemperatureSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseTemperatureData(response);
        }
        return result;
    }

    @Override
    public java.lang.String getVersion() {
        String result = null;
        byte[] cmd = protocol.getVersionSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseVersionData(response);
        }
        return result;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        UHFTAGInfo result = null;
        byte[] cmd = protocol.getInventorySingleTagSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseInventorySingleTagData(response);
        }
        return result;
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    @Override
    public boolean killTag(java.lang.String password) {
        // Kills without a tag filter: bank 0, start 0, length 0 and filter data "00".
        return killTag(password, 0, 0, 0, "00");
    }

    @Override
    public boolean lockMem(java.lang.String password, int filterBank, int filterStartAddr, int filterDataCnt, java.lang.String filterData, java.lang.String lockCode) {

        boolean result = false;
        byte[] cmd = protocol.getLockSendData(password, filterBank, filterStartAddr, filterDataCnt, filterData, lockCode);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseLockData(response);
        }
        return result;
    }

    @Override
    public java.lang.String readData(java.lang.String password, int bank, int startAddr, int dataCnt) {
        // Reads without a tag filter, passing the same zero filter arguments used by the other
        // short overloads.
        return readData(password, 0, 0, 0, "00", bank, startAddr, dataCnt);
    }

    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if ((tagBuffer != null) && (tagBuffer.size() > 0)) {
            UHFTAGInfo tagInfo = tagBuffer.get(0);
            tagBuffer.remove(0);
            return tagInfo;
        }

        // Replaces the cache with the fresh poll; a failed poll leaves it null, and the method
        // then returns null.
        tagBuffer = readTagFromBufferList();
        if ((tagBuffer != null) && (tagBuffer.size() > 0)) {
            UHFTAGInfo tagInfo = tagBuffer.get(0);
            tagBuffer.remove(0);
            return tagInfo;
        }

        return null;
    }

    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList() {
        List<UHFTAGInfo> result = null;
        byte[] cmd = protocol.getReadTagSendData();
        byte[] response = transceive(cmd, readTimeout);
        if (response != null && response.length > 0) {
            List<UHFTAGInfo> list = null;
            if (LogUtil.isDebug()) {
                LogUtil.debug(logTag, "readTagFromBufferList,原始数据:" + StringUtility.bytesHexString(response, response.length));
            }
            // The raw reply is logged before parsing only when debug logging is on.
            list = protocol.parseReadTagData_EPC(response);

            if (list != null && list.size() != 0) {
                if (LogUtil.isDebug()) {
                    LogUtil.debug(logTag, "readTagFromBufferList list.size" + list.size());
                }
                if (!TextUtils.isEmpty(list.get(0).getEPC())) {
                    result = list;
                } else {
                    if (LogUtil.isDebug()) {
                        LogUtil.debug(logTag, "EPC is null");
                    }
                }
            } else {
                if (LogUtil.isDebug()) {
                    LogUtil.debug(logTag, "readTagFromBufferList 解析数据失败");
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        List<UHFTAGInfo> result = null;
        byte[] cmd = protocol.getReadTagSendData();
        byte[] response = transceive(cmd, readTimeout);
        if (response != null && response.length > 0) {
            List<UHFTAGInfo> list = protocol.parseReadTagDataEPC_TID_USER(response);
            if (list != null && list.size() != 0) {
                if (LogUtil.isDebug()) {
                    LogUtil.debug(logTag, "readTagFromBufferList list.size" + list.size());
                }
                if (!TextUtils.isEmpty(list.get(0).getEPC())) {
                    result = list;
                } else {
                    if (LogUtil.isDebug()) {
                        LogUtil.debug(logTag, "EPC is null");
                    }
                }
            } else {
                if (LogUtil.isDebug()) {
                    LogUtil.debug(logTag, "readTagFromBufferList_EpcTidUser 解析数据失败,原始数据:" + StringUtility.bytesHexString(response, response.length));
                }
            }
        }
        return result;
    }

    @Override
    public boolean setCW(int level) {
        boolean result = false;
        // The level is narrowed to char before the parser encodes it.
        byte[] cmd = protocol.setCWSendData((char) level);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetCWData(response);
        }
        return result;
    }

    @Override
    public boolean setEPCAndTIDMode() {
        boolean result = false;
        byte[] cmd = protocol.setEPCAndTIDModeSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetEPCAndTIDModeData(response);
        }
        return result;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int startAddr, int dataCnt) {
        boolean result = false;
        byte[] cmd = protocol.setEPCAndTIDUserModeSendData(startAddr, dataCnt);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetEPCAndTIDUserModeData(response);
        }
        return result;
    }

    @Override
    public boolean setEPCMode() {
        boolean result = false;
        byte[] cmd = protocol.setEPCModeSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetEPCModeData(response);
        }
        return result;
    }

    @Override
    public boolean setFastID(boolean enable) {
        boolean result = false;
        // The boolean is sent as 1 for enable and 0 for disable.
        byte[] cmd = protocol.setFastIdSendData(enable ? 1 : 0);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseFastIdData(response);
        }
        return result;
    }

    @Override
    public boolean setFilter(int enabled, int bank, int startAddr, java.lang.String data) {
        boolean result = false;
        // enabled is narrowed to char; bank, start address and data go to the parser unchanged.
        byte[] cmd = protocol.setFilterSendData((char) enabled, bank, startAddr, data);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetFilterData(response);
        }
        return result;
    }

    @Override
    public boolean setFreHop(float hop) {
        boolean result = false;
        // Scales the hop by 1000 and truncates toward zero; for example, 920.625 becomes 920625.
        byte[] cmd = protocol.setJumpFrequencySendData((int) (hop * 1000));
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetJumpFrequencyData(response);
        }
        return result;
    }

    @Override
    public boolean setFrequencyMode(int freMode) {
        boolean result = false;
        byte[] cmd = protocol.setFrequencyModeSendData(freMode);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetFrequencyModeData(response);
        }
        return result;
    }

    @Override
    public boolean setGen2(int minQ, int maxQ, int target, int session, int lf, int sfs, int sLen, int writeMode, int inte, int blf, int tari, int DR, int M, int TRext) {
        boolean result = false;
        // Each of the fourteen Gen2 values is narrowed to char, so a value outside 0..65535 wraps
        // before the parser sees it.
        byte[] cmd = protocol.setGen2SendData((char) minQ, (char) maxQ, (char) target, (char) session, (char) lf, ((char) sfs), ((char) sLen), ((char) writeMode), ((char) inte), ((char) blf), ((char) tari), ((char) DR), ((char) M), ((char) TRext));
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetGen2Data(response);
        }
        return result;
    }

    @Override
    public boolean setPower(int power) {
        boolean result = false;

        byte[] cmd = protocol.setPowerSendData(power);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetPowerData(response);
        }
        return result;
    }

    @Override
    public boolean setProtocol(int protocol) {
        boolean result = false;
        // The parameter shares its name with the field, so the parser is reached through
        // this.protocol.
        byte[] cmd = this.protocol.setProtocolSendData(protocol);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = this.protocol.parseSetProtocolData(response);
        }
        return result;
    }

    @Override
    public boolean setRFLink(int mode) {
        boolean result = false;
        byte[] cmd = protocol.setRFLinkSendData(mode);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetRFLinkData(response);
        }
        return result;
    }

    @Override
    public boolean setReaderAwaitSleepTime(int time) {
        boolean result = false;
        // Only 0 to 254 is accepted; 255 or a negative value throws before anything is sent.
        if ((time < 0) || (time >= 255)) {
            throw new IllegalArgumentException();
        }
        byte[] cmd = protocol.setReaderAwaitSleepTimeSendData((char) time);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetReaderAwaitSleepTimeData(response);
        }
        return result;
    }

    @Override
    public boolean setTagFocus(boolean en) {
        boolean result = false;

        // The boolean is sent as char 1 or 0.
        byte[] cmd = protocol.setTagfocusSendData((char) (en ? 1 : 0));
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetTagfocusData(response);
        }
        return result;
    }

    @Override
    public boolean startInventoryTag() {
        boolean result = false;
        // Drops tags cached from an earlier round, so readTagFromBuffer starts with a fresh poll.
        tagBuffer = null;
        byte[] cmd = protocol.getStartInventoryTagSendData();
        // The start command uses a 10-unit timeout and its reply is not examined, so success does
        // not depend on the reader answering.
        transceive(cmd, 10);
        try {
            // Pauses 100 ms after the start command before the caller begins polling; an
            // interruption is only printed and the method still returns true.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        result = true;
        working = true;
        return result;
    }

    @Override
    public synchronized boolean stopInventory() {
        boolean result = false;
        byte[] cmd = protocol.getStopInventorySendData();
        transceive(cmd, timeout);
        working = false;
        result = true;
        return result;
    }

    @Override
    public boolean uhfGBTagLock(java.lang.String password, int lockEnum, int lockAction, int maskLen) {
        // GB lock without a tag filter, using the zero filter arguments and "00".
        return uhfGBTagLock(password, 0, 0, 0, "00", lockEnum, lockAction, maskLen);
    }

    @Override
    public boolean uhfJump2Boot() {
        boolean result = false;
        // Sends mode 1; uhfJump2BootSTM32 sends mode 0 with the same parser for the reply.
        byte[] cmd = protocol.uhfJump2BootSendData((char) 1);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseUHFJump2BootData(response);
        }
        return result;
    }

    @Override
    public boolean uhfJump2BootSTM32() {
        boolean result = false;
        byte[] cmd = protocol.uhfJump2BootSendData((char) 0);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseUHFJump2BootData(response);
        }
        return result;
    }

    @Override
    public boolean uhfStartUpdate() {
        boolean result = false;
        // Each update method sends one frame and keeps no update state here, so the order start,
        // updating, stop is left to the caller.
        byte[] cmd = protocol.uhfStartUpdateSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseUHFStartUpdateData(response);
        }
        return result;
    }

    @Override
    public boolean uhfStopUpdate() {
        boolean result = false;
        byte[] cmd = protocol.UHFStopUpdateSendData();
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseUHFStopUpdateData(response);
        }
        return result;
    }

    @Override
    public boolean uhfUpdating(byte[] data) {
        boolean result = false;
        // One block of update data per call; the parser frames it and judges the reply.
        byte[] cmd = protocol.uhfUpdatingSendData(data);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseUHFUpdatingData(response);
        }
        return result;
    }

    @Override
    public boolean writeData(java.lang.String password, int bank, int startAddr, int dataCnt, java.lang.String data) {
        // Writes without a tag filter, delegating to the full overload with bank 0, start 0,
        // length 0 and "00".
        return writeData(password, 0, 0, 0, "00", bank, startAddr, dataCnt, data);
    }

    @Override
    public boolean writeDataToEpc(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, String data) {
        // Requires whole 16-bit words of hex: a null, empty or non-multiple-of-four string throws
        // before anything is sent.
        if (data == null || data.length() == 0 || data.length() % 4 != 0) {
            throw new IllegalArgumentException("Write data of the length of the string must be in multiples of four!");
        }
        // Prefix the EPC with a PC word whose length field holds the EPC word count
        String writeData = StringUtility.byte2HexString((byte) (data.length() / 2 / 2 << 3)) + "00" + data;
        // Writes bank 1 from word 1 with a word count that includes the prefix; the 28-char
        // example above gives 7 words.
        return writeData(password, filterBank, filterStartAddr, filterDataCnt, filterData, 1, 1, (writeData.length() / 2) / 2, writeData);
    }

    /**
     * The static synchronized method locks the class, and the inner check ensures only one
     * instance is constructed.
     */
    public static synchronized BleUhfReader getInstance() {
        if (instance == null) {
            synchronized (BleUhfReader.class) {
                if (instance == null) {
                    instance = new BleUhfReader();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean killTag(java.lang.String password, int filterBank, int filterStartAddr, int filterDataCnt, java.lang.String filterData) {
        boolean result = false;
        // Forwards the password and filter to the parser unchanged; the result is the parsed
        // reply, or false when there is none.
        byte[] cmd = protocol.getKillSendData(password, filterBank, filterStartAddr, filterDataCnt, filterData);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseKillData(response);
        }
        return result;
    }

    @Override
    public java.lang.String readData(String password, int filterBank, int filterStartAddr, int filterDataCnt, String filterData, int enumBank, int startAddr, int dataCnt) {
        String result = null;

        // Returns the parser's string for the reply, or null when no reply arrives.
        byte[] cmd = protocol.getReadSendData(password, filterBank, filterStartAddr, filterDataCnt, filterData, enumBank, startAddr, dataCnt);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseReadData(response);
        }
        return result;
    }

    @Override
    public boolean uhfGBTagLock(java.lang.String password, int filterBank, int filterStartAddr, int filterDataCnt, java.lang.String filterData, int lockEnum, int lockAction, int maskLen) {
        boolean result = false;
        // Filter bank, lock enum, lock action and mask length are narrowed to char; the reply is
        // judged by the same parser method as lockMem.
        byte[] cmd = protocol.GBTagLockSendData(password, (char) filterBank, filterStartAddr, filterDataCnt, filterData, (char) lockEnum, (char) lockAction, (char) maskLen);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseLockData(response);
        }
        return result;
    }

    @Override
    public boolean writeData(java.lang.String password, int filterBank, int wordAdd, int maskLen, java.lang.String maskValue, int bank, int startAddr, int dataCnt, java.lang.String data) {
        boolean result = false;
        // All other write overloads delegate here, so this is the only place write frames are
        // built.
        byte[] cmd = protocol.getWriteSendData(password, filterBank, wordAdd, maskLen, maskValue, bank, startAddr, dataCnt, data);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseWriteData(response);
        }
        return result;
    }

    @Override
    public boolean eraseData(java.lang.String password, int bank, int startAddr, int dataCnt) {
        // Unlike the other short overloads, this one passes filter bank 1, with zero start and
        // length and "00".
        return eraseData(password, 1, 0, 0, "00", bank, startAddr, dataCnt);
    }

    @Override
    public boolean lockMem(java.lang.String password, java.lang.String epcData) {
        // Locks without a tag filter, passing epcData as the lock code.
        return lockMem(password, 0, 0, 0, "00", epcData);
    }

    /**
     * Single point of Bluetooth I/O for every command. It returns whatever sendAndReceive gives,
     * or null when no link has been set; callers treat null and empty replies alike as failure.
     */
    protected byte[] transceive(byte[] sendData, int timeout) {
        byte[] result = null;

        if (bluetoothData != null) {
            result = bluetoothData.sendAndReceive(sendData, timeout);
        }
        return result;
    }

    @Override
    public boolean writeDataToEpc(String password, String data) {
        // Writes the EPC without a tag filter, keeping the length checks and PC prefix of the full
        // overload.
        return writeDataToEpc(password, 0, 0, 0, "00", data);
    }

    @Override
    public void connect(String address) {

    }

    @Override
    public void connect(String address, ConnectionStatusCallback<Object> callback) {

    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {

    }

    @Override
    public String getBleHardwareVersion() {
        return null;
    }

    @Override
    public HashMap<String, String> getBluetoothVersion() {
        return null;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean sendData(byte[] data) {
        return false;
    }

    @Override
    public void startScanBTDevices(ScanBTCallback callback) {

    }

    @Override
    public void stopScanBTDevices() {

    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return null;
    }

    @Override
    public boolean setRemoteBluetoothName(String name) {
        return false;
    }

    @Override
    public boolean setBeep(boolean enable) {
        return false;
    }

    @Override
    public int getBattery() {
        return 0;
    }

    @Override
    public String scanBarcode() {
        return null;
    }

    @Override
    public byte[] scanBarcodeToBytes() {
        return new byte[0];
    }

    @Override
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {

    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {

    }


    @Override
    public String getSTM32Version() {
        return null;
    }

    @Override
    public boolean closeLed() {
        return false;
    }

    @Override
    public boolean openLed() {
        return false;
    }

    @Override
    public boolean blinkOfLed(int onTimeMillis, int offTimeMillis, int count) {
        return false;
    }

    @Override
    public boolean triggerBeep(int time) {
        return false;
    }

    @Override
    public int[] getPwm() {
        return null;
    }

    @Override
    public boolean setPwm(int channel, int pwm) {
        return false;
    }

    public synchronized boolean setR6WorkMode(int mode) {
        // Only modes 0 and 1 are accepted; any other value throws before a frame is built.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException();
        }
        boolean result = false;
        byte[] cmd = protocol.setR6WorkmodeSendData((char) mode);
        byte[] response = transceive(cmd, timeout);
        if (response != null && response.length > 0) {
            result = protocol.parseSetR6WorkModeData(response);
        }
        return result;
    }

    @Override
    public int[] getQTPara() {
        return null;
    }

    @Override
    public boolean setQTPara(boolean memory) {
        return false;
    }

    @Override
    public boolean uhfBlockPermalock(String password, int filterBank, int filterStartAddr, int filterDataCnt,
                                     String filterData, int bank, int readLock, int startAddr,
                                     int range, byte[] mask) {
        return false;
    }

    @Override
    public int getEPCAndTIDUserModeEx(int[] startEpcAddr, int[] epcLen, int[] tidAddr, int[] tidLen) {
        return 0;
    }

    @Override
    public boolean setEPCAndTIDUserModeEx(int startEpcAddr, int epcLen, int tidAddr, int tidLen, int userAddr) {
        return false;
    }

    @Override
    public boolean free() {
        return false;
    }

    @Override
    public boolean init(Context context) {
        return false;
    }


    @Override
    public void setOnDataChangeListener(BluetoothReader.OnDataChangeListener onDataChangeListener) {

    }

    @Override
    public synchronized boolean startLocation(Context context, String epc, int bank, int matchedEpcLength, IUHFLocationCallback callback) {
        return false;
    }

    @Override
    public synchronized boolean stopLocation() {
        return false;
    }

    @Override
    public void getStatus(ConnectionStatus connectionStatus, Object o) {
        LogUtil.debug(logTag, "getStatus  status=" + connectionStatus);
        if (connectionStatus == ConnectionStatus.DISCONNECTED) {
            working = false;
        }
    }
}
