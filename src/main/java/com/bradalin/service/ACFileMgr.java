package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.io.File;

/**
 * Files stored in the cloud.
 */
public interface ACFileMgr {

    /**
     * Get a URL the file can be downloaded from.
     *
     * @param expireTime validity of the URL in seconds
     */
    void getDownloadUrl(ACFileInfo fileInfo, long expireTime, PayloadCallback<String> callback);

    /**
     * Download a file into memory.
     *
     * @param crc expected CRC of the file, 0 or less for no check
     */
    void downloadFile(String url, int crc, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    /**
     * Download a file into destFile.
     *
     * @param crc expected CRC of the file, 0 or less for no check
     */
    void downloadFile(File destFile, String url, int crc, ProgressCallback progressCallback, VoidCallback callback);

    /**
     * The download to stop is named by the same url passed to downloadFile.
     */
    void cancelDownload(String url);

    /**
     * Upload the file's data or file.
     */
    void uploadFile(ACFileInfo fileInfo, ProgressCallback progressCallback, VoidCallback callback);

    /**
     * The upload to stop is named by the same ACFileInfo passed to uploadFile.
     */
    void cancelUpload(ACFileInfo fileInfo);
}
