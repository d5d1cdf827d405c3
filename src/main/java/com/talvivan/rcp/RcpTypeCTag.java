/*
 * Mutable tag record whose EPC and data buffers are allocated once, in the constructor, from the
 * given sizes.
 */
package com.talvivan.rcp;

public class RcpTypeCTag
{
	public byte rm;
	public byte ts;
	public int recom;
	public int epc_length;
	public byte[] epc;
	public int memory_bank;
	public int data_length;
	public byte[] data;
	public int lock_mask;
	public long password;
	public int start_address;

	public RcpTypeCTag(int epcLen, int dataLen)
	{
		this.epc_length = epcLen;
		this.data_length = dataLen;
		epc = new byte[epcLen];
		// Data is sized at four bytes per unit of dataLen, so dataLen 2 allocates 8 bytes, while
		// epc gets exactly epcLen bytes.
		data = new byte[dataLen * 4];
	}
}
