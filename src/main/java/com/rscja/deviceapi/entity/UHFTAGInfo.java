package com.rscja.deviceapi.entity;

/** One UHF tag as read: EPC (hex), TID and USER (hex, may be null), RSSI as numeric text, packet index. */
public class UHFTAGInfo {
    private String epc;
    private String tid;
    private String user;
    /**
     * The RSSI is held as text; parse it to a number before comparing or sorting.
     */
    private String rssi;
    private int index;

    public String getEPC() { return epc; }
    public void setEPC(String epc) { this.epc = epc; }
    public void setTid(String tid) { this.tid = tid; }
    public void setUser(String user) { this.user = user; }
    public String getRssi() { return rssi; }
    public void setRssi(String rssi) { this.rssi = rssi; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
