/*
 * Runs one update check, either for every package in the XML update list (empty pkgName) or for
 * the single named package, and reports the outcome to the handler as message 1004. For the full
 * list, run() first reconciles the "has_update" preferences, rows behind UpdateInfo.contentUri and
 * download directories, then builds the list of packages worth querying. requestUpdateInfo sends
 * one query for that list under SAUApplication.lock and maps the HTTP status to a small result
 * code. parseUpdateInfo decrypts the JSON body into DataResInfo entries and passes each one to
 * saveUpdateInfo, which inserts or updates that package's row. State carried between checks lives
 * in several SharedPreferences files ("has_update", "new_ver", "cur_ver", "force_update_pkg",
 * "pkgs_download_id") and in that provider.
 */
package app.update.patch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.SAUApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.apex.ApexUtils;
import app.sau.binder.SauMessageHandler;
import app.opex.common.CommonUtil;
import app.opex.common.SauConfigKeys;
import app.opex.common.Logger;
import app.opex.common.ResultCodes;
import app.opex.common.SauFileUtil;
import app.opex.common.Tracker;
import crypto.CryptoUtil;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;
import app.datares.DownloadTask;
import app.crypto.util.SauUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if there are new versions available for the app named by pkgName.
 *
 * If pkgName is empty, it checks all apps in the update file list.
 *
 * This is done by sending a query to the update server.
 */
public final class UpdateAllAppRunnable implements Runnable {
    private static final String TAG = "UpdateAllAppRunnable";

    /**
     * Status values that mark a package as mid-upgrade: the single-package path skips the query
     * for them, and the full-list path skips them only while their download directory still holds
     * files. The int from getUpgradeStatus is autoboxed to Integer, so contains() matches these
     * boxed values by equality.
     */
    public static final List upgradeStatuses = Arrays.asList(new Integer[]{1, 2, 6, 9});

    /**
     * Empty or null selects the full-list path in run(); otherwise only this package is checked
     * and its name travels back in Message.obj.
     */
    public final String pkgName;
    public final Context context;
    public final SauMessageHandler handler;
    /**
     * Passed unchanged, together with extra, to RequestBuilder.buildAppUpdateQuery; this class
     * never reads either value itself.
     */
    public final int mode;
    public final String extra;


    public UpdateAllAppRunnable(Context context, SauMessageHandler handler, String pkgName, int mode, String extra) {
        this.context = context;
        this.handler = handler;
        this.pkgName = pkgName;
        this.mode = mode;
        this.extra = extra;
    }

    @Override
    public final void run() {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen
        // may turn off.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(1, "sau:sau_update_all");
        // The 10 s timeout lets the lock expire by itself if the check runs longer, which is why
        // the release at the end first tests isHeld().
        wakeLock.acquire(10000);
        Tracker.track("sau_app_update_all", 10 * 60 * 1000);
        if(TextUtils.isEmpty(pkgName)) {
            // query all apps
            long start = System.currentTimeMillis();
            String[] fullColumns = DbHelper.PKG_COLUMNS_FULL;
            SharedPreferences hasUpdatePreference = context.getSharedPreferences("has_update", Context.MODE_PRIVATE);
            List updateList = SauFileUtil.getInstance().readXmlList("update_file_list.xml");
            if (updateList != null) {
                // Reconciles the "has_update" flag with the database for each listed package: a
                // true flag with no downloaded file is reset to false, and a false or missing flag
                // causes any row for that package to be deleted. Example: flag true and
                // hasDownloadedFile false gives flag false and the row is kept; flag false gives
                // the row deleted and the flag untouched.
                for (int i = 0; i < updateList.size(); i++) {
                    String pkg = (String) updateList.get(i);
                    if (hasUpdatePreference.getBoolean(pkg, false)) {
                        if (!DbHelper.hasDownloadedFile(context, pkg)) {
                            Logger.logInfoC("DbHelper", pkg + " exists in sharedPF but not exists in database, set sharedPF false.");
                            SharedPreferences.Editor editor = hasUpdatePreference.edit();
                            editor.putBoolean(pkg, false);
                            editor.commit();
                        }
                    } else if (DbHelper.deletePkgUpdateInfo(context, pkg) > 0) {
                        Logger.logInfoC("DbHelper", pkg + " not exists in sharedPF, delete item in database.");
                    }
                }
            }

            // remove wrong or transient items
            ContentResolver contentResolver = context.getContentResolver();
            // Rows whose upgrade_status is -1, 4, 5, 9, 10 or 11 are collected and deleted below.
            // Status 9 is also in upgradeStatuses, so such rows are already gone by the time the
            // per-package status check further down reads the status.
            ArrayList<String> wrongPkgs = new ArrayList<>();
            // Column 1 of PKG_FILE_VERSION_COLUMNS is read as the package name and column 2 as the file
            // path.
            Cursor cursor = contentResolver.query(UpdateInfo.contentUri, DbHelper.PKG_FILE_VERSION_COLUMNS,
                    "(upgrade_status=-1) or (upgrade_status=4) or(upgrade_status=5) or (upgrade_status=9) or (upgrade_status=10) or (upgrade_status=11)",
                    null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        wrongPkgs.add(cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (!wrongPkgs.isEmpty()) {
                for (int i = 0; i < wrongPkgs.size(); i++) {
                    String pkg = wrongPkgs.get(i);
                    Logger.logInfoC("DbHelper", "remove wrong or transient item in database: " + pkg);
                    DbHelper.deletePkgUpdateInfo(context, pkg);
                }
            }

            // remove patched but not installed items whose file is lost
            ArrayList<String> patchedPkgs = new ArrayList<>();
            // Kept parallel to patchedPkgs: index i in one list belongs to the same row as index i
            // in the other, which the deletion loop below depends on.
            ArrayList<String> patchedFiles = new ArrayList<>();
            Cursor patchedCursor = contentResolver.query(UpdateInfo.contentUri, DbHelper.PKG_FILE_VERSION_COLUMNS,
                    "download_finished=1 and patch_finished=1 and install_finished=0", null, null);
            if (patchedCursor != null) {
                try {
                    while (patchedCursor.moveToNext()) {
                        patchedPkgs.add(patchedCursor.getString(1));
                        patchedFiles.add(patchedCursor.getString(2));
                    }
                } finally {
                    patchedCursor.close();
                }
            }
            // A row that is downloaded and patched but not installed is deleted when its file path
            // no longer exists on disk, so it is queried again instead of being installed from a
            // missing file.
            for (int i = 0; i < patchedFiles.size(); i++) {
                String filePath = patchedFiles.get(i);
                if (!new File(filePath).exists()) {
                    Logger.logErrorC("DbHelper", "file lost: " + filePath + "  remove this item in db");
                    DbHelper.deletePkgUpdateInfo(context, patchedPkgs.get(i));
                }
            }
            // Download directories are removed for every listed package that has no downloaded
            // file left, including packages whose rows were just deleted above.
            if (updateList != null) {
                for (int i = 0; i < updateList.size(); i++) {
                    String pkg = (String) updateList.get(i);
                    if (!DbHelper.hasDownloadedFile(context, pkg)) {
                        DbHelper.deleteDownloadDirs(context, pkg);
                    }
                }
            }
            long end = System.currentTimeMillis();

            Logger.logInfoA(TAG,"updateDatabaseFileState cost " + (end - start) + "ms");

            // The list is read again after the cleanup; if it is null or empty, no query is sent
            // and the handler receives no message at all on this path.
            List appsData = SauFileUtil.getInstance().readXmlList("update_file_list.xml");
            List<String> appList = new ArrayList<>();
            if ((appsData == null) || (appsData.isEmpty())) {
                Logger.logInfoA(TAG,"system app update list is null, please check");
            } else {

                start = System.currentTimeMillis();
                int pkgSize = appsData.size();
                // Builds appList from the listed packages, skipping empty names, packages reported
                // as removed (their files and row are deleted) and packages still mid-upgrade
                // whose download directory holds files.
                for (int i = 0; i < pkgSize; i++) {
                    String pkg = (String) appsData.get(i);
                    if (TextUtils.isEmpty(pkg)) {
                        continue;
                    }

                    boolean removed = SauUtils.isPackageRemoved(context, pkg);
                    if (removed) {
                        Logger.logInfoA(TAG, pkg + " used to be uninstalled, do not update!");
                        DbHelper.deleteDownloadFiles(this.context, pkg);
                        DbHelper.deletePkgUpdateInfo(this.context, pkg);
                        continue;
                    }

                    int upgradeStatus = DbHelper.getUpgradeStatus(context, pkg);
                    Logger.logInfoA(TAG, "getUpgradeStatusForPkg pkg=" + pkg + ", status=" + upgradeStatus);
                    // For a mid-upgrade status, the download directory decides: with
                    // displayInDownloadDir it is <public Downloads>/update/downloads/<pkg>,
                    // otherwise <getSauDir>/downloads/<pkg>. Example: pkg "a.b" with status 2 and
                    // a non-empty directory is skipped; with an empty or missing directory its row
                    // is deleted and it is queried anew.
                    if (upgradeStatuses.contains(upgradeStatus)) {
                        File dir;
                        String dirPath;
                        if (SauConfigKeys.displayInDownloadDir) {
                            final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            dirPath = downloadDir.getAbsolutePath() + "/update";
                        } else {
                            dirPath = CommonUtil.getSauDir(context);
                        }
                        dir = new File(dirPath + File.separator + "downloads" + File.separator + pkg);
                        if (dir.exists()) {
                            Logger.logInfoA(TAG, dir.getAbsolutePath() + "  is exit");
                            if (dir.list() != null && dir.list().length > 0) {
                                Logger.logInfoA(TAG, "skip query upgrading pkg=" + pkg + ", status=" + upgradeStatus);
                                continue;
                            }
                            DbHelper.deletePkgUpdateInfo(this.context, pkg);
                            Logger.logInfoA(TAG, "dir " + dir.getName() + " has not apk file. update " + pkg);
                        } else {
                            DbHelper.deletePkgUpdateInfo(this.context, pkg);
                            Logger.logInfoA(TAG, "dir " + dir.getName() + " is not exists. update " + pkg);
                        }
                    }
                    appList.add(pkg);
                }
                // An empty appList returns 0 without a network call, so the handler gets arg1 1.
                int responseStatus = requestUpdateInfo((ArrayList) appList);
                // Only result 2 (a 200 response that produced at least one saved entry) counts as
                // success (arg1 0); every other result, including server errors, becomes 1.
                int code = responseStatus == 2 ? 0 : 1;

                if (responseStatus == 2) {
                    Logger.logInfoA(TAG,"appList has update info!!");
                }

                // set default app download delay time
                if (DbHelper.hasPendingDownload(1, context)) {
                    // check delay time
                    SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(context);
                    // The stored "app_download_delay_time" is the earliest time an app download
                    // may start. getLong throws ClassCastException when the key holds another
                    // type, so the catch removes the key and falls back to 0.
                    long appCanDownloadTime = 0;
                    try {
                        appCanDownloadTime = pf.getLong("app_download_delay_time", 0L);
                    } catch (Exception e) {
                        SharedPreferences.Editor removeEditor = pf.edit();
                        removeEditor.remove("app_download_delay_time");
                        removeEditor.commit();
                        appCanDownloadTime = 0L;
                        Logger.logErrorC("SharedPrefManager", e.getMessage());
                    }
                    String sysVer = CommonUtil.fileSeparator;
                    long currentTime = System.currentTimeMillis();
                    // Once the stored time has passed, a new one is drawn uniformly from [now, now
                    // + hours). Example: with the default of 8 hours, Math.random() * 28,800,000
                    // ms is added, so a draw of 0.5 lands 4 hours ahead. An unexpired time is left
                    // as is.
                    if (currentTime > appCanDownloadTime) {
                        int customizedDelayTime = pf.getInt("limit_app_download_delay_time", 8);
                        appCanDownloadTime = (long) (Math.random() * (customizedDelayTime * 3600000L))
                                + currentTime;
                        Logger.logA(TAG,"appCanDownloadTime=" + appCanDownloadTime + ", currentTime=" + currentTime);
                        SharedPreferences.Editor delayEditor = pf.edit();
                        delayEditor.putLong("app_download_delay_time", appCanDownloadTime);
                        delayEditor.commit();
                    }
                }

                end = System.currentTimeMillis();
                Logger.logInfoA(TAG,"[Per] [check update all] cost " + (end - start) + "ms");

                // notify the handler that the query has finished
                Message message = this.handler.obtainMessage(1004);
                // Unlike the single-package path, obj stays unset here because the result covers
                // the whole list.
                message.arg1 = code;
                this.handler.sendMessage(message);

            }
        } else {
            // A removed package has its files and row deleted, and nothing is queried or sent to
            // the handler for it.
            boolean removed = SauUtils.isPackageRemoved(context, pkgName);
            if (removed) {
                Logger.logInfoA(TAG, pkgName + " used to be uninstalled, do not update!");
                DbHelper.deleteDownloadFiles(context, pkgName);
                DbHelper.deletePkgUpdateInfo(context, pkgName);
            }

            boolean updateFlag = true;

            if (removed) {
                updateFlag = false;
            } else {
                // Here a mid-upgrade status always suppresses the query and the message; the
                // download directory is not checked the way the full-list path checks it.
                int upgradeStatus = DbHelper.getUpgradeStatus(context, pkgName);
                Logger.logInfoA(TAG, "getUpgradeStatusForPkg pkg=" + pkgName + ", status=" + upgradeStatus);
                if (upgradeStatuses.contains(upgradeStatus)) {
                    Logger.logInfoA(TAG, "skip query upgrading pkg=" + pkgName + ", status=" + upgradeStatus);
                    updateFlag = false;
                }
            }

            if (updateFlag) {
                ArrayList<String> pkglist = new ArrayList();
                pkglist.add(pkgName);
                // Success and failure both send message 1004 with the package name in obj; arg1 is
                // 0 only for result 2.
                if (requestUpdateInfo(pkglist) == 2) {
                    Logger.logInfoA(TAG, pkgName + " has update info!!");
                    Message message = this.handler.obtainMessage(1004);
                    message.arg1 = 0;
                    message.obj = pkgName;
                    this.handler.sendMessage(message);
                } else {
                    Logger.logInfoA(TAG,pkgName + " has no update info!!");
                    Message message = this.handler.obtainMessage(1004);
                    message.arg1 = 1;
                    message.obj = pkgName;
                    this.handler.sendMessage(message);
                }
            }
        }
        // The 200 ms pause runs on both paths before the wake lock is released; an interruption
        // only prints the stack trace and the release still follows.
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Returns 0 for an empty list or an unlisted HTTP status, 1 when no response arrives, 2 when a
     * 200 body yields saved entries, 5 when a 200 body yields none, 3 for 204, 304, 403 and 404,
     * and 4 for 500 to 504. Example: a 302 reply leaves result at 0. Holding SAUApplication.lock
     * for the whole call serializes these queries with any other code that locks the same object.
     */
    public final int requestUpdateInfo(ArrayList<String> pkgList) {
        synchronized (SAUApplication.lock) {
            if (pkgList.isEmpty()) {
                Logger.logC(TAG,"query update appList is null ,return directly");
                return 0;
            }

            Response response = CommonUtil.executeRequest(RequestBuilder.buildAppUpdateQuery(context, pkgList, mode, extra));
            if (response == null) {
                Logger.logInfoA(TAG,"UpdateAllAppRunnabledHttpResponse response is null");
                CommonUtil.closeResponse(response);
                return 1;
            }
            Logger.logInfoA(TAG,"UpdateHttpTask response state is " + response.code());
            int result = 0;

            switch (response.code()) {
                case 200:
                    // parseUpdateInfo reads the body and also writes the rows, so the 2-or-5
                    // result reflects whether anything was handed to saveUpdateInfo.
                    result = parseUpdateInfo(response, pkgList) ? 2 : 5;
                    break;
                case 204:
                case 304:
                case 403:
                case 404:
                    result = 3;
                    break;
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                    result = 4;
                    break;
            }

            // Closed only after parsing because parseUpdateInfo consumes the body through the same
            // response.
            CommonUtil.closeResponse(response);
            return result;
        }
    }


    /**
     * Returns true when at least one package entry survives parsing and is passed to
     * saveUpdateInfo, even if saveUpdateInfo later returns early for it. A JSONException inside
     * one package's block skips only that package, while a failure reading the body or parsing or
     * decrypting the top-level JSON discards every entry and returns false.
     */
    public final boolean parseUpdateInfo(Response response, ArrayList<String> pkgList) {
        ResponseBody body = response.body();
        ArrayList<DataResInfo> entireResponseList = new ArrayList();
        try {
            // OkHttp's ResponseBody.string() reads the whole body into memory and can be called
            // only once per response.
            String bodyContent = body.string();
            JSONObject json = new JSONObject(bodyContent);
            // The decrypted object is keyed by package name, and each requested name is looked up
            // in it below.
            json = CryptoUtil.decrypt(json);
            for (int count = 0; count < pkgList.size(); count++) {
                try {
                    // These defaults never reach a DataResInfo by themselves: skipped packages
                    // continue before any field is set, and kept packages overwrite every one of
                    // them with parsed values.
                    String pkgName = "";
                    int type = -1;
                    int moduleType = 0;
                    int newVerCode = -1;
                    String newVerName = "";
                    String md5 = "";
                    String md5All = "";
                    int size = -1;
                    int sizeAll = -1;
                    String url = "";
                    int forceInstall = -1;
                    int canUseOld = 1;
                    int forceDownload = 0;
                    int sauType = 0;
                    String intro = "";
                    String name = "";
                    int iconExists = 0;
                    int isDisplayCancel = -1;
                    int resultCode = -1;
                    String downloadPath = "";
                    String dialogTitle = "";
                    String dialogContent = "";
                    String depends = "";
                    String manualUrl = "";
                    DataResInfo data = new DataResInfo();
                    String pkg = pkgList.get(count);

                    JSONObject tempData = json.optJSONObject(pkg);
                    Logger.logInfoC("ResponseParser", pkg + " updateinfo is " + tempData);
                    if (tempData == null) {
                        continue;
                    }

                    // optInt yields 0 when the key is missing, so an entry without resultCode is
                    // skipped the same way as one with resultCode 0.
                    resultCode = tempData.optInt("resultCode");
                    if (resultCode == 0) {
                        continue;
                    }
                    pkgName = pkg;
                    // Fields read with getInt or getString are required: a missing one throws
                    // JSONException and drops this package only. Fields read with opt* fall back
                    // to 0, -1 or an empty string.
                    type = tempData.getInt("type");
                    moduleType = tempData.optInt("moduleType", 0);
                    newVerCode = tempData.getInt("newVerCode");
                    newVerName = tempData.getString("newVerName");
                    md5 = tempData.getString("md5");
                    md5All = tempData.getString("md5All");
                    size = tempData.getInt("size");
                    sizeAll = tempData.getInt("sizeAll");
                    url = tempData.getString("url");
                    forceInstall = tempData.getInt("forceInstall");
                    canUseOld = tempData.getInt("canUseOld");
                    forceDownload = tempData.getInt("forceDownload");
                    sauType = tempData.getInt("sauType");
                    iconExists = tempData.getInt("iconExists");
                    name = tempData.getString("name");

                    // For apex module, moduleType is forced to 1
                    if (name.endsWith("apex")) {
                        moduleType = 1;
                    }


                    intro = tempData.getString("intro");
                    // Server HTML line breaks become CRLF. Example: "Fixes<br />Faster" is stored
                    // as "Fixes\r\nFaster", which is the text the update path later compares
                    // against the stored description.
                    intro = intro.replace("<br />", "\r\n");
                    // The cfgMd5 value is kept in the downloadPath field; saveUpdateInfo writes it
                    // to the cfg_md5 column and compares it with DbHelper.getCfgMd5.
                    downloadPath = tempData.optString("cfgMd5");
                    dialogTitle = tempData.optString("dialogTitle");
                    dialogContent = tempData.optString("dialogContent");
                    isDisplayCancel = tempData.optInt("isDisplayCancel", -1);
                    depends = tempData.optString("depends");
                    manualUrl = tempData.optString("manualUrl");
                    Logger.logC("ResponseParser", pkg + " depends = " + depends);
                    data.pkgName = pkgName;
                    data.type = type;
                    data.moduleType = moduleType;
                    data.newVerCode = newVerCode;
                    data.versionName = newVerName;
                    data.md5 = md5;
                    data.md5All = md5All;
                    data.size = size;
                    // sizeAll is carried in flags and written to all_size, canUseOld in sauVersion
                    // (0 marks a forced update in saveUpdateInfo), and the server's name in
                    // downloadFileName.
                    data.flags = sizeAll;
                    data.url = url;
                    data.forceInstall = forceInstall;
                    data.forceDownload = forceDownload;
                    data.sauVersion = canUseOld;
                    data.sauType = sauType;
                    data.iconExists = iconExists;
                    data.downloadFileName = name;
                    data.intro = intro;
                    data.downloadPath = downloadPath;
                    data.dialogTitle = dialogTitle;
                    data.dialogContent = dialogContent;
                    data.isDisplayCancel = isDisplayCancel;
                    data.depends = depends;
                    data.manualUrl = manualUrl;
                    if ((data.url == null) || (data.md5 == null) || (data.downloadFileName == null)) {
                        continue;
                    }
                    entireResponseList.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logC("ResponseParser", "parseUpdateInfoContent JSONException " + e.getMessage());
                }
            }
        } catch (IllegalStateException e) {
            Logger.logErrorC("ResponseParser", "parseUpdateInfoContent IllegalStateException " + e);
            entireResponseList = null;
        } catch (IOException e) {
            Logger.logErrorC("ResponseParser", "parseUpdateInfoContent IOException " + e);
            entireResponseList = null;
        } catch (JSONException e) {
            Logger.logErrorC("ResponseParser", "parseUpdateInfoContent JSONException " + e.getMessage());
            entireResponseList = null;
        }

        // Returning false here makes requestUpdateInfo report 5 for a 200 response with nothing
        // usable.
        if ((entireResponseList == null) || (entireResponseList.isEmpty())) {
            Logger.logA(TAG,"entireResponseList is null");

            return false;
        }
        DataResInfo data;
        for (int i = 0; i < entireResponseList.size(); i++) {
            data = entireResponseList.get(i);
            saveUpdateInfo(data, data.pkgName);
        }

        return true;
    }

    /**
     * Steps run in a fixed order: stop if the version is rejected or forbidden; record the new and
     * current versions; mark a forced update; drop a stale download whose state disagrees with the
     * row; adjust the iconExists bits; then insert a new row or rewrite the existing one; finally
     * report a check event when the version is new. Every later step reads preferences or rows
     * written by the earlier ones.
     */
    public final void saveUpdateInfo(DataResInfo data, String pkg) {
        String pkgKey;
        boolean bNewVersion;

        int oldTableVersion;
        ContentValues values;
        boolean oldFlag;

        boolean md5Different;
        boolean cfgMd5Different;
        boolean dbMay;
        boolean configChangeDifferent;
        Cursor cursor;
        String str;
        String selection;
        String dbPkgDescription;
        // Check if the user has rejected this version
        SharedPreferences confirmPreference = context.getSharedPreferences("app_pop_dialog_confirm_info",
                Context.MODE_PRIVATE);
        // Key format is "<pkg>_<newVerCode>", for example "com.x_120". A missing key yields 2, a
        // stored 0 stops here, and the stored value is used again below to decide forceDownload
        // and may_display.
        pkgKey = new StringBuilder().append(pkg).append("_").append(data.newVerCode).toString();
        int oldResult = 2;
        oldResult = confirmPreference.getInt(pkgKey, oldResult);
        if (oldResult == 0) {
            Logger.logA(TAG,"the version " + pkg + "_" + data.newVerCode + " has been rejected, won't update");
            return; // this apk should not be updated
        }
        // check if the version has been forbidden before install/update
        SharedPreferences badOldVer = context.getSharedPreferences("forbid_pkg_version",
                Context.MODE_PRIVATE);
        int badVer = 0;
        badVer = badOldVer.getInt(pkg, badVer);
        // A non-zero entry in "forbid_pkg_version" blocks only that exact version code. Example:
        // stored 120 stops new version 120 here, while new version 121 is only logged and
        // continues.
        if (badVer != 0) {
            if (badVer == data.newVerCode) {
                Logger.logA(TAG,pkg + " ver=" + badVer + " has been installed failed for enougth times, " +
                        "do not update any more.");
                return;
            } else {
                Logger.logA(TAG,pkg + " jump bad ver=" + badVer + ", begin update ver=" + data.newVerCode);
            }
        }
        // get old version info from sp file
        SharedPreferences preference = context.getSharedPreferences("new_ver", Context.MODE_PRIVATE);
        // bNewVersion is true when the server's code differs from the one stored from the last
        // check; the first check reads -1. The new code is stored immediately, so repeating the
        // check with the same version gives false, though the insert branch below forces it back
        // to true.
        int newVersion = preference.getInt(pkg, -1);
        bNewVersion = (data.newVerCode != newVersion);
        oldTableVersion = data.newVerCode;
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(pkg, oldTableVersion);
        editor.commit();

        // set current package in current sharedpreference
        SharedPreferences curverPreference = context.getSharedPreferences("cur_ver",
                Context.MODE_PRIVATE);
        // Stored so the check event at the end reports the same current version that was recorded
        // here.
        int curverCode= CommonUtil.getMaxVersion(context, pkg);
        SharedPreferences.Editor curverEditor = curverPreference.edit();
        curverEditor.putInt(pkg, curverCode);
        curverEditor.commit();

        SharedPreferences mForcePreference = context.getSharedPreferences("force_update_pkg",
                Context.MODE_PRIVATE);
        // A server canUseOld of 0 (carried in sauVersion) sets the "force_update_pkg" flag, which
        // later makes can_use_old 0 unless the package is on the must-can-use-old list. This
        // method only ever sets the flag to true.
        if ((0 == data.sauVersion)) {
            // mark the package as force update
            Logger.logInfoA(TAG,"force update, set SP_DOWNLOAD_FORCE_UPDATE_PKG_VER to true.  " + pkg);
            SharedPreferences.Editor localEditor = mForcePreference.edit();
            localEditor.putBoolean(pkg, true);
            localEditor.commit();
        }
        SharedPreferences hasUpdatePreference = context.getSharedPreferences("has_update",
                Context.MODE_PRIVATE);
        SharedPreferences preferenceDownloadId = context.getSharedPreferences(
                "pkgs_download_id", Context.MODE_PRIVATE);
        long prefDownloadId;
        // Same type-mismatch recovery as the download delay time: an unreadable entry is removed
        // and treated as -1, meaning no download task.
        try {
            prefDownloadId = preferenceDownloadId.getLong(pkg, -1L);
        } catch (Exception e) {
            SharedPreferences.Editor removeEditor = preferenceDownloadId.edit();
            removeEditor.remove(pkg);
            removeEditor.commit();
            prefDownloadId = -1L;
            Logger.logErrorC("SharedPrefManager", e.getMessage());
        }
        String whereIgnoreCase = "pkg_name='" + pkg + "'";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor1 = null;
        // When no row matches, moveToFirst returns false and getInt throws; the catch leaves
        // upgradeStatus at 0.
        int upgradeStatus = 0;
        try {
            cursor1 = contentResolver.query(UpdateInfo.contentUri, DbHelper.STATUS_COLUMNS, whereIgnoreCase, null, null);
            if (cursor1 != null) {
                cursor1.moveToFirst();
                upgradeStatus = cursor1.getInt(cursor1.getColumnIndexOrThrow("upgrade_status"));
            }
        } catch (Exception e) {
            Logger.logErrorC("DbHelper", "error exception e=" + e.getMessage());
        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }

        // With a stored download id, the download manager's status for that id must equal
        // ResultCodes.CODE_MAP's mapping of upgradeStatus, or -1 when the status is unmapped. A
        // missing download or any mismatch deletes the row and download directories and resets the
        // stored id to -1.
        boolean taskNoExist = prefDownloadId == -1L;
        if (!taskNoExist) {
            DownloadInfoData downloadInfo = DownloadManager.
                    getDownloadManagerInstance(context, context.getPackageName()).
                    getDownloadData(prefDownloadId);
            if (downloadInfo == null
                    || downloadInfo.mStatus != (Integer) ResultCodes.CODE_MAP.getOrDefault(upgradeStatus, -1)) {
                DbHelper.deletePkgUpdateInfo(context, pkg);
                DbHelper.deleteDownloadDirs(context, pkg);
                SharedPreferences.Editor idEditor = preferenceDownloadId.edit();
                idEditor.putLong(pkg, -1L);
                idEditor.commit();
            }
        }

        // The "has_update" flag, not a database lookup, selects between inserting a new row
        // (false) and updating the existing one (true).
        boolean mayDisplay = hasUpdatePreference.getBoolean(pkg, false);
        // Bit 0x10 is cleared for a package that reports a non-zero installed version code.
        // Example: iconExists 0x18 becomes 0x08, so the 0x10 handling below is skipped and only
        // the bit-8 log remains.
        if (CommonUtil.getInstalledVersionCode(context, pkg) != 0) {
            int checkFlag = ~0x10;
            data.iconExists = (data.iconExists & checkFlag);
        }
        if ((data.iconExists & 8) != 0) {
            Logger.logInfoA(TAG,pkg + " is download delay");
        } else {
            Logger.logInfoA(TAG,pkg + " is immediate");
        }

        boolean isMustCanUseOld = false;
        // With bit 0x10 set, forceInstall becomes 1. isMustCanUseOld stays true only when no
        // stored answer exists (oldResult 2); a stored 1 also forces the download, and any other
        // non-zero value clears isMustCanUseOld. The flag ends up in the may_display column.
        if ((data.iconExists & 0x10) != 0) {
            isMustCanUseOld = true;
            data.forceInstall = 1;
            if (2 != oldResult) {
                if (1 == oldResult) {
                    data.forceDownload = 1;
                }
                isMustCanUseOld = false;
            }
        }

        // The new row starts with zero downloaded size, every finished flag at 0 and
        // upgrade_status 0.
        if (!mayDisplay) {
            // add new record
            Logger.logInfoA(TAG,pkg + " has no record in database, insert.");
            values = new ContentValues();
            values.put("pkg_name", pkg);
            values.put("type", data.type);
            values.put("module_type", data.moduleType);
            values.put("new_version_code", data.newVerCode);
            values.put("new_version_name", data.versionName);
            values.put("description", data.intro);
            values.put("md5_patch", data.md5);
            values.put("md5_all", data.md5All);
            values.put("size", data.size);
            values.put("all_size", data.flags);
            values.put("url", data.url);
            values.put("manual_url", data.manualUrl);
            values.put("force_install", data.forceInstall);
            values.put("force_download", data.forceDownload);
            values.put("sau_type", data.sauType);
            values.put("icon_exists", data.iconExists);
            values.put("download_file_name", data.downloadFileName);
            values.put("downloaded_size", 0);
            values.put("download_finished", 0);
            values.put("patch_finished", 0);
            values.put("install_finished", 0);
            values.put("status_updating", 1);
            values.put("upgrade_status", 0);
            values.put("cfg_md5", data.downloadPath);
            oldFlag = mForcePreference.getBoolean(pkg, false);
            // can_use_old is 1 for packages on the must-can-use-old list
            // (CommonUtil.ignoredPackages when the XML list is missing or empty), otherwise 0 when
            // the force-update flag is set and 1 when it is not.
            List<String> mustCanUseOldList = SauFileUtil.getInstance().readXmlList("must_can_use_old_list.xml");
            if ((mustCanUseOldList == null) || (mustCanUseOldList.isEmpty())) {
                mustCanUseOldList = new ArrayList();
                mustCanUseOldList.addAll(CommonUtil.ignoredPackages);
            }
            if (mustCanUseOldList.contains(pkg)) {
                Logger.logA(TAG,pkg + " should not forbid using old version!");
                values.put("can_use_old", 1);
            } else if (oldFlag) {
                values.put("can_use_old", 0);
            } else {
                values.put("can_use_old", 1);
            }
            values.put("may_display", (isMustCanUseOld ? 1 : 0));
            values.put("dialog_title", data.dialogTitle);
            values.put("dialog_content", data.dialogContent);
            values.put("is_display_cancel", data.isDisplayCancel);
            values.put("depends", data.depends);
            Uri uri = UpdateInfo.contentUri;
            String pkgName = (String) values.get("pkg_name");
            // "has_update" is set to true before the insert, so the next check for this package
            // takes the update branch. An empty name skips both writes.
            if ((pkgName != null) && (!("").equals(pkgName))) {
                SharedPreferences preferenceHasUpdate = context.getSharedPreferences("has_update", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorHasUpdate = preferenceHasUpdate.edit();
                editorHasUpdate.putBoolean(pkgName, true);
                editorHasUpdate.commit();
                context.getContentResolver().insert(uri, values);
            }
            // Every insert counts as a new version, so a check event is reported even when
            // "new_ver" already held this code.
            bNewVersion = true;
        } else {
            // The existing row is compared with the server data in three ways: the download task's
            // md5 against md5All, the stored cfg md5 against cfgMd5, and the stored description
            // against intro. A null on the stored side counts as different.
            DownloadTask downloadTask = DbHelper.getPkgDownloadInfo(context, pkg, 0);
            String cfgMD5 = DbHelper.getCfgMd5(context, pkg);
            //update data
            String dbDescription = "";
            cursor = null;
            str = "pkg_name= ?";
            selection = pkg;
            String[] selectionArgs = new String[]{selection};
            ContentResolver cr = context.getContentResolver();
            Uri mTaskUri = UpdateInfo.contentUri;
            String[] projection = new String[]{"description"};
            try {
                cursor = cr.query(mTaskUri, projection, str, selectionArgs, null);
                if ((cursor != null) && (((cursor.moveToFirst())))) {
                    dbDescription = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dbPkgDescription = dbDescription;
            if ((downloadTask != null) && (downloadTask.md5 != null) && (downloadTask.md5.equalsIgnoreCase(data.md5All))) {
                md5Different = false;
            } else {
                md5Different = true;
            }
            if ((cfgMD5 != null) && (cfgMD5.equalsIgnoreCase(data.downloadPath))) {
                cfgMd5Different = false;
            } else {
                cfgMd5Different = true;
            }
            if ((dbPkgDescription != null) && (dbPkgDescription.equalsIgnoreCase(data.intro))) {
                dbMay = false;
            } else {
                dbMay = true;
            }
            // The configuration change is only considered when a download task exists,
            // upgradeStatus is 0 and no download id is stored; then a difference between the
            // task's appType and the new iconExists counts as a change.
            if ((downloadTask == null) || (upgradeStatus != 0) || (!taskNoExist)) {
                configChangeDifferent = false;
            } else {
                if ((downloadTask.appType != data.iconExists)) {
                    configChangeDifferent = true;
                } else {
                    configChangeDifferent = false;
                }
                if (configChangeDifferent) {
                    Logger.logC(TAG,"change update cfg.");
                }
            }

            values = new ContentValues();
            // A package, config or md5 change rewrites every field except description and resets
            // download progress and upgrade_status to 0, restarting the download. For module type
            // 1, an older staged install session for the package is abandoned first.
            if ((md5Different) || (cfgMd5Different) || (configChangeDifferent)) {
                Logger.logInfoA(TAG,pkg + " has record in database, update.");
                if (data.moduleType == 1) {
                    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                    ApexUtils.abandonOlderStagedSession(context, packageInstaller, pkg);
                }
                values.put("pkg_name", pkg);
                values.put("type", data.type);
                values.put("module_type", data.moduleType);
                values.put("new_version_code", data.newVerCode);
                values.put("new_version_name", data.versionName);
                values.put("md5_patch", data.md5);
                values.put("md5_all", data.md5All);
                values.put("size", data.size);
                values.put("all_size", data.flags);
                values.put("url", data.url);
                values.put("manual_url", data.manualUrl);
                values.put("force_install", data.forceInstall);
                values.put("force_download", data.forceDownload);
                values.put("sau_type", data.sauType);
                values.put("icon_exists", data.iconExists);
                values.put("download_file_name", data.downloadFileName);
                values.put("downloaded_size", 0);
                values.put("download_finished", 0);
                values.put("patch_finished", 0);
                values.put("install_finished", 0);
                values.put("status_updating", 1);
                values.put("upgrade_status", 0);
                values.put("cfg_md5", data.downloadPath);
                oldFlag = mForcePreference.getBoolean(pkg, false);
                List<String> mustCanUseOldList = SauFileUtil.getInstance().readXmlList("must_can_use_old_list.xml");
                if ((mustCanUseOldList == null) || (mustCanUseOldList.isEmpty())) {
                    mustCanUseOldList = new ArrayList<>();
                    mustCanUseOldList.addAll(CommonUtil.ignoredPackages);
                }
                if (mustCanUseOldList.contains(pkg)) {
                    Logger.logA(TAG,pkg + " should not forbid using old version!");
                    values.put("can_use_old", 1);
                } else if (oldFlag) {
                    values.put("can_use_old", 0);
                } else {
                    values.put("can_use_old", 1);
                }
                values.put("may_display", (isMustCanUseOld ? 1 : 0));
                values.put("dialog_title", data.dialogTitle);
                values.put("dialog_content", data.dialogContent);
                values.put("is_display_cancel", data.isDisplayCancel);
                values.put("depends", data.depends);
            }

            // The description is written separately, so a text-only change updates description
            // without resetting progress. Example: same md5All and cfgMd5 but new intro gives an
            // update containing just description.
            if ((dbMay)) {
                values.put("description", data.intro);
            }
            // Nothing is written when all four comparisons match, which leaves an in-progress
            // download untouched.
            if ((md5Different) || (cfgMd5Different) || (dbMay) || (configChangeDifferent)) {
                whereIgnoreCase = "pkg_name='" + pkg + "'";
                contentResolver = context.getContentResolver();
                contentResolver.update(UpdateInfo.contentUri, values, whereIgnoreCase, null);
            }
        }

        // report the check event for a new version
        if (bNewVersion) {
            Logger.logInfoA(TAG,"first check, upload check event. pkg=" + pkg + ", newVer=" + data.newVerCode);
            // Reports the "sau_app_check" event with the current version stored earlier in this
            // call (-1 if absent), the new version code and the server's type.
            int curVersion = curverPreference.getInt(pkg, -1);
            oldTableVersion = data.newVerCode;
            int dataType = data.type;
            HashMap<String, String> ap = new HashMap<>();
            ap.put("pkg", pkg);
            ap.put("cur_version", String.valueOf(curVersion));
            ap.put("new_version", String.valueOf(oldTableVersion));
            ap.put("type", String.valueOf(dataType));

            SauUtils.reportDcsEvent(context, "sau_app_check", ap);
        }
    }
}
