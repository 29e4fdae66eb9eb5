/*
 * Stand-in for com.hiflying.smartlink.SmartLinkedModule (the HiFlying smart-link library, not
 * served by any registry). Only the members the SDK's activators use.
 */
package com.hiflying.smartlink;

/**
 * A module that answered a smart-link run. The stand-in linker never gets an answer, so none is
 * ever made.
 */
public class SmartLinkedModule {

    private String ip;
    private String mac;

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
