package com.rscja.deviceapi.entity;

/** Network settings of a UHF reader with an ethernet port. */
public class UhfIpConfig {
    private String ip, gateway, subnetMask, dns1, dns2;
    /**
     * Only port has a setter; the address fields are never assigned in this class.
     */
    private int port;

    public String getIp() { return ip; }
    public String getGateway() { return gateway; }
    public String getSubnetMask() { return subnetMask; }
    public String getDns1() { return dns1; }
    public String getDns2() { return dns2; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
}
