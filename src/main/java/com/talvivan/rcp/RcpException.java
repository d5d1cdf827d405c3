package com.talvivan.rcp;

/**
 * RCP Exception class
 */
public class RcpException extends Exception {
	/**
	 * serial version ID for aiding in serialization
	 */
	private static final long serialVersionUID = 3410467223017227934L;

	/* RCP error code */
	private byte errorCode;
	
	/**
	 * Constructor with a message and an RCP error code
	 */
	public RcpException(String message, byte errorCode) {
		// Keeps the RCP error code next to the message so callers can branch on it.
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * Returns the error code (RCP Error code) of this exception.
	 * @return error code (RCP Error code)
	 */
	public byte getError() {
		// The code is a signed byte, so 0xff reads as -1.
		return errorCode;
	}
}
