package com.bradalin.utils;

import android.util.Log;

/**
 * Debug log of the SDK.
 */
public class LogUtil {

    /**
     * Forwards to android.util.Log at debug level with no filtering of its own.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
