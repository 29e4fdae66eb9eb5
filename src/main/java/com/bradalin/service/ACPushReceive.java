package com.bradalin.service;

/**
 * A change pushed for a watched table.
 */
public class ACPushReceive {

    private final String className;
    private final int opType;
    private final ACObject payload;

    /**
     * @param opType the operation: create 1, replace 2, update 4, delete 8
     * @param payload the row
     */
    public ACPushReceive(String className, int opType, ACObject payload) {
        this.className = className;
        // A single operation value from the bits of ACPushTable's mask; getOpDescription gives its
        // name.
        this.opType = opType;
        this.payload = payload;
    }

    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    public ACObject getPayload() {
        return payload;
    }
}
