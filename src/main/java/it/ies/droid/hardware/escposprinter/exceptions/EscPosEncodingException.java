package it.ies.droid.hardware.escposprinter.exceptions;

/**
 * Thrown when a text element cannot be encoded for the printer.
 */
public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String errorMessage) {
        super(errorMessage);
    }
}
