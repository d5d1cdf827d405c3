package com.rscja.deviceapi.entity;

/** Identity and work settings of a UHF reader. */
public class UhfDeviceInfo {
    /**
     * This class has getters only; none of these fields is assigned here.
     */
    private String serialNumber, mac;
    private int workMode, protocolType;
    private boolean ipConfigEnabled;
    private UhfIpConfig ipConfig;

    public String getSerialNumber() { return serialNumber; }
    public String getMac() { return mac; }
    public int getWorkMode() { return workMode; }
    public int getProtocolType() { return protocolType; }
    public boolean isIpConfigEnabled() { return ipConfigEnabled; }
    public UhfIpConfig getIpConfig() { return ipConfig; }
}
