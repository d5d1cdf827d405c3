package com.rscja.team.qcom.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The frame rules of the UHF module protocol. */
public class UhfCommandBaseTest {
    private final UhfCommandBase p = UhfCommandBase.getInstance();

    private static byte[] hex(String s) {
        return StringUtility.hexString2Bytes(s);
    }

    @Test
    public void framesCarryLengthXorAndCrLf() {
        // the stop command and its reply as the BLE reader expects them
        assertEquals("A55A00088C840D0A", StringUtility.bytesHexString(p.getStopInventorySendData()));
        // A frame is A5 5A, a 16-bit total length, the command, the payload, an XOR and 0D 0A. The
        // XOR covers the length, command and payload: 00^0A^E1^00^00 = EB.
        assertEquals("A55A000AE10000EB0D0A", StringUtility.bytesHexString(p.buildSendData(0xE1, new byte[2])));
        // power 30 dBm: 3000 = 0x0BB8, antenna 1
        assertEquals("A55A000E1002010BB80BB81D0D0A", StringUtility.bytesHexString(p.setPowerSendData(30)));
    }

    @Test
    public void brokenFramesAreRejected() {
        byte[] good = p.buildSendData(0x83, new byte[]{1});
        assertArrayEquals(new byte[]{1}, p.parseReceiveData(0x83, good));
        byte[] badXor = good.clone();
        // Byte 6 of this 9-byte frame is the XOR byte, and byte 3 is the low length byte.
        badXor[6] ^= 1;
        byte[] badLen = good.clone();
        badLen[3]++;
        byte[] badTail = good.clone();
        badTail[badTail.length - 1] = 0;
        assertNull(p.parseReceiveData(0x83, badXor));
        assertNull(p.parseReceiveData(0x83, badLen));
        assertNull(p.parseReceiveData(0x83, badTail));
        assertNull(p.parseReceiveData(0x85, good));
        // A frame cut off before 0D 0A is also rejected.
        assertNull(p.parseReceiveData(0x83, Arrays.copyOf(good, 7)));
        // a reply whose status byte is not 1 is a failure
        assertTrue(p.parseWriteData(p.buildSendData(0x61, new byte[]{1})));
        assertFalse(p.parseWriteData(p.buildSendData(0x61, new byte[]{0})));
        // 0xA2 replies carry a sub-command byte (0x20) and then the status.
        assertTrue(p.parseSetPowerData(hex("A55A000AA22001890D0A")));
        assertFalse(p.parseSetPowerData(hex("A55A000AA22000880D0A")));
    }

    @Test
    public void tagDataGivesEpcRssiAndIndex() {
        // index 7; tag 1: EPC E2801130 RSSI -65.3 (0xFD73); tag 2: EPC 3000 RSSI -40.0 (0xFE70)
        byte[] frame = p.buildSendData(0xE1, hex("000704E2801130FD73023000FE70"));
        List<UHFTAGInfo> tags = p.parseReadTagData_EPC(frame);
        assertEquals(2, tags.size());
        assertEquals("E2801130", tags.get(0).getEPC());
        assertEquals(-65.3, Double.parseDouble(tags.get(0).getRssi()), 1e-9);
        assertEquals(7, tags.get(0).getIndex());
        assertEquals("3000", tags.get(1).getEPC());
        assertEquals(-40.0, Double.parseDouble(tags.get(1).getRssi()), 1e-9);
        // the empty buffer, and a record that runs past the payload
        assertTrue(p.parseReadTagData_EPC(hex("A55A000AE10000EB0D0A")).isEmpty());
        // The record length 08 claims 8 bytes where only 6 follow, so the whole parse gives null,
        // not a partial list.
        assertNull(p.parseReadTagData_EPC(p.buildSendData(0xE1, hex("000708E2801130FD73"))));
        // EPC + TID + USER records
        List<UHFTAGInfo> full = p.parseReadTagDataEPC_TID_USER(p.buildSendData(0xE1, hex("00010211220233440155FF9C")));
        assertEquals("1122", full.get(0).getEPC());
        assertEquals("-10.0", full.get(0).getRssi());
    }

    @Test
    public void writeFrameZeroFillsShortDataToTheWordCount() {
        // "1234" is one word but the count is 2 words, so the data is padded to 4 bytes with 0000.
        byte[] f = p.getWriteSendData("00000000", 1, 32, 16, "ABCD", 1, 2, 2, "1234");
        // pwd 00000000, filter bank 1, start bit 0x0020, 16 bits, ABCD, bank 1, word 2, 2 words, 1234 0000
        assertEquals("000000000100200010ABCD01000200021234" + "0000",
                StringUtility.bytesHexString(p.parseReceiveData(0x60, f)));
    }

    @Test
    public void lockCodeSetsMaskAndActionPerArea() {
        // EPC (area 2) permanently locked: mask bits 15..14, action bits 5..4
        assertEquals("00C030", p.generateLockCode(new ArrayList<>(Arrays.asList(2)), 3));
        // access password and USER unlocked: mask only
        assertEquals("030C00", p.generateLockCode(new ArrayList<>(Arrays.asList(1, 4)), 0));
        // Area 5 is outside the lockable areas, so no code is produced.
        assertNull(p.generateLockCode(new ArrayList<>(Arrays.asList(5)), 2));
    }
}
