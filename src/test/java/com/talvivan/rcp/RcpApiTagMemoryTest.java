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

/** Read, write, block-write, block-erase tag memory; lock and kill. */
@RunWith(RobolectricTestRunner.class)
public class RcpApiTagMemoryTest {
	/**
	 * The four EPC bytes, repeated in every expected command after the length byte 4.
	 */
	private static final int[] EPC = {0x30, 0x00, 0x11, 0x22};

	private static RcpTypeCTag tag() {
		RcpTypeCTag t = new RcpTypeCTag(4, 2);
		for (int i = 0; i < 4; i++) t.epc[i] = (byte) EPC[i];
		t.password = 0x11223344L; t.memory_bank = 3; t.start_address = 1;
		t.data[0] = (byte) 0xCA; t.data[1] = (byte) 0xFE; t.data[2] = (byte) 0xBE; t.data[3] = (byte) 0xEF;
		// Goes out as the three bytes 08 02 00, the last argument group of the lock command 0x82.
		t.lock_mask = 0x80200;
		return t;
	}

	/** password, EPC length, EPC, then the given bytes */
	private static String cmd(int code, int... tail) {
		// Ten fixed bytes come before the tail: password 0x11223344 big-endian in 0..3, byte 4
		// left 0, EPC length 4 in byte 5, EPC in 6..9.
		int[] p = new int[10 + tail.length];
		p[0] = 0x11; p[1] = 0x22; p[2] = 0x33; p[3] = 0x44; p[5] = 4;
		System.arraycopy(EPC, 0, p, 6, 4);
		System.arraycopy(tail, 0, p, 10, tail.length);
		return hex(frame9200(0, code, p));
	}

	@Test
	public void tagMemoryLockKillSentAndRepliesParsed() throws Exception {
		List<String> calls = new ArrayList<>();
		RcpApi.setRcpEvent(recorder(iRcpEvent.class, calls));
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
		RcpTypeCTag t = tag();

		assertTrue(RcpApi.readFromTagMemory(t));
		assertTrue(RcpApi.writeToTagMemory(t));
		assertTrue(RcpApi.blockwriteToTagMemory(t));
		assertTrue(RcpApi.blockeraseTagMemory(t));
		assertTrue(RcpApi.lockTagMemory(t));
		assertTrue(RcpApi.killTag(t));
		// Tails 3, 0 1, 0 2 are memory bank 3, start address 1 as two bytes and the 2 given to the
		// constructor; the data bytes follow only for write and block-write, and kill has no tail.
		assertEquals(Arrays.asList(cmd(0x29, 3, 0, 1, 0, 2), cmd(0x46, 3, 0, 1, 0, 2, 0xCA, 0xFE, 0xBE, 0xEF),
				cmd(0x47, 3, 0, 1, 0, 2, 0xCA, 0xFE, 0xBE, 0xEF), cmd(0x48, 3, 0, 1, 0, 2), cmd(0x82, 0x08, 0x02, 0x00),
				cmd(0x65)), io.sent);

		io.feed(frame9200(1, 0x29, 0xCA, 0xFE, 0xBE, 0xEF));
		io.feed(frame9200(1, 0x46, 0x00));
		// Code 0xFF reports a failure whatever command was pending.
		io.feed(frame9200(1, 0xFF, 0x13));
		assertEquals(Arrays.asList("onTagMemoryReceived [CA FE BE EF]", "onSuccessReceived [00]", "onFailureReceived [13]"), calls);
	}

	@Test
	public void tagArgumentsOutOfRangeAreNotSent() throws Exception {
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
		RcpTypeCTag t = tag();
		// Bank 5 is refused before anything is framed.
		t.memory_bank = 5;
		assertFalse(RcpApi.readFromTagMemory(t));
		assertFalse(RcpApi.writeToTagMemory(t));
		t = tag();
		// 0x100000 needs 21 bits and is refused, while 0x80200 passes.
		t.lock_mask = 0x100000;
		assertFalse(RcpApi.lockTagMemory(t));
		// 0x100000000 does not fit the four password bytes.
		t.password = 0x100000000L;
		assertFalse(RcpApi.killTag(t));
		assertTrue(io.sent.isEmpty());
	}
}
