package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;

/**
 * User feedback sent to the cloud.
 */
public interface ACFeedbackMgr {

    /**
     * Send the user's feedback.
     *
     * @param content  text of the feedback
     * @param callback callback
     */
    void submitFeedback(String content, VoidCallback callback);
}
