/*
 * Stand-in for com.hiflying.smartlink.v7.MulticastSmartLinker (the HiFlying smart-link library,
 * not served by any registry). Only the members the SDK's activators call. It sends nothing off
 * this machine: no module ever answers, and a run ends with onTimeOut.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hiflying.smartlink.OnSmartLinkListener;

public class MulticastSmartLinker {

    /** How long a run waits for modules before it times out. */
    private static final long TIMEOUT_PERIOD = 60 * 1000;

    private static MulticastSmartLinker sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnSmartLinkListener mListener;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTimeOut();
            }
        }
    };

    private MulticastSmartLinker() {
    }

    public static synchronized MulticastSmartLinker getInstance() {
        if (sInstance == null) {
            sInstance = new MulticastSmartLinker();
        }
        return sInstance;
    }

    public void setMixType(int mixType) {
        // Nothing is sent, so the packet mix has no effect.
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        mListener = listener;
    }

    /**
     * Starts a run; since nothing is sent, no module answers and the listener is told of the
     * timeout once the period has passed.
     */
    public void start(Context context, String password, String ssid) throws Exception {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, TIMEOUT_PERIOD);
    }

    public void stop() {
        mHandler.removeCallbacks(mTimeout);
    }
}
