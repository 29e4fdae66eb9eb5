package com.bradalin.service;

/**
 * Data pushed on a subscribed topic, read from the frame's JSON payload. The sub domain comes from
 * the frame itself.
 */
public class TopicData {

    private String subDomain;
    /**
     * Decimal id of the device the data is about.
     */
    private String key;
    /**
     * The data, a JSON text.
     */
    private String value;
    /**
     * Kind of data: "zc-property", "zc-status" or "zc-warning".
     */
    private String type;

    public String getSubDomain() {
        return subDomain;
    }

    /**
     * The only setter, because the sub domain is taken from the frame, not the payload.
     */
    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
