/*
 * Plain holder for one package file entry; getExpectMd5 chooses the checksum that the packed bytes
 * are checked against.
 */
package datares;

/**
 * One file entry of a resource package's sau_resource.xml (or of a scanned directory: path and
 * md5 only). type: 0 add, 1 patch, 2 delete, -1 other (DataResUtil FLAG_ constants).
 */
public class FileInfo {
    public int type = -1;
    public String name;
    public String path;
    public String baseFileName;
    public String baseMd5;
    public String patchMd5;
    public String md5;
    /** Staging directory the entry is prepared in before it goes live. */
    public String readyDir;

    /** The md5 of the entry as packed: the patch for a patch entry (type 1), the whole file otherwise. */
    public String getExpectMd5() {
        // Only type 1 uses patchMd5; types 0, 2 and -1 all use md5.
        return this.type == 1 ? this.patchMd5 : this.md5;
    }
}
