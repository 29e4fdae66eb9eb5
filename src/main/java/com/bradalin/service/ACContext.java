package com.bradalin.service;

/**
 * Context of a service call made without a user signature: the application it belongs to and the
 * optional sub domain.
 */
public class ACContext {

    /**
     * ACServiceClient leaves out the user signature headers whenever a message carries an
     * ACContext.
     */
    private final String majorDomain;
    private final String subDomain;
    private final long developerId;
    /**
     * The only mutable field. It stays null until setAccessMode is called.
     */
    private String accessMode;

    /**
     * @param majorDomain application id in console
     * @param subDomain   sub domain, or null when the call is not bound to one
     * @param developerId developer id in console, 0 when not needed
     */
    public ACContext(String majorDomain, String subDomain, long developerId) {
        this.majorDomain = majorDomain;
        this.subDomain = subDomain;
        this.developerId = developerId;
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public long getDeveloperId() {
        return developerId;
    }

    public String getAccessMode() {
        return accessMode;
    }

    /**
     * How the call reaches the service, e.g. "1" for a call from the app.
     */
    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }
}
