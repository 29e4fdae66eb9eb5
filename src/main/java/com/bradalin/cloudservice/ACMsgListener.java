package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * Receives the reply of a successful service call.
 */
interface ACMsgListener {

    /**
     * Not called on failure; the paired callback's error receives it instead.
     */
    void finish(ACMsg msg);
}
