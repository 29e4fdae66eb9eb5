package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

import org.json.JSONObject;

/**
 * One analytics event: a group, a type, the error if the action failed, and free fields in
 * {@link #data} that subclasses fill.
 */
class ACEvent {

    final String group;
    final String type;
    final long timestamp;
    private ACException error;

    /**
     * Fields of the event, filled by subclasses.
     */
    protected final JSONObject data = new JSONObject();

    /**
     * A null error means success, or an outcome not yet known.
     */
    ACEvent(String group, String type, ACException error) {
        this.group = group;
        this.type = type;
        this.error = error;
        // Taken at construction, not when setError records the outcome.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Sets the outcome known only when the action ends; null means success.
     */
    void setError(ACException error) {
        this.error = error;
    }

    ACException getError() {
        return error;
    }
}
