/*
 * Builds one request frame for the gateway. The name is fixed at construction, setters fill in the
 * rest, and toJson writes the fields with Gson, which by default leaves out null ones such as an
 * unset sub domain or payload.
 */
package com.bradalin.cloudservice;

import com.google.gson.Gson;

/**
 * A frame sent to the gateway, as JSON:
 * {"name":..,"seqId":..,"subDomain":..,"userId":..,"signature":..,"payload":..}.
 * The reply carries the same seqId.
 */
class SocketRequest {

    private final String name;
    private int seqId;
    private String subDomain;
    private long userId;
    private String signature;
    private Object payload;
    /**
     * Transient, so Gson skips it and it never reaches the JSON; it is kept only on the object,
     * for getCallback.
     */
    private transient VoidCallback callback;

    SocketRequest(String name) {
        this.name = name;
    }

    void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    void setSignature(long userId, String signature) {
        this.userId = userId;
        this.signature = signature;
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    void setCallback(VoidCallback callback) {
        this.callback = callback;
    }

    VoidCallback getCallback() {
        return callback;
    }

    String toJson() {
        return new Gson().toJson(this);
    }
}
