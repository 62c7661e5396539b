/*
 * Connects the zip_info provider to the setup code: querySetupInfo copies one finished download's
 * columns into a SetupInfo, and extractZip unpacks the data zip and reports whether the target
 * directory ends up non-empty. Neither method throws; failures are logged and show up as null
 * fields or false.
 */
package app.setup;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.update.db.ZipInfo;

/**
 * Reads what SetupHandler needs about the downloaded zip from zip_info, and unpacks the data zip.
 */
public final class ZipQueryInfo {
    private static final String TAG = "ZipQueryInfo";

    /**
     * The first zip_info row with download_finished=1. Without such a row every field stays
     * unset, and a null zipName tells the caller the query failed.
     */
    public static SetupInfo querySetupInfo(Context context) {
        SetupInfo info = new SetupInfo();
        Cursor cursor = null;
        try {
            // Only rows whose download_finished is "1" match; no sort order is given, so with
            // several matching rows the provider decides which comes first.
            cursor = context.getContentResolver().query(ZipInfo.contentUri, null, "download_finished=?", new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when a column is missing; the catch then keeps the
                // fields already copied and leaves the rest unset.
                info.zipName = cursor.getString(cursor.getColumnIndexOrThrow("zip_Name"));
                info.newVer = cursor.getString(cursor.getColumnIndexOrThrow("new_version_zip"));
                info.fromVer = cursor.getString(cursor.getColumnIndexOrThrow("from_version_zip"));
                info.zipSystemName = cursor.getString(cursor.getColumnIndexOrThrow("zip_system_Name"));
                info.zipPatchPath = cursor.getString(cursor.getColumnIndexOrThrow("patch_finished_path"));
                info.zipDataName = cursor.getString(cursor.getColumnIndexOrThrow("zip_data_Name"));
                info.zipDataMd5 = cursor.getString(cursor.getColumnIndexOrThrow("md5_data"));
                info.zipDataSize = cursor.getInt(cursor.getColumnIndexOrThrow("size_data"));
                info.updateType = cursor.getInt(cursor.getColumnIndexOrThrow("update_type"));
                info.patchFinished = cursor.getInt(cursor.getColumnIndexOrThrow("patch_finished"));
                info.updateTime = cursor.getInt(cursor.getColumnIndexOrThrow("update_time"));
                info.newDataVer = cursor.getString(cursor.getColumnIndexOrThrow("new_version_data"));
            }
        } catch (Exception e) {
            // Catches everything, including a missing provider or column, so the caller always
            // gets a SetupInfo back.
            Logger.logErrorC(TAG, "query zip info failed: " + e);
        } finally {
            // Closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.logInfoZ(TAG, "zip setup info: " + info);
        return info;
    }

    /**
     * Unpacks zipPath into dir; false when the zip is missing or nothing was extracted.
     */
    public static boolean extractZip(String zipPath, String dir) {
        // A null path, a missing file or a directory all return false before unzip is tried.
        if (zipPath == null || !new File(zipPath).isFile()) {
            Logger.logErrorC(TAG, "zip to extract not found: " + zipPath);
            return false;
        }
        CommonUtil.unzip(zipPath, dir);
        // list returns null when dir does not exist or is not a directory, which gives false; any
        // entry counts, including ones that were in dir before the unpack.
        String[] extracted = new File(dir).list();
        return extracted != null && extracted.length > 0;
    }
}
