package com.bradalin.service;

/**
 * A Wi-Fi network seen by a device in access point mode.
 */
public class ACWifiInfo {

    private final String ssid;
    /**
     * Kept as the device reported it; no unit conversion is done.
     */
    private final int rssi;

    public ACWifiInfo(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
