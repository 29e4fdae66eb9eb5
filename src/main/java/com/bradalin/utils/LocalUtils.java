package com.bradalin.utils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Helpers for messages on the local network.
 */
public class LocalUtils {

    /**
     * Reads the next length bytes of the buffer.
     *
     * @throws java.nio.BufferUnderflowException if fewer remain
     */
    public static byte[] iterateBytes(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        // This advances the buffer's position by length, so successive calls read consecutive
        // fields.
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Big-endian unsigned value of up to 8 bytes, e.g. {0x01, 0x00} gives 256.
     */
    public static long parseLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // The & 0xFF keeps a negative byte from sign-extending. With more than 8 bytes, the
            // leading ones shift out of the long and only the last 8 count.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * A packet carrying data to port on the broadcast address, which the setting
     * bradalin.broadcast.addr can replace (255.255.255.255 by default).
     */
    public static DatagramPacket formatBroadcast(byte[] data, int port) throws UnknownHostException {
        // The property is read on every call, so a change applies to the next packet. A name that
        // cannot be resolved throws UnknownHostException.
        InetAddress address = InetAddress.getByName(System.getProperty("bradalin.broadcast.addr", "255.255.255.255"));
        return new DatagramPacket(data, data.length, address, port);
    }
}
