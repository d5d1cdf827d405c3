/*
 * Turns EPC tag data, held as an int array with one byte per element, into hex, ASCII, SGTIN-96 or
 * EAN-13 text, chosen by the mode constants through toString. The ASCII and SGTIN-96 paths skip a
 * leading prefix whose length getEpcStartDigit derives from flag bits in the data. The SGTIN-96
 * and EAN-13 paths share one bit string built by toBinString. From it the field getters cut the
 * filter, partition, company prefix, item reference and serial at offsets set by the partition
 * value.
 */
package com.talvivan.utility;

/* EPC의 데이터를 다양한 형태로 변환 */
public class EpcConverter {
	
	public static final int HEX_STRING	= 0;
	public static final int ASCII	= 1;
	public static final int SGTIN96	= 2;
	public static final int EAN13	= 3;

	/** 아스키로 변환하는 함수 */
	public static String toAscii(int[] epcData) {

		StringBuilder builder = new StringBuilder(epcData.length);

		int iLength = epcData.length;
		int idx = getEpcStartDigit(epcData);
		for ( int i=idx; i<iLength; i++ ) {
			int value = (int)epcData[i];
			// Values outside 1 to 126 become a space, so the result keeps one character per
			// element from the start index onward.
			if ( value <= 0 || value >= 127 ) {
				builder.append(" ");
			} else {
				value &= 0xFF;
				builder.append(Character.toString((char)value));
			}
		}
		
		return builder.toString();
	}

	/** 헥스 포맷 문자열로 변환하는 함수 */
	public static String toHexString(int[] epcData) {

		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < epcData.length; i++) {
			// Only the low 8 bits are used, and a single hex digit gets a leading zero, so 10
			// gives "0A".
			String hex2 = Integer.toHexString(epcData[i] & 0xFF).toUpperCase();
			if (hex2.length() < 2)
				sb.append('0');
			sb.append(hex2);
		}
		
		return sb.toString();
	}

	/** 2진 문자열로 변환하는 함수 */
	// Header(0x30) 다음 바이트부터 2진 문자열로 변환
	// Filter(3비트), Partition(3비트), Company Prefix, Item Reference, Serial(38비트) 순서
	private static String toBinString(int[] epcData) {
		
		int iLength = epcData.length;		
		// Returns an empty string, which callers turn into "NON-SGTIN96", in three cases: the
		// array has fewer than 14 elements, it is too short after the start index, or the element
		// at the start index is not 0x30.
		if(iLength < 14 ) return "";
		
		int idx = getEpcStartDigit(epcData);
		if ( iLength < idx + 12 ) return "";
		if ( epcData[idx] != ID_SGTIN96) return "";
		
		StringBuffer builder= new StringBuffer();
		// Each element after the header adds eight bits with leading zeros. The first 6 bits are
		// therefore 3 filter bits followed by 3 partition bits.
		for (int i = (idx+1); i < iLength; i++) {
			String bin = Integer.toBinaryString(epcData[i] & 0xFF);
			if (bin.length() < 8) {
				for (int k = 0; k < (8 - bin.length()); k++)
					builder.append('0');
			}
			builder.append(bin);
		}

		return builder.toString();
	}

	// EPC Partition 번호를 가져오는 함수
	private static int getPartition(String bin) {
		return Integer.parseInt(bin.substring(3, 6), 2);
	}

	// EPC Company prefix를 가져오는 함수
	private static String getCompanyPrefix(String bin) {
		int partition = getPartition(bin);
		int length = getCompanyPrefixBitLen(partition);
		long company = Long.parseLong(bin.substring(6,6+length),2);
		// The table entry sets how many bits to read, and the digits are padded to 12 minus the
		// partition. For example, partition 5 reads 24 bits and pads to 7 digits.
		return padLeft(Long.toString(company), 12-partition, "0");
	}

	// 회사 접두사에 대한 기본 정보
	private static final int[] gCompanyPrefixBitLen = {40, 37, 34, 30, 27, 24, 20};

	private static int getCompanyPrefixBitLen(int partition) {
		if( partition < 0 || partition > 6)
			return 0;
		return gCompanyPrefixBitLen[partition];
	}
	
	// EPC Item Reference 번호를 가져오는 함수
	private static String getItemReference(String bin) {

		int partition = getPartition(bin);
		int companyprefixbitlen = getCompanyPrefixBitLen(partition);
        // Prefix and item reference share 44 bits, so partition 5 leaves 20 bits for the item,
        // padded to 6 digits.
        int start = 6 + companyprefixbitlen;
		long item = Long.parseLong(bin.substring(start, start + ((44-companyprefixbitlen))), 2);
		
		return padLeft(Long.toString(item), partition+1, "0");
	}

	// EPC Serial 번호를 가져오는 함수
	private static String getSerial(String bin) {
		int partition = getPartition(bin);
		int companyprefixbitlen = getCompanyPrefixBitLen(partition);
	    // The serial always starts at bit 50, after the 6 leading bits and the 44 shared bits, and
	    // spans 38 bits.
	    int start = 6 + companyprefixbitlen + ((44-companyprefixbitlen));
	    Long serial = Long.valueOf(Long.parseLong(bin.substring(start, start + 38), 2));
		
		return Long.toString(serial);
	}
	
	// EPC Filter 번호를 가져오는 함수
	private static String getFilter(String bin) {
		return Integer.toString(Integer.parseInt(bin.substring(0, 3), 2));
	}
	
	// SGTIN96 포맷으로 변환하는 함수
	public static String toSGTIN96(int[] epcData) {
		String bin = toBinString(epcData);
		if (bin.length() == 0)
			return "NON-SGTIN96";

		String str = "";
		str = str + getFilter(bin);
		str = str + ".";
		str = str + getCompanyPrefix(bin);
		str = str + ".";
		str = str + getItemReference(bin);
		str = str + ".";
		str = str + getSerial(bin);
		return str;
	}
	
	// EAN13 포맷으로 변환하는 함수
	public static String toEAN13(int[] epcData) {
		String bin = toBinString(epcData);
		if (bin.length() == 0)
			return "NON-SGTIN96";

		String str = "";
		str = str + getCompanyPrefix(bin);
		// Dropping the item reference's first digit gives 12 digits when neither field exceeds its
		// padding (7 + 5 for partition 5) before the check digit is appended.
		str = str + getItemReference(bin).substring(1);
		return appendParity(str);
	}
	
	public static String toString(int mode, int[] epcData) {

		if ( mode == ASCII )
			return toAscii(epcData);
		else if ( mode == SGTIN96 )
			return toSGTIN96(epcData);
		else if ( mode == EAN13 )
			return toEAN13(epcData);
		
		// Any mode other than the three tested, including HEX_STRING, falls back to hex.
		return toHexString(epcData);
	}
	
    // RFID EPC의 첫부분 자릿수 가져오는 함수 
	private final static int ID_SGTIN96	= 0x30;
	private static int getEpcStartDigit(int[] epcData) {
		// If bit 1 of the first element is set, data starts at index 6 when bit 3 of the third
		// element is also set, and at 4 otherwise. If bit 1 is clear, data starts at 2.
		return (epcData[0] & 2) == 2 ? ((epcData[2] & 8) == 8 ? 6 : 4 ) : 2;
	}
	
	private static String padLeft(String s, int n, String pad) {  
	    StringBuilder builder = new StringBuilder();
	    // Only pads; a string longer than n is returned whole, never truncated.
	    if (s.length() < n)
		    for(int i=0; i< (n-s.length()); i++)
		        builder.append(pad);
	    builder.append(s);
	    return builder.toString();
	}  	

	/* 체크 디지트값 추가 함수 */
	private final static int[] gWeighting = {1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3};
	/**
	 * Weights the first 12 digits alternately by 1 and 3 and appends the digit that brings the
	 * total up to a multiple of 10. For example, a total of 57 gives 3 and a total of 60 gives 0.
	 */
	private static String appendParity(String s) {

		int total = 0;

		for (int i = 0; i < 12; i++)
			total = total + Integer.parseInt(s.substring(i, i+1)) * gWeighting[i];

		int parity = (10 - (total % 10));
		if (parity == 10)
			parity = 0;

		return s + Integer.toString(parity);
	}
	
	public static String toTypeString(int value) {
		switch (value) {
		case HEX_STRING:
			return "HEX";
		case ASCII:
			return "ASCII";
		case SGTIN96:
			return "SGTIN96";
		case EAN13:
			return "EAN13";
		}
		// Unrecognised values return null, unlike toString, which falls back to hex.
		return null;
	}
}
