/*
 * Stand-in for com.wukoon.api.Sniffer (the Wukoon sniffer provisioning library, not served by any
 * registry). Only the members the SDK's QCSnifferActivator calls. It sends nothing off this
 * machine, so no device ever receives the network and none answers.
 */
package com.wukoon.api;

public class Sniffer {

    private static Sniffer sInstance;

    private Sniffer() {
    }

    public static synchronized Sniffer getInstance() {
        if (sInstance == null) {
            sInstance = new Sniffer();
        }
        return sInstance;
    }

    public void startSniffer(String ssid, String password) {
        // Nothing is sent.
    }

    public void stopSniffer() {
    }
}
