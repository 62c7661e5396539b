/*
 * Holds one zip setup record in public fields, with toString joining every field as name=value for
 * logging.
 */
package app.setup;

public final class SetupInfo {
    public String zipName;
    public String newVer;
    public String fromVer;
    public String zipSystemName;
    public String zipPatchPath;
    public String zipDataName;
    public String zipDataMd5;
    public int zipDataSize;
    /**
     * A bit field. SetupHandler tests bits 2, 4, 8 and 0x100 of it.
     */
    public int updateType;
    public int patchFinished;
    /**
     * SetupHandler treats 1 as turning on delayed retries and the maintenance-window check.
     */
    public int updateTime;
    public String newDataVer;

    @Override
    public final String toString() {
        return "zipName=" + this.zipName + ", newVer=" + this.newVer + ", fromVer=" + this.fromVer + ", zipSystemName=" + this.zipSystemName + ", zipPatchPath=" + this.zipPatchPath + ", zipDataName=" + this.zipDataName + ", zipDataMd5=" + this.zipDataMd5 + ", zipDataSize=" + this.zipDataSize + ", updateType=" + this.updateType + ", patchFinished=" + this.patchFinished + ", updateTime=" + this.updateTime + ", newDataVer=" + this.newDataVer;
    }
}
