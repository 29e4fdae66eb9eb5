package com.bradalin.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi network the phone is on.
 */
public class NetworkUtils {

    /**
     * Name of the current Wi-Fi network without the quotes Android adds, or null when there is no
     * Wi-Fi information.
     */
    public static String getSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // A named network comes back wrapped in quotes. The length check stops a lone quote
        // character from reaching substring(1, 0), which would throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * MAC address of the current access point, or null.
     */
    public static String getBSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    private static WifiInfo getWifiInfo(Context context) {
        // The application context is used, so no activity is involved in the service lookup.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
