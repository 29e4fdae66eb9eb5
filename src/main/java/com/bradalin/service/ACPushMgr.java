package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.StatusEvent;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Pushes of changes to data class rows over a connection of its own.
 */
public interface ACPushMgr {

    /**
     * Open the push connection and log in on it.
     */
    void connect(VoidCallback callback);

    /**
     * Watch the rows of a table; changes reach the receiver set with {@link #onReceive}.
     */
    void watch(ACPushTable table, VoidCallback callback);

    /**
     * Takes a table passed to watch.
     */
    void unwatch(ACPushTable table, VoidCallback callback);

    /**
     * Stops watching every table; disconnect also closes the connection.
     */
    void unwatchAll();

    /**
     * Set the receiver of pushed changes.
     */
    void onReceive(PayloadCallback<ACPushReceive> callback);

    /**
     * Close the connection and forget every watched table.
     */
    void disconnect();

    /**
     * Set who is told when the connection opens or closes.
     */
    void dispatchStatusEvent(StatusEvent statusEvent);
}
