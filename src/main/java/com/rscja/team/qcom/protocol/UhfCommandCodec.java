/*
 * Builds request frames and decodes reply frames for a UHF reader protocol, using buildSendData,
 * parseReceiveData and parseSubCommandData from UhfCommandBase for the framing. The class declares
 * no fields of its own, so its methods do not depend on each other's calls and can run in any
 * order. Builders pack arguments into a body (often a sub-command byte and big-endian fields) and
 * hand it to buildSendData with a command code. Parsers take a raw reply, get its payload for an
 * expected code, check that the first byte echoes the sub-command and, usually, that the second
 * byte is 0x01. On a failed check they return false, null, -1 or 0xFF, depending on the method.
 */
package com.rscja.team.qcom.protocol;

import com.rscja.deviceapi.entity.UhfDeviceInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.team.qcom.deviceapi.UhfCommandBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several request codes built here have a parser for the next code up: 0x28 with 0x29, 0x2a with
 * 0x2b, 0x4A with 0x4B, 0x4C with 0x4D, and 0xA1 with 0xA2.
 */
public class UhfCommandCodec extends UhfCommandBase {

    /**
     * Requires exactly two payload bytes {0x19, 0x01}, so a reply carrying extra bytes after the
     * status returns false, unlike the >= 2 checks used by most other parsers.
     */
    public boolean parseSetNetworkInfoData(byte[] data) {
        byte[] recvData = parseSubCommandData(0xA2, 0x19, data);
        if (recvData != null && recvData.length == 2 && recvData[0] == 0x19
                && recvData[1] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * Returns the bytes after the two-byte header {0x22, 0x01}; a reply of exactly those two bytes
     * gives an empty array, so only null signals failure.
     */
    public byte[] parseGetPayloadData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);

        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x22)
                && (recvData[1] == 1)) {
            byte[] bytes = new byte[recvData.length - 2];
            bytes = Arrays.copyOfRange(recvData, 2, recvData.length);
            return bytes;

        }

        return null;
    }

    /**
     * Decodes the bytes after the {0x24, 0x01} header with the platform default charset; a bare
     * two-byte header yields "" rather than null.
     */
    public String parseGetModelString(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x24)
                && (recvData[1] == 1)) {
            byte[] bytes = Arrays.copyOfRange(recvData, 2, recvData.length);

            String strModel = new String(bytes);
            return strModel;

        }
        return null;
    }

    public boolean parseSetWorkModeData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData != null && recvData.length >= 2 && recvData[0] == 0x29
                && recvData[1] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the other set parsers written in negated form: any null, short or mismatched
     * reply returns false before the success return.
     */
    public boolean parseSetMaskData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData == null || recvData.length < 2 || recvData[0] != 0x38
                || recvData[1] != 0x01) {
            return false;
        }
        return true;
    }

    /**
     * Reads the unsigned byte after {0x28, 0x01}; for example a payload {0x28, 0x01, 0xF0} gives
     * 240 once the mask removes sign extension. A genuine index byte of 0xFF returns the same
     * value as a failure.
     */
    public int parseGetRegionData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData == null || recvData.length < 3 || recvData[0] != 0x28) {
            return 0xFF;
        }
        if (recvData[1] == 0x01) {
            int index = recvData[2];
            index &= 0x00FF;
            return index;
        }
        return 0xFF;
    }

    /**
     * Takes exactly the five bytes at positions 1..5 after the echoed 0x16, decoded with the
     * default charset; no status byte is checked and any bytes after position 5 are dropped.
     */
    public String parseGetCodeString(byte[] data) {
        byte[] recvData = parseSubCommandData(0xA2, 0x16, data);

        if ((recvData != null) && (recvData.length >= 6) && (recvData[0] == 0x16)) {
            String strCode = new String(recvData, 1, 5);
            return strCode;

        }
        return null;
    }

    public byte[] getReaderInfoSendData() {
        return buildSendData(0xA1, new byte[]{});
    }

    public byte[] getBuzzerSendData(boolean open) {
        byte[] body = new byte[0];
        byte[] Data = buildSendData(0xA1, body);
        return Data;
    }

    /**
     * True only when the payload starts {0x37, 0x01}; a null or short reply gives false.
     */
    public boolean parseGetSoundStatusData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && recvData[0] == 0x37
                && recvData[1] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * Success here is a single status byte: the payload's first byte must be 1, with no
     * sub-command echo; an empty payload returns false.
     */
    @Override
    public boolean parseBeepData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData == null || recvData.length <= 0) {
            return false;
        }
        if (recvData[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the whole payload under code 0x2b, including its first byte, and requires at least
     * two bytes, so a one-byte reply gives null.
     */
    public byte[] parseGetAntData(byte[] data) {
        byte[] recvData = parseReceiveData(0x2b, data);

        if (recvData == null || recvData.length <= 1) {
            return null;
        }

        return recvData;
    }

    /**
     * The first byte must be 0x01; bytes 2 and 3 form an unsigned big-endian value, e.g. {0x01, x,
     * 0x01, 0xF4} gives 500. Results lie in 0..65535, so -1 cannot collide with a real value.
     */
    public int parseGetAntWorkTimeReceiveData(byte[] data) {
        byte[] recvData = parseReceiveData(0x4D, data);
        if (recvData == null || recvData.length < 4 || recvData[0] != 0x01) {
            return -1;
        }
        int doorlimt = recvData[1];

        int light = (recvData[2] & 0xFF) << 8;
        light |= (recvData[3] & 0xFF);
        return light;
    }

    /**
     * Returns the byte after the echoed 0x08 as 0..255; no 0x01 status byte is checked, and -1
     * marks a null, short or mismatched reply.
     */
    public int parseGetReaderBeepStatusData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData == null || recvData.length <= 1 || recvData[0] != 0x08) {
            return -1;
        }
        int type = recvData[1];
        type &= 0x00FF;
        return type;
    }

    /**
     * Decodes the reply to setAntSendData, which uses code 0x28: a first payload byte of 1 means
     * success.
     */
    public boolean parseSetAntData(byte[] data) {
        byte[] recvData = parseReceiveData(0x29, data);
        if (recvData == null || recvData.length <= 0) {
            return false;
        }
        if (recvData[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Decodes the reply to setAntWorkTimeSendData's code 0x4A under 0x4B, with the same single
     * status byte rule as parseSetAntData.
     */
    public boolean parseSetAntWorkTimeReceiveData(byte[] data) {
        byte[] recvData = parseReceiveData(0x4B, data);
        if (recvData == null || recvData.length <= 0) {
            return false;
        }
        if (recvData[0] == 1) {
            return true;
        }
        return false;

    }

    public boolean parseSetSelectData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if (recvData != null && recvData.length >= 2 && recvData[0] == 0x23
                && recvData[1] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * Requires at least four payload bytes, more than the other status checks, though only the
     * first two, {0x17, 0x01}, are tested.
     */
    public boolean parseSetTagFilterData(byte[] data) {
        byte[] recvData = parseSubCommandData(0xA2, 0x17, data);
        if ((recvData != null) && (recvData.length >= 4) && (recvData[0] == 0x17)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    /**
     * Like parseSetNetworkInfoData this demands an exact two-byte payload {0x20, 0x01}; the
     * matching request built by buildSetPowerSendData uses code 0x10.
     */
    public boolean parseSetPowerData(byte[] data) {
        byte[] recvData = parseSubCommandData(0xA2, 0x20, data);
        if ((recvData != null) && (recvData.length == 2) && (recvData[0] == 0x20)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseSetAccessData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x27)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseGetReaderTypeData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x0d)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseGetReaderVersionData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x0d)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseSetSessionData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x32)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseSetInventoryData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x15)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public boolean parseSetQueryData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x21)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    public byte[] getAntSendData() {
        byte[] body = new byte[0];
        return buildSendData(0x2a, body);
    }

    /**
     * Sends sub-command 0x27 followed by the first two bytes of data; data must hold at least two
     * elements or an ArrayIndexOutOfBoundsException is thrown.
     */
    public byte[] getAntSettingSendData(byte[] data) {
        byte[] body = new byte[]{0x27, data[0], data[1]};
        return buildSendData(0xA1, body);
    }

    /**
     * Copies data[0..5] after sub-command 0x30, so the caller must pass at least six bytes; extra
     * bytes are ignored.
     */
    public byte[] getSetSessionSendData(byte[] data) {
        byte[] body = new byte[]{0x30, data[0], data[1], data[2], data[3], data[4], data[5]};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderTypeSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderVersionSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderSerialSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderTempSendData() {
        // The body carries sub-command 0x14 and a zero byte; parseGetReaderTempData expects 0x14
        // echoed as the first payload byte.
        byte[] body = new byte[]{(byte) 0x14, 0};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderBeepStatusSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderPowerSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderProtocolSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderIdSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getNetworkConfigSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    /**
     * The char is cast to byte, keeping only its low 8 bits, so an antenna value above 255 wraps;
     * data needs at least two elements.
     */
    public byte[] setAntSendData(char ant, byte[] data) {
        byte[] body = new byte[]{(byte) ant, data[0], data[1]};
        return buildSendData(0x28, body);
    }

    /**
     * No status byte is checked: bytes 1 and 2 after 0x14 are read as an unsigned big-endian
     * value, e.g. {0x14, 0x01, 0x2C} gives 300, and -1 marks failure.
     */
    public int parseGetReaderTempData(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);

        if ((recvData == null) || (recvData.length < 3) || (recvData[0] != 0x14))
            return -1;
        int light = (recvData[1] & 0xFF) << 8;
        light |= (recvData[2] & 0xFF);
        return light;
    }

    public byte[] getAntWorkTimeSendData(byte mode) {
        // The reply to this 0x4C request is decoded under 0x4D by parseGetAntWorkTimeReceiveData.
        byte[] body = new byte[]{mode, 0};
        return buildSendData(0x4C, body);
    }

    @Override
    public byte[] getBeepSendData(boolean isBeep) {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    /**
     * Decodes the reply to buildNetworkConfigSendData, whose body starts with 0x18; the payload
     * must be exactly {0x18, 0x01}.
     */
    public boolean parseSetNetworkConfigData(byte[] data) {
        byte[] recvData = parseSubCommandData(0xA2, 0x18, data);

        if ((recvData != null) && (recvData.length == 2) && (recvData[0] == 0x18)
                && (recvData[1] == 0x01)) {
            return true;
        }
        return false;
    }

    /**
     * Same header pattern as the model and version parsers but with sub-command 0x25; the
     * remaining bytes become the string via the default charset.
     */
    public String parseGetSerialString(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x25)
                && (recvData[1] == 1)) {

            byte[] bytes = Arrays.copyOfRange(recvData, 2, recvData.length);

            String strSerial = new String(bytes);
            return strSerial;
        }
        return null;
    }

    public String parseGetVersionString(byte[] data) {
        byte[] recvData = parseReceiveData(0xA2, data);
        if ((recvData != null) && (recvData.length >= 2) && (recvData[0] == 0x26)
                && (recvData[1] == 1)) {
            byte[] bytes = Arrays.copyOfRange(recvData, 2, recvData.length);

            String strVersion = new String(bytes);
            return strVersion;

        }

        return null;
    }

    public byte[] setAntWorkTimeSendData(byte time, int ant) {
        byte[] bt = new byte[]{};

        return buildSendData(0x4A, bt);
    }

    public byte[] getWorkModeSendData(int workmode) {

        byte[] body = new byte[]{};
        byte[] Data = buildSendData(0xA1, body);
        return Data;
    }

    public byte[] getTagSelectSendData(byte[] bt) {
        // Builds sub-command 0x17 followed by bt[0..5]; bt shorter than six bytes throws, and the
        // parser for 0x17 replies is parseSetTagFilterData.
        byte[] Data = buildSendData(0xa1, new byte[]{0x17, bt[0], bt[1], bt[2], bt[3], bt[4], bt[5]});
        return Data;
    }

    public byte[] getReaderRegionSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderCodeSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    public byte[] getReaderNameSendData() {
        byte[] body = new byte[]{};
        return buildSendData(0xA1, body);
    }

    // Command byte, the password as 8 big-endian bytes, then the filter bytes
    public byte[] buildAccessPasswordSendData(long accessPassword, byte[] filter) {
        // The long is split from the top byte down; for example 0x12345678L puts 00 00 00 00 in
        // bt[1..4] and 12 34 56 78 in bt[5..8], while a negative value fills the upper bytes with
        // 0xFF. A null filter throws here, and an empty filter leaves a nine-byte body.
        byte[] bt = new byte[9 + filter.length];
        bt[0] = 0x15;
        bt[1] = (byte) ((accessPassword >> 56) & 0xFF);
        bt[2] = (byte) ((accessPassword >> 48) & 0xFF);
        bt[3] = (byte) ((accessPassword >> 40) & 0xFF);
        bt[4] = (byte) ((accessPassword >> 32) & 0xFF);
        bt[5] = (byte) ((accessPassword >> 24) & 0xFF);
        bt[6] = (byte) ((accessPassword >> 16) & 0xFF);
        bt[7] = (byte) ((accessPassword >> 8) & 0xFF);
        bt[8] = (byte) ((accessPassword) & 0xFF);
        // Index i runs from 1, so filter[i - 1] lands at bt[8 + i], placing the filter bytes
        // contiguously from bt[9] to the end.
        for (int i = 1; i <= filter.length; i++) {
            bt[8 + i] = filter[i - 1];
        }

        return buildSendData(0xa1, bt);
    }

    public byte[] getReaderStatusSendData() {
        byte[] bytes = new byte[]{};
        return buildSendData(0xA1, bytes);
    }

    public byte[] getReaderModeSendData() {
        byte[] bytes = new byte[]{};
        return buildSendData(0xA1, bytes);
    }

    public byte[] getReaderSoundSendData() {
        byte[] bytes = new byte[]{};
        return buildSendData(0xA1, bytes);
    }

    public byte[] getProfileSendData(int profile) {
        byte[] bt=new byte[]{};
        return buildSendData(0xA1, bt);
    }

    // Command byte, the password as 8 big-endian bytes, then the filter bytes
    public byte[] buildKillPasswordSendData(long killpassword, byte[] filter) {
        // Same nine-byte header plus filter layout as buildAccessPasswordSendData, with
        // sub-command 0x21 in bt[0].
        byte[] bt = new byte[9 + filter.length];
        bt[0] = 0x21;
        bt[1] = (byte) ((killpassword >> 56) & 0xFF);
        bt[2] = (byte) ((killpassword >> 48) & 0xFF);
        bt[3] = (byte) ((killpassword >> 40) & 0xFF);
        bt[4] = (byte) ((killpassword >> 32) & 0xFF);
        bt[5] = (byte) ((killpassword >> 24) & 0xFF);
        bt[6] = (byte) ((killpassword >> 16) & 0xFF);
        bt[7] = (byte) ((killpassword >> 8) & 0xFF);
        bt[8] = (byte) ((killpassword) & 0xFF);

        for (int i = 1; i <= filter.length; i++) {
            bt[8 + i] = filter[i - 1];
        }

        return buildSendData(0xa1, bt);
    }

    /**
     * Fixed 25-byte body: 0x18, then four bytes each for IP (1..4), gateway (5..8), subnet mask
     * (9..12), DNS1 (13..16), DNS2 (17..20), and the port big-endian in 21..24.
     */
    public byte[] buildNetworkConfigSendData(UhfIpConfig config) {
        byte[] bytes = new byte[25];
        bytes[0] = 0x18;
        String[] ia = config.getIp().split("\\.");
        bytes[1] = (byte) Integer.parseInt(ia[0]);
        bytes[2] = (byte) Integer.parseInt(ia[1]);
        bytes[3] = (byte) Integer.parseInt(ia[2]);
        bytes[4] = (byte) Integer.parseInt(ia[3]);

        if (config.getGateway() != null && !config.getGateway().isEmpty()) {
            String[] ig = config.getGateway().split("\\.");
            bytes[5] = (byte) Integer.parseInt(ig[0]);
            bytes[6] = (byte) Integer.parseInt(ig[1]);
            bytes[7] = (byte) Integer.parseInt(ig[2]);
            bytes[8] = (byte) Integer.parseInt(ig[3]);
        }

        if (config.getSubnetMask() != null && !config.getSubnetMask().isEmpty()) {
            String[] it = config.getSubnetMask().split("\\.");
            bytes[9] = (byte) Integer.parseInt(it[0]);
            bytes[10] = (byte) Integer.parseInt(it[1]);
            bytes[11] = (byte) Integer.parseInt(it[2]);
            bytes[12] = (byte) Integer.parseInt(it[3]);
        }

        if (config.getDns1() != null && !config.getDns1().isEmpty()) {
            String[] id1 = config.getDns1().split("\\.");
            bytes[13] = (byte) Integer.parseInt(id1[0]);
            bytes[14] = (byte) Integer.parseInt(id1[1]);
            bytes[15] = (byte) Integer.parseInt(id1[2]);
            bytes[16] = (byte) Integer.parseInt(id1[3]);
        }
        if (config.getDns2() != null && !config.getDns2().isEmpty()) {
            String[] id2 = config.getDns2().split("\\.");
            bytes[17] = (byte) Integer.parseInt(id2[0]);
            bytes[18] = (byte) Integer.parseInt(id2[1]);
            bytes[19] = (byte) Integer.parseInt(id2[2]);
            bytes[20] = (byte) Integer.parseInt(id2[3]);
        }

        // For port 8080 (0x1F90) bytes 21..24 are 00 00 1F 90.
        bytes[21] = (byte) ((config.getPort() >> 24) & 0xFF);
        bytes[22] = (byte) ((config.getPort() >> 16) & 0xFF);
        bytes[23] = (byte) ((config.getPort() >> 8) & 0xFF);
        bytes[24] = (byte) ((config.getPort()) & 0xFF);

        return buildSendData(0xA1, bytes);
    }

    /**
     * Variable-length body: 0x19, serial length and characters, MAC length and characters, work
     * mode, protocol type, an IP flag, and, only when that flag is 1, 20 address bytes plus four
     * port bytes.
     */
    public byte[] buildSetDeviceInfoSendData(UhfDeviceInfo entity) {
        List<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) 0x19);
        String serialNumber = entity.getSerialNumber();
        // The length prefix is a single byte, so a string of 256 characters or more wraps the
        // count; a null serial or MAC throws NullPointerException.
        bytes.add((byte) serialNumber.length());
        char[] sns = serialNumber.toCharArray();
        byte zero = 0;
        for (int i = 0; i < sns.length; i++) {
            // Each char keeps only its low 8 bits, so "AB12" is sent as 04 41 42 31 32 together
            // with its length byte.
            bytes.add((byte) sns[i]);
        }

        String mac = entity.getMac();
        bytes.add((byte) mac.length());
        char[] macs = mac.toCharArray();
        for (int i = 0; i < macs.length; i++) {
            bytes.add((byte) macs[i]);
        }

        bytes.add((byte) entity.getWorkMode());
        bytes.add((byte) entity.getProtocolType());
        bytes.add((byte) (entity.isIpConfigEnabled() ? 1 : 0));
        // With the flag 0 the body ends after the flag byte; the receiver must use that flag to
        // know whether address fields follow.
        if (entity.isIpConfigEnabled()) {
            UhfIpConfig config = entity.getIpConfig();
            String[] ia = config.getIp().split("\\.");
            bytes.add((byte) Integer.parseInt(ia[0]));
            bytes.add((byte) Integer.parseInt(ia[1]));
            bytes.add((byte) Integer.parseInt(ia[2]));
            bytes.add((byte) Integer.parseInt(ia[3]));

            if (config.getGateway() != null && !config.getGateway().isEmpty()) {
                String[] ig = config.getGateway().split("\\.");
                bytes.add((byte) Integer.parseInt(ig[0]));
                bytes.add((byte) Integer.parseInt(ig[1]));
                bytes.add((byte) Integer.parseInt(ig[2]));
                bytes.add((byte) Integer.parseInt(ig[3]));
            } else {
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
            }

            if (config.getSubnetMask() != null && !config.getSubnetMask().isEmpty()) {
                String[] it = config.getSubnetMask().split("\\.");
                bytes.add((byte) Integer.parseInt(it[0]));
                bytes.add((byte) Integer.parseInt(it[1]));
                bytes.add((byte) Integer.parseInt(it[2]));
                bytes.add((byte) Integer.parseInt(it[3]));
            } else {
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
            }

            if (config.getDns1() != null && !config.getDns1().isEmpty()) {
                String[] id1 = config.getDns1().split("\\.");
                bytes.add((byte) Integer.parseInt(id1[0]));
                bytes.add((byte) Integer.parseInt(id1[1]));
                bytes.add((byte) Integer.parseInt(id1[2]));
                bytes.add((byte) Integer.parseInt(id1[3]));
            } else {
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
            }
            if (config.getDns2() != null && !config.getDns2().isEmpty()) {
                String[] id2 = config.getDns2().split("\\.");
                bytes.add((byte) Integer.parseInt(id2[0]));
                bytes.add((byte) Integer.parseInt(id2[1]));
                bytes.add((byte) Integer.parseInt(id2[2]));
                bytes.add((byte) Integer.parseInt(id2[3]));
            } else {
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
                bytes.add(zero);
            }
            // The config from getIpConfig is set to port 0 just before the port bytes are read, so
            // the four bytes that follow are 00 00 00 00.
            config.setPort(0);
            bytes.add((byte) ((config.getPort() >> 24) & 0xFF));
            bytes.add((byte) ((config.getPort() >> 16) & 0xFF));
            bytes.add((byte) ((config.getPort() >> 8) & 0xFF));
            bytes.add((byte) ((config.getPort()) & 0xFF));
        }

        // The List<Byte> is unboxed into a plain array because buildSendData takes byte[].
        int len = bytes.size();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = bytes.get(i);
        }

        return buildSendData(0xA1, data);
    }

    /**
     * Body: 0x02, the antenna byte, then power * 100 as a 16-bit big-endian value written twice;
     * for power 30, p = 3000 = 0x0BB8, giving 02 ant 0B B8 0B B8.
     */
    public byte[] buildSetPowerSendData(int ant, int power) {
        byte[] bt = new byte[6];
        bt[0] = 0x02;
        bt[1] = (byte) ant;
        int p = power * 100;
        // The chained assignment writes the same high and low bytes into two slots; p above 0xFFFF
        // loses its upper bits through the mask.
        bt[2] = bt[4] = (byte) ((p >> 8) & 0xFF);
        bt[3] = bt[5] = (byte) (p & 0xFF);

        byte[] Data = buildSendData(0x10, bt);
        return Data;
    }

    public UhfIpConfig parseGetNetworkConfigData(byte[] data) {
        return null;
    }

    public UhfDeviceInfo parseGetDeviceInfoData(byte[] data) {
        return null;
    }

    public UhfIpConfig parseGetEthernetConfigData(byte[] data) {
        return null;
    }
}
