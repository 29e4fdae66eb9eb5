/*
 * Wraps a serialized LocalMessage in a 4-byte frame header and encrypts the body when a key is
 * set. The header holds the body length, the security type (2 with an AES key, 0 without) and a
 * zero reserved byte. The decrypt overloads read that frame from an array or a stream, decrypt
 * with the key if there is one, and parse with LocalMessage.fromBytes. The incoming type byte is
 * not consulted.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.AesUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

class SecuritySession {

    public static final byte SECURITY_TYPE_NONE = 0;
    public static final byte SECURITY_TYPE_RSA = 1;
    public static final byte SECURITY_TYPE_AES = 2;

    private final byte secType;
    private final byte resver;

    private String aesKey;

    public SecuritySession(String aesKey) {
        this.resver = 0;
        this.secType = aesKey != null ? SECURITY_TYPE_AES : SECURITY_TYPE_NONE;
        this.aesKey = aesKey;
    }

    public byte[] encrypt(LocalMessage message) throws GeneralSecurityException {
        byte[] bytes = message.toBytes();
        if (aesKey != null) {
            bytes = AesUtil.encrypt(bytes, aesKey.getBytes());
        }
        // The length is that of the body after encryption; a 13-byte message with no key becomes
        // 00 0D 00 00 plus those 13 bytes.
        return ByteBuffer.allocate(4 + bytes.length).putShort((short) bytes.length).put(secType)
                .put(resver).put(bytes).array();
    }

    public LocalMessage decrypt(byte[] buffer) throws GeneralSecurityException, ACException {
        return decrypt(buffer, aesKey);
    }

    /**
     * Static so a caller can decode with a key other than the session's; bytes 2 and 3 of the
     * frame are skipped.
     */
    public static LocalMessage decrypt(byte[] buffer, String key) throws GeneralSecurityException, ACException {
        int length = ByteBuffer.wrap(buffer).getShort() & 0xffff;
        byte[] bytes = ByteBuffer.allocate(length).put(buffer, 4, length).array();
        return LocalMessage.fromBytes(key != null ? AesUtil.decrypt(bytes, key.getBytes()) : bytes);
    }

    public LocalMessage decrypt(InputStream inputStream) throws ACException, GeneralSecurityException, IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // readFully blocks until all the bytes arrive and throws EOFException if the stream ends
        // first.
        new DataInputStream(inputStream).readFully(buffer.array());
        int length = buffer.getShort() & 0xffff;

        buffer = ByteBuffer.allocate(length);
        new DataInputStream(inputStream).readFully(buffer.array());

        byte[] bytes = buffer.array();
        return LocalMessage.fromBytes(aesKey != null ? AesUtil.decrypt(bytes, aesKey.getBytes()) : bytes);

    }

}
