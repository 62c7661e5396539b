/*
 * Plain mutable record for one downloadable data-resource update: package identity, version codes,
 * download location, checksums, size, install and download policy flags and dialog text, with a
 * toString for logs.
 */
package app.update.patch;

public final class DataResInfo {
    public String depends;
    public String downloadFileName;
    public String downloadPath;
    public String dialogContent;
    public String dialogTitle;
    public String intro;
    public int isDisplayCancel;
    public int moduleType;
    public int newVerCode;
    public int flags;
    public String md5;
    public String md5All;
    public String url;
    public String manualUrl;
    public int forceInstall;
    public int forceDownload;
    public int sauType;
    public int iconExists;
    public int size;
    public int type;
    public int sauVersion;
    public String pkgName;
    public String versionName;

    @Override
    public final String toString() {
        // Prints iconExists in hexadecimal and leaves out downloadPath, flags, sauVersion and
        // versionName, so those fields never appear in this log line.
        return "pkgName=" + this.pkgName + ", type=" + this.type + ", moduleType=" + this.moduleType + ", newVerCode=" + this.newVerCode + ", intro=" + this.intro + ", md5=" + this.md5 + ", md5All=" + this.md5All + ", size=" + this.size + ", url=" + this.url + ", manualUrl=" + this.manualUrl + ",  forceInstall=" + this.forceInstall + ", forceDownload=" + this.forceDownload + ", sauType=" + this.sauType + ", iconExists=" + Integer.toHexString(this.iconExists) + ", downloadFileName=" + this.downloadFileName + ", dialogTitle=" + this.dialogTitle + ", dialogContent=" + this.dialogContent + ", isDisplayCancel=" + this.isDisplayCancel + ", depends=" + this.depends;
    }
}
