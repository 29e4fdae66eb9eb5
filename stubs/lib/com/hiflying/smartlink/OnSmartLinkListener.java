/*
 * Stand-in for com.hiflying.smartlink.OnSmartLinkListener (the HiFlying smart-link library, not
 * served by any registry). Only the members the SDK's activators use.
 */
package com.hiflying.smartlink;

/**
 * Told about each module that joined the network, the end of a run, or its timeout.
 */
public interface OnSmartLinkListener {

    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
