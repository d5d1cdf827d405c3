package com.talvivan.rcp;

import static com.talvivan.rcp.MemoryReaderIo.frame9000;
import static com.talvivan.rcp.MemoryReaderIo.frame9200;
import static com.talvivan.rcp.MemoryReaderIo.recorder;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reply parsing of RCP 9200 (CRC checked) and 9000 frames. */
@RunWith(RobolectricTestRunner.class)
public class RcpResponseTest {
	private final List<String> calls = new ArrayList<>();

	@Test
	public void repliesOfBothReadersParsedAndBadCrcDropped() throws Exception {
		RcpApi.setRcpEvent(recorder(iRcpEvent.class, calls));
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
		byte[] bad = frame9200(1, 0x06, 0x21);
		// Flipping one bit of the trailing CRC must make the reply vanish without a callback.
		bad[bad.length - 1] ^= 1;
		io.feed(bad);
		// Neither this frame nor the bad-CRC one reaches calls, so only 0x11 gets through on the
		// 9200 side.
		io.feed(new byte[] {(byte) 0xBB, 0x01, 0x06, 0x00, 0x05, 0x7E, 0x00, 0x00});
		io.feed(frame9200(1, 0x06, 0x11));

		io = MemoryReaderIo.attach(RcpApi.ioType.BLUETOOTH);
		io.feed(frame9000(1, 0x06, 0x41));
		// Only 08 00 E2 00 is handed on; the trailing 55 66 are not.
		io.feed(frame9000(2, 0x22, 0x08, 0x00, 0xE2, 0x00, 0x55, 0x66));
		assertEquals(Arrays.asList("onRegionReceived [11]", "onRegionReceived [41]", "onTagReceived [08 00 E2 00]"), calls);
	}

	@Test
	public void batteryLevelIsTrimmedMeanOfLastTen() {
		// A fresh RcpResponse, so the battery history starts empty.
		RcpResponse r = new RcpResponse(RcpResponse.targetType.PR9200);
		r.setRcpEvent(recorder(iRcpEvent.class, calls));
		r.getOnBytesAvailableListener().onBytesAvailable(frame9200(2, 0xDD, 100));
		r.getOnBytesAvailableListener().onBytesAvailable(frame9200(2, 0xDD, 180));
		r.getOnBytesAvailableListener().onBytesAvailable(frame9200(2, 0xDD, 180));
		// 0x64 is 100 and 0x6E is 110: a single 180 leaves the level at 100, a second one moves
		// it.
		assertEquals(Arrays.asList("onAdcReceived [64]", "onAdcReceived [64]", "onAdcReceived [6E]"), calls);
	}

	@Test
	public void genericTransportBitsShiftedWithinTheirBuffer() {
		RcpResponse r = new RcpResponse(RcpResponse.targetType.PR9200);
		r.setRcpEvent(recorder(iRcpEvent2.class, calls));
		r.getOnBytesAvailableListener().onBytesAvailable(frame9200(1, 0x4D, 0x00, 0x10, 0x81, 0x80));
		// Bit count 0x0010 = 16; 81 80 shifted left by one is 0x10300, and within two bytes that
		// leaves 03 00 with the top bit lost.
		assertEquals(Arrays.asList("onGenericTransportReceived 16 [03 00]"), calls);
	}
}
