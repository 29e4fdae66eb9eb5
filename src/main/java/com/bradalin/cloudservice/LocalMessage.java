/*
 * Encodes and decodes the local message format: an 8-byte big-endian header followed by the
 * payload. The header holds version, msgId, msgCode, optNum, the payload length and the CRC16 of
 * the payload. toBytes writes this layout, and fromBytes parses it. fromBytes rejects input that
 * is too short, declares more payload than it holds, or fails the CRC. Messages built with the
 * public constructor have version, msgId and optNum set to zero.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.Crc16Util;

import java.nio.ByteBuffer;

class LocalMessage {

    public byte version = 0x00;
    public byte msgId = 0x00;
    public byte optNum = 0x00;
    public final int msgCode;
    public final byte[] payload;
    public final int totalMsgCrc;

    private LocalMessage(byte version, int msgCode, byte msgId, byte optNum, byte[] payload) {
        this.version = version;
        this.msgCode = msgCode;
        this.msgId = msgId;
        this.optNum = optNum;
        this.payload = payload;
        // Computed once at construction; a null payload gives 0 and is sent with a length of 0.
        this.totalMsgCrc = payload != null ? Crc16Util.GetCrc16(payload, payload.length) : 0;
    }

    public LocalMessage(int msgCode, byte[] payload) {
        this((byte) 0x00, msgCode, (byte) 0x00, (byte) 0x00, payload);
    }

    public byte[] toBytes() {
        int length = payload != null ? payload.length : 0;
        // A 5-byte payload gives a 13-byte message.
        int totalSize = 8 + length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalSize);
        byteBuffer.put(version);
        byteBuffer.put(msgId);
        // Only the low 8 bits of msgCode are written; fromBytes reads the value back as 0 to 255.
        byteBuffer.put((byte) msgCode);
        byteBuffer.put(optNum);
        byteBuffer.putShort((short) length);
        byteBuffer.putShort((short) totalMsgCrc);
        if (payload != null) {
            byteBuffer.put(payload);
        }
        return byteBuffer.array();
    }

    public static LocalMessage fromBytes(byte[] buffer) throws ACException {
        if (buffer == null || buffer.length < 8) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byte version = byteBuffer.get();
        byte msgId = byteBuffer.get();
        int msgCode = byteBuffer.get() & 0xFF;
        byte optNum = byteBuffer.get();
        int totalLength = byteBuffer.getShort() & 0xffff;
        int totalMCrc = byteBuffer.getShort() & 0xffff;

        // Bytes beyond the declared length are ignored.
        if (totalLength > byteBuffer.remaining()) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message length mismatch");
        }
        byte[] payload = new byte[totalLength];
        byteBuffer.get(payload);
        if (Crc16Util.GetCrc16(payload, payload.length) == totalMCrc) {
            return new LocalMessage(version, msgCode, msgId, optNum, payload);
        } else {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message fail CRC check");
        }
    }

}
