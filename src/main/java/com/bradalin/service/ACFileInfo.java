package com.bradalin.service;

import java.io.File;

/**
 * A file stored in the cloud: its bucket and name and, for an upload, the data or file to send.
 */
public class ACFileInfo {

    private final String bucket;
    private final String filename;
    private final byte[] data;
    private final File file;
    private final boolean isPublic;
    /**
     * Each instance gets its own ACL, and getACL returns that same object, so callers change it in
     * place.
     */
    private final ACACL acl = new ACACL();

    /**
     * @param data     bytes to upload, or null
     * @param file     file to upload, or null
     * @param isPublic whether anyone may read it
     */
    public ACFileInfo(String bucket, String filename, byte[] data, File file, boolean isPublic) {
        this.bucket = bucket;
        this.filename = filename;
        // Kept as given, not copied.
        this.data = data;
        this.file = file;
        // Both data and file may be null; nothing here requires one of them.
        this.isPublic = isPublic;
    }

    public String getBucket() {
        return bucket;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public ACACL getACL() {
        return acl;
    }
}
