/* Stand-in for the Honeywell decoder's error (com.hsm.barcode.DecoderException): 5 timeout, 6 no image, 11 cancelled. */
package com.hsm.barcode;

public class DecoderException extends Exception {
    private final int errorCode;

    public DecoderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
