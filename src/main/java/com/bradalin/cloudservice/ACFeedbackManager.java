/*
 * Sends the user's feedback text to the feedback service, version 1, with a signed call.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACFeedbackMgr;
import com.bradalin.service.ACMsg;

/**
 * Feedback through the cloud's feedback service.
 */
class ACFeedbackManager extends ACBaseManager implements ACFeedbackMgr {

    ACFeedbackManager() {
        super("zc-feedback", 1, false);
    }

    @Override
    public void submitFeedback(String content, VoidCallback callback) {
        ACMsg msg = new ACMsg();
        msg.setName("submitFeedback");
        msg.put("content", content);
        // Success is reported for any successful reply.
        sendReq(msg, callback);
    }
}
