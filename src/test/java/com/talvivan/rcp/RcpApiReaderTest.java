package com.talvivan.rcp;

import static com.talvivan.rcp.MemoryReaderIo.frame9000;
import static com.talvivan.rcp.MemoryReaderIo.frame9200;
import static com.talvivan.rcp.MemoryReaderIo.hex;
import static com.talvivan.rcp.MemoryReaderIo.recorder;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.talvivan.common.ReaderIoConst;
import com.talvivan.example.ReadTagsExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Open/close a reader; reader info, region, power, hopping, channel and Type C select settings. */
@RunWith(RobolectricTestRunner.class)
public class RcpApiReaderTest {
	private final List<String> calls = new ArrayList<>();

	@Before
	public void freshProcess() {
		// no Bluetooth adapter or link kept by BluetoothIo from an earlier test
		ReflectionHelpers.setStaticField(BluetoothIo.class, "m_Adapter", null);
		// Both fields are static, so values set by one test would carry into the next.
		ReflectionHelpers.setStaticField(BluetoothIo.class, "mBluetoothTransceiver", null);
	}

	@Test
	public void openAudioReaderAndClose() throws Exception {
		RcpApi.setAudioEvent(recorder(iAudioEvent.class, calls));
		RcpApi.open(RcpApi.ioType.AUDIO);
		assertTrue(RcpApi.isOpen);
		assertEquals(Arrays.asList("onAudioInitialized"), calls);
		RcpApi.close();
		assertFalse(RcpApi.isOpen);
	}

	@Test
	public void openBluetoothReaderWithAdapterOffFails() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// isOpen is cleared first so the assert below proves the failed open left it false,
		// whatever earlier tests did.
		RcpApi.isOpen = false;
		try {
			RcpApi.open(RcpApi.ioType.BLUETOOTH);
			fail();
		} catch (Exception e) {
			// The cast requires an RcpException; any other exception fails the test with a
			// ClassCastException.
			assertEquals(ReaderIoConst.BLUETOOTH_NOT_ENABLE, ((RcpException) e).getError());
		}
		assertFalse(RcpApi.isOpen);
	}

	@Test
	public void openBluetoothReaderConnectsToTheReaderFound() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Application app = RuntimeEnvironment.getApplication();
		ReadTagsExample.openBluetooth(app, recorder(iBluetoothEvent.class, calls));
		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// These broadcasts act out discovery finding one device and then finishing. Idling the
		// main looper delivers them before the check.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onDiscoveredAndConnecting", "onConnected"), calls);
		RcpApi.close();
	}

	@Test
	public void readerSettingsSentAndRepliesParsed() throws Exception {
		RcpApi.setRcpEvent(recorder(iRcpEvent.class, calls));
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
		RcpFhLbtParam fh = new RcpFhLbtParam();
		// Each field goes out as a big-endian 16-bit value: readtime 200 as 00 C8, sensetime 10 as
		// 00 0A, lbtlevel 0xFFB0 as FF B0.
		fh.readtime = 200; fh.sensetime = 10; fh.lbtlevel = 0xFFB0; fh.fhmode = 1;

		assertTrue(RcpApi.getReaderInfo(0));
		assertTrue(RcpApi.setRegion(0x31));
		// A rejected region sends nothing; io.sent holds only the 0x31 frame.
		assertFalse(RcpApi.setRegion(0x99));
		assertTrue(RcpApi.setOutputPowerLevel((byte) 0x14));
		assertTrue(RcpApi.setFhLbtParam(fh));
		assertTrue(RcpApi.getFreqHoppingTable());
		assertTrue(RcpApi.getCurrChannel());
		assertEquals(Arrays.asList(hex(frame9200(0, 0x03, 0)), "BB 00 07 00 01 31 7E F7 09",
				hex(frame9200(0, 0xB2, 0, 0x14)), hex(frame9200(0, 0x14, 0, 200, 0, 0, 0, 10, 0xFF, 0xB0, 1, 0, 0)),
				hex(frame9200(0, 0x30)), hex(frame9200(0, 0x11))), io.sent);

		io.feed(frame9200(1, 0x03, 'P', 'R'));
		io.feed(frame9200(1, 0x06, 0x31));
		io.feed(frame9200(1, 0xB3, 0, 0x14));
		io.feed(frame9200(1, 0x30, 2, 5, 9));
		io.feed(frame9200(1, 0x11, 5, 0));
		assertEquals(Arrays.asList("onReaderInfoReceived [50 52]", "onRegionReceived [31]", "onTxPowerLevelReceived [00 14]",
				"onHoppingTableReceived [02 05 09]", "onChannelReceived [05 00]"), calls);

		RcpChannelInfo ch = new RcpChannelInfo();
		ch.channel_num = 5; ch.channel_offset = 1;
		RcpPacket pkt = RcpPacket.getInstance();
		assertTrue(new Rcp9200().setCurrChannel(pkt, ch));
		// The packet buffer can be longer than packet_len, so only that many bytes are compared.
		assertEquals(hex(frame9200(0, 0x12, 5, 1)), hex(Arrays.copyOf(pkt.packet, pkt.packet_len)));
		// 256 does not fit the one-byte channel field, so it is refused.
		ch.channel_num = 256;
		assertFalse(new Rcp9200().setCurrChannel(pkt, ch));
	}

	private static RcpTypeCSelect select(int bits, int target, int action) {
		RcpTypeCSelect s = new RcpTypeCSelect(bits);
		s.target = target; s.action = action; s.memoryBank = 1; s.pointer = 0x20;
		for (int i = 0; i < s.mask.length; i++) s.mask[i] = (byte) (0x30 + i);
		return s;
	}

	/**
	 * Byte 0 is the header, byte 4 the pointer 0x20 and byte 5 the mask length in bits; the mask
	 * starts at byte 7.
	 */
	private static int[] selectPayload(int header, int bits, int maskBytes) {
		int[] p = new int[7 + maskBytes];
		p[0] = header; p[4] = 0x20; p[5] = bits;
		for (int i = 0; i < maskBytes; i++) p[7 + i] = 0x30 + i;
		return p;
	}

	@Test
	public void selectMaskHeldInBitsIsSentOnAudioReader() throws Exception {
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.AUDIO);
		assertTrue(RcpApi.setTypeCSelectParam(select(96, 4, 0)));
		// Audio readers get a PR9200 frame with CRC; Bluetooth readers get a PR9000 frame without
		// one.
		assertEquals(Arrays.asList(hex(frame9200(0, 0x0C, selectPayload(0x81, 96, 12)))), io.sent);
	}

	@Test
	public void selectMaskHeldInBitsIsSentOnBluetoothReader() throws Exception {
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.BLUETOOTH);
		assertTrue(RcpApi.setTypeCSelectParam(select(96, 0, 0)));
		assertEquals(Arrays.asList(hex(frame9000(0, 0x0C, selectPayload(0x01, 96, 12)))), io.sent);
	}

	@Test
	public void selectHeaderPacksTargetActionBankOnBluetoothReader() throws Exception {
		MemoryReaderIo io = MemoryReaderIo.attach(RcpApi.ioType.BLUETOOTH);
		assertTrue(RcpApi.setTypeCSelectParam(select(8, 4, 2)));
		// The header packs target into bits 7..5, action into bits 4..2 and bank into bits 1..0.
		// Target 4, action 2 and bank 1 give 0x80|0x08|0x01 = 0x89.
		assertEquals(Arrays.asList(hex(frame9000(0, 0x0C, selectPayload(0x89, 8, 1)))), io.sent);
	}
}
