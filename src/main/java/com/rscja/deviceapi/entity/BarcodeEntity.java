package com.rscja.deviceapi.entity;

/**
 * The result of one decode. Result codes: 1 ok, 0 timeout, -1 cancel, -2 failed, -3 engine
 * error.
 */
public class BarcodeEntity {
    /**
     * Barcode2D returns barcodeData only when this is 1.
     */
    private int resultCode;
    private int decodeTime;
    private String barcodeData;
    private byte[] barcodeBytesData;
    private int barcodeSymbology;
    private String barcodeName;
    private String aimId;
    private int errCode;

    /**
     * An entity made this way has result code 0, which reads as a timeout until it is set.
     */
    public BarcodeEntity() {
    }

    /**
     * Suits a result without data; every data field stays null.
     */
    public BarcodeEntity(int resultCode, int decodeTime) {
        this.resultCode = resultCode;
        this.decodeTime = decodeTime;
    }

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public int getDecodeTime() { return decodeTime; }
    public void setDecodeTime(int decodeTime) { this.decodeTime = decodeTime; }
    public String getBarcodeData() { return barcodeData; }
    public void setBarcodeData(String barcodeData) { this.barcodeData = barcodeData; }
    public byte[] getBarcodeBytesData() { return barcodeBytesData; }
    public void setBarcodeBytesData(byte[] barcodeBytesData) { this.barcodeBytesData = barcodeBytesData; }
    public int getBarcodeSymbology() { return barcodeSymbology; }
    public void setBarcodeSymbology(int barcodeSymbology) { this.barcodeSymbology = barcodeSymbology; }
    public String getBarcodeName() { return barcodeName; }
    public void setBarcodeName(String barcodeName) { this.barcodeName = barcodeName; }
    public void setAimId(String aimId) { this.aimId = aimId; }
    public void setErrCode(int errCode) { this.errCode = errCode; }
}
