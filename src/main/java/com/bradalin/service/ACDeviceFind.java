package com.bradalin.service;

/**
 * A device found on the local network. Two finds of the same physical id are equal.
 */
public class ACDeviceFind {

    /**
     * Equality and hashCode use only physicalDeviceId; subDomainId, ip and the states are ignored.
     */
    private final long subDomainId;
    /**
     * Not final, so a device that changes address keeps its place in a set or map of finds.
     */
    private String ip;
    private final String physicalDeviceId;
    private byte switchState;
    /**
     * Stays -1 when the three-argument constructor is used.
     */
    private byte numSwitch = -1;
    /**
     * Ordinal of its {@link ACDeviceSecurityMode}; -1 when the device does not say.
     */
    private int securityMode = -1;
    /**
     * How to reach it: 0 TCP, 1 UDP, 2 HTTP.
     */
    private int lanMode;
    private int linkQuality;

    public ACDeviceFind(long subDomainId, String ip, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.ip = ip;
        this.physicalDeviceId = physicalDeviceId;
    }

    /**
     * @param switchState on/off state of the device's switch
     * @param numSwitch   number of switches, -1 when the device does not say
     */
    public ACDeviceFind(long subDomainId, String ip, String physicalDeviceId, byte switchState, byte numSwitch) {
        this(subDomainId, ip, physicalDeviceId);
        this.switchState = switchState;
        this.numSwitch = numSwitch;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public int getLanMode() {
        return lanMode;
    }

    /**
     * Wi-Fi signal quality the device reported, 0-100.
     */
    public void setLinkQuality(int linkQuality) {
        this.linkQuality = linkQuality;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACDeviceFind that = (ACDeviceFind) o;
        // Two finds with a null physical id are equal to each other.
        return physicalDeviceId != null ? physicalDeviceId.equals(that.physicalDeviceId) : that.physicalDeviceId == null;
    }

    @Override
    public int hashCode() {
        return physicalDeviceId != null ? physicalDeviceId.hashCode() : 0;
    }
}
