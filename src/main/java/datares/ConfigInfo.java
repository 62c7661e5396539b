/*
 * Mutable record of one resource package offer. The reader fills the column fields, complete then
 * derives allowMobile and ignoreTimeWindow, and the download, path and result fields are updated
 * as the package is downloaded and applied. toString prints only the identifying and status
 * fields.
 */
package datares;

import java.util.ArrayList;

/**
 * One datares_info row (a resource package offer) and its working state while it is downloaded
 * and applied.
 */
public class ConfigInfo {
    public String businessCode;
    public int currentVersion;
    public int newVersion;
    /** Bit 2: mobile download allowed, bit 4: wifi download allowed. */
    public int cfgValue;
    /** 1 full package, 0 incremental. */
    public int updateType;
    public String downloadUrl;
    public String fileName;
    public String fileMd5;
    public long fileSize;
    public String expectPath;
    public String expectPerm;
    public String bindPkgs;
    public String seCtx;
    /** 0 is unpacked and applied; any other type is kept as the packed zip. */
    public int resType;
    public int upgradeStatus;
    public long downloadSize;
    public long downloadId;
    public String downloadFile;
    public String tempPath;
    public String workPath;
    public int upgradeResult;
    public int errorType;
    public String errorKey;
    public int feedbackResult;
    public int feedbackFailTime;
    /** Earliest download time; 0 when none. */
    public long downloadTime;

    /** Derived by complete(): cfgValue bit 2. */
    public boolean allowMobile;
    /** Derived by complete(): no download time set. */
    public boolean ignoreTimeWindow;
    /** Download request flags, -1 for none. */
    public int flags = -1;
    /**
     * Both lists start null and nothing here allocates them.
     */
    public ArrayList<FileInfo> fileInfoList;
    public ArrayList<FileInfo> expectFileInfos;

    /** Fills the fields derived from the columns, after a row is read. */
    public static void complete(ConfigInfo info) {
        // Bit 2 here is the value 2, e.g. cfgValue 6 gives allowMobile true and cfgValue 4 gives
        // false. complete must run again after cfgValue or downloadTime change, since nothing else
        // here recomputes these flags.
        info.allowMobile = (info.cfgValue & 2) != 0;
        // A negative download time is treated like 0, meaning no time window applies.
        info.ignoreTimeWindow = info.downloadTime <= 0;
    }

    public boolean needsUnzip() {
        // Every resType other than 0, negatives included, keeps the package as a packed zip.
        return this.resType == 0;
    }

    @Override
    public String toString() {
        return "ConfigInfo{businessCode=" + businessCode + ", currentVersion=" + currentVersion
                + ", newVersion=" + newVersion + ", updateType=" + updateType + ", fileName=" + fileName
                + ", fileSize=" + fileSize + ", cfgValue=" + cfgValue + ", resType=" + resType
                + ", upgradeStatus=" + upgradeStatus + ", downloadId=" + downloadId + "}";
    }
}
