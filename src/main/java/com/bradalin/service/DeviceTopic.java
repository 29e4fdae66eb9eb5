package com.bradalin.service;

/**
 * Topic of one device: its properties, its online status or its warnings.
 */
public class DeviceTopic extends Topic {

    public long deviceId;

    /**
     * Private, so only the three kinds below exist.
     */
    private DeviceTopic(String subDomain, long deviceId, String type) {
        super(subDomain, type);
        this.deviceId = deviceId;
    }

    /**
     * Property reports of the device.
     */
    public static DeviceTopic property(String subDomain, long deviceId) {
        // These type strings are the ones TopicData.getType reports.
        return new DeviceTopic(subDomain, deviceId, "zc-property");
    }

    /**
     * Online and offline changes of the device.
     */
    public static DeviceTopic status(String subDomain, long deviceId) {
        return new DeviceTopic(subDomain, deviceId, "zc-status");
    }

    /**
     * Warnings raised by the device.
     */
    public static DeviceTopic warning(String subDomain, long deviceId) {
        return new DeviceTopic(subDomain, deviceId, "zc-warning");
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has already checked the class, so the cast cannot fail.
        return super.equals(o) && deviceId == ((DeviceTopic) o).deviceId;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int: deviceId 0x100000005 gives 1 ^ 5, that is 4.
        return 31 * super.hashCode() + (int) (deviceId ^ (deviceId >>> 32));
    }
}
