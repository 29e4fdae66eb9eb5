/*
 * Wraps android.util.Log at four levels; each call logs only while the public static isDebug flag
 * is true, so setting it false at runtime silences all four.
 */
package com.brarerex.brarerexX901.utils;

import android.util.Log;

public class MyLog {
    public static boolean isDebug = true;
    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }
    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }
    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
