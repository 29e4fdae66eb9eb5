package com.bradalin.common;

/**
 * One signature of the logged-in user: signature = hex HMAC-SHA256, keyed with the access token,
 * of userId + timestamp + timeout + nonce (decimal numbers, concatenated).
 */
public class ACSignature {

    /**
     * Seconds since the epoch when it was made.
     */
    private final long timestamp;
    /**
     * Seconds it stays valid.
     */
    private final long timeout;
    private final String nonce;
    private final String signature;

    /**
     * Package-private, so signatures are made inside com.bradalin.common, as ACHelper does.
     */
    ACSignature(long timestamp, long timeout, String nonce, String signature) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.nonce = nonce;
        this.signature = signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Empty when no access token was stored at signing.
     */
    public String getSignature() {
        return signature;
    }
}
