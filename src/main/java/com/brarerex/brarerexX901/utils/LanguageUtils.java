package com.brarerex.brarerexX901.utils;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /**
     * True when the app's current locale is Chinese.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Matches every Chinese locale, simplified or traditional, by the language code alone.
        return "zh".equals(locale.getLanguage());
    }
}
