package com.bradalin.service;

/**
 * Access rules of a stored file: which users may read and write it. Empty means the default rules.
 */
public class ACACL {

    private final ACObject rules = new ACObject();

    /**
     * The rules as sent to the cloud.
     */
    public ACObject toObject() {
        // Returns the held object itself, so changes to it change these rules.
        return rules;
    }
}
