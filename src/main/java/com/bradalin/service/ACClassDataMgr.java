package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;

import java.util.Map;

/**
 * Subscriptions to changes of rows in the cloud's data classes.
 */
public interface ACClassDataMgr {

    /**
     * Subscribe to changes of the rows of a class that match a primary key.
     *
     * @param className  data class
     * @param primaryKey values of the primary key columns
     * @param opType     operations to hear of, a bit mask (create 1, replace 2, update 4, delete 8)
     * @param callback   callback
     */
    void subscribe(String className, Map<String, Object> primaryKey, int opType, VoidCallback callback);

    /**
     * Drop every class subscription.
     */
    void unSubscribeAll();

    /**
     * Set the receiver of the changes; it replaces the one set before.
     */
    void registerDataReceiver(ClassDataReceiver receiver);

    /**
     * Receives the changes of subscribed classes, on the main thread.
     */
    interface ClassDataReceiver {
        /**
         * @param className data class
         * @param opType    the operation (create 1, replace 2, update 4, delete 8)
         * @param payload   the row, a JSON text
         */
        void onReceive(String className, int opType, String payload);
    }
}
