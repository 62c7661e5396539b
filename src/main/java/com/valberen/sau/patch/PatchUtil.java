/*
 * Static helpers for the patch flow: choosing the base APK, naming the output file, running the
 * bsdiff merge, and checking repacked zips through the native ApplyPatch. PatchRunnable calls
 * getToBePatchApkFilePath, createNewApkFileName and doPatch2 in that order.
 * getToBePatchApkFilePath first asks the update content provider and falls back to PackageManager.
 * The zip helpers stream entries into files through outputStreamToStream, and no method keeps
 * state between calls.
 */
package com.valberen.sau.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.crypto.util.SauUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;

import app.update.db.DbHelper;
import app.update.db.UpdateInfo;

public class PatchUtil {

    public static final String TAG = "PatchUtil";
    /**
     * Chunk size in bytes used by outputStreamToStream.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    public static final String TARGET_ZIP_SUFFIX = "_repack.zip";
    public static final String ENCRYPT_FILENAME = "repack.encode";

    public static final int ZIP_PATCH_STATE_PROCESSING = 1;
    public static final int ZIP_PATCH_STATE_SUCCESS = 2;
    public static final int ZIP_PATCH_STATE_FAILED = 3;

    public static String getToBePatchApkFilePath(Context c, String packageName) {
        String fullOldFileDir = getPatchedOldFileDir(c, packageName);
        // An empty recorded path is treated like no record, so the installed package's code path
        // is used instead.
        if (fullOldFileDir != null && !fullOldFileDir.isEmpty()) {
            Logger.logInfoC(TAG, "has an already patched apk file" + fullOldFileDir);
            return fullOldFileDir;
        } else {
            String apkPath = getInstalledPkgCodePath(c, packageName);
            Logger.logInfoC(TAG, "has no already patched apk file, return installed apk path: " + apkPath);
            return apkPath;
        }
    }

    /**
     * returns the recorded already patched file of the package, or null if there is none
     */
    private static String getPatchedOldFileDir(Context c, String packageName) {
        String fullOldFileDir = null;
        Cursor cursor = null;
        try {
            // Only the first matching pkg_name row is read. If the query throws, the exception
            // propagates, but the finally block still closes any cursor that was opened.
            cursor = c.getContentResolver().query(UpdateInfo.contentUri, DbHelper.OLD_FILE_DIR_COLUMNS,
                    "pkg_name=?", new String[] { packageName }, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Index 2 of DbHelper.OLD_FILE_DIR_COLUMNS must stay the path column, or another
                // field is returned as the file path.
                fullOldFileDir = cursor.getString(2);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fullOldFileDir;
    }

    public static String getInstalledPkgCodePath(Context c, String packageName) {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // A missing package is logged and yields null instead of throwing.
            ai = pm.getApplicationInfo(packageName, 1073741952);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorC(TAG, "" + e);
        }
        return ai != null ? ai.getBaseCodePath() : null;
    }

    /**
     * Every info starts as STATUS_PATCH_UNDO with originApkFileName and newApkFileName left null;
     * PatchRunnable sets them just before merging.
     */
    public static PatchInfo createPatchInfo(String pkgName, int moduleType, int type, String patchfilePath, String md5All,int startType) {
        PatchInfo info = new PatchInfo();
        info.packageName = pkgName;
        info.moduleType = moduleType;
        info.type = type;
        info.patchFileName = patchfilePath;
        info.status = PatchInfo.STATUS_PATCH_UNDO;
        info.md5All = md5All;
        info.startType = startType;
        return info;
    }

    public static String createNewApkFileName(Context c, String pkgName, int moduleType) {
        File patchDir = CommonUtil.getPatchDir(c, pkgName, true);
        long currTime = System.currentTimeMillis();
        String suffix;
        switch (moduleType) {
            case 0:
                suffix = ".apk";
                break;
            case 1:
                suffix = ".apex";
                break;
            default:
                suffix = "";
                break;
        }
        // Example: pkgName com.x, moduleType 0 and currTime 1000 give <patchDir>/com.x-1000.apk.
        String name = pkgName + "-" + String.valueOf(currTime) + suffix;
        String newApkPath = patchDir.getAbsolutePath() + File.separator + name;
        // On a clash the time is raised by one millisecond once, giving com.x-1001.apk, and that
        // new name is not checked again.
        if (new File(newApkPath).exists()) {// impossible but who knows
            Logger.logInfoC(TAG, "still duplicated?!!!!!");
            name = pkgName + "-" + String.valueOf(currTime + 1) + suffix;
            newApkPath = patchDir.getAbsolutePath() + File.separator + name;
        }
        return newApkPath;
    }

    /**
     * Copies until end of stream and neither flushes nor closes either stream; that stays with the
     * caller. Returns false for a null stream or on any exception, possibly after part of the data
     * was already written.
     */
    public static boolean outputStreamToStream(InputStream input,
                                               OutputStream output) {
        if (input == null || output == null) {
            return false;
        }
        try {
            byte data[] = new byte[DEFAULT_BUFFER_SIZE];

            int count = 0;
            while ((count = input.read(data, 0, DEFAULT_BUFFER_SIZE)) != -1) {
                output.write(data, 0, count);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * this func is time-consuming, remember to call in a thread
     */
    public static void doPatch2(String patch, String oldFile, String targetFile) {
        // If any path is null nothing runs and nothing is logged; callers detect failure by the
        // missing output file.
        if (patch != null && oldFile != null && targetFile != null) {
            try {
                // SauUtils takes the old file, then the output, then the patch, an order different
                // from this method's parameters.
                SauUtils.applyBsdiffPatch(oldFile, targetFile, patch);
            } catch (IOException e) {
                Logger.logErrorC(TAG, "patch apk error");
            }
        }
    }

    public static boolean verifyRepackedPackage(String zipFile) {
        File zip = new File(zipFile);
        if( !zip.exists()) {
            Logger.logInfoC(TAG, "zip verifyRepackedPackage zipPath " + zipFile + " or the encrypt file does not exist");
            return false;
        }
        // Example: /data/x/a.zip gives a.zip, so the file checked is a.ziprepack.encode, resolved
        // against the process working directory.
        String zipfileName = zipFile.substring(zipFile.lastIndexOf('/') + 1);
        File encryptFile = new File(zipfileName + ENCRYPT_FILENAME);
        // When that file exists, false is returned without the native check.
        if( encryptFile.exists()) {
            Logger.logInfoC(TAG, "zip verifyRepackedPackage zipPath " + zipFile + " or the encrypt file does not exist");
            return false;
        }
        ApplyPatch applyPatch = new ApplyPatch();
        // Only a native result of 0 counts as verified.
        if (applyPatch.verifyRepackedPackage(zipFile) == 0 ) {
            Logger.logInfoC(TAG, "zip verifyRepackedPackage " + zipFile + " successed. ");
            return true;
        }
        Logger.logInfoC(TAG, "zip verifyRepackedPackage " + zipFile + " failed. ");
        return false;
    }

    /**
     * Extracts the zip entry entryName into destFile; false when the entry is missing or on any
     * error.
     */
    public static boolean getZipRelativeToFile(String destFile, String entryName, String zipPath) {
        // try-with-resources closes the zip and both streams on every path, including when the
        // copy returns false.
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                Logger.logErrorC(TAG, "no entry " + entryName + " in " + zipPath);
                return false;
            }
            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = new FileOutputStream(destFile)) {
                // destFile is created or truncated before copying, so a failed copy can leave a
                // partial file.
                return outputStreamToStream(in, out);
            }
        } catch (Exception e) {
            Logger.logErrorC(TAG, "extract " + entryName + " failed: " + e);
            return false;
        }
    }

    /**
     * Appends line and a newline to file.
     */
    public static boolean appendLineToFile(String line, String file) {
        // The true flag opens the file for appending and creates it if absent; text uses the
        // platform default charset.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write("\n");
            return true;
        } catch (IOException e) {
            Logger.logErrorC(TAG, "append to " + file + " failed: " + e);
            return false;
        }
    }
}
