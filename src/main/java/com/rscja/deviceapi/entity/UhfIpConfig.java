package com.rscja.deviceapi.entity;

/** Network settings of a UHF reader with an ethernet port. */
public class UhfIpConfig {
    private String ip, gateway, subnetMask, dns1, dns2;
    private int port;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getSubnetMask() { return subnetMask; }
    public void setSubnetMask(String subnetMask) { this.subnetMask = subnetMask; }
    public String getDns1() { return dns1; }
    public void setDns1(String dns1) { this.dns1 = dns1; }
    public String getDns2() { return dns2; }
    public void setDns2(String dns2) { this.dns2 = dns2; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
}
