package com.bradalin.cloudservice;

/**
 * Callback of a request whose success carries no data.
 */
public abstract class VoidCallback extends BaseCallback {

    /**
     * Called when the request succeeds.
     */
    public abstract void success();
}
