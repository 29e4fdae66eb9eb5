package com.bradalin.service;

/**
 * Something the app subscribes to on the gateway. It is sent as the payload of the subscribe and
 * unSubscribe frames, so its fields are the frame's JSON keys.
 */
public class Topic {

    /**
     * Sub domain the topic belongs to; null for topics of no sub domain.
     */
    public String subDomain;
    /**
     * Kind of data, e.g. "zc-property".
     */
    public String type;

    /**
     * Protected, so topics are built only through subclasses.
     */
    protected Topic(String subDomain, String type) {
        this.subDomain = subDomain;
        this.type = type;
    }

    /**
     * Topics of the same class, sub domain and type are equal; subclasses add their own fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match: a DeviceTopic never equals a plain Topic with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        Topic that = (Topic) o;
        return (subDomain == null ? that.subDomain == null : subDomain.equals(that.subDomain))
                && (type == null ? that.type == null : type.equals(that.type));
    }

    @Override
    public int hashCode() {
        // Uses the public mutable fields, so changing one while the topic sits in a hash set loses
        // it.
        return 31 * (subDomain == null ? 0 : subDomain.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}
