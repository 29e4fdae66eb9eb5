package com.bradalin.service;

/**
 * How messages to a device on the local network are encrypted. The ordinal is the mode number a
 * device reports.
 */
public enum ACDeviceSecurityMode {
    /**
     * Plain messages.
     */
    NO_ENCRYPT,
    /**
     * AES with a key fixed for the device.
     */
    STATIC_ENCRYPT,
    /**
     * AES with a key the cloud hands out per session.
     */
    DYNAMIC_ENCRYPT
}
