/*
 * Searches the local network for devices by running a broadcast task and a listen task side by
 * side, with the same timeout and interval. The listen task passes each decoded datagram back to
 * onReceive here. onReceive turns replies with message code 31 into ACDeviceFind records and
 * forwards those whose domain passes isValid to the receiver. execute starts both tasks with one
 * shared callback, and cancel stops both. Subclasses reuse the parser and the domain check while
 * overriding onReceive.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.Receiver;
import com.bradalin.utils.LocalUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AbleFind implements Receiver<LocalMessage> {

    /**
     * Hands every received LocalMessage to this object's onReceive.
     */
    private final ListenTask listenTask;

    private final BroadcastTask broadcastTask;

    protected final Receiver<ACDeviceFind> receiver;

    /**
     * 初始化；
     *
     * @param timeout_ms    搜索设备超时时间，在此时间内设备不在线则认定搜索失败
     * @param interval_ms   广播的时间间隔
     * @param receiver      接收器
     */
    public AbleFind(int timeout_ms, int interval_ms, Receiver<ACDeviceFind> receiver) {
        listenTask = new ListenTask(timeout_ms, interval_ms, this);

        // The broadcast payload is AC.majorDomainId shifted left 16 bits as 8 big-endian bytes, so
        // the low two bytes are always zero; a value of 5 gives 00 00 00 00 00 05 00 00.
        byte[] userIds = ByteBuffer.allocate(8).putLong(AC.majorDomainId << 16).array();
        LocalMessage findDevice = new LocalMessage(30, userIds);
        broadcastTask = new BroadcastTask(timeout_ms, interval_ms, findDevice);

        this.receiver = receiver;
    }

    /**
     * 寻找设备
     *
     * @param callback 用于指示搜索成功或者失败
     */
    public void execute(final VoidCallback callback) {
        // Both tasks get the same callback, so it may be invoked once by each.
        listenTask.execute(callback);
        broadcastTask.execute(callback);
    }

    /**
     * 存取设备信息
     *
     * @param payload 消息携带的数据
     * @return 配网的设备信息
     */
    static ACDeviceFind parseFindDevice(byte[] payload, byte version) {
        // Layout: a 4-byte IPv4 address first. For version 1 it is followed by a 16-byte id, a
        // 6-byte domain and a 2-byte type. Other versions put the domain and type first, add four
        // extra bytes when the version exceeds 4, and take the rest as the id. A short payload
        // throws BufferUnderflowException, which ListenTask swallows.
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);

        byte[] ipB = LocalUtils.iterateBytes(byteBuffer, 4);
        String ip;
        try {
            ip = InetAddress.getByAddress(ipB).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ip = "";
        }
        long domainId;
        long typeId;
        // These defaults are kept for versions up to 4, which carry no switch bytes.
        byte switchState = 0;
        byte numSwitch = -1;
        String deviceId;
        if (version == 1){
            deviceId = new String(LocalUtils.iterateBytes(byteBuffer, 16));
            domainId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 6));
            typeId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 2));
        }else {
            domainId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 6));
            typeId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 2));
            if (version > 4) {
                switchState = byteBuffer.get();
                numSwitch = byteBuffer.get();
                // The last two of the four extra bytes are skipped.
                byteBuffer.get();
                byteBuffer.get();
            }
            deviceId = new String(LocalUtils.iterateBytes(byteBuffer, byteBuffer.remaining()));
        }

        return isValid(domainId) ? new ACDeviceFind(typeId, ip, deviceId, switchState, numSwitch) : null;
    }

    static boolean isValid(long domainId) {
        // A domain of 0 is accepted alongside an exact match, so a device reporting domain 0 is
        // always reported.
        return domainId == 0 || domainId == AC.majorDomainId;
    }

    @Override
    public void onReceive(LocalMessage message) {
        // Every other message code is ignored.
        if (message.msgCode == 31) {
            ACDeviceFind ACDeviceFind = parseFindDevice(message.payload, message.version);
            if (ACDeviceFind != null && receiver != null) {
                receiver.onReceive(ACDeviceFind);
            }
        }
    }

    public void cancel() {
        listenTask.cancel();
        broadcastTask.cancel();
    }

}
