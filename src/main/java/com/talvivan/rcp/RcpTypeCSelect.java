/*
 * Mutable holder of select parameters whose mask buffer is sized from a bit length.
 */
package com.talvivan.rcp;

public class RcpTypeCSelect
{
	public int memoryBank;
	public long pointer;
	public int length;
	public byte[] mask;
	public int truncate;
	public int action;
	public int target;
	
	public RcpTypeCSelect(int len)
	{
		this.length = len;
		// Rounds the bit count up to whole bytes; a length of 12 gives 19>>3 = 2 bytes, and 0
		// gives an empty mask.
		this.mask = new byte[(len + 7) >> 3];
	}
}
