/*
 * Stand-in for com.espressif.iot.esptouch.EsptouchTask (the Espressif ESP-TOUCH library, not
 * served by any registry). Only the members the SDK's ESP8266Activator calls. It sends nothing off
 * this machine: no device answers, so a run ends with no results.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EsptouchTask {

    /** How long a run waits for devices to answer. */
    private static final long TIMEOUT_MILLIS = 60 * 1000;

    private final CountDownLatch mInterrupted = new CountDownLatch(1);

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
    }

    /**
     * Blocks until the run times out or {@link #interrupt()} is called, and returns the devices
     * that answered: none, since nothing is sent.
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        try {
            mInterrupted.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new ArrayList<>();
    }

    public void interrupt() {
        mInterrupted.countDown();
    }
}
