package com.talvivan.utility;

/* 비트열에 대한 이동 처리 */
public class BitShifter {

	/*
	 * 비트 배열을 nBitLength 비트만큼 좌측으로 이동시킨다
	 * 
	 * 각 원소는 8비트 값을 int형으로 담고 있으며 값의 범위는 0~255사이이다.
	 * 그러므로 부호없는 바이너리 데이터이다.
	 * nBitLength가 0이거나 7보다 크면 원본 배열을 그대로 반환한다.
    */
	public static int[] bit_array_shift_l(int[] pBuffer, int nBufLength, int nBitLength) {
	    int i;
	    int nAppend, nShiftRight, nLoop;
	    int[] pBuf;
	     
	    nAppend = nBitLength;
	    // A negative count tells bit_align to shift right; with nBitLength 3 this is -5, so the
	    // next byte's top 3 bits land in the low 3 bits.
	    nShiftRight = -(8-nBitLength);

	    if( nAppend == 0 || nAppend > 7) return pBuffer;
	 
	    // Output length in bytes, rounding up: nBufLength 16 and shift 3 give (16-3+7)>>3 = 2.
	    nLoop = (nBufLength - nAppend + 7)>>3;
	    pBuf = new int[nLoop];
	 
	    for ( i = 0; i < nLoop; i++ ) {

	    	pBuf[i] = bit_align(pBuffer[i], 8 - nAppend, nAppend );
	 
	        // Pull bits from the following byte only while it still holds bits of nBufLength.
	        if (((nBufLength+7)>>3)-i > 1) {
	            pBuf[i] |= bit_align(pBuffer[i+1], nAppend, nShiftRight );
	        }  	 
	    }
	    return pBuf;
	}
	
	/**
	 * Keeps the low nAppend bits of uiSrc and shifts them left for positive n or right for
	 * negative n, then masks the result to one byte.
	 */
	private static int bit_align(int uiSrc, int nAppend, int n) {
	    int D;
	 
	    if (n > 0 ) {
	        D = (uiSrc & ((1<<nAppend)-1)) << n;
	    } else {
	        n = 0 - n;
	        D = (uiSrc >> n) & ((1<<nAppend)-1);
	    }
	    return D & 0xFF;
	}	
}
