/*
 * Sends Wi-Fi settings to a device by UDP broadcast. startSmartConfig builds one set-Wi-Fi frame
 * from the name and password, then starts a thread that sends it every 500 ms until the timeout
 * passes or stopSmartConfig clears the shared running flag. The socket is closed on every exit
 * path, whether the loop ends, the send fails or the thread is interrupted.
 */
package com.bradalin.activator;

import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.utils.Crc16Util;
import com.bradalin.utils.LocalUtils;
import com.bradalin.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

/**
 * LTLink configuration: broadcasts the Wi-Fi name and password, in the set-Wi-Fi message a device
 * listens for on its local port, every 500 ms until the timeout or stopSmartConfig.
 */
public class QCLTLinkActivator extends ACDeviceActivator {

    /**
     * The device's local port, the local message code for setting Wi-Fi and the pause between two
     * sends.
     */
    private static final int DEVICE_PORT = 6689;
    private static final int CODE_SET_WIFI = 2;
    private static final int INTERVAL_MS = 500;

    /**
     * One flag for the whole instance. stopSmartConfig ends every broadcast thread this object has
     * started, and it is volatile so the loop sees a change made on another thread.
     */
    private volatile boolean running;

    @Override
    public void startSmartConfig(final String ssid, final String password, final int timeout) {
        // Set before the thread starts, so a stopSmartConfig called right after this returns still
        // ends the loop.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    // The frame and packet are built once and the same packet is resent on each
                    // pass.
                    byte[] frame = setWifiFrame(ssid, password);
                    DatagramPacket packet = LocalUtils.formatBroadcast(frame, DEVICE_PORT);
                    long start = System.currentTimeMillis();
                    // The timeout is in ms and is measured from the first send. With 2000, sends
                    // happen at about 0, 500, 1000 and 1500 ms. A timeout of 0 or less sends
                    // nothing.
                    while (running && System.currentTimeMillis() - start < timeout) {
                        socket.send(packet);
                        Thread.sleep(INTERVAL_MS);
                    }
                } catch (IOException e) {
                    // A failed send ends the broadcast. It is only logged, and the caller is not
                    // told.
                    LogUtil.d(TAG, "LTLink broadcast failed: " + e.getMessage());
                } catch (InterruptedException ignored) {
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    @Override
    public void stopSmartConfig() {
        super.stopSmartConfig();
        running = false;
    }

    /**
     * Plain frame (length, security type 0, reserved) around a local message of code 2 whose
     * payload is the name and the password, each zero-padded to 32 bytes.
     */
    private static byte[] setWifiFrame(String ssid, String password) {
        // 64 zero bytes, so a short name or password is zero-padded. Anything past 32 bytes of
        // getBytes (platform charset) is cut off.
        byte[] payload = new byte[2 * 32];
        byte[] ssidBytes = ssid.getBytes();
        byte[] passBytes = password.getBytes();
        System.arraycopy(ssidBytes, 0, payload, 0, Math.min(ssidBytes.length, 32));
        System.arraycopy(passBytes, 0, payload, 32, Math.min(passBytes.length, 32));
        // 8-byte message header plus the 64-byte payload gives 72, so the buffer is 4 + 72 = 76
        // bytes. The CRC covers only the payload and keeps its low 16 bits.
        int messageLength = 8 + payload.length;
        return ByteBuffer.allocate(4 + messageLength)
                .putShort((short) messageLength).put((byte) 0).put((byte) 0)
                .put((byte) 0).put((byte) 0).put((byte) CODE_SET_WIFI).put((byte) 0)
                .putShort((short) payload.length).putShort((short) Crc16Util.GetCrc16(payload, payload.length))
                .put(payload).array();
    }
}
