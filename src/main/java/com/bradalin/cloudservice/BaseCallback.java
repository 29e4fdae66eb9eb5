package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Common parent of every SDK callback. A request ends with exactly one call: a success method of
 * the subclass, or {@link #error(ACException)}.
 */
public abstract class BaseCallback {

    /**
     * Called when the request fails.
     *
     * @param e the error, with its code
     */
    public abstract void error(ACException e);
}
