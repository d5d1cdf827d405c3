package com.talvivan.common;

import static com.talvivan.rcp.MemoryReaderIo.frame9200;
import static com.talvivan.rcp.MemoryReaderIo.recorder;
import static org.junit.Assert.*;

import com.talvivan.rcp.MemoryReaderIo;
import com.talvivan.rcp.RcpApi;
import com.talvivan.rcp.iCustomLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every sent and received frame logged to a file and to a custom logger. */
@RunWith(RobolectricTestRunner.class)
public class ReaderIoTest {

	@Test
	public void framesLoggedToFileAndCustomLogger() throws Exception {
		List<String> calls = new ArrayList<>();
		File log = File.createTempFile("rcp", ".log");
		// The log listener is static, so it is cleared in finally. Otherwise later tests would
		// keep appending to this list.
		ReaderIo.setOnRcpLogListner(recorder(iCustomLogger.class, calls));
		try {
			MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
			RcpApi.startLog(log.getPath());
			RcpApi.getRegion();
			// This is the reader's reply to getRegion (type 1, code 0x06, payload 0x11). Received
			// frames are logged without the "CMD: " prefix.
			io.feed(frame9200(1, 0x06, 0x11));
			RcpApi.stopLog();
		} finally {
			ReaderIo.setOnRcpLogListner(null);
		}
		assertEquals(Arrays.asList("CMD: BB000600007EA9CC", "BB01060001117E1E1E"), Files.readAllLines(log.toPath()));
		assertEquals(Arrays.asList("onRcpTxReceived [BB 00 06 00 00 7E A9 CC]", "onRcpRxReceived [BB 01 06 00 01 11 7E 1E 1E]"), calls);
		log.delete();
	}
}
