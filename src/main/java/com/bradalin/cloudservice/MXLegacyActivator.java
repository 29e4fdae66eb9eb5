package com.bradalin.cloudservice;

import com.bradalin.utils.LogUtil;

/**
 * Older MX chip configuration. Its vendor library is not part of this build, so it only logs; the
 * search started by startAbleLink still runs and ends with its timeout.
 */
class MXLegacyActivator extends ACDeviceActivator {

    @Override
    public void startSmartConfig(String SSID, String password, int timeout) {
        // Returns at once without configuring anything, so the caller's search simply waits out
        // its timeout.
        LogUtil.d(TAG, "MX legacy smart config is not available in this build");
    }
}
