package com.bradalin.cloudservice;

/**
 * Callback of a request whose success carries a result.
 *
 * @param <T> type of the result
 */
public abstract class PayloadCallback<T> extends BaseCallback {

    /**
     * Called when the request succeeds.
     *
     * @param payload the result
     */
    public abstract void success(T payload);
}
