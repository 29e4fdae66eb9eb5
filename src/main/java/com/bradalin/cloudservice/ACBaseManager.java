package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACMsg;

/**
 * Base of the managers that talk to one cloud service: sends their messages to it through the
 * router.
 */
public class ACBaseManager {

    private final String service;
    private final int version;
    private final boolean withoutSign;

    /**
     * @param service     service name
     * @param version     service version
     * @param withoutSign true to call the service without the user's signature
     */
    ACBaseManager(String service, int version, boolean withoutSign) {
        this.service = service;
        this.version = version;
        this.withoutSign = withoutSign;
    }

    /**
     * Send a message; a successful reply goes to listener, a failure to callback.error.
     */
    void sendReq(ACMsg msg, BaseCallback callback, ACMsgListener listener) {
        // Replaces the message context with one carrying the major domain and access mode "1".
        if (withoutSign) {
            ACContext context = new ACContext(AC.majorDomain, msg.getContext(), 0);
            context.setAccessMode("1");
            msg.setContext(context);
        }
        // Runs on the thread-pool executor rather than AsyncTask's serial default, so requests do
        // not wait for one another.
        new ACServiceClient(service, version, ACConfiguration.getRouterAddr(), msg, callback, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Send a message whose reply carries nothing the caller needs.
     */
    void sendReq(ACMsg msg, final VoidCallback callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                callback.success();
            }
        });
    }
}
