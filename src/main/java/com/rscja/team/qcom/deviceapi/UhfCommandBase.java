package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UHF module protocol, version 0 (the UART and BLE readers use it).
 * <p>
 * Frame: {@code A5 5A lenH lenL cmd payload xor 0D 0A}; len counts the whole frame (8 bytes of
 * framing plus the payload); xor is lenH ^ lenL ^ cmd ^ every payload byte.
 * <p>
 * The command codes below are this protocol's one choice where the SDK files do not name them
 * (0x10 power, 0x8C/0x8D stop, 0xE1 tag data, 0xA1/0xA2 settings are the files' own). A request
 * with code X is answered by X+1 whose payload starts with a status byte, 1 = done; except set
 * power (0x10), answered by the settings reply 0xA2 with sub-command 0x20.
 * <p>
 * Reply data: numbers are big-endian (power in hundredths of dBm, temperature in tenths of a
 * degree), texts are ASCII, tag memory is raw bytes.
 * <p>
 * Tag data (0xE1): payload = packet index (2 bytes, big-endian), then one record per tag:
 * EPC length, EPC, [TID length, TID, USER length, USER in EPC+TID+USER mode], RSSI (signed
 * 2 bytes, tenths of dBm). An empty buffer answers {@code A5 5A 00 0A E1 00 00 EB 0D 0A}.
 */
public class UhfCommandBase implements IUHFProtocolParse {
    /**
     * Set power breaks the X+1 rule: it is answered by the settings reply 0xA2 with sub-command
     * 0x20, so it is parsed with parseSubCommandData, not parseReply.
     */
    public static final int CMD_SET_POWER = 0x10;
    public static final int CMD_SETTINGS_REPLY = 0xA2;
    public static final int SUB_SET_POWER = 0x20;
    public static final int CMD_GET_POWER = 0x12;
    public static final int CMD_SET_FREQUENCY_MODE = 0x14;
    public static final int CMD_GET_FREQUENCY_MODE = 0x16;
    public static final int CMD_SET_JUMP_FREQUENCY = 0x18;
    public static final int CMD_SET_PROTOCOL = 0x1A;
    public static final int CMD_GET_PROTOCOL = 0x1C;
    public static final int CMD_SET_RF_LINK = 0x1E;
    public static final int CMD_GET_RF_LINK = 0x30;
    public static final int CMD_SET_GEN2 = 0x32;
    public static final int CMD_GET_GEN2 = 0x34;
    public static final int CMD_SET_FILTER = 0x36;
    public static final int CMD_SET_EPC_MODE = 0x38;
    public static final int CMD_SET_EPC_TID_MODE = 0x3A;
    public static final int CMD_SET_EPC_TID_USER_MODE = 0x3C;
    public static final int CMD_GET_EPC_TID_MODE = 0x3E;
    public static final int CMD_SET_FAST_ID = 0x40;
    public static final int CMD_SET_TAG_FOCUS = 0x42;
    public static final int CMD_SET_CW = 0x44;
    public static final int CMD_GET_CW = 0x46;
    public static final int CMD_GET_VERSION = 0x50;
    public static final int CMD_GET_TEMPERATURE = 0x52;
    public static final int CMD_GET_STM32_VERSION = 0x54;
    public static final int CMD_SET_WORK_MODE = 0x56;
    public static final int CMD_SET_SLEEP_TIME = 0x58;
    public static final int CMD_GET_SLEEP_TIME = 0x5A;
    public static final int CMD_WRITE = 0x60;
    public static final int CMD_READ = 0x62;
    public static final int CMD_LOCK = 0x64;
    public static final int CMD_KILL = 0x66;
    public static final int CMD_BLOCK_WRITE = 0x68;
    public static final int CMD_BLOCK_ERASE = 0x6A;
    public static final int CMD_GB_LOCK = 0x6C;
    public static final int CMD_JUMP_TO_BOOT = 0x70;
    public static final int CMD_START_UPDATE = 0x72;
    public static final int CMD_UPDATING = 0x74;
    public static final int CMD_STOP_UPDATE = 0x76;
    public static final int CMD_FLASH_ALL_TAG_COUNT = 0x78;
    public static final int CMD_FLASH_NEW_TAG_COUNT = 0x7A;
    public static final int CMD_FLASH_TAG_DATA = 0x7C;
    public static final int CMD_FLASH_DELETE_ALL = 0x7E;
    public static final int CMD_INVENTORY_SINGLE = 0x80;
    public static final int CMD_START_INVENTORY = 0x82;
    public static final int CMD_STOP_INVENTORY = 0x8C;
    /**
     * The answer 0xE1 starts with the packet index, not a status byte, so it is read with
     * parseReceiveData rather than parseReply.
     */
    public static final int CMD_READ_TAG = 0xE0;
    public static final int CMD_TAG_DATA = 0xE1;

    private static UhfCommandBase instance;

    /**
     * Created once per process on first use; synchronized so two threads cannot each create one.
     */
    public static synchronized UhfCommandBase getInstance() {
        if (instance == null) instance = new UhfCommandBase();
        return instance;
    }

    /** A whole frame for cmd with body as payload. */
    public byte[] buildSendData(int cmd, byte[] body) {
        // The length counts the whole frame; the 2 sync bytes, 2 length bytes, cmd, xor, CR and LF
        // make up the 8.
        int len = body.length + 8;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0x5A;
        // Only the low 16 bits of len are written, so the body must be at most 65527 bytes.
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) cmd;
        System.arraycopy(body, 0, frame, 5, body.length);
        int xor = 0;
        // The xor covers indexes 2 to len-4, from lenH through the last payload byte. Example,
        // empty tag data: 00 ^ 0A ^ E1 ^ 00 ^ 00 = EB.
        for (int i = 2; i < len - 3; i++) xor ^= frame[i];
        frame[len - 3] = (byte) xor;
        frame[len - 2] = 0x0D;
        frame[len - 1] = 0x0A;
        return frame;
    }

    /** The payload of a well-formed frame with this cmd (maybe empty), else null. */
    public byte[] parseReceiveData(int cmd, byte[] data) {
        // 8 bytes is an empty-payload frame, the shortest possible.
        if (data == null || data.length < 8) return null;
        if ((data[0] & 0xFF) != 0xA5 || (data[1] & 0xFF) != 0x5A) return null;
        int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // The data must be exactly one frame; a missing byte, an extra byte or a second frame in
        // the buffer makes the length differ, and the frame is rejected.
        if (len != data.length || (data[4] & 0xFF) != cmd) return null;
        if (data[len - 2] != 0x0D || data[len - 1] != 0x0A) return null;
        int xor = 0;
        for (int i = 2; i < len - 3; i++) xor ^= data[i];
        // Bytes are sign-extended when xored into the int, so only the low byte counts; the cast
        // drops the rest before comparing.
        if ((byte) xor != data[len - 3]) return null;
        // Returns a new array holding only the payload; an empty payload gives an empty array, not
        // null.
        return Arrays.copyOfRange(data, 5, len - 3);
    }

    /** The payload of a frame with this cmd whose first payload byte is sub, else null. */
    public byte[] parseSubCommandData(int cmd, int sub, byte[] data) {
        byte[] payload = parseReceiveData(cmd, data);
        // The sub-command byte stays at payload[0] in the result, so callers index past it, as
        // parseSetPowerData does with reply[1].
        if (payload == null || payload.length < 1 || (payload[0] & 0xFF) != sub) return null;
        return payload;
    }

    /** The payload after the status byte of the reply to request cmd, or null unless status is 1. */
    protected byte[] parseReply(int cmd, byte[] data) {
        byte[] payload = parseReceiveData(cmd + 1, data);
        // The status must be exactly 1; any other value, or an empty payload, counts as failure.
        if (payload == null || payload.length < 1 || payload[0] != 1) return null;
        // The status byte is dropped, so an empty non-null result means success with no data.
        return Arrays.copyOfRange(payload, 1, payload.length);
    }

    public byte[] getBeepSendData(boolean isBeep) {
        // A settings request 0xA1 with sub-command 0x37, then 1 for on or 0 for off.
        return buildSendData(0xA1, new byte[]{0x37, (byte) (isBeep ? 1 : 0)});
    }

    public boolean parseBeepData(byte[] data) {
        // Checks only the 0xA2 reply and the sub-command 0x37; bytes after the sub-command are not
        // examined.
        return parseSubCommandData(CMD_SETTINGS_REPLY, 0x37, data) != null;
    }

    // ---- power ----

    /** Power in dBm on antenna 1, read and write values alike, in hundredths. */
    @Override
    public byte[] setPowerSendData(int power) {
        // Example: 30 dBm gives 3000 = 0x0BB8, so the body ends 0B B8 0B B8, the read and write
        // values alike, high byte first.
        int p = power * 100;
        return buildSendData(CMD_SET_POWER, new byte[]{0x02, 0x01, (byte) (p >> 8), (byte) p, (byte) (p >> 8), (byte) p});
    }

    @Override
    public boolean parseSetPowerData(byte[] data) {
        byte[] reply = parseSubCommandData(CMD_SETTINGS_REPLY, SUB_SET_POWER, data);
        // The reply payload is exactly sub-command 0x20 followed by a status byte, where 1 means
        // success.
        return reply != null && reply.length == 2 && reply[1] == 0x01;
    }

    // ---- inventory ----

    @Override
    public byte[] getStartInventoryTagSendData() {
        return buildSendData(CMD_START_INVENTORY, new byte[]{0x00, 0x00});
    }

    public boolean parseStartInventoryTagData(byte[] data) {
        return parseReply(CMD_START_INVENTORY, data) != null;
    }

    @Override
    public byte[] getStopInventorySendData() {
        // Stop carries no payload, giving an 8-byte frame.
        return buildSendData(CMD_STOP_INVENTORY, new byte[0]);
    }

    public boolean parseStopInventoryData(byte[] data) {
        return parseReply(CMD_STOP_INVENTORY, data) != null;
    }

    /** Asks for the tags buffered since the last request (packet index 0). */
    @Override
    public byte[] getReadTagSendData() {
        // Index 0 is the plain buffered read, not a numbered packet.
        return getInventoryDataSendData(0);
    }

    /** Asks for the tag packet with this index (1..10000; BLE continuous inventory). */
    @Override
    public byte[] getInventoryDataSendData(int seq) {
        // Two bytes, big-endian; only the low 16 bits of seq are sent, so 300 becomes 01 2C.
        return buildSendData(CMD_READ_TAG, new byte[]{(byte) (seq >> 8), (byte) seq});
    }

    @Override
    public List<UHFTAGInfo> parseReadTagData_EPC(byte[] data) {
        return parseTagData(data, false);
    }

    @Override
    public List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data) {
        return parseTagData(data, true);
    }

    /** The tags of a 0xE1 frame (empty list for an empty buffer), or null for a broken frame. */
    protected List<UHFTAGInfo> parseTagData(byte[] data, boolean tidUser) {
        byte[] p = parseReceiveData(CMD_TAG_DATA, data);
        // The 2-byte packet index is the smallest valid payload.
        if (p == null || p.length < 2) return null;
        // Every tag in the packet gets the same index.
        int index = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
        List<UHFTAGInfo> list = new ArrayList<>();
        int i = 2;
        // Records run back to back to the end of the payload; a payload holding only the index
        // gives an empty list.
        while (i < p.length) {
            UHFTAGInfo info = new UHFTAGInfo();
            info.setIndex(index);
            int[] pos = {i};
            byte[] epc = field(p, pos);
            // One truncated record discards the whole packet as null, not just that tag.
            if (epc == null) return null;
            info.setEPC(StringUtility.bytesHexString(epc));
            if (tidUser) {
                byte[] tid = field(p, pos);
                // USER is read only when TID fit; if either fails the result is null.
                byte[] user = tid == null ? null : field(p, pos);
                if (user == null) return null;
                info.setTid(StringUtility.bytesHexString(tid));
                info.setUser(StringUtility.bytesHexString(user));
            }
            // pos now points past the EPC, plus TID and USER in that mode; the RSSI follows
            // directly.
            i = pos[0];
            if (i + 2 > p.length) return null;
            // Signed tenths of dBm: FF 9C is -100 and is stored as "-10.0".
            info.setRssi(String.valueOf((short) (((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF)) / 10.0));
            i += 2;
            list.add(info);
        }
        return list;
    }

    /** A length-prefixed field at pos[0] (pos advanced past it), or null when it overruns. */
    private static byte[] field(byte[] p, int[] pos) {
        int i = pos[0];
        // The length byte itself must lie inside the payload.
        if (i >= p.length) return null;
        // The length byte is unsigned, so a field holds 0 to 255 bytes; a length of 0 gives an
        // empty array and advances pos by one.
        int n = p[i] & 0xFF;
        // A length that reaches past the end is rejected rather than read short.
        if (i + 1 + n > p.length) return null;
        pos[0] = i + 1 + n;
        return Arrays.copyOfRange(p, i + 1, i + 1 + n);
    }

    // ---- tag memory ----

    /**
     * Body: access password (4), filter bank (1), filter start in bits (2), filter length in
     * bits (2), filter bytes, bank (1), start word (2), word count (2), data (word count * 2 bytes;
     * shorter hex text is zero-filled, longer is cut).
     */
    @Override
    public byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                   int bank, int ptr, int cnt, String writeData) {
        byte[] head = accessFilter(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        // copyOf fills the new tail with zeros, so unwritten data stays zero. Example: cnt 2 with
        // writeData "1234" sends 12 34 00 00.
        byte[] body = Arrays.copyOf(head, head.length + 5 + cnt * 2);
        int o = head.length;
        body[o] = (byte) bank;
        body[o + 1] = (byte) (ptr >> 8);
        body[o + 2] = (byte) ptr;
        // ptr and cnt count 16-bit words; the data area is cnt*2 bytes.
        body[o + 3] = (byte) (cnt >> 8);
        body[o + 4] = (byte) cnt;
        byte[] d = StringUtility.hexString2Bytes(writeData);
        // Hex text beyond cnt words is dropped.
        System.arraycopy(d, 0, body, o + 5, Math.min(d.length, cnt * 2));
        return buildSendData(CMD_WRITE, body);
    }

    @Override
    public boolean parseWriteData(byte[] data) {
        return parseReply(CMD_WRITE, data) != null;
    }

    /** Password (4 bytes), filter bank, filter start bit (2), filter bit count (2), filter bytes. */
    protected byte[] accessFilter(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        // The password is padded with zeros or cut to exactly 4 bytes.
        byte[] pwd = Arrays.copyOf(StringUtility.hexString2Bytes(accessPwd), 4);
        // The bit count is rounded up to whole bytes: 12 bits gives 2 bytes and 0 bits gives none,
        // leaving a 9-byte head.
        byte[] filter = Arrays.copyOf(StringUtility.hexString2Bytes(filterData), (filterCnt + 7) / 8);
        byte[] out = new byte[9 + filter.length];
        System.arraycopy(pwd, 0, out, 0, 4);
        out[4] = (byte) filterBank;
        out[5] = (byte) (filterPtr >> 8);
        out[6] = (byte) filterPtr;
        out[7] = (byte) (filterCnt >> 8);
        out[8] = (byte) filterCnt;
        System.arraycopy(filter, 0, out, 9, filter.length);
        return out;
    }

    // ---- helpers of the commands below ----

    /** A frame for cmd whose payload is the given byte values. */
    protected byte[] cmd(int cmd, int... body) {
        byte[] b = new byte[body.length];
        // Each value is cut to its low 8 bits, so callers pass multi-byte numbers already shifted,
        // one byte per argument.
        for (int i = 0; i < b.length; i++) b[i] = (byte) body[i];
        return buildSendData(cmd, b);
    }

    /** True when data is the successful reply to request cmd. */
    protected boolean ok(int cmd, byte[] data) {
        return parseReply(cmd, data) != null;
    }

    /** The big-endian number in the reply to request cmd, or -1. */
    protected int number(int cmd, byte[] data) {
        byte[] d = parseReply(cmd, data);
        // Accepts 1 to 4 bytes; an empty or longer reply gives -1. Example: 0B B8 reads as 3000.
        if (d == null || d.length == 0 || d.length > 4) return -1;
        int v = 0;
        for (byte b : d) v = (v << 8) | (b & 0xFF);
        return v;
    }

    /** The ASCII text in the reply to request cmd, or null. */
    protected String text(int cmd, byte[] data) {
        byte[] d = parseReply(cmd, data);
        // US_ASCII decoding turns any byte above 0x7F into the replacement character.
        return d == null ? null : new String(d, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** access/filter head, then the extra bytes. */
    private byte[] withFilter(String pwd, int fBank, int fPtr, int fCnt, String fData, byte... tail) {
        byte[] head = accessFilter(pwd, fBank, fPtr, fCnt, fData);
        // copyOf pads the head with zeros for the tail, which the next line overwrites.
        byte[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---- power, single inventory ----

    @Override public byte[] getPowerSendData() { return cmd(CMD_GET_POWER); }

    /** dBm, or -1. */
    @Override public int parseGetPowerData(byte[] data) {
        int p = number(CMD_GET_POWER, data);
        // Converts hundredths to whole dBm by integer division: 3000 gives 30, 2950 gives 29.
        return p < 0 ? -1 : p / 100;
    }

    @Override public byte[] getInventorySingleTagSendData() { return cmd(CMD_INVENTORY_SINGLE); }

    /** The one tag read (a tag record as in 0xE1), or null when none was in the field. */
    @Override public UHFTAGInfo parseInventorySingleTagData(byte[] data) {
        byte[] d = parseReply(CMD_INVENTORY_SINGLE, data);
        if (d == null) return null;
        // A zero packet index is prefixed and a 0xE1 frame with a fresh xor is rebuilt, so
        // parseTagData's record parsing is reused.
        byte[] asTagData = concat(new byte[]{0, 0}, d);
        List<UHFTAGInfo> list = parseTagData(buildSendData(CMD_TAG_DATA, asTagData), false);
        // Exactly one record is required; zero or several give null.
        return list == null || list.size() != 1 ? null : list.get(0);
    }

    // ---- tag memory ----

    /** Body: access/filter head, bank, start word (2), word count (2). */
    @Override
    public byte[] getReadSendData(String pwd, int fBank, int fPtr, int fCnt, String fData, int bank, int ptr, int cnt) {
        return buildSendData(CMD_READ, withFilter(pwd, fBank, fPtr, fCnt, fData,
                (byte) bank, (byte) (ptr >> 8), (byte) ptr, (byte) (cnt >> 8), (byte) cnt));
    }

    /** The words read, as hex text, or null. */
    @Override public String parseReadData(byte[] data) {
        byte[] d = parseReply(CMD_READ, data);
        // The raw words, two bytes each, as hex text.
        return d == null ? null : StringUtility.bytesHexString(d);
    }

    @Override
    public byte[] blockWriteDataSendData(String pwd, char fBank, int fPtr, int fCnt, String fData, char bank, int ptr, char cnt, String writeData) {
        // The write frame is built, then its 5-byte head and 3-byte tail (xor, CR, LF) are
        // stripped, so block write sends the same body as write under 0x68.
        byte[] body = getWriteSendData(pwd, fBank, fPtr, fCnt, fData, bank, ptr, cnt, writeData);
        return buildSendData(CMD_BLOCK_WRITE, Arrays.copyOfRange(body, 5, body.length - 3));
    }

    @Override public boolean parseBlockWriteData(byte[] data) { return ok(CMD_BLOCK_WRITE, data); }

    @Override
    public byte[] blockEraseDataSendData(String pwd, char fBank, int fPtr, int fCnt, String fData, char bank, int ptr, char cnt) {
        return buildSendData(CMD_BLOCK_ERASE, withFilter(pwd, fBank, fPtr, fCnt, fData,
                (byte) bank, (byte) (ptr >> 8), (byte) ptr, (byte) (cnt >> 8), (byte) cnt));
    }

    @Override public boolean parseBlockEraseDataData(byte[] data) { return ok(CMD_BLOCK_ERASE, data); }

    /** Body: access/filter head, the 3-byte lock payload (hex lockCode, see generateLockCode). */
    @Override
    public byte[] getLockSendData(String pwd, int fBank, int fPtr, int fCnt, String fData, String lockCode) {
        // The lockCode hex is padded or cut to 3 bytes: "00C020" sends 00 C0 20.
        return buildSendData(CMD_LOCK, withFilter(pwd, fBank, fPtr, fCnt, fData,
                Arrays.copyOf(StringUtility.hexString2Bytes(lockCode), 3)));
    }

    @Override public boolean parseLockData(byte[] data) { return ok(CMD_LOCK, data); }

    /**
     * The Gen2 lock payload as 6 hex digits: 10 mask bits then 10 action bits, two per area, in
     * the order 0 kill password, 1 access password, 2 EPC, 3 TID, 4 USER. lockAction: 0 unlock,
     * 1 permanent unlock, 2 lock, 3 permanent lock. Null for an unknown area or action.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> lockBanks, int lockAction) {
        // A null list or an action outside 0..3 gives null before any area is read.
        if (lockBanks == null || lockAction < 0 || lockAction > 3) return null;
        int mask = 0, action = 0;
        for (Integer area : lockBanks) {
            if (area == null || area < 0 || area > 4) return null;
            // Area 0 takes bits 8-9 and area 4 takes bits 0-1 of each 10-bit half.
            int shift = 8 - 2 * area;
            // Listing an area twice sets the same bits again and changes nothing.
            mask |= 3 << shift;
            action |= lockAction << shift;
        }
        // Example: EPC (2) with lock (2) gives mask 0x30 and action 0x20, so 0xC020, "00C020". An
        // empty list gives "000000".
        return String.format("%06X", (mask << 10) | action);
    }

    @Override
    public byte[] GBTagLockSendData(String pwd, char fBank, int fPtr, int fCnt, String fData, char memType, char lockType, char status) {
        // memType, lockType and status are cut to one byte each and follow the access/filter head.
        return buildSendData(CMD_GB_LOCK, withFilter(pwd, fBank, fPtr, fCnt, fData,
                (byte) memType, (byte) lockType, (byte) status));
    }

    /** Body: kill password (4), filter bank, start bit (2), bit count (2), filter bytes. */
    @Override
    public byte[] getKillSendData(String killPwd, int fBank, int fPtr, int fCnt, String fData) {
        // The kill password fills the 4-byte password slot of the access/filter head.
        return buildSendData(CMD_KILL, accessFilter(killPwd, fBank, fPtr, fCnt, fData));
    }

    @Override public boolean parseKillData(byte[] data) { return ok(CMD_KILL, data); }

    // ---- reader settings ----

    @Override public byte[] setFrequencyModeSendData(int mode) { return cmd(CMD_SET_FREQUENCY_MODE, mode); }
    @Override public boolean parseSetFrequencyModeData(byte[] data) { return ok(CMD_SET_FREQUENCY_MODE, data); }
    @Override public byte[] getFrequencyModeSendData() { return cmd(CMD_GET_FREQUENCY_MODE); }
    @Override public int parseGetFrequencyModeData(byte[] data) { return number(CMD_GET_FREQUENCY_MODE, data); }

    @Override public byte[] setJumpFrequencySendData(int kHz) {
        // Four bytes, big-endian: 915250 kHz is sent as 00 0D F7 32.
        return cmd(CMD_SET_JUMP_FREQUENCY, kHz >> 24, kHz >> 16, kHz >> 8, kHz);
    }

    @Override public boolean parseSetJumpFrequencyData(byte[] data) { return ok(CMD_SET_JUMP_FREQUENCY, data); }
    @Override public byte[] setProtocolSendData(int protocol) { return cmd(CMD_SET_PROTOCOL, protocol); }
    @Override public boolean parseSetProtocolData(byte[] data) { return ok(CMD_SET_PROTOCOL, data); }
    @Override public byte[] getProtocolSendData() { return cmd(CMD_GET_PROTOCOL); }
    @Override public int parseGetProtocolData(byte[] data) { return number(CMD_GET_PROTOCOL, data); }
    @Override public byte[] setRFLinkSendData(int mode) { return cmd(CMD_SET_RF_LINK, mode); }
    @Override public boolean parseSetRFLinkData(byte[] data) { return ok(CMD_SET_RF_LINK, data); }
    @Override public byte[] getRFLinkSendData() { return cmd(CMD_GET_RF_LINK); }
    @Override public int parseGetRFLinkData(byte[] data) { return number(CMD_GET_RF_LINK, data); }

    /** The 14 Gen2 settings, one byte each, in the caller's order. */
    @Override
    public byte[] setGen2SendData(char p1, char p2, char p3, char p4, char p5, char p6, char p7,
                                  char p8, char p9, char p10, char p11, char p12, char p13, char p14) {
        // Each char is cut to its low byte and sent in the order given.
        return cmd(CMD_SET_GEN2, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    @Override public boolean parseSetGen2Data(byte[] data) { return ok(CMD_SET_GEN2, data); }
    @Override public byte[] getGen2SendData() { return cmd(CMD_GET_GEN2); }
    /**
     * The settings bytes after the status byte as the module sent them, or null on failure.
     */
    @Override public byte[] parseGetGen2Data(byte[] data) { return parseReply(CMD_GET_GEN2, data); }

    /** Body: bank, start bit (2), bit count (2), filter bytes. */
    @Override
    public byte[] setFilterSendData(char bank, int ptr, int bitCnt, String data) {
        // Sized as in accessFilter: bitCnt is rounded up to whole bytes, and the hex text is
        // zero-padded or cut.
        byte[] f = Arrays.copyOf(StringUtility.hexString2Bytes(data), (bitCnt + 7) / 8);
        return buildSendData(CMD_SET_FILTER, concat(new byte[]{(byte) bank, (byte) (ptr >> 8), (byte) ptr,
                (byte) (bitCnt >> 8), (byte) bitCnt}, f));
    }

    @Override public boolean parseSetFilterData(byte[] data) { return ok(CMD_SET_FILTER, data); }
    @Override public byte[] setEPCModeSendData() { return cmd(CMD_SET_EPC_MODE); }
    @Override public boolean parseSetEPCModeData(byte[] data) { return ok(CMD_SET_EPC_MODE, data); }
    @Override public byte[] setEPCAndTIDModeSendData() { return cmd(CMD_SET_EPC_TID_MODE); }
    @Override public boolean parseSetEPCAndTIDModeData(byte[] data) { return ok(CMD_SET_EPC_TID_MODE, data); }

    @Override public byte[] setEPCAndTIDUserModeSendData(int userPtr, int userCnt) {
        // Start and length are two bytes each, big-endian.
        return cmd(CMD_SET_EPC_TID_USER_MODE, userPtr >> 8, userPtr, userCnt >> 8, userCnt);
    }

    @Override public boolean parseSetEPCAndTIDUserModeData(byte[] data) { return ok(CMD_SET_EPC_TID_USER_MODE, data); }
    @Override public byte[] getEPCTIDModeSendData(char p1, char p2) { return cmd(CMD_GET_EPC_TID_MODE, p1, p2); }
    @Override public byte[] parseGetEPCTIDModeData(byte[] data) { return parseReply(CMD_GET_EPC_TID_MODE, data); }
    @Override public byte[] setFastIdSendData(int enable) { return cmd(CMD_SET_FAST_ID, enable); }
    @Override public boolean parseFastIdData(byte[] data) { return ok(CMD_SET_FAST_ID, data); }
    @Override public byte[] setTagfocusSendData(char enable) { return cmd(CMD_SET_TAG_FOCUS, enable); }
    @Override public boolean parseSetTagfocusData(byte[] data) { return ok(CMD_SET_TAG_FOCUS, data); }
    @Override public byte[] setCWSendData(char flag) { return cmd(CMD_SET_CW, flag); }
    @Override public boolean parseSetCWData(byte[] data) { return ok(CMD_SET_CW, data); }
    @Override public byte[] getCWSendData() { return cmd(CMD_GET_CW); }
    @Override public int parseGetCWData(byte[] data) { return number(CMD_GET_CW, data); }
    @Override public byte[] setR6WorkmodeSendData(char mode) { return cmd(CMD_SET_WORK_MODE, mode); }
    @Override public boolean parseSetR6WorkModeData(byte[] data) { return ok(CMD_SET_WORK_MODE, data); }
    @Override public byte[] setReaderAwaitSleepTimeSendData(char time) { return cmd(CMD_SET_SLEEP_TIME, time); }
    @Override public boolean parseSetReaderAwaitSleepTimeData(byte[] data) { return ok(CMD_SET_SLEEP_TIME, data); }
    @Override public byte[] getReaderAwaitSleepTimeSendData() { return cmd(CMD_GET_SLEEP_TIME); }
    @Override public int parseGetReaderAwaitSleepTimeData(byte[] data) { return number(CMD_GET_SLEEP_TIME, data); }

    // ---- reader info ----

    @Override public byte[] getVersionSendData() { return cmd(CMD_GET_VERSION); }
    @Override public String parseVersionData(byte[] data) { return text(CMD_GET_VERSION, data); }
    @Override public byte[] getSTM32VersionSendData() { return cmd(CMD_GET_STM32_VERSION); }
    @Override public String parseSTM32VersionData(byte[] data) { return text(CMD_GET_STM32_VERSION, data); }
    @Override public byte[] getTemperatureSendData() { return cmd(CMD_GET_TEMPERATURE); }

    /** Tenths of a degree (signed), or -1. */
    @Override public int parseTemperatureData(byte[] data) {
        byte[] d = parseReply(CMD_GET_TEMPERATURE, data);
        // Signed: FF 38 is -200, that is -20.0 degrees; a reply that is not exactly 2 bytes gives
        // -1.
        return d == null || d.length != 2 ? -1 : (short) (((d[0] & 0xFF) << 8) | (d[1] & 0xFF));
    }

    // ---- firmware update ----

    @Override public byte[] uhfJump2BootSendData(char target) { return cmd(CMD_JUMP_TO_BOOT, target); }
    @Override public boolean parseUHFJump2BootData(byte[] data) { return ok(CMD_JUMP_TO_BOOT, data); }
    @Override public byte[] uhfStartUpdateSendData() { return cmd(CMD_START_UPDATE); }
    @Override public boolean parseUHFStartUpdateData(byte[] data) { return ok(CMD_START_UPDATE, data); }
    /**
     * The chunk is the whole payload and must be at most 65527 bytes so the frame length fits in 2
     * bytes.
     */
    @Override public byte[] uhfUpdatingSendData(byte[] chunk) { return buildSendData(CMD_UPDATING, chunk); }
    @Override public boolean parseUHFUpdatingData(byte[] data) { return ok(CMD_UPDATING, data); }
    @Override public byte[] UHFStopUpdateSendData() { return cmd(CMD_STOP_UPDATE); }
    @Override public boolean parseUHFStopUpdateData(byte[] data) { return ok(CMD_STOP_UPDATE, data); }

    // ---- tags kept in the reader's flash ----

    @Override public byte[] btGetAllTagNumFromFlashSendData() { return cmd(CMD_FLASH_ALL_TAG_COUNT); }
    /**
     * A count of up to 4 bytes, big-endian, or -1 on failure.
     */
    @Override public int parseBtGetAllTagNumFromFlashData(byte[] data) { return number(CMD_FLASH_ALL_TAG_COUNT, data); }
    @Override public byte[] btGetNewTagNumFromFlashSendData() { return cmd(CMD_FLASH_NEW_TAG_COUNT); }
    @Override public int parseBtGetNewTagNumFromFlashData(byte[] data) { return number(CMD_FLASH_NEW_TAG_COUNT, data); }
    @Override public byte[] btGetTagDataFromFlashSendData() { return cmd(CMD_FLASH_TAG_DATA); }

    /** Tag count, then per tag: EPC length, EPC. */
    @Override public byte[] parseBtGetTagDataFromFlashData(byte[] data) { return parseReply(CMD_FLASH_TAG_DATA, data); }
    @Override public byte[] btDeleteAllTagToFlashSendData() { return cmd(CMD_FLASH_DELETE_ALL); }
    @Override public boolean parseBtDeleteAllTagToFlashData(byte[] data) { return ok(CMD_FLASH_DELETE_ALL, data); }
}
