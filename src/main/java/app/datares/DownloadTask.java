/*
 * Mutable holder for one app download that startDownload reads: the package, target file name,
 * primary and manual URLs, and the startType, supportMobile, forceDownload, appType and updateMode
 * values that choose its network rules. startType defaults to -1, which skips the flag-bit path in
 * startDownload.
 */
package app.datares;

public final class DownloadTask {
    public String pkgName;
    public String fileName;
    public String downloadFileName;
    public String extra;
    public String url;
    public String manualUrl;
    public String md5;
    public String md5All;
    public int forceDownload;
    public int type;
    public int size;
    public long timestamp;
    public int priority;
    public int supportMobile;
    public int appType;
    public int startType = -1;
    public int flags;
    public int updateMode = 0;
    public int forceInstall;

    /**
     * Lists selected fields only; extra, timestamp, priority, appType, flags, updateMode and
     * forceInstall are left out.
     */
    @Override
    public final String toString() {
        return "pkgName=" + this.pkgName + ", type=" + this.type + ", fileName=" + this.fileName
                + ", downloadFileName=" + this.downloadFileName + ", url=" + this.url
                + ", manualUrl=" + this.manualUrl + ", md5=" + this.md5 + ", md5All=" + this.md5All
                + ", size=" + this.size + ", forceDownload=" + this.forceDownload + ", startType="
                + this.startType + ", supportMobile=" + this.supportMobile;
    }
}
