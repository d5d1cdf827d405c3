/* Stand-in for the Honeywell decode options (com.hsm.barcode.DecodeOptions). */
package com.hsm.barcode;

public class DecodeOptions {
    public int DecAttemptLimit;
    public int VideoReverse;
    public int MultiReadMode;
}
