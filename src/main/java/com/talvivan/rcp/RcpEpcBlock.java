/*
 * Holds a pc value and an EPC byte array sized at construction.
 */
package com.talvivan.rcp;

public class RcpEpcBlock {
	public int pc;
	public int epc_length;
	public byte[] epc;

	public RcpEpcBlock(int arg) {
				epc_length = arg;
				epc = new byte[arg];
	}

}
