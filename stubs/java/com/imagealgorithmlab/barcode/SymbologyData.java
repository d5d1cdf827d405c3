/*
 * Stand-in for one CoAsia engine result (com.imagealgorithmlab.barcode.SymbologyData): the
 * bytes and symbology id put in standin.ScanWindow.
 */
package com.imagealgorithmlab.barcode;

import java.nio.charset.StandardCharsets;

public class SymbologyData {
    private final byte[] bytes;
    private final int code;
    private final int decodeTime;

    public SymbologyData(byte[] bytes, int code, int decodeTime) {
        this.bytes = bytes;
        this.code = code;
        this.decodeTime = decodeTime;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getByteCount() {
        return bytes.length;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return "ID" + code;
    }

    public String getData() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int getDecodeTime() {
        return decodeTime;
    }
}
