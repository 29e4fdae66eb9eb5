package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Firmware updates of devices.
 */
public interface ACOTAMgr {

    /**
     * Check whether a newer firmware is available for a device.
     */
    void checkUpdate(String subDomain, ACOTACheckInfo checkInfo, PayloadCallback<ACOTAUpgradeInfo> callback);

    /**
     * Tell the cloud to start updating the device to the target version.
     *
     * @param type kind of firmware, as in {@link ACOTACheckInfo}
     */
    void confirmUpdate(String subDomain, long deviceId, String targetVersion, int type, VoidCallback callback);
}
