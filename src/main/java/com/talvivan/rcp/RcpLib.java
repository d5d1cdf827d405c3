package com.talvivan.rcp;

/**
 * @brief   RCP 패킷용 CRC 계산 및 변환 함수
 * 
 * 입력받은 패킷 형식에 CRC를 계산한다 
 */
public class RcpLib {
	
	/**
	 * This is a 256-entry lookup table for a 16-bit CRC, indexed by the high byte of the running
	 * CRC XORed with the next input byte.
	 */
	private static int crc16tab[] = new int[] {
		0x0000,0x1021,0x2042,0x3063,0x4084,0x50a5,0x60c6,0x70e7,
		0x8108,0x9129,0xa14a,0xb16b,0xc18c,0xd1ad,0xe1ce,0xf1ef,
		0x1231,0x0210,0x3273,0x2252,0x52b5,0x4294,0x72f7,0x62d6,
		0x9339,0x8318,0xb37b,0xa35a,0xd3bd,0xc39c,0xf3ff,0xe3de,
		0x2462,0x3443,0x0420,0x1401,0x64e6,0x74c7,0x44a4,0x5485,
		0xa56a,0xb54b,0x8528,0x9509,0xe5ee,0xf5cf,0xc5ac,0xd58d,
		0x3653,0x2672,0x1611,0x0630,0x76d7,0x66f6,0x5695,0x46b4,
		0xb75b,0xa77a,0x9719,0x8738,0xf7df,0xe7fe,0xd79d,0xc7bc,
		0x48c4,0x58e5,0x6886,0x78a7,0x0840,0x1861,0x2802,0x3823,
		0xc9cc,0xd9ed,0xe98e,0xf9af,0x8948,0x9969,0xa90a,0xb92b,
		0x5af5,0x4ad4,0x7ab7,0x6a96,0x1a71,0x0a50,0x3a33,0x2a12,
		0xdbfd,0xcbdc,0xfbbf,0xeb9e,0x9b79,0x8b58,0xbb3b,0xab1a,
		0x6ca6,0x7c87,0x4ce4,0x5cc5,0x2c22,0x3c03,0x0c60,0x1c41,
		0xedae,0xfd8f,0xcdec,0xddcd,0xad2a,0xbd0b,0x8d68,0x9d49,
		0x7e97,0x6eb6,0x5ed5,0x4ef4,0x3e13,0x2e32,0x1e51,0x0e70,
		0xff9f,0xefbe,0xdfdd,0xcffc,0xbf1b,0xaf3a,0x9f59,0x8f78,
		0x9188,0x81a9,0xb1ca,0xa1eb,0xd10c,0xc12d,0xf14e,0xe16f,
		0x1080,0x00a1,0x30c2,0x20e3,0x5004,0x4025,0x7046,0x6067,
		0x83b9,0x9398,0xa3fb,0xb3da,0xc33d,0xd31c,0xe37f,0xf35e,
		0x02b1,0x1290,0x22f3,0x32d2,0x4235,0x5214,0x6277,0x7256,
		0xb5ea,0xa5cb,0x95a8,0x8589,0xf56e,0xe54f,0xd52c,0xc50d,
		0x34e2,0x24c3,0x14a0,0x0481,0x7466,0x6447,0x5424,0x4405,
		0xa7db,0xb7fa,0x8799,0x97b8,0xe75f,0xf77e,0xc71d,0xd73c,
		0x26d3,0x36f2,0x0691,0x16b0,0x6657,0x7676,0x4615,0x5634,
		0xd94c,0xc96d,0xf90e,0xe92f,0x99c8,0x89e9,0xb98a,0xa9ab,
		0x5844,0x4865,0x7806,0x6827,0x18c0,0x08e1,0x3882,0x28a3,
		0xcb7d,0xdb5c,0xeb3f,0xfb1e,0x8bf9,0x9bd8,0xabbb,0xbb9a,
		0x4a75,0x5a54,0x6a37,0x7a16,0x0af1,0x1ad0,0x2ab3,0x3a92,
		0xfd2e,0xed0f,0xdd6c,0xcd4d,0xbdaa,0xad8b,0x9de8,0x8dc9,
		0x7c26,0x6c07,0x5c64,0x4c45,0x3ca2,0x2c83,0x1ce0,0x0cc1,
		0xef1f,0xff3e,0xcf5d,0xdf7c,0xaf9b,0xbfba,0x8fd9,0x9ff8,
		0x6e17,0x7e36,0x4e55,0x5e74,0x2e93,0x3eb2,0x0ed1,0x1ef0
	};
	public RcpLib() {		
	}
	
	/// 패킷 구조체 형태로 CRC16를 계산함.
	public static int calculateCRC(RcpPacket pkt)
	{
		int crc = 0xFFFF;
		// Covers bytes 1 through payload_len+5. Byte 0 is excluded, and with payload_len = 3 the
		// bytes hashed are 1..8.
		for (int i = 1; i <= (pkt.payload_len + 5); i++)
			crc = ((crc << 8) ^ crc16tab[((crc >> 8) ^ pkt.packet[i]) & 0xFF]) & 0xFFFF;
		return crc;
	}
	
	/// 배열에 순차적으로 채워진 패킷에 CRC를 계산함.
	public static int calculateCRC(byte packet[])
	{
		int crc = 0xFFFF;
		// Byte 0 is skipped, so the CRC covers everything after the first byte up to the end of
		// the array. When checking a received frame, the array should therefore not include its
		// trailing CRC bytes.
		for (int i = 1; i < (packet.length); i++)
			crc = ((crc << 8) ^ crc16tab[((crc >> 8) ^ packet[i]) & 0xFF]) & 0xFFFF;
		
		return crc;
	}
	
	/// 패킷 끝 2바이트의 CRC를 계산된 CRC와 비교
	public static boolean Chk_CRC(int pack[])
	{
		// The CRC covers bytes 1 through length-3, and the last two entries hold the expected
		// value, high byte first.
		int lCRC = Cal_CRC16(pack,(pack.length-2));
		// Masking with 0xff00 and 0x00ff keeps only the low 8 bits of each int, so values above
		// 255 in the tail cannot make the rebuilt CRC wrong.
		int rCRC = (((pack[ pack.length-2 ] <<8)&0xff00) + (pack[ pack.length-1 ]&0x00ff));
		
		if (lCRC == rCRC)
			return true;
		else
			return false;
						
	}
	
	/// 입력받은 패킷 형식에 CRC를 계산한다	
	public static int Cal_CRC16( int[] buf, int a)
	{
		int crc = 0xFFFF;

		// a is an exclusive end index, and byte 0 is always skipped.
		for (int i = 1; i < (a) ; i++)
			crc = crc << 8 ^ crc16tab[ (( crc >> 8) ^ buf[i]) & 0xFF ];

		return crc & 0xFFFF;

	}

	
	/// byte형식의 n개를 DEC 문자열로 convert
	public static String convertByteArrayToDecString(byte packet[], int offset, int len)
	{
		int i;
		String result = "";
		
		for (i = offset; i < (offset+len); i++) {
			result += Integer.toString(covertUbytetoInt(packet[i]));
		}
		return result;
	}

	
	/// byte형식의 n개를 HEX 문자열로 convert
	public static String convertByteArrayToString(byte packet[], int offset, int len)
	{
		int i;
		String result = "";
		int k;
		String s;
		
		for (i = offset; i < (offset+len); i++) {
			k = covertUbytetoInt(packet[i]);
			s = Integer.toHexString(k);
			if (k <= 0x0F)
				result += "0"+s;
			else
				result += s;

		}
		return result;
	}
	
	
	/// byte형식의 n개를 (HEX HEX HEX .... ) 형태의  문자열로 convert
	public static String convertByteArrayToSpaceString(byte packet[], int offset, int len)
	{
		int i;
		String result = "";
		int k;
		String s;
		for (i = offset; i < (offset+len); i++) {
			k = covertUbytetoInt(packet[i]);
			s = Integer.toHexString(k);
			if (k <= 0x0F)
				result += "0"+s;
			else
				result += s;
			
			if (i < (offset+len-1))
				result += " ";
		}
		return result;
	}
	
	
	/// int형식의 n개를 HEX  문자열로 convert
	public static String int2str(int[] buf) {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<buf.length; ++i) {
			// Adding 0x100 forces three hex digits, and substring(1) then leaves exactly two. For
			// example, 0x0A becomes "10a", which gives "0A".
			b.append(Integer.toHexString((buf[i]&0xFF) + 0x100).substring(1).toUpperCase());
		}
		return b.toString();
	}
	

	
	/// int형식의 n개를 byte형식과 같이 나열
	public static byte[] int2byteArray(int[] buf) {
		byte[] arr = new byte[buf.length];
		for (int i=0; i<buf.length; ++i) {
			arr[i] = (byte)(buf[i]&0xFF);
		}
		return arr;
	}

	/// byte형식을 HEX 문자열로 convert
	public static String byte2string(byte buf) {
		return new String(Integer.toHexString((buf&0xFF) + 0x100).substring(1).toUpperCase());
	}
	
	/// byte형식의 버퍼를 HEX 문자열로 convert
	public static String byte2str(byte[] buf) {
		StringBuilder b = new StringBuilder();
		for (int i=0; i < buf.length; i++) {
			b.append(Integer.toHexString((buf[i]&0xFF)+0x100).substring(1).toUpperCase());
		}
		return b.toString();
	}

	/// byte형식의 버퍼를 거꾸로 HEX 문자열로 Convert
	public static String reverseByte2str(byte[] buf) {
		StringBuilder b = new StringBuilder();
		// The loop runs down to i = 0, so buf[0] is appended last. A 3-byte buffer yields three
		// bytes of text.
		for (int i=buf.length-1; i>=0; i--) {
			b.append(Integer.toHexString((buf[i]&0xFF)+0x100).substring(1).toUpperCase());
		}
		return b.toString();
	}
	    

	/// HEX 문자열을 2값이 붙지않도록 Byte형식의 버퍼로 Convert
	public static byte[] convertStringToByteArray(String str) {
		int i;
		int len = str.length();
		byte[] bytes = new byte[len/2];
		int k;
		
		for (i=0; i<len; i++) {
			k = Integer.parseInt(str.substring(i,i+1),16);
			// Each character pair is consumed as one byte, so an odd length throws
			// StringIndexOutOfBoundsException on the second read.
			i++;
			k = (k<<4) + Integer.parseInt(str.substring(i,i+1),16);
	        // i now points at the second digit of the pair, so i/2 is the pair index. For example,
	        // i=3 maps to bytes[1].
	        bytes[i/2]  = (byte)(k &0xFF);
		}
		return bytes;
	}

	/// HEX 문자열을 2값 사이에 공백이 있도록 Byte형식의 버퍼로 Convert	
	public static byte[] convertSpaceStringToByteArray(String str) {
		int i;
		int len = str.length();
		// Each "XX " group takes 3 characters except the last. For example, "0A 1B" has length 5,
		// which gives (5+1)/3 = 2 bytes.
		byte[] bytes = new byte[(len+1)/3];
		int k;
		
		for (i=0; i<len; i++) {
			k = Integer.parseInt(str.substring(i,i+1),16);
			i++;
			k = (k<<4) + Integer.parseInt(str.substring(i,i+1),16);
	        // i is at the second digit here, and i/3 maps that position to the byte index. For
	        // example, i=4 maps to 1.
	        bytes[i/3]  = (byte)(k &0xFF);
	        // This skips the separator character, which is never parsed.
	        i++;
		}
		return bytes;
	}

	/// RCP 패킷의 Payload부분을 String 형식으로 convert
	public static String payloadToString(RcpPacket pkt) {
		String s;
		char c[] = new char[pkt.payload_len];
		for (int i=0; i<pkt.payload_len; ++i) {
			// The payload starts at packet index 5, and each byte is widened directly to a char
			// without masking.
			c[i] = (char)pkt.packet[5+i];
		}
		s = new String(c);
		return s;
	}

	
	/// @todo 전달 받은 인수의 RCP 규격준수 확인 
	public static int getPartialBits(int val, int position, int numOfBits) throws RcpException
	{
		if ((numOfBits <= 0) || (numOfBits >= 32) || (position < 0) || (position >= 32))
			throw new RcpException("invalid argument", (byte) 2);
		int bitPattern = 1;
		// The loop builds a mask of numOfBits ones. For numOfBits = 3 the mask is 0b111.
		for (int i=0; i<(numOfBits - 1); i++) {
			bitPattern = (bitPattern << 1) + 1;
		}
		bitPattern = bitPattern << position;
		// >> is arithmetic, so when bit 31 is inside the mask the result comes out negative.
		return ((val & bitPattern) >> position);
	}

	/// @todo 전달 받은 인수의  규격준수 확인 long type return  
	public static long convertByteArrayToLong(byte packet[], int offset, int len) throws RcpException
	{
		if ((len <= 0) || (len > 8) || (offset < 0) || (packet.length < offset+len))
			throw new RcpException("invalid argument", (byte) 2);
		long f = 0;
		int i;
		// The input is big-endian: each earlier byte is shifted left 8 bits. For bytes {0x01,0x02}
		// the result is 0x0102.
		for (i=0; i<(len-1); i++) {
			f = (f + covertUbytetoInt(packet[offset+i])) << 8;
		}
		f += covertUbytetoInt(packet[offset+i]);
		
		return f;
	}

	/// @todo 전달 받은 인수의  규격준수 확인 int type return  
	public static int convertByteArrayToInt(byte packet[], int offset, int len) throws RcpException
	{
		if ((len <= 0) || (len > 4) || (offset < 0) || (packet.length < offset+len))
			throw new RcpException("invalid argument", (byte) 2);
		int f = 0;
		int i;
		// With len = 4 and a first byte of 0x80 or higher, the int result is negative.
		for (i=0; i<(len-1); i++) {
			f = (f + covertUbytetoInt(packet[offset+i])) << 8;
		}
		f += covertUbytetoInt(packet[offset+i]);
		
		return f;
	}

	/// @todo 전달 받은 인수의  규격준수 확인 long type to Byte  
	public static void convertLongToByteArray(long fd, byte packet[], int offset, int len) throws RcpException
	{
		if ((len <= 0) || (len > 8) || (fd < 0) || (offset < 0) || (packet.length < offset+len))
			throw new RcpException("invalid argument", (byte) 2);
		
		// This writes big-endian, least significant byte last. Any bits above len*8 are dropped.
		for (int i=len-1; i>=0; i--) {
			packet[offset+i] = (byte)(fd & 0xFF);
			fd = fd >> 8;
		}
	}

	/// @todo 전달 받은 인수의  규격준수 확인 int type to Byte  
	public static void convertIntToByteArray(int fd, byte packet[], int offset, int len) throws RcpException
	{
		for (int i=len-1; i>=0; i--) {
			packet[offset+i] = (byte)(fd & 0xFF);
			fd = fd >> 8; 
		}
	}
	
	/// @todo 전달 받은 인수의  규격준수 확인 copy
	public static void copyByteArray(byte src[], int offset_src, byte dst[], int offset_dst, int len) throws RcpException
	{
		if (len == 0)
			return;
		
		for (int i=0; i<len; i++) {
			dst[offset_dst+i] = src[offset_src+i];
		}
	}
	
	
	/// short형식의 관한 byte 변환
	public static byte covertShorttoByte(short data){
		byte b = (byte)(data & 0xFF);
		return b;
	}
	/// short형식의 관한 int form 변환
	public static int covertUShorttoInt(short b){
		int i = b;
		if(i < 0){
			i += 65536;
		}
		return i;
	}

	/// byte형식의 관한 int 변환
	public static int covertUbytetoInt(byte b){
		// This maps the signed range -128..-1 onto 128..255.
		int i = b;
		if(i < 0){
			i += 256;
		}
		return i;
	}
	
	/// byte형식의 관한 short 변환
	public static short covertUbytetoShort(byte b){
		// A short holds 128..255, so adding 256 stays in range.
		short s = b;
		if(s < 0){
			s += 256;
		}
		return s;
	}
}
