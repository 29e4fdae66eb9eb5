package com.bradalin.cloudservice;

import com.bradalin.service.ACUserTimerMgr;

import java.util.TimeZone;

/**
 * Timer tasks of the user, with times in the given time zone.
 */
class ACUserTimerManager implements ACUserTimerMgr {

    /**
     * The no-argument constructor takes the default zone once, when the object is built.
     */
    private final TimeZone timeZone;

    ACUserTimerManager() {
        this(TimeZone.getDefault());
    }

    ACUserTimerManager(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
