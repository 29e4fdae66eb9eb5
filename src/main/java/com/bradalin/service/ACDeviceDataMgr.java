package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Data of devices: subscriptions to their properties, online status and warnings pushed by the
 * cloud, fast reporting, and queries of current and past properties.
 */
public interface ACDeviceDataMgr {

    /**
     * Ask the device to report its properties every interval seconds for a while, renewed until
     * disabled.
     */
    void enableDeviceFastReport(String subDomainId, long deviceId, int interval, VoidCallback callback);

    /**
     * Counterpart of enableDeviceFastReport for one device.
     */
    void disableDeviceFastReport(String subDomainId, long deviceId, VoidCallback callback);

    /**
     * Takes no callback, so its outcome is not reported.
     */
    void disableAllDeviceFastReport();

    /**
     * Subscribe to the device's property reports; they reach the {@link PropertyReceiver}.
     */
    void subscribeProperty(String subDomainId, long deviceId, VoidCallback callback);

    void unSubscribeProperty(String subDomainId, long deviceId, VoidCallback callback);

    /**
     * Takes no callback, so its outcome is not reported.
     */
    void unSubscribeAllProperty();

    void registerPropertyReceiver(PropertyReceiver receiver);

    void unregisterPropertyReceiver(PropertyReceiver receiver);

    /**
     * Subscribe to the device's online changes; they reach the {@link OnlineStatusListener}.
     */
    void subscribeOnlineStatus(String subDomainId, long deviceId, VoidCallback callback);

    void unSubscribeOnlineStatus(String subDomainId, long deviceId, VoidCallback callback);

    /**
     * Takes no callback, so its outcome is not reported.
     */
    void unSubscribeAllOnlineStatus();

    void registerOnlineStatusListener(OnlineStatusListener listener);

    void unregisterOnlineStatusListener(OnlineStatusListener listener);

    /**
     * Subscribe to the device's warnings; they reach the {@link WarningReceiver}.
     */
    void subscribeWarning(String subDomainId, long deviceId, VoidCallback callback);

    void unSubscribeWarning(String subDomainId, long deviceId, VoidCallback callback);

    /**
     * Takes no callback, so its outcome is not reported.
     */
    void unSubscribeAllWarning();

    void registerWarningReceiver(WarningReceiver receiver);

    void unregisterWarningReceiver(WarningReceiver receiver);

    /**
     * Past property reports of the device, each a JSON text.
     */
    void fetchHistoryProperty(String subDomainId, long deviceId, QueryOption option, PayloadCallback<List<String>> callback);

    /**
     * The device's current properties, a JSON text.
     */
    void fetchCurrentProperty(String subDomainId, long deviceId, PayloadCallback<String> callback);

    /**
     * The device's current warnings, a JSON text.
     */
    void fetchWarningStatus(String subDomainId, long deviceId, PayloadCallback<String> callback);

    /**
     * Receives property reports of subscribed devices, on the main thread.
     */
    interface PropertyReceiver {
        /**
         * @param value the properties, a JSON text
         */
        void onPropertyReceive(String subDomain, long deviceId, String value);
    }

    /**
     * Told when a subscribed device goes online or offline.
     */
    interface OnlineStatusListener {
        /**
         * No thread is stated here, unlike PropertyReceiver and ClassDataReceiver, which are
         * called on the main thread.
         */
        void onStatusChanged(String subDomain, long deviceId, boolean online);
    }

    /**
     * Receives warnings of subscribed devices.
     */
    interface WarningReceiver {
        /**
         * @param value the warnings, a JSON text
         */
        void onWarningReceive(String subDomain, long deviceId, String value);
    }
}
