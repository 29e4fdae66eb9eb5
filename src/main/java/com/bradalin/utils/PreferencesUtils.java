/*
 * Reads and writes typed values in one private SharedPreferences file, opening it through the
 * given context on every call. Each write goes through apply, so it is saved to disk in the
 * background, while a read right after it already sees the new value.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private settings (logged-in user, tokens), kept in one SharedPreferences file.
 */
public class PreferencesUtils {

    /**
     * Changing this name opens a new, empty store, and values saved under the old name are no
     * longer read.
     */
    private static final String PREFERENCE_NAME = "bradalin_sdk";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
