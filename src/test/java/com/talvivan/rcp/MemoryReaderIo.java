package com.talvivan.rcp;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: an in-memory reader link. Records every frame RcpApi sends (and logs it, as the
 * transports do) and feeds reader frames to the reply parser RcpApi built.
 */
public class MemoryReaderIo extends ReaderIo {
	public final List<String> sent = new ArrayList<>();
	private OnBytesAvailableListener listener;

	/** Runs RcpApi.init(type) and puts this link in place of the transport it built. */
	public static MemoryReaderIo attach(RcpApi.ioType type) throws Exception {
		RcpApi.init(type);
		Field f = RcpApi.class.getDeclaredField("m_RcpRespose");
		f.setAccessible(true);
		MemoryReaderIo io = new MemoryReaderIo();
		io.setOnBytesAvailableListener(((RcpResponse) f.get(null)).getOnBytesAvailableListener());
		RcpApi.readerIo = io;
		return io;
	}

	@Override public void open() {}
	@Override public void close() {}

	@Override
	public void TransmitData(byte[] data, int length) {
		// Only the first length bytes are a packet; the buffer passed in may be longer.
		byte[] packet = Arrays.copyOf(data, length);
		sent.add(hex(packet));
		// Logging here, as the transports do, is what lets startLog and the custom logger see sent
		// frames.
		log_write(logType.CMD, packet);
	}

	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener l) {
		listener = l;
	}

	public void feed(byte[] frame) {
		listener.onBytesAvailable(frame);
	}

	/** PR9200 frame: BB type code len payload 7E and the CRC. */
	public static byte[] frame9200(int type, int code, int... payload) {
		// The CRC covers everything from BB through 7E and is stored high byte first. With 1
		// payload byte the frame is 9 bytes: CRC over bytes 0..6, stored at 7 and 8.
		byte[] f = Arrays.copyOf(frame9000(type, code, payload), payload.length + 8);
		int crc = RcpLib.calculateCRC(Arrays.copyOf(f, payload.length + 6));
		f[payload.length + 6] = (byte) (crc >> 8);
		f[payload.length + 7] = (byte) crc;
		return f;
	}

	/** PR9000 frame: BB type code len payload 7E, no CRC. */
	public static byte[] frame9000(int type, int code, int... payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = (byte) 0xBB; f[1] = (byte) type; f[2] = (byte) code;
		// The payload length is a big-endian 16-bit field.
		f[3] = (byte) (payload.length >> 8); f[4] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) f[5 + i] = (byte) payload[i];
		f[payload.length + 5] = 0x7E;
		return f;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// The & 0xFF stops negative bytes printing as FFFFFFxx.
		for (byte x : b) s.append(String.format("%02X ", x & 0xFF));
		return s.toString().trim();
	}

	public static String hex(int[] b) {
		StringBuilder s = new StringBuilder();
		for (int x : b) s.append(String.format("%02X ", x & 0xFF));
		return s.toString().trim();
	}

	/** Records each callback of a listener interface as "name [hex of array args] other args". */
	public static <T> T recorder(Class<T> type, List<String> calls) {
		// Every call returns null, so the interface's methods must return void or an object type.
		// A primitive return would throw NullPointerException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			// equals, hashCode and toString are answered without being recorded, so the proxy can
			// be compared or stored without adding calls.
			if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
			StringBuilder s = new StringBuilder(m.getName());
			if (a != null) for (Object o : a) s.append(' ').append(o instanceof int[] ? "[" + hex((int[]) o) + "]" : o instanceof byte[] ? "[" + hex((byte[]) o) + "]" : o);
			calls.add(s.toString());
			return null;
		}));
	}
}
