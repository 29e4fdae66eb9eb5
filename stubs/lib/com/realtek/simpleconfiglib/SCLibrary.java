/*
 * Stand-in for com.realtek.simpleconfiglib.SCLibrary (the Realtek simple-config library, not
 * served by any registry). Only the members the SDK's RealtekActivator uses. It sends nothing off
 * this machine: the profile is not sent, so no device acknowledges it and no message reaches
 * TreadMsgHandler; the caller's own timer ends the run.
 */
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class SCLibrary {

    /** Sending intervals and counts; nothing is sent, so they are only kept. */
    public static int ProfileSendTimeMillis;
    public static int ProfileSendTimeIntervalMs;
    public static int PacketSendTimeIntervalMs;
    public static int EachPacketSendCounts;

    /** Receives the library's acknowledgement and timeout messages. */
    public Handler TreadMsgHandler;

    private WifiManager mWifiManager;

    public void rtk_sc_init() {
    }

    public void WifiInit(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The phone's IPv4 address on the Wi-Fi network, as an int, or 0 when it has none.
     */
    @SuppressWarnings("deprecation")
    public int WifiGetIpInt() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    public void rtk_sc_reset() {
    }

    public void rtk_sc_set_default_pin(String pin) {
    }

    public void rtk_sc_set_pin(String pin) {
    }

    public void rtk_sc_set_ssid(String ssid) {
    }

    public void rtk_sc_set_password(String password) {
    }

    public void rtk_sc_set_ip(int ip) {
    }

    public void rtk_sc_build_profile() {
    }

    public void rtk_sc_start() {
    }

    public void rtk_sc_stop() {
    }

    public void rtk_sc_exit() {
    }
}
