/*
 * Plain holder for one zip_info row, with public mutable fields and no checks; other code fills
 * and reads it, and descriptor carries the row as the download extra, with downloadId stored
 * beside it.
 */
package app.datares;

/** The downloadable system zip: one zip_info row, with the download extra built from it. */
public class DownloadRecord {
    public String zipName;
    public String newVersionZip;
    /** 2 allows a metered network. */
    public int forceDownload;
    public String md5Zip;
    public String urlZip;
    public int sizeZip;
    public int downloadFinished;
    public int updateTime;
    public String md5SystemPatchZip;
    public int sizeSystemPatchZip;
    public String md5Data;
    public int sizeData;
    /** Flag bits (8: check before download, 0x100: follow the user's setting). */
    public int updateType;
    public String newVersionData;
    /** The download extra (UpdateRecord.toDelimitedString). */
    public String descriptor;
    public long downloadId;
}
