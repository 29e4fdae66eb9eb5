package com.bradalin.service;

/**
 * Result of a firmware update check.
 */
public class ACOTAUpgradeInfo {

    private final String currentVersion;
    private final String targetVersion;

    public ACOTAUpgradeInfo(String currentVersion, String targetVersion) {
        this.currentVersion = currentVersion;
        this.targetVersion = targetVersion;
    }

    /**
     * True when a newer firmware than the current one is available.
     */
    public boolean isUpdate() {
        // Versions are compared only for equality, so any different target counts: "1.0.2" over
        // "1.0.1" is true, equal versions are false, and a null or empty target is false.
        return targetVersion != null && targetVersion.length() > 0 && !targetVersion.equals(currentVersion);
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
}
