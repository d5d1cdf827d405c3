/*
 * Declares two callbacks, each handed a raw byte buffer, one for transmitted frames and one for
 * received frames.
 */
package com.talvivan.rcp;

public interface iCustomLogger
{
	void onRcpTxReceived(byte[] buff);
	void onRcpRxReceived(byte[] buff);
}
