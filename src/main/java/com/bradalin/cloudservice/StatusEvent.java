package com.bradalin.cloudservice;

/**
 * Told when the push connection opens or closes.
 */
public interface StatusEvent {

    void onConnect();

    void onDisconnect();
}
