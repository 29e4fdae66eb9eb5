package com.bradalin.service;

/**
 * A device bound to the user, as the cloud lists it. Field names are those of the cloud's JSON.
 */
public class ACUserDevice {

    /**
     * Logical id given by the cloud.
     */
    public long deviceId;
    /**
     * Id of the device hardware, e.g. its MAC address in hex.
     */
    public String physicalDeviceId;
    /**
     * Public fields can be set directly, bypassing the constructor.
     */
    private String subDomain;
    private String name;
    /**
     * User id of the device's owner (the user who bound it first).
     */
    private long owner;
    /**
     * 0 offline, 1 online.
     */
    private int status;

    /**
     * Takes the values as the cloud lists them; nothing is checked.
     */
    public ACUserDevice(long deviceId, String physicalDeviceId, String subDomain, String name, long owner, int status) {
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subDomain = subDomain;
        this.name = name;
        this.owner = owner;
        this.status = status;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getName() {
        return name;
    }

    public long getOwner() {
        return owner;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is the only private field with a setter, so a listed device can be marked online or
     * offline in place.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
