/*
 * Frames a LocalMessage as a 4-byte header (byte 1, the message code, the CRC16 of the payload)
 * followed by the payload. When a key is set, the whole frame is AES-encrypted with the key's
 * bytes. decrypt undoes this and checks the CRC.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.AesUtil;
import com.bradalin.utils.Crc16Util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

class HttpSecuritySession {

    private final String aesKey;

    public HttpSecuritySession(String aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] encrypt(LocalMessage message) throws GeneralSecurityException {
        byte[] payload = message.payload;

        // A 10-byte payload yields a 14-byte frame before encryption.
        byte[] data = ByteBuffer.allocate(4 + payload.length).put((byte) 1).put((byte) message.msgCode)
                .putShort((short) Crc16Util.GetCrc16(payload, payload.length)).put(payload).array();
        return aesKey != null ? AesUtil.encrypt(data, aesKey.getBytes()) : data;
    }

    public LocalMessage decrypt(byte[] buffer) throws GeneralSecurityException, ACException {
        byte[] bytes = aesKey != null ? AesUtil.decrypt(buffer, aesKey.getBytes()) : buffer;

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        // The leading marker byte is skipped without being checked.
        byteBuffer.get();
        byte msgCode = byteBuffer.get();
        int crc = byteBuffer.getShort() & 0xffff;
        byte[] payload = ByteBuffer.allocate(bytes.length - 4).put(bytes, 4, bytes.length - 4).array();
        // On a match the message is rebuilt with version, msgId and optNum left at zero; any other
        // result throws.
        if (Crc16Util.GetCrc16(payload, payload.length) == crc) {
            return new LocalMessage(msgCode & 0xff, payload);
        } else {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message fail CRC check");
        }
    }

}
