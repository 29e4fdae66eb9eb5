package com.bradalin.service;

/**
 * Receives data pushed to the SDK, one item at a time.
 *
 * @param <T> type of the data
 */
public interface Receiver<T> {

    /**
     * Called once for each pushed item.
     */
    void onReceive(T payload);
}
