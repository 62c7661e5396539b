/*
 * Reads and writes update bookkeeping through a content provider, covering per-package rows under
 * UpdateInfo.contentUri, system zip rows under ZipInfo.contentUri and data-resource rows under
 * DataresInfo.contentUri. Query helpers use the projections declared at the top and copy cursor
 * columns into DownloadTask, DownloadRecord, AppUpdateInfo, AppUpdateInfo2 or ConfigInfo objects.
 * Update and delete helpers select rows by pkg_name, zip_Name or business_code. Several helpers
 * also read or write SharedPreferences files (new_ver, pkgs_download_id, has_update,
 * app_pop_dialog_confirm_info) and call the shared DownloadHelper, so provider rows, queued
 * downloads and the stored download ids stay in step. The file helpers remove downloaded files and
 * directories and, when configured, their MediaStore Downloads entries.
 */
package app.update.db;

import app.datares.DownloadHelper;
import app.datares.DownloadRecord;
import app.datares.DownloadTask;
import app.datares.UpdateRecord;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.SAUApplication;
import com.valberen.sau.aidl.AppUpdateInfo;
import com.valberen.sau.datares.DataResService;

import java.io.File;
import java.util.ArrayList;

import app.update.sau.AppUpdateInfo2;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import datares.ConfigInfo;
import datares.DataResUtil;

/**
 * Holds only static members, so it works as a namespace and is never instantiated. Each helper
 * opens its own query, update or delete against the per-package table (UpdateInfo), the
 * system zip table (ZipInfo) or the data-resource table (DataresInfo), and closes any
 * cursor it opens before returning.
 */
public abstract class DbHelper {
    /**
     * Log tag for this class's Logger calls. The preference-recovery paths in deletePkgUpdateInfo
     * and getAppUpdateInfo log under their own "SharedPrefManager" tag instead.
     */
    private static final String TAG = "DbHelper";

    private static final Uri rawSqlUri = Uri.parse("content://com.oplus.sau.db/raw_sql");

    /**
     * Per-package projection read by hasPendingDownload, getUnfinishedPkgInfo, getPkgDownloadInfo,
     * clearAppUpdateInfo and getUnfinishedPkgList. Those readers look columns up by name, so the
     * order here is free. Every name they read must stay listed, or getColumnIndexOrThrow throws.
     */
    public static final String[] PKG_COLUMNS_FULL = new String[] {
        "_id",
        "pkg_name",
        "file_name",
        "type",
        "module_type",
        "url",
        "md5_patch",
        "manual_url",
        "md5_all",
        "size",
        "force_download",
        "downloaded_size",
        "download_finished",
        "download_file_name",
        "upgrade_status",
        "icon_exists",
        "force_install",
        "new_version_code"
    };

    /**
     * Zip-row projection read by getZipUpdateInfo, which looks up each field it copies by name
     * with getColumnIndexOrThrow. Dropping a column that method reads makes the lookup throw.
     */
    public static final String[] ZIP_COLUMNS = new String[] {
        "_id",
        "zip_Name",
        "new_version_zip",
        "force_download",
        "md5_zip",
        "url_zip",
        "size_zip",
        "download_finished",
        "update_time",
        "md5_system_patch_zip",
        "size_system_patch_zip",
        "md5_data",
        "size_data",
        "update_type",
        "new_version_data",
        "dialog_content"
    };

    public static final String[] ZIP_SYSTEM_COLUMNS = new String[] {
        "_id",
        "zip_system_Name",
        "new_version_zip",
        "md5_system_patch_zip",
        "size_system_patch_zip",
        "update_time",
        "zip_Name"
    };

    /**
     * Projection shared by getPopDialogInfo, getModuleUpdateList and getPendingPatchList to fill
     * AppUpdateInfo2. Each of them reads these columns by name. Columns used only in a WHERE
     * clause, such as download_finished or patch_finished, do not need to appear here.
     */
    public static final String[] PKG_POP_COLUMNS = new String[] {
        "_id",
        "pkg_name",
        "force_install",
        "force_download",
        "file_name",
        "patch_file_name",
        "sau_type",
        "new_version_code",
        "icon_exists",
        "md5_all",
        "type",
        "module_type"
    };

    public static final String[] PKG_PATCH_COLUMNS = new String[] {
        "_id",
        "pkg_name",
        "new_version_code",
        "type",
        "module_type",
        "file_name",
        "patch_file_name"
    };

    /**
     * Data-resource projection used by getDataResItem, getUpdatableDataResList and
     * getUpgradingDataResList. Each of them looks up every listed column except _id by name, so
     * removing or renaming one here makes getColumnIndexOrThrow throw inside their loops.
     */
    public static final String[] DATA_RES_COLUMNS = new String[] {
        "_id",
        "business_code",
        "current_version",
        "new_version",
        "cfg_value",
        "update_type",
        "download_url",
        "file_name",
        "file_md5",
        "file_size",
        "expect_path",
        "expect_perm",
        "bind_pkgs",
        "se_ctx",
        "res_type",
        "upgrade_status",
        "download_size",
        "download_id",
        "download_file",
        "temp_path",
        "work_path",
        "upgrade_result",
        "error_type",
        "error_key",
        "feedback_result",
        "feedback_fail_time",
        "upgrade_flag",
        "check_time",
        "download_time"
    };

    public static final String[] DIALOG_COLUMNS = new String[] {
        "pkg_name",
        "dialog_title",
        "dialog_content",
        "is_display_cancel",
        "upgrade_status",
        "new_version_code",
        "file_name"
    };

    public static final String[] DIALOG_FORCE_COLUMNS = new String[] {
        "pkg_name",
        "dialog_title",
        "dialog_content",
        "is_display_cancel",
        "upgrade_status",
        "new_version_code",
        "file_name",
        "force_download",
        "force_install"
    };

    /**
     * Projection for getAppUpdateInfo, which reads every column after _id by name, including
     * patch_finished and upgrade_status. It derives its reported status from those two columns.
     */
    public static final String[] APP_UPDATE_INFO_COLUMNS = new String[] {
        "_id",
        "new_version_code",
        "new_version_name",
        "description",
        "size",
        "force_download",
        "force_install",
        "can_use_old",
        "icon_exists",
        "patch_finished",
        "file_name",
        "downloaded_size",
        "upgrade_status"
    };

    public static final String[] DATA_RES_BRIEF_COLUMNS = new String[] {
        "_id",
        "business_code",
        "current_version",
        "new_version",
        "file_size",
        "upgrade_status",
        "download_size",
        "download_id"
    };

    public static final String[] STATUS_COLUMNS = new String[] {
        "_id",
        "upgrade_status"
    };

    /**
     * getNewVersionCode reads position 1 of this projection, so new_version_code must stay second.
     */
    public static final String[] VERSION_COLUMNS = new String[] {
        "_id",
        "new_version_code",
        "new_version_name"
    };

    /**
     * getCfgMd5 reads position 1, so cfg_md5 must stay second.
     */
    public static final String[] CFG_MD5_COLUMNS = new String[] {
        "_id",
        "cfg_md5"
    };

    public static final String[] PKG_FILE_VERSION_COLUMNS = new String[] {
        "_id",
        "pkg_name",
        "file_name",
        "new_version_code"
    };

    public static final String[] OLD_FILE_DIR_COLUMNS = new String[] {
        "_id",
        "pkg_name",
        "old_file_dir"
    };

    /**
     * hasDownloadedFile reads position 1 as the package name, so pkg_name must stay second.
     */
    public static final String[] PKG_ID_COLUMNS = new String[] {
        "_id",
        "pkg_name"
    };

    public static final String[] ZIP_ID_COLUMNS = new String[] {
        "_id",
        "zip_Name"
    };

    /**
     * getPatchFinishedFlag reads position 1, so patch_finished must stay second.
     */
    public static final String[] PATCH_FINISHED_COLUMNS = new String[] {
        "_id",
        "patch_finished"
    };

    /**
     * getUpgradeStatus reads position 1 (upgrade_status) and countUpgradingPkgs reads position 0
     * (pkg_name), so both positions are fixed. countModuleUpgradingItems only counts rows and does
     * not depend on the order.
     */
    public static final String[] PKG_STATUS_COLUMNS = new String[] {
        "pkg_name",
        "upgrade_status"
    };

    public static final String[] PKG_PATCH_FILE_COLUMNS = new String[] {
        "pkg_name",
        "patch_file_name",
        "file_name"
    };

    /**
     * getZipUpdateTime reads position 1, so update_time must stay second.
     */
    public static final String[] ZIP_TIME_COLUMNS = new String[] {
        "download_finished",
        "update_time"
    };

    /**
     * getZipUpdateType reads position 1, so update_type must stay second.
     */
    public static final String[] ZIP_TYPE_COLUMNS = new String[] {
        "download_finished",
        "update_type"
    };

    public static final String[] PATCH_PENDING_COLUMNS = new String[] {
        "_id",
        "pkg_name",
        "new_version_code",
        "file_name",
        "patch_file_name",
        "upgrade_status"
    };

    /** 将 DataRes 升级状态置为 7 */
    public static void markDataResInstalled(DataResService service, ConfigInfo info) {
        // Returns without touching the provider when DataResUtil.isFileInfoValid rejects info, so
        // an item that fails that check changes no row.
        if (!DataResUtil.isFileInfoValid(info)) return;

        String selection = "business_code= ?";
        String[] args = {info.businessCode};
        ContentValues values = new ContentValues();
        values.put("upgrade_status", 7);

        // Updates every data-resource row whose business_code matches and sets only
        // upgrade_status. The affected-row count is discarded, so a business code with no row
        // passes silently. The update goes through the service's own resolver.
        service.getContentResolver().update(DataresInfo.contentUri, values, selection, args);
    }

    /** 标记 DataRes 正在下载 */
    public static void markDataResDownloading(Context context, ConfigInfo info) {
        // Uses the same validity gate as markDataResInstalled. An info that fails
        // DataResUtil.isFileInfoValid leaves the row unchanged.
        if (!DataResUtil.isFileInfoValid(info)) return;

        String selection = "business_code= ?";
        String[] args = {info.businessCode};
        ContentValues values = new ContentValues();
        // Stores the download id carried by info together with status 2 in one update. Later reads
        // through getDataResItem or the list helpers then return this id in ConfigInfo.downloadId.
        values.put("download_id", info.downloadId);
        values.put("upgrade_status", 2);

        context.getContentResolver().update(DataresInfo.contentUri, values, selection, args);
    }

    /** 检查是否有特定模块类型的待处理下载 */
    public static boolean hasPendingDownload(int moduleType, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // Candidate rows are those whose download has not finished and whose upgrade_status is
            // anything other than 2. getUnfinishedPkgList uses the same filter.
            cursor =
                    contentResolver.query(
                            UpdateInfo.contentUri,
                            PKG_COLUMNS_FULL,
                            "download_finished=0 and upgrade_status<>2",
                            null,
                            null);

            // A null or empty cursor answers false straight away. The finally block below still
            // closes a non-null cursor on this early return.
            if (cursor == null || cursor.getCount() <= 0) return false;

            while (cursor.moveToNext()) {
                int iconExists = cursor.getInt(cursor.getColumnIndex("icon_exists"));
                // The 8 bit of icon_exists splits rows into two groups. moduleType 1 matches rows
                // with the bit set, and moduleType 0 matches rows with it clear. Example:
                // icon_exists 9 has the bit and matches moduleType 1; icon_exists 1 lacks it and
                // matches moduleType 0. Any other moduleType value matches no row.
                boolean match = ((iconExists & 8) != 0) && moduleType == 1;
                // Returns on the first matching row, so rows after it are not read.
                if (match || (((iconExists & 8) == 0) && moduleType == 0)) return true;
            }

        } catch (Exception e) {
            // Any exception from the query or the column reads is printed. Control then falls
            // through to the false result after the cursor is closed.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /** 获取补丁完成标志 */
    public static int getPatchFinishedFlag(Context context) {
        // Only zip rows with download_finished 1 are considered. When several exist, the first row
        // the provider returns supplies the value.
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                ZipInfo.contentUri,
                                PATCH_FINISHED_COLUMNS,
                                "download_finished=1",
                                null,
                                null);
        int patchFinished = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 1 of PATCH_FINISHED_COLUMNS is patch_finished. A null or empty cursor
                    // leaves the result at 0.
                    patchFinished = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        return patchFinished;
    }

    /** 获取升级状态码（返回 int） */
    public static int getUpgradeStatus(Context context, String pkgName) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "pkg_name= ?";

        // String.valueOf turns a null pkgName into the text "null", so a null argument queries for
        // that literal name instead of throwing here.
        Cursor cursor =
                contentResolver.query(
                        UpdateInfo.contentUri,
                        PKG_STATUS_COLUMNS,
                        selection,
                        new String[] {String.valueOf(pkgName)},
                        null);

        // -1 is the result when the cursor is null or empty, which keeps it apart from any stored
        // status. Otherwise column 1 (upgrade_status) of the first row is used.
        int upgradeStatus = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) upgradeStatus = cursor.getInt(1);
            } finally {
                cursor.close();
            }
        }

        return upgradeStatus;
    }

    /** 获取 ZIP 更新信息 */
    public static DownloadRecord getZipUpdateInfo(Context context) {
        DownloadRecord downloadRecord = new DownloadRecord();
        // The zip name to look up comes from the zip_pkg key of the new_ver preferences file,
        // opened with mode 0, which is MODE_PRIVATE.
        SharedPreferences spf = context.getSharedPreferences("new_ver", 0);
        String zipName = spf.getString("zip_pkg", "");

        // With no stored name the method returns null. With a name but no matching row it returns
        // the empty DownloadRecord created above, so callers see two different empty results.
        if ("".equals(zipName)) return null;

        String selection = "zip_Name= ?";
        Cursor cursor = null;

        try {
            cursor =
                    context.getContentResolver()
                            .query(ZipInfo.contentUri, ZIP_COLUMNS, selection, new String[] {zipName}, null);

            if (cursor != null) {
                // Each matching row overwrites the same record, so when several rows share the
                // name the last one read wins.
                while (cursor.moveToNext()) {
                    downloadRecord.zipName = cursor.getString(cursor.getColumnIndexOrThrow("zip_Name"));
                    downloadRecord.newVersionZip =
                            cursor.getString(cursor.getColumnIndexOrThrow("new_version_zip"));
                    downloadRecord.forceDownload =
                            cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    downloadRecord.md5Zip =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_zip"));
                    downloadRecord.urlZip =
                            cursor.getString(cursor.getColumnIndexOrThrow("url_zip"));
                    downloadRecord.sizeZip =
                            cursor.getInt(cursor.getColumnIndexOrThrow("size_zip"));
                    downloadRecord.downloadFinished =
                            cursor.getInt(cursor.getColumnIndexOrThrow("download_finished"));
                    downloadRecord.updateTime =
                            cursor.getInt(cursor.getColumnIndexOrThrow("update_time"));
                    downloadRecord.md5SystemPatchZip =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_system_patch_zip"));
                    downloadRecord.sizeSystemPatchZip =
                            cursor.getInt(cursor.getColumnIndexOrThrow("size_system_patch_zip"));
                    downloadRecord.md5Data =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_data"));
                    downloadRecord.sizeData =
                            cursor.getInt(cursor.getColumnIndexOrThrow("size_data"));
                    downloadRecord.updateType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("update_type"));
                    downloadRecord.newVersionData =
                            cursor.getString(cursor.getColumnIndexOrThrow("new_version_data"));

                    // 同时更新内部格式
                    UpdateRecord inner = new UpdateRecord();
                    // The descriptor reuses UpdateRecord slots for zip fields: md5_zip goes into
                    // permission, size_zip into version, the new version into path, the system
                    // patch md5 and size into bindPackages and priority, md5_data into updateTime,
                    // size_data into flags, update_type into status and new_version_data into url.
                    // Changing this mapping changes the delimited string stored on the record.
                    inner.code = "zip";
                    inner.name = downloadRecord.zipName;
                    inner.permission = downloadRecord.md5Zip;
                    inner.version = downloadRecord.sizeZip;
                    inner.path = downloadRecord.newVersionZip;
                    inner.bindPackages = downloadRecord.md5SystemPatchZip;
                    inner.priority = downloadRecord.sizeSystemPatchZip;
                    inner.updateTime = downloadRecord.md5Data;
                    inner.flags = downloadRecord.sizeData;
                    inner.status = downloadRecord.updateType;
                    inner.url = downloadRecord.newVersionData;
                    downloadRecord.descriptor = inner.toDelimitedString();
                }
            }
        } finally {
            // The cursor is closed in finally. Exceptions from the query or from
            // getColumnIndexOrThrow still propagate to the caller.
            if (cursor != null) cursor.close();
        }

        return downloadRecord;
    }

    /** 获取待下载包信息 */
    public static DownloadTask getUnfinishedPkgInfo(Context context, String pkgName) {
        DownloadTask downloadTask = new DownloadTask();
        // Only a row for this package whose download has not finished is read. Without one, the
        // empty DownloadTask created above is returned rather than null.
        String selection = "pkg_name= ? and download_finished=0";

        Cursor cursor =
                context.getContentResolver()
                        .query(
                                UpdateInfo.contentUri,
                                PKG_COLUMNS_FULL,
                                selection,
                                new String[] {String.valueOf(pkgName)},
                                null);

        if (cursor != null) {
            try {
                // Only the first matching row is copied. This reader leaves updateMode, manualUrl,
                // startType and forceInstall as DownloadTask set them.
                if (cursor.moveToFirst()) {
                    downloadTask.pkgName =
                            cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    downloadTask.fileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    downloadTask.type =
                            cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    downloadTask.url =
                            cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    downloadTask.md5 =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_patch"));
                    downloadTask.md5All =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_all"));
                    downloadTask.size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    downloadTask.forceDownload =
                            cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    downloadTask.downloadFileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("download_file_name"));
                    // icon_exists feeds appType and new_version_code feeds flags, the same mapping
                    // the other DownloadTask readers in this class use.
                    downloadTask.appType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    downloadTask.flags =
                            cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    // extra joins the fields with & in this order: apk, pkgName, type, start type,
                    // size, md5_patch and md5_all. This reader fixes the start type at 2. Example:
                    // package a.b with type 1 and size 100 gives apk&a.b&1&2&100 followed by the
                    // two checksums.
                    downloadTask.extra =
                            ("apk&"
                                    + downloadTask.pkgName
                                    + "&"
                                    + downloadTask.type
                                    + "&"
                                    + "2"
                                    + "&"
                                    + downloadTask.size
                                    + "&"
                                    + downloadTask.md5
                                    + "&"
                                    + downloadTask.md5All);
                }
            } finally {
                cursor.close();
            }
        }

        return downloadTask;
    }

    /** 获取包下载信息 */
    public static DownloadTask getPkgDownloadInfo(Context context, String pkgName, int sauType) {
        String selection = "pkg_name= ?";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // Filters only on pkg_name, so unlike getUnfinishedPkgInfo it also returns a package
            // whose download has finished.
            cursor =
                    contentResolver.query(
                            UpdateInfo.contentUri,
                            PKG_COLUMNS_FULL,
                            selection,
                            new String[] {String.valueOf(pkgName)},
                            null);

            // Reads only the first matching row. No match returns null at the end of the method,
            // and any exception returns null from the catch block.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                downloadTask.fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                downloadTask.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                // module_type goes into updateMode and manual_url into manualUrl here.
                // getUnfinishedPkgInfo does not fill either field.
                downloadTask.updateMode = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                downloadTask.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                downloadTask.manualUrl = cursor.getString(cursor.getColumnIndexOrThrow("manual_url"));
                downloadTask.md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5_patch"));
                downloadTask.md5All = cursor.getString(cursor.getColumnIndexOrThrow("md5_all"));
                downloadTask.size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                downloadTask.forceDownload =
                        cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                downloadTask.downloadFileName =
                        cursor.getString(cursor.getColumnIndexOrThrow("download_file_name"));
                downloadTask.appType = cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                downloadTask.flags =
                        cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                // The caller's sauType is stored both as startType and as the fourth &-field of
                // extra. Example: sauType 1 for package a.b with type 0 and size 50 gives
                // apk&a.b&0&1&50 followed by the checksums.
                downloadTask.startType = sauType;
                downloadTask.extra =
                        ("apk&"
                                + downloadTask.pkgName
                                + "&"
                                + downloadTask.type
                                + "&"
                                + sauType
                                + "&"
                                + downloadTask.size
                                + "&"
                                + downloadTask.md5
                                + "&"
                                + downloadTask.md5All);
                return downloadTask;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning from inside catch still runs finally, so the cursor is closed on the
            // success, miss and failure paths alike.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /** 获取包的弹窗相关信息 */
    public static AppUpdateInfo2 getPopDialogInfo(Context context, String pkgName) {
        AppUpdateInfo2 info = new AppUpdateInfo2();
        String selection = "pkg_name= ?";
        String[] args = {pkgName};

        Cursor cursor =
                context.getContentResolver()
                        .query(UpdateInfo.contentUri, PKG_POP_COLUMNS, selection, args, null);

        // The confirmation state lives outside the provider, in the app_pop_dialog_confirm_info
        // preferences file, keyed by package and version.
        SharedPreferences spf = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    info.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    info.forceInstall = cursor.getInt(cursor.getColumnIndexOrThrow("force_install"));
                    info.forceDownload = cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    info.newApkFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    info.patchFileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("patch_file_name"));
                    info.sauType = cursor.getInt(cursor.getColumnIndexOrThrow("sau_type"));
                    info.verCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    info.iconExists = cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    info.installType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    info.moduleType = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    info.md5Checksum =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("md5_all"));

                    // new_version_code is read a second time, as text, to build the key
                    // pkgName_version. Example: package com.x at version 120 gives the key
                    // com.x_120. A key that is absent yields confirmState 2.
                    String version =
                            cursor.getString(cursor.getColumnIndexOrThrow("new_version_code"));
                    String key = info.pkgName + "_" + version;
                    info.confirmState = spf.getInt(key, 2);
                }
            } finally {
                cursor.close();
            }
        }

        // loaded is set to 1 on every return, including when no row matched. In that case the
        // other fields stay as the AppUpdateInfo2 constructor left them.
        info.loaded = 1;
        return info;
    }

    /** 获取模块更新信息列表 */
    public static ArrayList<AppUpdateInfo2> getModuleUpdateList(Context context) {
        ArrayList<AppUpdateInfo2> result = new ArrayList<>();
        // Selects rows with module_type 1 and upgrade_status 7, passed as string arguments.
        // setPatchFinished writes status 7, so module packages it marks show up here. Each row
        // gets its own AppUpdateInfo2, without the confirmState and loaded values that
        // getPopDialogInfo sets.
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                UpdateInfo.contentUri,
                                PKG_POP_COLUMNS,
                                "module_type= ? AND upgrade_status= ?",
                                new String[] {
                                        String.valueOf(1),
                                        String.valueOf(7)
                                },
                                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AppUpdateInfo2 info = new AppUpdateInfo2();
                    info.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    info.forceInstall = cursor.getInt(cursor.getColumnIndexOrThrow("force_install"));
                    info.forceDownload = cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    info.newApkFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    info.patchFileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("patch_file_name"));
                    info.sauType = cursor.getInt(cursor.getColumnIndexOrThrow("sau_type"));
                    info.verCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    info.iconExists = cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    info.installType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    info.moduleType = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    info.md5Checksum =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("md5_all"));
                    result.add(info);
                }
            } finally {
                cursor.close();
            }
        }

        // Returns an empty list, not null, when the cursor is null or has no rows.
        return result;
    }

    /** 删除文件或目录，deleteDir 为 true 时同时删除目录本身 */
    public static void deleteFileOrDir(String path, boolean deleteDir) {
        // A null or empty path returns at once and touches nothing.
        if (path == null || (path.isEmpty())) return;

        File file = new File(path);

        // Any path that is not a directory, including one that does not exist, goes through
        // File.delete and MediaStore cleanup. A failed delete is only logged.
        if (!file.isDirectory()) {
            if (!file.delete()) {
                Logger.logWarnC(TAG, file.getName() + " delete failed!");
            }
            // The MediaStore row is removed by absolute path through the application context held
            // in SAUApplication.appContext. This runs even when the file delete above failed.
            deleteMediaStoreFile(SAUApplication.appContext, file.getAbsolutePath());
        } else if (file.isDirectory()) {
            // File.list returns null when the directory cannot be read. Then no child is touched,
            // but the directory itself is still attempted below when deleteDir is true.
            String[] filelist = file.list();
            if (filelist != null) {
                for (int i = 0; i < filelist.length; i++) {
                    File readfile = new File(path + File.separator + filelist[i]);
                    if (!readfile.isDirectory()) {
                        // Plain files are deleted and their MediaStore rows removed by absolute
                        // path, one by one.
                        boolean re = readfile.delete();
                        deleteMediaStoreFile(SAUApplication.appContext, readfile.getAbsolutePath());
                        if (!re) {
                            Logger.logWarnC(TAG, file.getName() + " delete failed!");
                        }
                    } else if (readfile.isDirectory()) {
                        // Subdirectories recurse with the same deleteDir flag. With true the whole
                        // tree is removed bottom-up; with false only files are removed and every
                        // directory level is kept.
                        deleteFileOrDir(
                                path + File.separator + filelist[i],
                                deleteDir);
                    }
                }
            }
            // File.delete removes a directory only when it is empty, which the loop arranges when
            // every child was deleted. The result is logged but not returned.
            if (deleteDir) {
                boolean re = file.delete();
                Logger.logZ(TAG, file.getAbsolutePath() + " delete re=" + re);
            }
        }
    }

    /** 删除单个文件 */
    public static void deleteFile(String path) {
        // Null paths are ignored, and a file that does not exist is not treated as a failure.
        // Unlike deleteFileOrDir, no MediaStore entry is touched.
        if (path == null) return;
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Logger.logWarnC(TAG, file.getName() + " delete failed!");
        }
    }

    /** 从 MediaStore 的下载表中删除该路径对应的记录 */
    public static void deleteMediaStoreFile(Context context, String filePath) {
        if (context == null) return;
        if (TextUtils.isEmpty(filePath)) return;

        // Acts only when SauConfigKeys.displayInDownloadDir is set. It then deletes the Downloads
        // collection rows whose DATA column equals the path. Provider exceptions are printed and
        // swallowed, so file deletion callers carry on.
        if (SauConfigKeys.displayInDownloadDir) {
            try {
                context.getContentResolver()
                        .delete(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                MediaStore.Files.FileColumns.DATA + "=?",
                                new String[] {filePath});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the package's apk and patch file names through getPopDialogInfo and deletes both
     * files with deleteFile. When a name is null, deleteFile skips it, so this only removes files
     * whose names are stored in the package row.
     */
    public static void deleteDownloadFiles(Context context, String pkgName) {
        AppUpdateInfo2 info = getPopDialogInfo(context, pkgName);

        String apkPath = info.newApkFileName;
        String patchPath = info.patchFileName;
        deleteFile(apkPath);
        deleteFile(patchPath);
    }

    /**
     * Clears the package's download directory and then its patch directory through CommonUtil,
     * passing the same true flag for both. This method does not read or change any provider row.
     */
    public static void deleteDownloadDirs(Context context, String pkgName) {
        String apkFilePath = CommonUtil.getDownloadDirForPkg(context, pkgName, false).getAbsolutePath();
        CommonUtil.deleteDirContents(apkFilePath, true);

        String patchFilePath = CommonUtil.getPatchDir(context, pkgName, false).getAbsolutePath();
        CommonUtil.deleteDirContents(patchFilePath, true);
    }

    /** 删除数据库信息 */
    public static int deletePkgUpdateInfo(final Context context, String pkgName) {
        // A null package returns 0 rows without touching the preferences or the provider.
        if (pkgName == null) {
            Logger.logWarnC(TAG, "when delete pkg, pkg is null");
            return 0;
        } else {
            // 删除升级信息里面存储的数据。
            SharedPreferences shpUpgraded =
                    context.getSharedPreferences("has_update", Context.MODE_PRIVATE);
            // The has_update flag for the package is set to false rather than removed. commit
            // writes it synchronously before the provider row is deleted.
            SharedPreferences.Editor editor = shpUpgraded.edit();
            editor.putBoolean(pkgName, false);
            editor.commit();

            // 删除补丁信息。
            String selection = "pkg_name= ?";
            String[] selectionArgs = {pkgName};
            // Deletes all UpdateInfo rows for the package. The deleted-row count becomes the
            // method's result.
            int rst =
                    context.getContentResolver()
                            .delete(UpdateInfo.contentUri, selection, selectionArgs);

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(
                            "pkgs_download_id", Context.MODE_PRIVATE);
            long downloadId;
            // SharedPreferences.getLong throws ClassCastException when the value stored under the
            // package has another type. The catch removes that entry and treats the package as
            // having no queued download.
            try {
                downloadId = sharedPreferences.getLong(pkgName, -1L);
            } catch (Exception e) {
                sharedPreferences.edit().remove(pkgName).commit();
                downloadId = -1L;
                Logger.logErrorC("SharedPrefManager", e.getMessage());
            }

            // -1 marks that no download is queued. Otherwise the download is cancelled through
            // DownloadHelper and the slot is reset to -1, so a repeat call does not cancel it
            // again.
            if (-1L != downloadId) {
                DownloadHelper.getInstance().cancelDownload(downloadId);
                sharedPreferences.edit().putLong(pkgName, -1L).commit();
            }

            return rst;
        }
    }

    /** 删除系统升级信息 */
    public static void deleteZipUpdateInfo(Context context, String zipPkg) {
        // Removes the rows that match the given zip name and also every row with download_finished
        // 1, whatever its name. A call for one name can therefore clear other finished zip rows.
        String selection = "zip_Name= ? or download_finished= ?";
        String[] selectionArgs = {zipPkg, "1"};
        context.getContentResolver()
                .delete(ZipInfo.contentUri, selection, selectionArgs);
    }

    /** 清除缓存文件，更新信息。(使用新的系统版本时) */
    public static void clearAppUpdateInfo(Context context) {
        Logger.logInfoC(TAG, "delete app update info for new system version");
        // Works in three steps. It first collects every UpdateInfo row into DownloadTask objects
        // and closes the cursor, then deletes the matching files, and finally wipes the table. The
        // file names are therefore read before their rows disappear.
        ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
        Cursor cursor = null;

        ContentResolver cr = context.getContentResolver();
        try {
            // 获取需要升级 的包信息
            cursor =
                    cr.query(
                            UpdateInfo.contentUri,
                            PKG_COLUMNS_FULL,
                            null,
                            null,
                            null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.pkgName =
                            cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    downloadTask.fileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    downloadTask.type =
                            cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    downloadTask.updateMode =
                            cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    downloadTask.url =
                            cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    downloadTask.md5 =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_patch"));
                    downloadTask.md5All =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_all"));
                    downloadTask.size =
                            cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    downloadTask.forceDownload =
                            cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    downloadTask.downloadFileName =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("download_file_name"));
                    downloadTask.appType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    downloadTask.flags =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("new_version_code"));
                    downloadTasks.add(downloadTask);
                }
            }
        } catch (Exception e) {
            // A failed read is printed, and the method continues with whatever tasks were
            // collected before the failure. The table wipe at the end still runs.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (DownloadTask downloadTask : downloadTasks) {
            // For each collected package, the download directory contents and then the patch
            // directory contents are cleared through CommonUtil.
            File downloadDir =
                    CommonUtil.getDownloadDirForPkg(context, downloadTask.pkgName, false);
            CommonUtil.deleteDirContents(downloadDir.getAbsolutePath(), true);
            File patchDir = CommonUtil.getPatchDir(context, downloadTask.pkgName, false);
            CommonUtil.deleteDirContents(patchDir.getAbsolutePath(), true);
            // file_name is used as a file path here. Null or empty names are skipped, and the
            // result of delete is ignored.
            if (!TextUtils.isEmpty(downloadTask.fileName)) {
                File file = new File(downloadTask.fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // 删除数据库中的全部更新信息
        context.getContentResolver().delete(UpdateInfo.contentUri, null, null);
    }

    /** 删除数据资源项 */
    public static void deleteDataResItem(Context context, String businessCode, String reason) {
        // Deletes all data-resource rows for the business code, then logs the caller-supplied
        // reason. The deleted-row count is not checked.
        String selection = "business_code= ?";
        String[] selectionArgs = {businessCode};
        context.getContentResolver()
                .delete(DataresInfo.contentUri, selection, selectionArgs);
        Logger.logInfoD(TAG, "deleteDataResItem " + businessCode + " for " + reason);
    }

    /** 判断是否存在该包名且 pkg_name 不为空的记录 */
    public static boolean hasDownloadedFile(Context context, String pkgName) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "pkg_name= ?";

        // Checks only that a row for the package exists and that its pkg_name value, at position 1
        // of PKG_ID_COLUMNS, is non-empty and not the text "null". No file on disk is consulted.
        Cursor cursor =
                contentResolver.query(
                        UpdateInfo.contentUri,
                        PKG_ID_COLUMNS,
                        selection,
                        new String[] {String.valueOf(pkgName)},
                        null);

        boolean bDownloaded = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(1);
                    // Example: a row whose pkg_name is "com.x" returns true, while a stored "" or
                    // "null" returns false.
                    if ((name != null)
                            && (!name.equals(""))
                            && (!name.equals("null"))) {
                        bDownloaded = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bDownloaded;
    }

    /** 获取新包信息 */
    public static AppUpdateInfo getAppUpdateInfo(Context context, String pkgName) {
        String selection = "pkg_name= ?";
        String[] selectionArgs = {String.valueOf(pkgName)};
        ContentResolver contentResolver = context.getContentResolver();
        // A fresh AppUpdateInfo is filled from the first matching row. The method returns null
        // when the cursor is null or empty, or when any exception is thrown.
        AppUpdateInfo info = new AppUpdateInfo();

        Cursor cursor = null;
        try {
            cursor =
                    contentResolver.query(
                            UpdateInfo.contentUri,
                            APP_UPDATE_INFO_COLUMNS,
                            selection,
                            selectionArgs,
                            null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // pkgName is taken from the argument rather than the row, and it is also the key
                // used for the preference lookup below.
                info.pkgName = pkgName;
                info.newVersionCode =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("new_version_code"));
                info.newVersionName =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("new_version_name"));
                info.description =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("description"));
                info.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
                info.forceDownload =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("force_download"));
                info.forceInstall =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("force_install"));
                info.canUseOld =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("can_use_old"));
                info.iconExists =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("icon_exists"));
                info.fileName =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("file_name"));
                info.downloadedSize =
                        cursor.getLong(
                                cursor.getColumnIndexOrThrow("downloaded_size"));

                int patch_finished =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("patch_finished"));

                int upgrade_status =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow(
                                        "upgrade_status"));

                // 补丁完成时为 32，否则由 upgrade_status 换算
                if (patch_finished == 1) {
                    // A finished patch overrides upgrade_status, so the reported status is 32
                    // regardless of the stored status. The stale-download check further down can
                    // still replace it.
                    info.status = 32;
                } else {
                    // Maps the stored status to the reported one: 1 stays 1, 2 stays 2, 3 becomes
                    // 4 and 5 becomes -1. Any other value, including 0, leaves info.status as
                    // AppUpdateInfo initialised it.
                    switch (upgrade_status) {
                        case 1:
                            info.status = 1;
                            break;
                        case 2:
                            info.status = 2;
                            break;
                        case 3:
                            info.status = 4;
                            break;
                        case 5:
                            info.status = -1;
                            break;
                        default:
                            break;
                    }
                }

                // The queued-download id for the package lives in the pkgs_download_id preferences
                // file, the same file that deletePkgUpdateInfo clears.
                SharedPreferences sharedPreferences = context.getSharedPreferences("pkgs_download_id", Context.MODE_PRIVATE);

                String pkgKey = info.pkgName;
                long downloadId;
                try {
                    downloadId = sharedPreferences.getLong(pkgKey, -1L);
                } catch (Exception e) {
                    // Same recovery as deletePkgUpdateInfo: a value of the wrong type is removed
                    // and treated as -1, meaning no queued download.
                    sharedPreferences.edit().remove(pkgKey).commit();
                    downloadId = -1L;
                    Logger.logErrorC("SharedPrefManager", e.getMessage());
                }
                // A recorded id for which DownloadManager holds no data marks the row as stale.
                // The reported status becomes -1, overriding even 32. downloaded_size,
                // upgrade_status and file_name are then reset in the provider, and the stored id
                // goes back to -1.
                if (-1L != downloadId
                        && ((DownloadManager) DownloadHelper.getInstance().downloadManager)
                                        .getDownloadData(downloadId)
                                == null) {
                    Logger.logC(TAG, (info.pkgName + " downloadInfoData is null"));
                    info.status = -1;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("downloaded_size", 0);
                    contentValues.put("upgrade_status", 0);
                    contentValues.put("file_name", "");
                    ContentResolver resolver = context.getContentResolver();
                    if (resolver != null) {
                        resolver.update(
                                UpdateInfo.contentUri,
                                contentValues,
                                selection,
                                selectionArgs);
                        // The stored id is reset only when a resolver was obtained, alongside the
                        // row update, so the two stay paired.
                        sharedPreferences.edit().putLong(info.pkgName, -1L).commit();
                    }
                }
            } else {
                Logger.logC(TAG, "cursor = null");
                // The null return here still runs the finally block, which closes the non-null
                // empty cursor.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Builds a DownloadTask for each row whose download has not finished and whose upgrade_status
     * is not 2, the same filter hasPendingDownload uses. Unlike the single-package readers it also
     * copies force_install, and its extra string fixes the start type at 0. Returns an empty list
     * when nothing matches. Query or column-lookup exceptions propagate after the cursor is
     * closed.
     */
    public static ArrayList<DownloadTask> getUnfinishedPkgList(Context context) {
        ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        String selection = "download_finished=0 and upgrade_status<>2";
        Cursor cursor = null;
        try {
            cursor =
                    cr.query(
                            UpdateInfo.contentUri,
                            PKG_COLUMNS_FULL,
                            selection,
                            null,
                            null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.pkgName =
                            cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    downloadTask.fileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    downloadTask.type =
                            cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    downloadTask.updateMode =
                            cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    downloadTask.url =
                            cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    downloadTask.md5 =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_patch"));
                    downloadTask.md5All =
                            cursor.getString(cursor.getColumnIndexOrThrow("md5_all"));
                    downloadTask.size =
                            cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    downloadTask.forceDownload =
                            cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    downloadTask.downloadFileName =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("download_file_name"));
                    downloadTask.appType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    downloadTask.forceInstall =
                            cursor.getInt(cursor.getColumnIndexOrThrow("force_install"));
                    downloadTask.flags =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("new_version_code"));
                    // Example: package com.x with type 1 and size 2048 gives apk&com.x&1&0&2048
                    // followed by the md5_patch and md5_all values.
                    downloadTask.extra =
                            ("apk&"
                                    + downloadTask.pkgName
                                    + "&"
                                    + downloadTask.type
                                    + "&"
                                    + "0"
                                    + "&"
                                    + downloadTask.size
                                    + "&"
                                    + downloadTask.md5
                                    + "&"
                                    + downloadTask.md5All);

                    downloadTasks.add(downloadTask);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadTasks;
    }

    /** 获取 ZIP 更新时间 */
    public static int getZipUpdateTime(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // 查询已经下载完成的升级包。

        Cursor cursor =
                resolver.query(
                        ZipInfo.contentUri,
                        ZIP_TIME_COLUMNS,
                        "download_finished=1",
                        null,
                        null);

        int update_time = 0;
        if (cursor != null) {
            try {
                // Walks all finished zip rows and keeps overwriting the value, so the last row
                // read supplies update_time from position 1. No finished row leaves the result at
                // 0.
                while (cursor.moveToNext()) {
                    update_time = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        return update_time;
    }

    /** 获取 ZIP 更新类型 */
    public static int getZipUpdateType(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // 查询已经下载完成的升级包。

        Cursor cursor =
                resolver.query(
                        ZipInfo.contentUri,
                        ZIP_TYPE_COLUMNS,
                        "download_finished=1",
                        null,
                        null);

        int updateType = 0;
        if (cursor != null) {
            try {
                // Same last-row-wins walk as getZipUpdateTime, but it reads update_type from
                // position 1. No finished row yields 0.
                while (cursor.moveToNext()) {
                    updateType = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        return updateType;
    }

    /**
     * 获取 CFG MD5
     */
    public static String getCfgMd5(Context context, String pkgName) {
        String selection = "pkg_name= ?";
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                UpdateInfo.contentUri,
                                CFG_MD5_COLUMNS,
                                selection,
                                new String[] {pkgName},
                                null);

        // With no cursor or no row the result is the empty string. A row whose cfg_md5 is SQL NULL
        // makes getString return null, so callers can receive either value.
        String cfgMd5 = "";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cfgMd5 = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
        return cfgMd5;
    }

    /**
     * 获取新版本号信息，并返回新版本号.
     */
    public static int getNewVersionCode(Context context, String pkgName) {
        String selection = "pkg_name= ?";
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                UpdateInfo.contentUri,
                                VERSION_COLUMNS,
                                selection,
                                new String[] {pkgName},
                                null);

        // 0 when no row matches. Otherwise the first row's value at position 1 of VERSION_COLUMNS
        // (new_version_code) is returned.
        int newVersionCode = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    newVersionCode = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        return newVersionCode;
    }

    /** 统计升级状态为 1 或 2 的不同包名数量 */
    public static int countUpgradingPkgs(Context context) {
        // Counts distinct package names among rows with upgrade_status 1 or 2, collapsing
        // duplicates with a contains check on the list. Example: rows a with status 1, a with
        // status 2 and b with status 2 give 2. Null names count once.
        ArrayList<String> pkgNames = new ArrayList<>();
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                UpdateInfo.contentUri,
                                PKG_STATUS_COLUMNS,
                                "upgrade_status=2 or upgrade_status=1",
                                null,
                                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (!pkgNames.contains(name)) {
                        pkgNames.add(name);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return pkgNames.size();
    }

    /**
     * 统计 upgrade_status 为 12 的模块数量
     */
    public static int countModuleUpgradingItems(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection =
                "module_type= ? AND upgrade_status= ?";
        String[] selectionArgs = {
            String.valueOf(1),
            String.valueOf(12)
        };
        Cursor cursor = null;
        // Counts rows rather than distinct packages, for module_type 1 and upgrade_status 12. The
        // result is 0 when the cursor is null.
        int count = 0;
        try {
            cursor =
                    contentResolver.query(
                            UpdateInfo.contentUri,
                            PKG_STATUS_COLUMNS,
                            selection,
                            selectionArgs,
                            null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /** 获取所有待补丁的模块列表 */
    public static ArrayList<AppUpdateInfo2> getPendingPatchList(Context context) {
        ArrayList<AppUpdateInfo2> result = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        // Selects module rows (module_type 1) whose download has finished but whose patch has not.
        // Both flags are compared as the strings "1" and "0" through selection arguments.
        String selection =
                "module_type= ? AND download_finished= ? AND patch_finished= ?";
        String[] selectionArgs = {String.valueOf(1), "1", "0"};

        Cursor cursor =
                contentResolver.query(
                        UpdateInfo.contentUri,
                        PKG_POP_COLUMNS,
                        selection,
                        selectionArgs,
                        null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AppUpdateInfo2 info = new AppUpdateInfo2();
                    info.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    info.forceInstall = cursor.getInt(cursor.getColumnIndexOrThrow("force_install"));
                    info.forceDownload =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("force_download"));
                    info.newApkFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    info.patchFileName =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("patch_file_name"));
                    info.sauType = cursor.getInt(cursor.getColumnIndexOrThrow("sau_type"));
                    info.verCode =
                            cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    info.iconExists =
                            cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    info.installType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    info.moduleType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    info.md5Checksum =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("md5_all"));
                    result.add(info);
                }
            } finally {
                cursor.close();
            }
        }
        // Returns an empty list, not null, when no row matches or the cursor is null.
        return result;
    }

    /** 通过 business_code 获取 DataRes 信息 */
    public static ConfigInfo getDataResItem(Context context, String businessCode) {
        // Returns a ConfigInfo rather than null whenever the query completes. With no match, it is
        // passed to ConfigInfo.complete with no field copied from a row.
        ConfigInfo configInfo = new ConfigInfo();
        String selection = "business_code= ?";
        String[] selectionArgs = {businessCode};
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                DataresInfo.contentUri,
                                DATA_RES_COLUMNS,
                                selection,
                                selectionArgs,
                                null);

        if (cursor != null) {
            try {
                // Each matching row overwrites the same object, so if several rows share the
                // business code the last one read wins.
                while (cursor.moveToNext()) {
                    configInfo.businessCode =
                            cursor.getString(cursor.getColumnIndexOrThrow("business_code"));
                    configInfo.currentVersion =
                            cursor.getInt(cursor.getColumnIndexOrThrow("current_version"));
                    configInfo.newVersion =
                            cursor.getInt(cursor.getColumnIndexOrThrow("new_version"));
                    configInfo.cfgValue =
                            cursor.getInt(cursor.getColumnIndexOrThrow("cfg_value"));
                    configInfo.updateType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("update_type"));
                    configInfo.downloadUrl =
                            cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
                    configInfo.fileName =
                            cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    configInfo.fileMd5 =
                            cursor.getString(cursor.getColumnIndexOrThrow("file_md5"));
                    configInfo.fileSize =
                            cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                    configInfo.expectPath =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("expect_path"));
                    configInfo.expectPerm =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("expect_perm"));
                    configInfo.bindPkgs =
                            cursor.getString(cursor.getColumnIndexOrThrow("bind_pkgs"));
                    configInfo.seCtx =
                            cursor.getString(cursor.getColumnIndexOrThrow("se_ctx"));
                    configInfo.resType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("res_type"));
                    configInfo.upgradeStatus =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("upgrade_status"));
                    configInfo.downloadSize =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow("download_size"));
                    configInfo.downloadId =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow("download_id"));
                    configInfo.downloadFile =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "download_file"));
                    configInfo.tempPath =
                            cursor.getString(cursor.getColumnIndexOrThrow("temp_path"));
                    configInfo.workPath =
                            cursor.getString(cursor.getColumnIndexOrThrow("work_path"));
                    configInfo.upgradeResult =
                            cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_result"));
                    configInfo.errorType =
                            cursor.getInt(cursor.getColumnIndexOrThrow("error_type"));
                    configInfo.errorKey =
                            cursor.getString(cursor.getColumnIndexOrThrow("error_key"));
                    configInfo.feedbackResult =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "feedback_result"));
                    configInfo.feedbackFailTime =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "feedback_fail_time"));
                    // upgrade_flag and check_time are looked up here, so their names must stay in
                    // DATA_RES_COLUMNS or getColumnIndexOrThrow throws.
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow("upgrade_flag"));
                    cursor.getLong(cursor.getColumnIndexOrThrow("check_time"));
                    configInfo.downloadTime =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            "download_time"));
                }
            } finally {
                cursor.close();
            }
        }
        // complete runs once, after the cursor is closed, on found and empty results alike.
        ConfigInfo.complete(configInfo);
        return configInfo;
    }

    /** 获取升级状态为 8 或 9、feedback_result 为 0 且反馈失败次数少于 5 的 DataRes 列表 */
    public static ArrayList<ConfigInfo> getUpdatableDataResList(Context context) {
        ArrayList<ConfigInfo> dataResList = new ArrayList<>();
        // The provider query narrows rows by update_type 0 or 1 only. The status and feedback
        // conditions are applied afterwards in Java on the collected list.
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                DataresInfo.contentUri,
                                DATA_RES_COLUMNS,
                                "update_type=0 or update_type=1",
                                null,
                                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ConfigInfo info = new ConfigInfo();
                    info.businessCode =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("business_code"));
                    info.currentVersion =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "current_version"));
                    info.newVersion =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("new_version"));
                    info.cfgValue =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("cfg_value"));
                    info.updateType =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "update_type"));
                    info.downloadUrl =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "download_url"));
                    info.fileName =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("file_name"));
                    info.fileMd5 =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("file_md5"));
                    info.fileSize =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow("file_size"));
                    info.bindPkgs =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("bind_pkgs"));
                    info.expectPath =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "expect_path"));
                    info.expectPerm =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "expect_perm"));
                    info.seCtx =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("se_ctx"));
                    info.resType =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("res_type"));
                    info.upgradeStatus =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "upgrade_status"));
                    info.downloadSize =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            "download_size"));
                    info.downloadId =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            "download_id"));
                    info.downloadFile =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "download_file"));
                    info.tempPath =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("temp_path"));
                    info.workPath =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("work_path"));
                    info.upgradeResult =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "upgrade_result"));
                    info.errorType =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("error_type"));
                    info.errorKey =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("error_key"));
                    info.feedbackResult =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "feedback_result"));
                    info.feedbackFailTime =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "feedback_fail_time"));
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow("upgrade_flag"));
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow("check_time"));
                    info.downloadTime =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            "download_time"));
                    // Each row is passed to complete before the filter below, so complete runs
                    // even for rows the filter later drops.
                    ConfigInfo.complete(info);
                    dataResList.add(info);
                }
            } finally {
                cursor.close();
            }
        }

        ArrayList<ConfigInfo> result = new ArrayList<>();
        if (!dataResList.isEmpty()) {
            for (ConfigInfo configInfo : dataResList) {
                // Keeps only rows with upgrade_status 8 or 9, feedback_result 0 and fewer than 5
                // feedback failures. Example: status 9 with result 0 and 4 failures is kept. The
                // same row with 5 failures is dropped, and a row with status 7 is dropped.
                if ((configInfo.upgradeStatus == 8 || configInfo.upgradeStatus == 9)
                        && configInfo.feedbackResult == 0
                        && configInfo.feedbackFailTime < 5) {
                    result.add(configInfo);
                }
            }
        }
        return result;
    }

    /** 获取升级状态为 1 或 5、且 cfg_value 含 2 或 4 标志位的 DataRes 列表 */
    public static ArrayList<ConfigInfo> getUpgradingDataResList(Context context) {
        ArrayList<ConfigInfo> configInfoList = new ArrayList<>();
        // Selects data-resource rows with upgrade_status 1 or 5. The cfg_value check below then
        // narrows them further.
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                DataresInfo.contentUri,
                                DATA_RES_COLUMNS,
                                "upgrade_status=1 or upgrade_status=5",
                                null,
                                null);

        if (cursor != null) {
            try {

                while (cursor.moveToNext()) {
                    ConfigInfo configInfo = new ConfigInfo();
                    configInfo.cfgValue =
                            cursor.getInt(cursor.getColumnIndexOrThrow("cfg_value"));
                    // cfg_value is read first so a row with neither the 4 bit nor the 2 bit set is
                    // skipped before its other columns are read. Example: cfg_value 6, 4 or 2
                    // passes, while 1 or 8 is skipped.
                    boolean isWifiNetEnable = (configInfo.cfgValue & 4) != 0;
                    boolean isMobileNetEnable = (configInfo.cfgValue & 2) != 0;

                    if (!isWifiNetEnable && !isMobileNetEnable) {
                        // 两种场景都不满足，continue
                        continue;
                    }

                    configInfo.businessCode = cursor.getString(cursor.getColumnIndexOrThrow("business_code"));
                    configInfo.currentVersion = cursor.getInt(cursor.getColumnIndexOrThrow("current_version"));
                    configInfo.newVersion = cursor.getInt(cursor.getColumnIndexOrThrow("new_version"));
                    configInfo.updateType = cursor.getInt(cursor.getColumnIndexOrThrow("update_type"));
                    configInfo.downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
                    configInfo.fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    configInfo.fileMd5 = cursor.getString(cursor.getColumnIndexOrThrow("file_md5"));
                    configInfo.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                    configInfo.bindPkgs = cursor.getString(cursor.getColumnIndexOrThrow("bind_pkgs"));
                    configInfo.expectPath = cursor.getString(cursor.getColumnIndexOrThrow("expect_path"));
                    configInfo.expectPerm = cursor.getString(cursor.getColumnIndexOrThrow("expect_perm"));
                    configInfo.seCtx = cursor.getString(cursor.getColumnIndexOrThrow("se_ctx"));
                    configInfo.resType = cursor.getInt(cursor.getColumnIndexOrThrow("res_type"));
                    configInfo.upgradeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_status"));
                    configInfo.downloadSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_size"));
                    configInfo.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("download_id"));
                    configInfo.downloadFile = cursor.getString(cursor.getColumnIndexOrThrow("download_file"));
                    configInfo.tempPath = cursor.getString(cursor.getColumnIndexOrThrow("temp_path"));
                    configInfo.workPath = cursor.getString(cursor.getColumnIndexOrThrow("work_path"));
                    configInfo.upgradeResult = cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_result"));
                    configInfo.errorType = cursor.getInt(cursor.getColumnIndexOrThrow("error_type"));
                    configInfo.errorKey = cursor.getString(cursor.getColumnIndexOrThrow("error_key"));
                    configInfo.feedbackResult = cursor.getInt(cursor.getColumnIndexOrThrow("feedback_result"));
                    configInfo.feedbackFailTime = cursor.getInt(cursor.getColumnIndexOrThrow("feedback_fail_time"));
                    cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_flag"));
                    cursor.getLong(cursor.getColumnIndexOrThrow("check_time"));
                    configInfo.downloadTime = cursor.getLong(cursor.getColumnIndexOrThrow("download_time"));
                    // Only rows that passed the bit check reach complete and the result list. An
                    // empty list is returned when nothing qualifies.
                    ConfigInfo.complete(configInfo);
                    configInfoList.add(configInfo);
                }
            } finally {
                cursor.close();
            }
        }
        return configInfoList;
    }

    /** 将所有 status_updating=1 的记录重置为 0 */
    public static void resetAllStatusUpdating(Context context) {
        ContentValues values = new ContentValues();
        values.put("status_updating", 0);
        // Clears status_updating on every package that has it set, in a single update. The
        // changed-row count is only logged. updateStatusUpdating sets the flag for one package at
        // a time.
        int rows =
                context.getContentResolver()
                        .update(
                                UpdateInfo.contentUri,
                                values,
                                "status_updating=1",
                                null);

        Logger.logInfoC(TAG, "resetAllStatusUpdating " + rows);
    }

    /** 将包的下载、补丁和升级状态重置为未下载 */
    public static void setPkgStatusToUnDownload(Context context, String pkgName) {
        String selection = "pkg_name= ?";
        ContentResolver contentResolver = context.getContentResolver();
        // Resets download progress, the download and patch flags and the status to 0. The apk,
        // patch and old-directory names are set to empty strings rather than NULL, for every row
        // of the package.
        ContentValues values = new ContentValues();
        values.put("downloaded_size", 0);
        values.put("download_finished", 0);
        values.put("patch_finished", 0);
        values.put("upgrade_status", 0);
        values.put("patch_file_name", "");
        values.put("file_name", "");
        values.put("old_file_dir", "");
        int ret =
                contentResolver.update(
                        UpdateInfo.contentUri,
                        values,
                        selection,
                        new String[] {String.valueOf(pkgName)});
        // The outcome is only logged. A zero-row update, for example when the package has no row,
        // is not reported to the caller.
        if (ret > 0) {
            Logger.logInfoC(TAG, "setPkgStatusToUnDownload " + pkgName + " success!");
        } else {
            Logger.logInfoC(TAG, "setPkgStatusToUnDownload " + pkgName + " fail!");
        }
    }

    /** 设置升级包状态 */
    public static void updateUpgradeStatus(Context context, String pkgName, int status) {
        Logger.logInfoC(
                TAG,
                "updateUpgradeStatus!!  pkg="
                        + pkgName
                        + ", status="
                        + status);
        String selection = "pkg_name= ?";
        String[] args = {pkgName};
        ContentValues values = new ContentValues();
        values.put("upgrade_status", status);
        // Only status 5 also resets downloaded_size to 0. Any other status leaves the stored size
        // as it is.
        if (status == 5) {
            values.put("downloaded_size", 0);
        }
        context.getContentResolver().update(UpdateInfo.contentUri, values, selection, args);
    }

    /** 设置正在升级中 */
    public static void updateStatusUpdating(
            Context context, String pkgName, boolean isUpdating) {
        String selection = "pkg_name= ?";
        String[] args = {pkgName};
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0. resetAllStatusUpdating later clears any remaining 1 values
        // in bulk.
        values.put("status_updating", isUpdating ? 1 : 0);
        context.getContentResolver().update(UpdateInfo.contentUri, values, selection, args);
        Logger.logInfoC(
                TAG, "updateStatusUpdating pkg=" + pkgName + ", updating=" + isUpdating);
    }

    /** 标记补丁完成，记录文件名并将升级状态置为 7 */
    public static boolean setPatchFinished(
            Context context, String pkgName, String fileName) {
        String selection = "pkg_name= ?";
        ContentValues values = new ContentValues();
        // patch_finished 1, the supplied file name and status 7 are written in one update.
        // getAppUpdateInfo then reports 32 for the package unless its stale-download check
        // overrides it, and module rows appear in getModuleUpdateList. The method returns true
        // when at least one row changed.
        values.put("patch_finished", 1);
        values.put("file_name", fileName);
        values.put("upgrade_status", 7);
        int ret =
                context.getContentResolver()
                        .update(
                                UpdateInfo.contentUri,
                                values,
                                selection,
                                new String[] {String.valueOf(pkgName)});
        return ret != 0;
    }

    /** 更新 DataRes 升级结果 */
    public static void updateDataResUpgradeResult(DataResService dataResService, ConfigInfo info) {
        // A null or empty business code cannot select a row, so the method logs an error and
        // writes nothing.
        if (TextUtils.isEmpty(info.businessCode)) {
            Logger.logErrorC(
                    TAG, "updateDataResUpgradeResult can't find item");
            return;
        }

        String selection = "business_code= ?";
        String[] selectionArgs = {info.businessCode};

        ContentValues values = new ContentValues();
        // Writes only the four result fields from info. Download fields and versions keep their
        // stored values.
        values.put("upgrade_status", info.upgradeStatus);
        values.put("upgrade_result", info.upgradeResult);
        values.put("error_type", info.errorType);
        values.put("error_key", info.errorKey);

        dataResService
                .getContentResolver()
                .update(
                        DataresInfo.contentUri,
                        values,
                        selection,
                        selectionArgs);
    }

    /** 更新 DataRes 下载状态 */
    public static void updateDataResDownloadStatus(Context context, ConfigInfo info) {
        if (TextUtils.isEmpty(info.businessCode)) {
            Logger.logErrorC(
                    TAG,
                    "updateDataResDownloadStatus can't find item");
            return;
        }

        String selection = "business_code= ?";
        String[] selectionArgs = {info.businessCode};

        ContentValues values = new ContentValues();
        // The error fields are written on both branches, so the row always reflects info's latest
        // errorType and errorKey.
        values.put("error_type", info.errorType);
        values.put("error_key", info.errorKey);

        // errorType -1 resets the download: status 5, download_id -1, size 0 and an empty
        // download_file, ignoring info's own status and download fields. Any other errorType
        // copies info's status, file and size instead, and leaves download_id as stored.
        if (info.errorType == -1) {
            values.put("upgrade_status", 5);
            values.put("download_id", -1);
            values.put("download_size", 0);
            values.put("download_file", "");
        } else {
            values.put("upgrade_status", info.upgradeStatus);
            values.put("download_file", info.downloadFile);
            values.put("download_size", info.downloadSize);
        }

        context.getContentResolver()
                .update(
                        DataresInfo.contentUri,
                        values,
                        selection,
                        selectionArgs);
    }
}
