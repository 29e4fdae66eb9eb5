package com.bradalin.service;

/**
 * What to check for a firmware update: which device and which kind of firmware.
 */
public class ACOTACheckInfo {

    /**
     * Cloud id of the device, as in ACUserDevice.deviceId.
     */
    private final long deviceId;
    /**
     * Kind of firmware, 1 for the device's main firmware.
     */
    private final int type;

    public ACOTACheckInfo(long deviceId, int type) {
        this.deviceId = deviceId;
        this.type = type;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public int getType() {
        return type;
    }
}
