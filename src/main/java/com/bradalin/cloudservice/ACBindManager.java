/*
 * Calls the bind service to list, bind, share, rename and unbind devices, and builds ACUserDevice
 * values from reply fields. sendToDeviceWithOption picks the route of a device message. The cloud
 * route calls the service's sendToDevice with Base64 content. The local route hands the message to
 * the local device manager on the thread pool, and the fallback options chain one route's failure
 * into the other. getAESKey supplies the local route's key with a call that blocks.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.util.Base64;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding through the cloud's bind service, and messages to devices: through the cloud, which
 * relays them to the device, or over the local network.
 * A device in a reply: {deviceId, physicalDeviceId, subDomain, name, owner, status}.
 */
class ACBindManager extends ACBaseManager implements ACBindMgr {

    private static final String SERVICE = "zc-bind";

    ACBindManager() {
        // Version 1 and signed calls.
        super(SERVICE, 1, false);
    }

    @Override
    public void listDevicesWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("listDevicesWithStatus");
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                List<ACUserDevice> devices = new ArrayList<>();
                // Each entry of the reply's devices list becomes one ACUserDevice, in the order
                // received. An empty list gives an empty result.
                List<ACObject> objects = reply.get("devices");
                for (ACObject object : objects) {
                    devices.add(toUserDevice(object));
                }
                callback.success(devices);
            }
        });
    }

    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback) {
        // Built with the device's sub domain, like every call here that takes one.
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("bindDevice");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("name", name);
        sendReq(msg, callback, deviceListener(callback));
    }

    @Override
    public void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback) {
        // No sub domain is sent: the bound device, with its sub domain, comes back in the reply.
        ACMsg msg = new ACMsg();
        msg.setName("bindDeviceWithShareCode");
        msg.put("shareCode", shareCode);
        sendReq(msg, callback, deviceListener(callback));
    }

    @Override
    public void isDeviceBound(String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("isDeviceBound");
        msg.put("physicalDeviceId", physicalDeviceId);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                callback.success(reply.getBoolean("isBound"));
            }
        });
    }

    @Override
    public void fetchShareCode(long deviceId, int timeout, final PayloadCallback<String> callback) {
        ACMsg msg = new ACMsg();
        msg.setName("fetchShareCode");
        msg.put("deviceId", deviceId);
        // The timeout is passed to the service unchanged.
        msg.put("timeout", timeout);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                callback.success(reply.getString("shareCode"));
            }
        });
    }

    @Override
    public void changeName(String subDomain, long deviceId, String name, VoidCallback callback) {
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("changeName");
        msg.put("deviceId", deviceId);
        msg.put("name", name);
        sendReq(msg, callback);
    }

    @Override
    public void unbindDevice(String subDomain, long deviceId, VoidCallback callback) {
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("unbindDevice");
        msg.put("deviceId", deviceId);
        sendReq(msg, callback);
    }

    /**
     * ONLY_CLOUD and any unknown option go through the cloud; ONLY_LOCAL over the local network;
     * LOCAL_FIRST and CLOUD_FIRST try the other way when the first one fails.
     */
    @Override
    public void sendToDeviceWithOption(final String subDomain, final String physicalDeviceId, final ACDeviceMsg msg, int option, final PayloadCallback<ACDeviceMsg> callback) {
        switch (option) {
            case AC.ONLY_LOCAL:
                sendToLocalDevice(physicalDeviceId, msg, callback);
                break;
            // If the local send fails, its error is dropped and the cloud result, success or
            // failure, goes to the caller. When both fail, the caller sees only the cloud error.
            case AC.LOCAL_FIRST:
                sendToLocalDevice(physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg reply) {
                        callback.success(reply);
                    }

                    @Override
                    public void error(ACException e) {
                        sendToCloudDevice(subDomain, physicalDeviceId, msg, callback);
                    }
                });
                break;
            // The reverse of LOCAL_FIRST: a cloud failure is replaced by the outcome of the local
            // send.
            case AC.CLOUD_FIRST:
                sendToCloudDevice(subDomain, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg reply) {
                        callback.success(reply);
                    }

                    @Override
                    public void error(ACException e) {
                        sendToLocalDevice(physicalDeviceId, msg, callback);
                    }
                });
                break;
            default:
                sendToCloudDevice(subDomain, physicalDeviceId, msg, callback);
                break;
        }
    }

    /**
     * The cloud relays {messageCode, content (Base64)} to the device and returns its reply in the
     * same form.
     */
    private void sendToCloudDevice(String subDomain, String physicalDeviceId, ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("sendToDevice");
        req.put("physicalDeviceId", physicalDeviceId);
        req.put("messageCode", msg.getCode());
        // A null content is sent as an empty string. Content bytes 0x01 0x02 go out as "AQI=".
        // NO_WRAP keeps the text on one line.
        req.put("content", Base64.encodeToString(msg.getContent() == null ? new byte[0] : msg.getContent(), Base64.NO_WRAP));
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                // The reply's content is decoded back to bytes with the same flag.
                callback.success(new ACDeviceMsg(reply.getInt("messageCode"), Base64.decode(reply.getString("content"), Base64.NO_WRAP)));
            }
        });
    }

    /**
     * Off the calling thread, since the device's key may have to be fetched from the cloud.
     */
    private void sendToLocalDevice(final String physicalDeviceId, final ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the SDK's default local timeout, whatever the option chosen.
                AC.deviceLocalManager.sendToDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, callback);
            }
        });
    }

    /**
     * Key for messages to the device on the local network; null (plain messages) when the mode
     * needs none. Blocks while the cloud is asked.
     */
    String getAESKey(String physicalDeviceId, ACDeviceSecurityMode mode) throws ACException {
        if (mode == ACDeviceSecurityMode.NO_ENCRYPT) {
            return null;
        }
        ACMsg msg = new ACMsg();
        msg.setName("getAESKey");
        msg.put("physicalDeviceId", physicalDeviceId);
        // The mode goes as its enum ordinal, so reordering the ACDeviceSecurityMode constants
        // changes the value the service receives.
        msg.put("securityMode", mode.ordinal());
        // send() instead of sendReq: the key is returned directly, and a failure is thrown to the
        // caller.
        return new ACServiceClient(SERVICE, 1, ACConfiguration.getRouterAddr(), msg, null, null).send().getString("aesKey");
    }

    private ACMsgListener deviceListener(final PayloadCallback<ACUserDevice> callback) {
        return new ACMsgListener() {
            @Override
            public void finish(ACMsg reply) {
                callback.success(toUserDevice(reply));
            }
        };
    }

    private static ACUserDevice toUserDevice(ACObject object) {
        // Field names a device object carries in replies: single devices and entries of
        // listDevicesWithStatus alike.
        return new ACUserDevice(object.getLong("deviceId"), object.getString("physicalDeviceId"), object.getString("subDomain"),
                object.getString("name"), object.getLong("owner"), object.getInt("status"));
    }
}
