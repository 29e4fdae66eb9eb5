package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Wraps a {@link VoidCallback}: tracks its event with the outcome, then passes the outcome on.
 */
class VoidEventCallback extends VoidCallback {

    private final ACEvent event;
    private final VoidCallback callback;

    VoidEventCallback(ACEvent event, VoidCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success() {
        // Tracked first, so the event is recorded even if the wrapped callback throws.
        track(null);
        callback.success();
    }

    @Override
    public void error(ACException e) {
        track(e);
        callback.error(e);
    }

    private void track(ACException e) {
        // Before AC.init nothing is tracked, but the wrapped callback is still called.
        if (AC.sEventManager != null) {
            event.setError(e);
            AC.sEventManager.track(event);
        }
    }
}
