package app.update.sau;

/**
 * Plain holder for one app update record. Only the no-argument constructor sets state, to 0.
 */
public final class AppUpdateInfo2 {
    public String appName;
    public int errorCode;
    public String errorMessage;
    public int forceDownload;
    public int forceInstall;
    public int installFlags;
    public int installType;
    public String md5Checksum;
    public String newApkFileName;
    public int priority;
    public int retryCount;
    public int sauType;
    public int state;
    public int status;
    public String pkgName;
    public int verCode;

    public AppUpdateInfo2() {
        state = 0;
    }

    /**
     * True only when bit 2 is set and bit 4 is clear. For example, 2 gives true, while 6 and 0
     * give false.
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
