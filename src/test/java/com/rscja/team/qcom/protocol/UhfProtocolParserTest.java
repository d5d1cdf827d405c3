package com.rscja.team.qcom.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rscja.team.qcom.deviceapi.UhfCommandBase;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames rebuilt from the serial byte stream, and the codec's replies read from them. */
@RunWith(RobolectricTestRunner.class)
public class UhfProtocolParserTest {
    private final UhfCommandBase p = UhfCommandBase.getInstance();

    @Test
    public void framesSplitAcrossReadsAndNoiseAreRebuilt() {
        UhfProtocolParser parser = new UhfProtocolParser();
        byte[] a = p.buildSendData(0x83, new byte[]{1});
        byte[] b = p.buildSendData(0xE1, StringUtility.hexString2Bytes("00010211220000"));
        byte[] stream = new byte[3 + a.length + b.length];
        stream[0] = 0x11;
        stream[1] = (byte) 0xA5;
        stream[2] = 0x00;
        System.arraycopy(a, 0, stream, 3, a.length);
        System.arraycopy(b, 0, stream, 3 + a.length, b.length);
        parser.parseData(Arrays.copyOfRange(stream, 0, 10));
        parser.parseData(Arrays.copyOfRange(stream, 10, 15));
        parser.parseData(Arrays.copyOfRange(stream, 15, stream.length));
        UhfProtocolParser.CmdInfo tag = parser.takeCmd(0xE1, -1);
        assertEquals(StringUtility.bytesHexString(b), StringUtility.bytesHexString(tag.frame));
        UhfProtocolParser.CmdInfo ack = parser.takeCmd(0x83, 1);
        assertEquals(StringUtility.bytesHexString(a), StringUtility.bytesHexString(ack.frame));
        assertNull(parser.takeCmd(0x83, -1));
    }

    @Test
    public void brokenFramesAreDropped() {
        UhfProtocolParser parser = new UhfProtocolParser();
        byte[] badXor = p.buildSendData(0x83, new byte[]{1});
        badXor[6] ^= 0x40;
        byte[] badTail = p.buildSendData(0x61, new byte[]{1});
        badTail[badTail.length - 2] = 0x0A;
        byte[] tooLong = StringUtility.hexString2Bytes("A55A0901830100");
        parser.parseData(badXor);
        parser.parseData(badTail);
        parser.parseData(tooLong);
        parser.parseData(p.buildSendData(0x8D, new byte[]{1}));
        assertNull(parser.takeCmd(0x83, -1));
        assertNull(parser.takeCmd(0x61, -1));
        assertEquals(1, parser.takeCmd(0x8D, -1).controlWord);
    }

    @Test
    public void codecReadsSettingsReplies() {
        UhfCommandCodec codec = new UhfCommandCodec();
        assertEquals(true, codec.parseSetPowerData(p.buildSendData(0xA2, new byte[]{0x20, 0x01})));
        assertEquals(false, codec.parseSetPowerData(p.buildSendData(0xA2, new byte[]{0x20, 0x00})));
        assertEquals("C72", codec.parseGetModelString(p.buildSendData(0xA2, new byte[]{0x24, 0x01, 'C', '7', '2'})));
        assertNull(codec.parseGetModelString(p.buildSendData(0xA2, new byte[]{0x24, 0x00, 'C'})));
        assertEquals(3, codec.parseGetRegionData(p.buildSendData(0xA2, new byte[]{0x28, 0x01, 0x03})));
        assertEquals(1234, codec.parseGetReaderTempData(p.buildSendData(0xA2, new byte[]{0x14, 0x04, (byte) 0xD2})));
        // power 20 dBm on antenna 1, as the set-power reply above answers
        assertEquals("A55A000E10020107D007D0xx0D0A".replace("xx", StringUtility.byte2HexString(
                (byte) (0x0E ^ 0x10 ^ 0x02 ^ 0x01))), StringUtility.bytesHexString(codec.buildSetPowerSendData(1, 20)));
    }
}
