/*
 * Makes a fresh signature for each call from the user id and token stored at login. It takes the
 * current time in seconds, a random 8-byte nonce written as 16 hex digits, and an HMAC-SHA256 over
 * their concatenation.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests for the logged-in user with the access token stored at login.
 */
public class ACHelper {

    /**
     * Seconds a signature stays valid.
     */
    private static final long SIGNATURE_TIMEOUT = 300;

    /**
     * With no token stored (nobody logged in) the signature is empty.
     */
    public ACSignature genSignature() {
        long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L);
        String token = PreferencesUtils.getString(AC.context, "ablecloud_private_token", "");
        long timestamp = System.currentTimeMillis() / 1000;
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        String nonce = toHex(random);
        // An empty token skips sign, whose SecretKeySpec would reject an empty key. The text is
        // the numbers and the nonce joined without separators, e.g. user 42, timestamp 1000,
        // timeout 300 gives "421000300" followed by the nonce.
        String signature = token.isEmpty() ? "" : sign(token, "" + userId + timestamp + SIGNATURE_TIMEOUT + nonce);
        return new ACSignature(timestamp, SIGNATURE_TIMEOUT, nonce, signature);
    }

    private static String sign(String token, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a bad key is rethrown unchecked, so genSignature declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps a negative byte from printing sign-extended, so each byte gives
            // exactly two lowercase digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
