/*
 * Plain mutable holder for one update's package, version, file path, checksum, dialog type, title
 * and content.
 */
package app.sau.binder;

public final class UpdateRecord {
    public boolean showCancel;
    public String pkgName;
    public int dialogType;
    public String configUrl;
    public String versionCode;
    public String filePath;
    public String checksum;
    public String title;
    public String content;
}
