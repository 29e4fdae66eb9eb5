package com.bradalin.service;

/**
 * A message to or from a device: a message code and its binary content.
 */
public class ACDeviceMsg {

    private int code;
    private byte[] content;
    private String description;
    /**
     * Used unless changed; a message built either way starts unencrypted.
     */
    private ACDeviceSecurityMode securityMode = ACDeviceSecurityMode.NO_ENCRYPT;

    public ACDeviceMsg() {
    }

    public ACDeviceMsg(int code, byte[] content) {
        this.code = code;
        // The array is kept as given, so later changes to it change the message.
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Text that describes the message, e.g. for a timer task; null when none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Encryption to use on the local network when the device does not report its own.
     */
    public ACDeviceSecurityMode getSecurityMode() {
        return securityMode;
    }
}
