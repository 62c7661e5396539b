/*
 * Mirrors one opex_info row as public fields and turns it into ContentValues for the provider at
 * contentUri. The key business_code is kept apart from the other columns, so an update can rewrite
 * a row without touching its key. Three extra fields carry working state and never reach the
 * table.
 */
package app.opex.data;

import android.content.ContentValues;
import android.net.Uri;

/**
 * One row of the opex_info table (key business_code), and its contract: the table Uri and the
 * projection of all columns that OpexHelper.cursorToOpexInfos reads.
 */
public class OpexInfo {

    public static final Uri contentUri = Uri.parse("content://com.oplus.sau.db/opex_info");

    /**
     * Holds business_code plus the 24 columns that toUpdateValues writes. A new column needs a
     * field, an entry here and a put in toUpdateValues, or it will never be read or stored.
     */
    public static final String[] PROJECTION = {
        "business_code", "version_code", "type", "base_version", "version_type", "zip_hash",
        "zip_size", "img_hash", "img_size", "auto_url", "manual_url", "description",
        "download_type", "install_type", "hotfix_type", "disuse_type", "biz_extra", "status",
        "last_status", "download_id", "download_path", "download_size", "start_time", "end_time",
        "needDialog"
    };

    public String businessCode;
    public int versionCode;
    public int type;
    public int baseVersion;
    public int versionType;
    public String zipHash;
    public long zipSize;
    public String imgHash;
    public long imgSize;
    public String autoUrl;
    public String manualUrl;
    public String description;
    public int downloadType;
    public int installType;
    public int hotfixType;
    public int disuseType;
    public String bizExtra;
    public int status;
    public int lastStatus;
    public long downloadId;
    public String downloadPath;
    public long downloadSize;
    public long startTime;
    public long endTime;
    public int needDialog;

    // Working state, not stored: set from a query response or a task's extras.
    public boolean hasUpdate;
    public String msgCode;
    public int needVerify;

    /** All columns, for an insert or a whole-row update. */
    public ContentValues toContentValues() {
        // Built on top of toUpdateValues, so an insert and an update always write the same
        // columns.
        ContentValues values = toUpdateValues();
        values.put("business_code", this.businessCode);
        return values;
    }

    /** Every column but the key business_code. */
    public ContentValues toUpdateValues() {
        // The key is left out, so an update that selects the row by business_code does not rewrite
        // it. Null strings go in as null values and clear the column.
        ContentValues values = new ContentValues();
        values.put("version_code", this.versionCode);
        values.put("type", this.type);
        values.put("base_version", this.baseVersion);
        values.put("version_type", this.versionType);
        values.put("zip_hash", this.zipHash);
        values.put("zip_size", this.zipSize);
        values.put("img_hash", this.imgHash);
        values.put("img_size", this.imgSize);
        values.put("auto_url", this.autoUrl);
        values.put("manual_url", this.manualUrl);
        values.put("description", this.description);
        values.put("download_type", this.downloadType);
        values.put("install_type", this.installType);
        values.put("hotfix_type", this.hotfixType);
        values.put("disuse_type", this.disuseType);
        values.put("biz_extra", this.bizExtra);
        values.put("status", this.status);
        values.put("last_status", this.lastStatus);
        values.put("download_id", this.downloadId);
        values.put("download_path", this.downloadPath);
        values.put("download_size", this.downloadSize);
        values.put("start_time", this.startTime);
        values.put("end_time", this.endTime);
        values.put("needDialog", this.needDialog);
        return values;
    }

    @Override
    public String toString() {
        // Shows only the key, version, status and the two sizes, which is enough to follow a
        // download's progress in a log.
        return "OpexInfo{businessCode=" + businessCode + ", versionCode=" + versionCode
                + ", status=" + status + ", zipSize=" + zipSize + ", downloadSize=" + downloadSize + "}";
    }
}
