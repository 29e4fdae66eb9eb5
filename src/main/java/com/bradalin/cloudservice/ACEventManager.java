package com.bradalin.cloudservice;

import android.content.Context;

import com.bradalin.utils.LogUtil;

/**
 * Records the SDK's analytics events. They are written to the log; nothing is uploaded.
 */
class ACEventManager {

    private static final String TAG = "ACEventManager";

    /**
     * The context is accepted but not kept.
     */
    ACEventManager(Context context) {
    }

    /**
     * Records one event: group, type, its fields and the error code when it failed.
     */
    void track(ACEvent event) {
        // A successful event gets no suffix; a failed one ends with " error(<code>)".
        String error = event.getError() == null ? "" : " error(" + event.getError().getErrorCode() + ")";
        LogUtil.d(TAG, event.group + "/" + event.type + " " + event.data + error);
    }
}
