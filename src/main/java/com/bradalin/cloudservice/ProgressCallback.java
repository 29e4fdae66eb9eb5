package com.bradalin.cloudservice;

/**
 * Progress of a file transfer.
 */
public interface ProgressCallback {

    /**
     * @param progress percent done, with two decimals, e.g. 25.0
     */
    void progress(double progress);
}
