/*
 * Narrows device search to devices that have finished network setup, with a different rule per
 * protocol version. Replies with version up to 4 and code 27 are parsed here and reported at once,
 * with the placeholder IP 0.0.0.0. Replies with version above 4 and code 31 go through the parent
 * parser, and then a state query with code 3 is sent to the device over UDP. Such a device is
 * reported only later, from that query's callback, and only when the reply shows group 0x6 and a
 * linked flag of 1.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.Receiver;
import com.bradalin.utils.LocalUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AbleLinkingFind extends AbleFind {

    private static final int PCT_STATE_CONNECT_CLOUD = 0x6;
    /**
     * Cycles from 0 to 11, so successive state queries pass different values, 6691 to 6702, to
     * sendDeviceByUdp.
     */
    private int counter;

    /**
     * 初始化；
     *
     * @param timeout_ms    搜索设备超时时间，在此时间内设备不在线则认定搜索失败
     * @param interval_ms   广播的时间间隔
     * @param receiver      接收器
     */
    public AbleLinkingFind(int timeout_ms, int interval_ms, Receiver<ACDeviceFind> receiver) {
        super(timeout_ms, interval_ms, receiver);
    }

    @Override
    public void onReceive(LocalMessage message) {
        if (message.version <= 4 && message.msgCode == 27){
            final ACDeviceFind deviceFind = parseLinkDevice(message);
            if (deviceFind == null) return;

            if (receiver != null) {
                receiver.onReceive(deviceFind);
            }
        } else if (message.version > 4 && message.msgCode == 31) {
            final ACDeviceFind deviceFind = AbleLinkingFind.parseFindDevice(message.payload, message.version);
            if (deviceFind == null) return;

            LocalMessage getState = new LocalMessage(3, null);
            // From 10 it becomes 11, and from 11 it wraps back to 0.
            counter = counter > 10 ? 0 : counter + 1;
            AC.deviceLocalManager.sendDeviceByUdp(deviceFind.getIp(), getState, null, 2000, 6691 + counter, new PayloadCallback<LocalMessage>() {
                @Override
                public void success(LocalMessage result) {
                    // A reply too short for these reads throws BufferUnderflowException, and the
                    // device is then dropped without any report.
                    try {
                        // Expected reply: one skipped byte, the group id as an unsigned byte, the
                        // linked flag, then three skipped bytes and the rest.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(result.payload);
                        byteBuffer.get();
                        int groupId = byteBuffer.get() & 0xFF;
                        int pctLinked = byteBuffer.get() == 1 ? 1 : 0;
                        LocalUtils.iterateBytes(byteBuffer, 3);
                        new String(LocalUtils.iterateBytes(byteBuffer, byteBuffer.remaining()));
                        if (groupId == PCT_STATE_CONNECT_CLOUD && receiver != null && pctLinked == 1) {
                            receiver.onReceive(deviceFind);
                        }
                    } catch (BufferUnderflowException ignored) {

                    }
                }

                // A failed state query reports nothing.
                @Override
                public void error(ACException e) {

                }
            });
        }
    }

    /**
     * 存取设备信息
     *
     * @param message 消息携带的数据
     * @return 配网的设备信息
     */
    private static ACDeviceFind parseLinkDevice(LocalMessage message) {
        // Unlike parseFindDevice there is no IP prefix: a 6-byte domain, a 2-byte type, then a
        // 16-byte id for version 1 or the remaining bytes otherwise.
        ByteBuffer byteBuffer = ByteBuffer.wrap(message.payload);
        long domainId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 6));
        long typeId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 2));
        int remain = message.version == 1 ? 16 : byteBuffer.remaining();
        String id = new String(LocalUtils.iterateBytes(byteBuffer, remain));
        return isValid(domainId) ? new ACDeviceFind(typeId, "0.0.0.0", id) : null;
    }

}
