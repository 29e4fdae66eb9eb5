/*
 * Reads and writes single typed values in one private SharedPreferences file. Each save uses a
 * fresh editor and apply(), so the disk write happens in the background, while reads in the same
 * process see the new value at once.
 */
package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values shared between screens, kept in one SharedPreferences file. A key that was never saved
 * reads as 0, false or "".
 */
public class SpUtils {
    private static final String SP_NAME = "config";

    /**
     * Every accessor goes through here, so all of them share the one file named by SP_NAME.
     */
    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }

    public static String getSpString(Context context, String key) {
        return getSp(context).getString(key, "");
    }

    public static void saveInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // A stored 0 cannot be told apart from a key that was never saved.
        return getSp(context).getInt(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        getSp(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getSp(context).getLong(key, 0);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return getSp(context).getBoolean(key, false);
    }
}
