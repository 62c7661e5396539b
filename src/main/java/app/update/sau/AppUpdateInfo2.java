/*
 * Mutable record of one app update (package, file names, checksum, flags, version, outcome),
 * filled from the database and then given status, error code and message by the install runnable
 * before being posted back through its handler.
 */
package app.update.sau;

/**
 * Plain holder for one app update record. Only the no-argument constructor sets moduleType, to 0
 * (0 apk, 1 apex).
 */
public final class AppUpdateInfo2 {
    public String appName;
    public int errorCode;
    public String errorMessage;
    public int forceDownload;
    public int forceInstall;
    public int iconExists;
    public int confirmState;
    public int installFlags;
    public int installType;
    public String md5Checksum;
    public String newApkFileName;
    public String patchFileName;
    public int loaded;
    public int priority;
    public int retryCount;
    public int sauType;
    public int moduleType;
    public int status;
    public String pkgName;
    public int verCode;

    public AppUpdateInfo2() {
        moduleType = 0;
    }

    /**
     * True only when bit 2 is set and bit 4 is clear: flags 2 gives true, 6 gives false because
     * bit 4 is set, and 0 gives false.
     */
    public static boolean isDownloadOnly(int flags) {
        return (flags & 4) == 0 && (flags & 2) != 0;
    }

    @Override
    public final String toString() {
        return "pkgName=" + pkgName + ", forceInstall=" + forceInstall + ", forceDownload=" + forceDownload + ", " +
               "newApkFileName=" + newApkFileName + ", verCode=" + verCode + ", sauType=" + sauType;
    }

    public AppUpdateInfo2(int unused) {}
}
