/*
 * Stores bytes in a fixed-size ring and reads them back first in, first out. put writes at nextPut
 * and get reads at nextGet, and each index wraps to 0 on reaching size. length counts the stored
 * bytes, which tells a full buffer from an empty one when both indexes coincide.
 */
package com.talvivan.utility;

import java.io.EOFException;
import java.nio.BufferOverflowException;

/* 순환 큐를 이용한 버퍼 저장 */
public class CircularByteBuffer {

	private final int size;
	private final byte[] buf;
	private int length;
	private int nextPut;
	private int nextGet;
	
	public CircularByteBuffer(final int size) {
		this.size = size;
		this.buf = new byte[size];
	}
	
	public int size() {
		return this.size;
	}

	public int length() {
		return this.length;
	}

	public void clear() {
		this.length = 0;
		this.nextGet = 0;
		this.nextPut = 0;
	}

	public synchronized byte get() throws EOFException {
		if (length == 0) {
			throw new EOFException();
		}
		--length;
		final byte b = buf[nextGet++];
		if (nextGet >= size) {
			nextGet = 0;
		}
		return b;
	}

	public synchronized void put(final byte b) throws BufferOverflowException {
		if (length == size) {
			throw new BufferOverflowException();
		}
		++length;
		buf[nextPut++] = b;
		if (nextPut >= size) {
			nextPut = 0;
		}
	}

}
