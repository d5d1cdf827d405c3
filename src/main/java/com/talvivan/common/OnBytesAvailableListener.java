/*
 * Single-method callback that transports register to be handed arrays of incoming bytes.
 */
package com.talvivan.common;

public interface OnBytesAvailableListener {
	void onBytesAvailable(byte[] bytesAvailable);
}
