package com.bradalin.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A service request or reply: the method name, the context it runs in, its fields and, in a
 * reply, the raw body it was read from.
 */
public class ACMsg extends ACObject {

    private String name;
    private String context;
    private ACContext acContext;
    private byte[] payload;

    /**
     * A message for the given subdomain ("" when the service is not bound to one).
     */
    public static ACMsg getACMsg(String subDomain) {
        // The subdomain is the message's context; set a name before sending.
        ACMsg msg = new ACMsg();
        msg.setContext(subDomain);
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Set by the calls made without a signature.
     */
    public ACContext getACContext() {
        return acContext;
    }

    /**
     * Same name as setContext(String) but sets a different field: this one fills getACContext, not
     * getContext.
     */
    public void setContext(ACContext context) {
        this.acContext = context;
    }

    /**
     * In a reply, the body as received; in a request, the stream payload, if any.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Reads length bytes from the stream (none when it is null) as the request's payload.
     */
    public void setStreamPayload(InputStream stream, long length) {
        // A negative length throws NegativeArraySizeException before the stream is touched.
        payload = new byte[(int) length];
        if (stream == null) {
            // With no stream the payload is length zero bytes.
            return;
        }
        try {
            // readFully blocks until length bytes arrive and fails if the stream ends early.
            new DataInputStream(stream).readFully(payload);
        } catch (IOException e) {
            // A failed read leaves no payload rather than a partly filled one.
            payload = null;
            throw new IllegalStateException("stream payload could not be read", e);
        }
    }
}
