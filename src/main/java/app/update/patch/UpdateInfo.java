/*
 * Holds one zip update description as plain public fields that other code fills and reads, and
 * renders them as a single log line in toString.
 */
package app.update.patch;

public final class UpdateInfo {
    public int forceDownload;
    public int updateTime;
    public int updateType;
    public int dataSize;
    public int zipSize;
    public int systemPatchSize;
    public String dialogContent;
    public String newDataVersion;
    public String newVersion;
    public String url;
    public String dataMd5;
    public String zipMd5;
    public String zipName;
    public String systemPatchMd5;

    @Override
    public String toString() {
        // System patch and data fields appear under zipSystemPatch and zipData labels; null
        // strings print as "null".
        return "newVer=" + this.newVersion + ", newDataVer=" + this.newDataVersion + ", zipName=" + this.zipName + ", zipMd5=" + this.zipMd5 + ", zipSize=" + this.zipSize + ", url=" + this.url + ", forceDownload=" + this.forceDownload + ", updateTime=" + this.updateTime + ", updateType=" + this.updateType + ", zipSystemPatchMd5=" + this.systemPatchMd5 + ", zipSystemPatchSize=" + this.systemPatchSize + ", zipDataMd5=" + this.dataMd5 + ", zipDataSize=" + this.dataSize + ", dialogContent=" + this.dialogContent;
    }
}
