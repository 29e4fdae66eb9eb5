package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Binding devices to the user, and sending messages to bound devices.
 */
public interface ACBindMgr {

    /**
     * List the user's devices with their online status.
     */
    void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Bind a device to the user.
     *
     * @param subDomain        sub domain of the device
     * @param physicalDeviceId physical id of the device
     * @param name             name to give it, may be ""
     * @param callback         gets the bound device
     */
    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    /**
     * Bind a device shared by its owner through a share code.
     */
    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    /**
     * Whether the device is bound to any user.
     */
    void isDeviceBound(String physicalDeviceId, PayloadCallback<Boolean> callback);

    /**
     * Get a code with which another user can bind the device.
     *
     * @param deviceId device id
     * @param timeout  validity of the code in milliseconds
     * @param callback gets the share code
     */
    void fetchShareCode(long deviceId, int timeout, PayloadCallback<String> callback);

    /**
     * Rename a bound device.
     */
    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    /**
     * Unbind a device from the user.
     */
    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    /**
     * Send a message to a device and get its reply.
     *
     * @param subDomain        sub domain of the device
     * @param physicalDeviceId physical id of the device
     * @param msg              the message
     * @param option           one of AC.ONLY_LOCAL, AC.ONLY_CLOUD, AC.LOCAL_FIRST, AC.CLOUD_FIRST
     * @param callback         gets the device's reply
     */
    void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
