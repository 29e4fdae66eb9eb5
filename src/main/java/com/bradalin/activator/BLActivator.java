package com.bradalin.activator;

import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.utils.LogUtil;

/**
 * BL chip configuration. Its vendor library is not part of this build, so it only logs;
 * the search started by startAbleLink still runs and ends with its timeout.
 */
public class BLActivator extends ACDeviceActivator {

    /**
     * Sends nothing: the ssid, password and timeout go unused and the call returns at once.
     */
    @Override
    public void startSmartConfig(String ssid, String password, int timeout) {
        LogUtil.d(TAG, "BLActivator smart config is not available in this build");
    }
}
