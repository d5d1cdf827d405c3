/*
 * Negative byte codes passed with RcpException to identify logging, serial I/O and Bluetooth
 * failures.
 */
package com.talvivan.common;

public class ReaderIoConst 
{
	public final static byte LOG_FAIL = -10;
	public final static byte SERIAL_READ_FAIL = -13;
	public final static byte SERIAL_WRITE_FAIL = -12;
	public final static byte SERIAL_OPEN_FAIL = -14;
	
	public final static byte BLUETOOTH_NOT_AVAILABLE = -80 ;
	public final static byte BLUETOOTH_NOT_ENABLE = -79;
}
