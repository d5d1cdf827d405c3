package com.talvivan.rcp;

import static com.talvivan.rcp.MemoryReaderIo.frame9200;
import static com.talvivan.rcp.MemoryReaderIo.hex;
import static com.talvivan.rcp.MemoryReaderIo.recorder;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inventory start/stop; tags, tags with RSSI and tags with TID delivered to iRcpEvent. */
@RunWith(RobolectricTestRunner.class)
public class RcpApiInventoryTest {

	@Test
	public void inventoryStartStopAndTagsDelivered() throws Exception {
		List<String> calls = new ArrayList<>();
		RcpApi.setRcpEvent(recorder(iRcpEvent.class, calls));
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);

		assertTrue(RcpApi.startReadTags(0, 0, 0));
		io.feed(frame9200(2, 0x22, 0x08, 0x00, 0xE2, 0x00));
		assertTrue(RcpApi.startReadTagsWithRssi(0, 0, 0));
		io.feed(frame9200(2, 0x23, 0x08, 0x00, 0xE2, 0x00, 100, 100, 0, 0));
		assertTrue(RcpApi.startReadTagsWithTid(4, 1, 0x10));
		io.feed(frame9200(2, 0x25, 0x08, 0x00, 0xE2, 0x00, 0xE2, 0x80, 0x11, 0x05));
		assertTrue(RcpApi.stopReadTags());
		io.feed(frame9200(1, 0x37, 0x00));

		assertEquals(Arrays.asList("BB 00 36 00 05 02 00 00 00 00 7E 22 0D", hex(frame9200(0, 0x38, 2, 0, 0, 0, 0)),
				hex(frame9200(0, 0x3A, 0xA0, 0, 0, 4, 1, 0, 0x10)), "BB 00 37 00 00 7E F3 91"), io.sent);
		assertEquals(Arrays.asList("onTagReceived [08 00 E2 00]", "onTagWithRssiReceived [08 00 E2 00] -19",
				"onTagReceived [08 00 E2 00 E2 80 11 05]", "onSuccessReceived [00]"), calls);
		// the command builder makes the same start frame, and the single-argument start alike
		RCPCommandBuilder builder = new RCPCommandBuilder();
		assertEquals(io.sent.get(0), hex(builder.StartAutoRead2((byte) 0, (byte) 0, 0)));
		assertEquals(hex(frame9200(0, 0x27, 0x02, 0x01, 0x2C)), hex(builder.StartAutoRead(300)));
	}
}
