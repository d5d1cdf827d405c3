package com.talvivan.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** EPC formatting as hex, ASCII, SGTIN-96 and EAN-13. */
public class EpcConverterTest {
	/**
	 * Two bytes 30 00 come before the twelve EPC bytes; the SGTIN-96 header 0x30 is the third
	 * entry.
	 */
	private static final int[] SGTIN = {0x30, 0x00, 0x30, 0x74, 0x25, 0x7B, 0xF7, 0x19, 0x4E, 0x40, 0x00, 0x00, 0x1A, 0x85};

	@Test
	public void epcFormattedInEveryMode() {
		assertEquals("3000" + "3074257BF7194E4000001A85", EpcConverter.toString(EpcConverter.HEX_STRING, SGTIN));
		assertEquals("3.0614141.812345.6789", EpcConverter.toString(EpcConverter.SGTIN96, SGTIN));
		assertEquals("0614141123452", EpcConverter.toString(EpcConverter.EAN13, SGTIN));
		// The first two bytes are skipped, and 0x00 and 0x7F each print as a space.
		assertEquals("AB  ", EpcConverter.toString(EpcConverter.ASCII, new int[] {0x30, 0x00, 'A', 'B', 0x00, 0x7F}));
	}

	@Test
	public void nonSgtinHeaderIsNotDecoded() {
		int[] epc = SGTIN.clone();
		// Replacing header 0x30 with 0x35 stops both decodings.
		epc[2] = 0x35;
		assertEquals("NON-SGTIN96", EpcConverter.toSGTIN96(epc));
		assertEquals("NON-SGTIN96", EpcConverter.toEAN13(epc));
	}
}
