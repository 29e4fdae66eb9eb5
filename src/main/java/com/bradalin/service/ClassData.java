package com.bradalin.service;

/**
 * A change to a row of a subscribed data class, read from the frame's JSON payload.
 */
public class ClassData {

    /**
     * There are no setters, so field names must match the JSON keys.
     */
    private String className;
    /**
     * The operation that changed the row (create 1, replace 2, update 4, delete 8).
     */
    private int opType;
    /**
     * The row, a JSON text.
     */
    private String payload;

    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    public String getPayload() {
        return payload;
    }
}
