package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * Query of a device's current properties.
 */
class FindQueryParameter extends ACMsg {

    FindQueryParameter(long deviceId) {
        // deviceId is the only field, put as a long.
        put("deviceId", deviceId);
    }
}
