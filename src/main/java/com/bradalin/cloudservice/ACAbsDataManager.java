package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.Topic;
import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the managers whose data the gateway pushes: subscribes and unsubscribes topics through
 * the socket manager and remembers the subscribed ones.
 */
class ACAbsDataManager {

    private static final String TAG = "ACAbsDataManager";

    /**
     * Insertion-ordered. Topic equality decides when two subscriptions count as the same one.
     */
    private final Set<Topic> topics = new LinkedHashSet<>();

    /**
     * Subscribe a topic, connecting to the gateway first if needed. The request waits until the
     * connection has logged in.
     */
    void subscribe(Topic topic, VoidCallback callback) {
        // Remembered before the request, so a topic whose subscription fails is still included by
        // unSubscribeAllType.
        topics.add(topic);
        AC.sSockectManager.tryConnect();
        AC.sSockectManager.subscribe(topic, callback);
    }

    /**
     * Unsubscribe a topic. Without a logged-in connection the gateway holds no subscription, so
     * the topic is only forgotten.
     */
    void unSubscribe(Topic topic, VoidCallback callback) {
        topics.remove(topic);
        if (AC.sSockectManager.isLogined()) {
            AC.sSockectManager.unSubscribe(topic, callback);
        } else {
            callback.success();
        }
    }

    /**
     * Unsubscribe every subscribed topic of a type, e.g. "zc-property".
     */
    void unSubscribeAllType(final String type) {
        // Matches are copied first because unSubscribe removes from topics, and removing while
        // iterating the set would throw ConcurrentModificationException.
        List<Topic> matched = new ArrayList<>();
        for (Topic topic : topics) {
            if (type.equals(topic.type)) {
                matched.add(topic);
            }
        }
        for (final Topic topic : matched) {
            unSubscribe(topic, new VoidCallback() {
                @Override
                public void success() {
                }

                @Override
                public void error(ACException e) {
                    LogUtil.d(TAG, "unSubscribe " + type + " failed: " + e.toString());
                }
            });
        }
    }
}
