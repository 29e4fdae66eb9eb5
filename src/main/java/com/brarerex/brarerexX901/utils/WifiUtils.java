package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brarerex.brarerexX901.app.MyApplication;

/**
 * Wi-Fi state and joining a network.
 */
public class WifiUtils {

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Same as isWifiConnected, for callers without a Context.
     */
    public static boolean isWifiConnected_() {
        return isWifiConnected(MyApplication.getInstance());
    }

    /**
     * The name of the Wi-Fi the phone is on, without quotes; "" when it is not known.
     */
    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // The system reports UNKNOWN_SSID when it will not reveal the name; that also reads as "".
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        String ssid = info.getSSID();
        // length > 1 keeps a lone quote from reaching substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Joins the given network. cipherType: 1 open, 2 WPA, 3 WEP, 0 not in the scan results (then
     * open when there is no password, else WPA).
     */
    public static void connectToAp_(WifiManager wifiManager, String ssid, String pass, int cipherType) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and text keys in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (cipherType == 0) {
            cipherType = pass == null || pass.isEmpty() ? 1 : 2;
        }
        if (cipherType == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (cipherType == 3) {
            // A quoted WEP key is read as ASCII; key 0 is used for sending, with shared-key
            // authentication.
            config.wepKeys[0] = "\"" + pass + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.preSharedKey = "\"" + pass + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // addNetwork returns -1 when the configuration is refused; then nothing is joined and the
        // caller is not told.
        int netId = wifiManager.addNetwork(config);
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true);
        }
    }
}
