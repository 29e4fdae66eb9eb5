package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.google.gson.JsonElement;

/**
 * A frame received from the gateway, read from JSON:
 * {"name":..,"seqId":..,"errCode":..,"error":..,"subDomain":..,"payload":..}.
 * A reply repeats the request's name and seqId; errCode 0 means success. Pushes (classData,
 * deviceData, customData) carry their data in payload.
 */
class SocketMessage {

    private String name;
    /**
     * Filled from JSON. An absent field stays 0 or null, so a frame without errCode reads as
     * success.
     */
    private int seqId;
    private int errCode;
    private String error;
    private String subDomain;
    private JsonElement payload;

    String getName() {
        return name;
    }

    int getSeqId() {
        return seqId;
    }

    int getErrCode() {
        return errCode;
    }

    String getSubDomain() {
        return subDomain;
    }

    JsonElement getPayload() {
        return payload;
    }

    /**
     * Builds a new exception on every call, even when errCode is 0. Check getErrCode first.
     */
    ACException getError() {
        return new ACException(errCode, error);
    }
}
