package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceTimerMgr;

import java.util.TimeZone;

/**
 * Timer tasks of one device, with times in the given time zone.
 */
class ACDeviceTimerManager implements ACDeviceTimerMgr {

    private final long deviceId;
    private final TimeZone timeZone;

    ACDeviceTimerManager(long deviceId) {
        // Uses the default zone as it is at construction.
        this(deviceId, TimeZone.getDefault());
    }

    ACDeviceTimerManager(long deviceId, TimeZone timeZone) {
        this.deviceId = deviceId;
        this.timeZone = timeZone;
    }
}
