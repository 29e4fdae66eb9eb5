/*
 * Subscribes to changes of data class rows, chosen by class name, primary key and operation type.
 * Topics go through the shared base, which records them and asks the socket manager to subscribe.
 * Pushed class data comes back through onReceive, because the constructor registers this object
 * with the socket manager. Each push is passed on to the one receiver the app registered.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACClassDataMgr;
import com.bradalin.service.ClassData;
import com.bradalin.service.Receiver;
import com.bradalin.service.Topic;

import java.util.Map;

/**
 * Subscriptions to data class rows. Registers itself with the socket manager for class data
 * pushes and hands each to the registered receiver.
 */
class ACClassDataManager extends ACAbsDataManager implements ACClassDataMgr, Receiver<ClassData> {

    /**
     * Only one receiver. Registering again replaces the earlier one, and pushes arriving while it
     * is null are dropped.
     */
    private ClassDataReceiver mDataReceiver;

    ACClassDataManager() {
        // Done at construction, so pushes can arrive before any receiver is registered.
        AC.sSockectManager.setClassDataReceiver(this);
    }

    @Override
    public void subscribe(String className, Map<String, Object> primaryKey, int opType, VoidCallback callback) {
        // Subscribing twice with equal class, key and type keeps one entry in the topic set, yet
        // sends the request again.
        subscribe(new ClassTopic(className, primaryKey, opType), callback);
    }

    @Override
    public void unSubscribeAll() {
        // Only topics of type zc-class. Failures are only logged.
        unSubscribeAllType(ClassTopic.TYPE);
    }

    @Override
    public void registerDataReceiver(ClassDataReceiver receiver) {
        mDataReceiver = receiver;
    }

    @Override
    public void onReceive(ClassData data) {
        if (mDataReceiver != null) {
            mDataReceiver.onReceive(data.getClassName(), data.getOpType(), data.getPayload());
        }
    }

    /**
     * Rows of a class selected by primary key values. Class topics belong to no sub domain.
     */
    private static class ClassTopic extends Topic {

        static final String TYPE = "zc-class";

        private final String className;
        private final Map<String, Object> primaryKey;
        private final int opType;

        ClassTopic(String className, Map<String, Object> primaryKey, int opType) {
            // No sub domain.
            super(null, TYPE);
            this.className = className;
            this.primaryKey = primaryKey;
            this.opType = opType;
        }

        @Override
        public boolean equals(Object o) {
            // The cast relies on Topic.equals rejecting objects that are not ClassTopic.
            if (!super.equals(o)) return false;
            ClassTopic that = (ClassTopic) o;
            return opType == that.opType && className.equals(that.className) && primaryKey.equals(that.primaryKey);
        }

        @Override
        public int hashCode() {
            // opType is left out of the hash. Topics that differ only in type share a hash but
            // stay unequal.
            return 31 * (31 * super.hashCode() + className.hashCode()) + primaryKey.hashCode();
        }
    }
}
