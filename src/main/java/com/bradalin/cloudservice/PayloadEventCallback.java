package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Wraps a {@link PayloadCallback}: tracks its event with the outcome, then passes the outcome on.
 */
class PayloadEventCallback<T> extends PayloadCallback<T> {

    private final ACEvent event;
    private final PayloadCallback<T> callback;

    PayloadEventCallback(ACEvent event, PayloadCallback<T> callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success(T payload) {
        // The event is tracked before the wrapped callback runs, so it is recorded even if that
        // callback throws.
        track(null);
        callback.success(payload);
    }

    @Override
    public void error(ACException e) {
        track(e);
        callback.error(e);
    }

    private void track(ACException e) {
        // Nothing is tracked before AC.init has created the event manager.
        if (AC.sEventManager != null) {
            // null marks success.
            event.setError(e);
            AC.sEventManager.track(event);
        }
    }
}
