package com.rscja.deviceapi.entity;

/** Identity and work settings of a UHF reader. */
public class UhfDeviceInfo {
    private String serialNumber, mac;
    private int workMode, protocolType;
    private boolean ipConfigEnabled;
    private UhfIpConfig ipConfig;

    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public int getWorkMode() { return workMode; }
    public void setWorkMode(int workMode) { this.workMode = workMode; }
    public int getProtocolType() { return protocolType; }
    public void setProtocolType(int protocolType) { this.protocolType = protocolType; }
    public boolean isIpConfigEnabled() { return ipConfigEnabled; }
    public void setIpConfigEnabled(boolean ipConfigEnabled) { this.ipConfigEnabled = ipConfigEnabled; }
    public UhfIpConfig getIpConfig() { return ipConfig; }
    public void setIpConfig(UhfIpConfig ipConfig) { this.ipConfig = ipConfig; }
}
