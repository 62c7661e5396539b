package com.oplus.backup.sdk.common.host;

/** Stand-in for the backup SDK's engine config: the roots and the old phone's OS version. */
public class BREngineConfig {
    private final String mBackupRootPath;
    private final String mRestoreRootPath;
    private final int mOldPhoneOSVersion;

    public BREngineConfig(String backupRootPath, String restoreRootPath, int oldPhoneOSVersion) {
        mBackupRootPath = backupRootPath;
        mRestoreRootPath = restoreRootPath;
        mOldPhoneOSVersion = oldPhoneOSVersion;
    }

    public String getBackupRootPath() {
        return mBackupRootPath;
    }

    public String getRestoreRootPath() {
        return mRestoreRootPath;
    }

    public int getOldPhoneOSVersion() {
        return mOldPhoneOSVersion;
    }
}
