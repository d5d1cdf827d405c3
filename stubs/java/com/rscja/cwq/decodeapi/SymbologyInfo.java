/*
 * Stand-in for the CW soft-decode engine's result (com.rscja.cwq.decodeapi.SymbologyInfo):
 * result code 1 ok, 0 timeout, -1 cancelled; the data as given to the scan window.
 */
package com.rscja.cwq.decodeapi;

import java.nio.charset.StandardCharsets;

public class SymbologyInfo {
    private final int resultCode;
    private final byte[] data;
    private final int decodeTime;

    SymbologyInfo(int resultCode, byte[] data, int decodeTime) {
        this.resultCode = resultCode;
        this.data = data;
        this.decodeTime = decodeTime;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getBarcodeData() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public byte[] getBarcodeBytesData() {
        return data;
    }

    public int getDecodeTime() {
        return decodeTime;
    }
}
