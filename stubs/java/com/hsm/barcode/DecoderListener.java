/* Stand-in for the Honeywell decoder's listener (com.hsm.barcode.DecoderListener): asked during a decode whether to go on. */
package com.hsm.barcode;

public interface DecoderListener {
    boolean onMultiReadCallback();

    boolean onKeepGoingCallback();
}
