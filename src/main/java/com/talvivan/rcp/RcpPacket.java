/*
 * Builds and checks framed packets in one shared byte buffer, with a 0xBB preamble, a type byte, a
 * code byte, a two-byte payload length, the payload, a 0x7E end mark and a two-byte CRC. To
 * encode, call startEncodePacket, write the payload bytes from PAYLOAD_INDEX, then call
 * endEncodePacket. To decode, payload_len must match the buffer, for example through
 * checkPacketSize, before checkValidPacket and the checkExpected methods read it, because the end
 * mark and CRC are found from payload_len. All callers share the single INSTANCE, so each encode
 * or decode overwrites the same buffer.
 */
package com.talvivan.rcp;

public class RcpPacket {
	/**
	 * Five header bytes (offsets 0 to 4), one end-mark byte and two CRC bytes.
	 */
	private static final int PACKET_LEN_EXCLUDING_PAYLOAD = 8;
	public static final int PAYLOAD_INDEX = 5;

	/**
	 * The constructor is private, so this is the only instance, and its buffer is reused by every
	 * caller.
	 */
	public static final RcpPacket INSTANCE = new RcpPacket();
	/**
	 * Only ever grows, in checkPacketSize, so the buffer is never shrunk after a large packet.
	 */
	private int max_payload_len = 256;
	
	protected byte[] packet;
	/**
	 * Counts the CRC bytes only when checkPacketSize was called with BK true.
	 */
	protected int packet_len;
	protected int payload_len;
	
	private RcpPacket () {
		packet = new byte[max_payload_len+PACKET_LEN_EXCLUDING_PAYLOAD];
	}
	
	public static RcpPacket getInstance() {
		return INSTANCE;
	}
	
	private byte getPreamble() {
		return packet[0];
	}
	
	private byte getType() {
		return packet[1];
	}
	
	private byte getCode() {
		return packet[2];
	}
	
	private byte getEndMask() {
		// The end mark sits right after the payload, so a wrong payload_len reads some other byte
		// here.
		return packet[PAYLOAD_INDEX+payload_len];
	}
	
	private int getUCRC16() throws RcpException {
		// The CRC follows the end mark; with payload_len 3 it spans offsets 9 and 10.
		return RcpLib.convertByteArrayToInt(packet,PAYLOAD_INDEX+payload_len+1,2);
	}
	
	/**
	 * If the payload is larger than the buffer holds, a new array replaces it and earlier contents
	 * are not copied, so call this before writing any bytes. For example, a 300-byte payload sets
	 * max_payload_len to 300 and allocates 308 bytes.
	 */
	public void checkPacketSize(int payload_length, boolean BK) {
		if (payload_length > max_payload_len) {
			max_payload_len = payload_length;
			packet = new byte[max_payload_len+PACKET_LEN_EXCLUDING_PAYLOAD];
		}
		this.payload_len = payload_length;
		// With payload_len 3 this gives 11, or 9 when BK is false.
		this.packet_len = payload_length + PACKET_LEN_EXCLUDING_PAYLOAD;
		// without BK the two CRC bytes are not counted
		if (!BK) {
			this.packet_len -= 2;
		}			
	}
	
	public void startEncodePacket(byte type, byte command, int payload_len, boolean BK) throws RcpException {
		// Sizing must come first because it may replace the array that the writes below fill.
		checkPacketSize(payload_len, BK);
		packet[0] = (byte)0xBB;
		packet[1] = type;
		packet[2] = command;
		// The payload length is stored at offsets 3 and 4, so the length field matches the
		// end-mark position written next.
		RcpLib.convertIntToByteArray(payload_len,packet,3,2);
		packet[PAYLOAD_INDEX+payload_len] = (byte)0x7E;
	}		
	
	public void endEncodePacket() throws RcpException { // after setting payload, call this method
		// calculateCRC reads this same instance, so the payload and header must already be in
		// place.
		int crc = RcpLib.calculateCRC(this);
		RcpLib.convertIntToByteArray(crc,packet,PAYLOAD_INDEX+payload_len+1,2);
	}

	private void checkValidPayloadFormat0(int len) throws RcpException {
		// Requires an exact payload length; the content is not checked.
		if ((payload_len != len) )
			throw new RcpException("invalid packet format",(byte)3);
	}

	private void checkValidPayloadFormat1() throws RcpException {
		// Requires a one-byte payload equal to 0x00 at offset 5, the first payload byte.
		if ((payload_len != 1) || (packet[5] != (byte)0x00))
			throw new RcpException("invalid packet format",(byte)3);
	}

	private void checkValidPayloadFormat2() throws RcpException {
		// Uses byte 11 (the seventh payload byte) converted by RcpLib plus 7 as the expected
		// payload length, and also requires its low seven bits to be clear.
		if ((RcpLib.covertUShorttoInt(packet[11])+7 != payload_len) || ((packet[11]&0x7f)!=0x00) )
			throw new RcpException("invalid packet format",(byte)3);
	}

	private void checkValidPayloadFormat3() throws RcpException {
		// Requires a two-byte payload whose second byte has its low three bits clear.
		if ((payload_len != 2) || ((packet[6]&(byte)0x07) != (byte)0x00))
			throw new RcpException("invalid packet format",(byte)3);
	}

	private void checkValidPayloadFormat4() throws RcpException {
		// The first payload byte counts the bytes after it, so a value of 4 requires payload_len
		// 5.
		if (payload_len != RcpLib.covertUbytetoInt(packet[5]) + 1)
			throw new RcpException("invalid packet format",(byte)3);
	}

	private void checkValidPayloadFormat5() throws RcpException {
		// Requires a one-byte payload equal to 0x1F.
		if ((payload_len != 1) || (packet[5] != (byte)0x1F))
			throw new RcpException("invalid packet format",(byte)3);
	}

	/**
	 * Checks run in order: framing (error 3), then the CRC (error 4), then the payload shape
	 * chosen by code. Command packets skip the payload checks. Codes with empty branches, or not
	 * listed at all, pass with any payload.
	 */
	public void checkValidPacket() throws RcpException {
		// packet types: 0x00 command, 0x01 response, 0x02 notification
		if ((getPreamble() != (byte)0xBB) ||
			((getType() != (byte)0x00) && (getType() != (byte)0x01)  && (getType() != (byte)0x02)) ||
			(getEndMask() != (byte)0x7E)) {
			throw new RcpException("invalid packet format",(byte)3);
		}
		// Runs only after the framing check, so the CRC is compared only when the end mark is
		// where payload_len puts it.
		if (getUCRC16() != RcpLib.calculateCRC(this)) {
			throw new RcpException("invalid packet: CRC mismatch",(byte)4);
		}
		if (getType() == (byte)0x00) return;
		
		if (getCode() == (byte)0x01) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x03) {
		} else if (getCode() == (byte)0x06) {
			checkValidPayloadFormat0(1);	
		} else if (getCode() == (byte)0x07) {
			checkValidPayloadFormat1();			
		} else if (getCode() == (byte)0x08) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x0B) {
			checkValidPayloadFormat2();			
		} else if (getCode() == (byte)0x0C) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x0D) {
			checkValidPayloadFormat3();			
		} else if (getCode() == (byte)0x0E) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x11) {
			checkValidPayloadFormat0(2);			
		} else if (getCode() == (byte)0x12) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x13) {
			checkValidPayloadFormat0(11);			
		} else if (getCode() == (byte)0x14) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0xB3) {
			checkValidPayloadFormat0(2);
		} else if (getCode() == (byte)0xB2) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x17) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x22) {
		} else if (getCode() == (byte)0x24) {
		} else if (getCode() == (byte)0x27) {
			// The same code takes a different payload shape as a response (type 0x01) than as a
			// notification (type 0x02).
			if (getType() == (byte)0x01) {
				checkValidPayloadFormat1();
			} else if (getType() == (byte)0x02) {
				checkValidPayloadFormat5();
			}
		} else if (getCode() == (byte)0x28) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x29) {
		} else if (getCode() == (byte)0x30) {
			checkValidPayloadFormat4();
		} else if (getCode() == (byte)0x31) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x32) {
			checkValidPayloadFormat0(4);
		} else if (getCode() == (byte)0x33) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x34) {
			checkValidPayloadFormat0(1);
		} else if (getCode() == (byte)0x35) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x36) {
			if (getType() == (byte)0x01) {
				checkValidPayloadFormat1();
			} else if (getType() == (byte)0x02) {
				checkValidPayloadFormat5();
			}
		} else if (getCode() == (byte)0x25) {
			if (getType() == (byte)0x01) {
				checkValidPayloadFormat1();
			} else if (getType() == (byte)0x02) {
				checkValidPayloadFormat5();
			}
		} else if (getCode() == (byte)0x37) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x46) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x47) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x48) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x65) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0x82) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0xB7) {
			checkValidPayloadFormat0(1);
		} else if (getCode() == (byte)0xC5) {
			checkValidPayloadFormat0(2);
		} else if (getCode() == (byte)0xD2) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0xD3) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0xD4) {
		} else if (getCode() == (byte)0xD8) {
		} else if (getCode() == (byte)0xD9) {
			checkValidPayloadFormat1();
		} else if (getCode() == (byte)0xFF) {
			checkValidPayloadFormat0(1);
		}
	}

	private boolean isResponseFailure() {
		if ((getCode() == (byte)0xFF) && (getType() == (byte)0x01))
			return true;
		else 
			return false;
	}

	private boolean isNotificationFailure() {
		if ((getCode() == (byte)0xFF) && (getType() == (byte)0x02))
			return true;
		else 
			return false;
	}

	/**
	 * A failure response (code 0xFF, type 0x01) is checked before the expected code, so it always
	 * throws, even when expected_code is 0xFF. Its first payload byte picks the message and error
	 * code.
	 */
	public void checkExpectedResponse(byte expected_code) throws RcpException {
		if (isResponseFailure() == true) {
			byte err_code = packet[5];
			if (err_code == (byte)0xFF) {
				throw new RcpException("CRC error",(byte)0xFF);
			} else if (err_code == (byte)0x09) {
				throw new RcpException("fail to read tag memory",(byte)0x09);
			} else if (err_code == (byte)0x0B) {
				throw new RcpException("read type C tag ID multiple in operation",(byte)0x0B);
			} else if (err_code == (byte)0x10) {
				throw new RcpException("fail to write data",(byte)0x10);
			} else if (err_code == (byte)0x15) {
				throw new RcpException("fail to read a tag",(byte)0x15);
			} else if (err_code == (byte)0x18) {
				throw new RcpException("not supported command",(byte)0x18);
			} else if (err_code == (byte)0x0D) {
				throw new RcpException("not in mode - read type C tag ID multiple",(byte)0x0D);
			} else if (err_code == (byte)0x0E) {
				throw new RcpException("invalid command parameters",(byte)0x0E);
			} else if (err_code == (byte)0x12) {
				throw new RcpException("fail to kill a tag",(byte)0x12);
			} else if (err_code == (byte)0x13) {
				throw new RcpException("fail to lock a tag",(byte)0x13);
			}  else {
				// Failure bytes not listed above are reported as 0xFE, whatever their own value.
				throw new RcpException("unknown failure",(byte)0xFE);
			}
		} else {
			// Any packet that is not a failure must be a response with the expected code, or it
			// throws error 5 or error 7.
			if (getType() != (byte)0x01) {
				throw new RcpException("not response",(byte)5);
			} else if (getCode() != expected_code) {
				throw new RcpException("unexpected response",(byte)7);
			}
		}
	}

	/**
	 * Failure handling matches checkExpectedResponse but applies to type 0x02.
	 */
	public void checkExpectedNotification(byte expected_code) throws RcpException {
		if (isNotificationFailure() == true) {
			byte err_code = packet[5];
			if (err_code == (byte)0xFF) {
				throw new RcpException("CRC error",(byte)0xFF);
			} else if (err_code == (byte)0x09) {
				throw new RcpException("fail to read tag memory",(byte)0x09);
			} else if (err_code == (byte)0x0B) {
				throw new RcpException("read type C tag ID multiple in operation",(byte)0x0B);
			} else if (err_code == (byte)0x10) {
				throw new RcpException("fail to write data",(byte)0x10);
			} else if (err_code == (byte)0x15) {
				throw new RcpException("fail to read a tag",(byte)0x15);
			} else if (err_code == (byte)0x18) {
				throw new RcpException("not supported command",(byte)0x18);
			} else if (err_code == (byte)0x0D) {
				throw new RcpException("not in mode - read type C tag ID multiple",(byte)0x0D);
			} else if (err_code == (byte)0x0E) {
				throw new RcpException("invalid command parameters",(byte)0x0E);
			} else if (err_code == (byte)0x12) {
				throw new RcpException("fail to kill a tag",(byte)0x12);
			} else if (err_code == (byte)0x13) {
				throw new RcpException("fail to lock a tag",(byte)0x13);
			}  else {
				throw new RcpException("unknown failure",(byte)0xFE);
			}
		} else {
			if (getType() != (byte)0x02) {
				throw new RcpException("not notificaiton",(byte)6);
			} else if (getCode() != (byte)0x22) {
				if (getCode() == expected_code) {
					throw new RcpException("multiple read complete",(byte)0xF0);
				} else {
					throw new RcpException("unexpected notification",(byte)0xF1);
				}
			}
		}
	}
}
