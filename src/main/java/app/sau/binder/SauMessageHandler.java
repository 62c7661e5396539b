/*
 * Dispatches the update service's work by message code on the looper it is built with: app update
 * checks and downloads, APK installs, patch application, data-resource downloads, and zip package
 * download, verification and setup. Many cases build a runnable, often handed this handler, and
 * run it on the service's executor, and the outcome comes back as a later message. A flow is
 * therefore a chain of codes, such as 1004 to 2001, or 5005 to 5006 or 5007. Installs run one at a
 * time through the service's busy flag, its items queue and its pendingInstall slot: 4001 starts
 * or queues an install, 4003 turns an install result into 4002 or 16001, and 4002 starts the next
 * queued install. Before dispatch, each message other than 15001 and 5019 may re-arm the kill-self
 * alarm.
 */
package app.sau.binder;

import app.apex.ApexUtils;
import app.config.SauStrategy;
import app.crypto.util.SauUtils;
import app.datares.DownloadRecord;
import app.datares.DownloadHelper;
import app.datares.DownloadRunnable;
import app.datares.DownloadTask;
import app.datares.MultiTaskRunnable;
import app.datares.SauBackgroundTask;
import app.datares.SauTaskRunnable;
import app.datares.SingleDataresDownloadRunnable;
import app.update.db.ZipInfo;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import app.setup.ApexUpgrader;
import app.update.db.UpdateInfo;
import app.update.db.DbHelper;
import app.update.patch.QueryTask;
import app.update.patch.UpdateAllAppRunnable;
import app.update.sau.AppUpdateInfo2;
import app.update.sau.SingleAppInstallRunnable;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.sau.R;
import com.valberen.sau.aidl.AppUpdateInfo;
import com.valberen.sau.datares.DataResService;
import com.valberen.sau.patch.PatchInfo;
import com.valberen.sau.patch.PatchRunnable;
import com.valberen.sau.patch.PatchUtil;
import com.valberen.sau.patch.ZipPatchInfo;
import com.valberen.sau.patch.ZipPatchRunnable;
import com.valberen.sau.service.SAUAppService;

import java.io.File;
import java.util.ArrayList;

/**
 * Routes each message code in handleMessage to the service, the database helper or a background
 * runnable. Two helpers are shared by more than one code: startDownload and resumeDataResDownload.
 * processPendingUpdates runs for 5019.
 */
public final class SauMessageHandler extends Handler {
    /**
     * Owning service. The cases read its context, executor, download manager and preference
     * stores, and the install cases change its busy flag, items list, pendingInstall and
     * retryLimit.
     */
    public final SAUAppService service;

    public final ArrayMap pendingRequests;

    /**
     * handleMessage runs on the thread of the looper passed here, so the service state it changes
     * is changed on that thread.
     */
    public SauMessageHandler(SAUAppService service, Looper looper) {
        super(looper);
        this.pendingRequests = new ArrayMap<>();
        this.service = service;
    }

    /**
     * Resumes a data-resource download for the code in msg.obj; it is used by 14304, and by 14302
     * once that case has found a stored id. The id comes from the database row for the code, not
     * from downloadIdStore, which holds package download ids. A non-String obj returns without
     * work.
     */
    public final void resumeDataResDownload(Message msg) {
        Object obj = msg.obj;
        if (!(obj instanceof String)) {
            return;
        }
        String dataresCode = (String) obj;
        long id = DbHelper.getDataResItem(this.service.context, dataresCode).downloadId;
        Logger.logC("SAUAppService", "will resume datares busCode=" + dataresCode + ", id=" + id);
        // Both -1 and 0 count as no stored download here, so a row with id 0 is never resumed; an
        // id such as 57 is passed to the download manager.
        if (id != -1 && id != 0) {
            this.service.downloadManager.resumeDownload(id);
        }
    }

    /**
     * Settles rows with module type 1 that were left at upgrade status 12. Then, only when the
     * has_sota_apex preference is true, it removes install files of module type 1 rows whose
     * package has a true flag in the default preferences, subject to a version test, and last
     * clears those preferences. In the first step each row's target version is compared with the
     * installed one and the result is reported. Failures are counted per package, so a package
     * keeps its files and is set to status 7 until its fourth failure.
     */
    public final void processPendingUpdates() {
        Context context = this.service.context;
        ArrayList<AppUpdateInfo2> arrayList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // The two arguments fill the placeholders in order, giving module_type = 1 and
        // upgrade_status = 12.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(12)};
        Cursor cursor = contentResolver.query(UpdateInfo.contentUri, DbHelper.PKG_POP_COLUMNS,
                "module_type= ? AND upgrade_status= ?", selectionArgs, null);
        // A null cursor leaves the list empty, so nothing is reported and the method goes on to
        // the preference check.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AppUpdateInfo2 appInfo = new AppUpdateInfo2();
                    appInfo.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    appInfo.forceInstall = cursor.getInt(cursor.getColumnIndexOrThrow("force_install"));
                    appInfo.forceDownload = cursor.getInt(cursor.getColumnIndexOrThrow("force_download"));
                    appInfo.newApkFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    appInfo.patchFileName = cursor.getString(cursor.getColumnIndexOrThrow("patch_file_name"));
                    appInfo.sauType = cursor.getInt(cursor.getColumnIndexOrThrow("sau_type"));
                    appInfo.verCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    appInfo.iconExists = cursor.getInt(cursor.getColumnIndexOrThrow("icon_exists"));
                    appInfo.installType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    appInfo.moduleType = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    appInfo.md5Checksum = cursor.getString(cursor.getColumnIndexOrThrow("md5_all"));
                    arrayList.add(appInfo);
                }
            } finally {
                cursor.close();
            }
        }
        for (AppUpdateInfo2 appInfo : arrayList) {
            // Only an installed version equal to the target takes this branch; a lower or higher
            // installed version is handled as a failure. The installed version is read again for
            // each row.
            if (appInfo.verCode == CommonUtil.getInstalledVersionCode(this.service.context, appInfo.pkgName)) {
                // The success and failure reports differ only in the fourth and fifth arguments: 1
                // and 0 here, against 0 and 4 below.
                this.service.reportAppUpgradeResult(appInfo.pkgName, appInfo.verCode, appInfo.moduleType, 1, 0, "", appInfo.installType, 0);
            } else {
                this.service.reportAppUpgradeResult(appInfo.pkgName, appInfo.verCode, appInfo.moduleType, 0, 4, "", appInfo.installType, 0);
                ConfigReader installFailStore = this.service.installFailStore;
                // Counter update, with the count passed before the package name to putInt. An
                // absent entry reads 0 and becomes 1. A stored 2 becomes 3, which is below 4, so
                // the row is set to status 7 and keeps its files. A stored 3 becomes 4, so the
                // target version is saved in datarespFailStore, the counter returns to 0 and the
                // files are removed.
                int installFailTimes = installFailStore.preferences.getInt(appInfo.pkgName, 0) + 1;
                this.service.installFailStore.putInt(installFailTimes, appInfo.pkgName);
                Logger.logInfoC("SAUAppService", appInfo.pkgName + " installFailTime=" + installFailTimes);
                if (installFailTimes < 4) {
                    DbHelper.updateUpgradeStatus(this.service.context, appInfo.pkgName, 7);
                    // continue skips cleanupInstallFiles, so the downloaded files stay for the
                    // next attempt.
                    continue;
                }
                ConfigReader datarespFailStore = this.service.datarespFailStore;
                datarespFailStore.putInt(appInfo.verCode, appInfo.pkgName);
                this.service.installFailStore.putInt(0, appInfo.pkgName);
            }
            // Reached on a version match or on the fourth failure; in both cases the row is
            // finished with and its files are removed.
            SAUAppService.cleanupInstallFiles(this.service, appInfo);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.service.context);
        // Returning here also skips the clear at the end, so per-package flags in the default
        // preferences survive until a run that finds has_sota_apex true.
        if (!defaultSharedPreferences.getBoolean("has_sota_apex", false)) {
            Logger.logC("SAUAppService", "not need sota update, return");
            return;
        }
        ArrayList<AppUpdateInfo2> stagedList = new ArrayList<>();
        ContentResolver contentResolver2 = this.service.context.getContentResolver();
        // Selects module type 1 rows of type 0 with upgrade status below 7. Try-with-resources
        // closes the cursor. A failed query or read is only logged, and any rows read before the
        // exception are kept.
        try (Cursor apexCursor = contentResolver2.query(UpdateInfo.contentUri, DbHelper.PKG_PATCH_COLUMNS,
                "module_type=1 AND type=0 AND upgrade_status<7", null, null)) {
            if (apexCursor != null) {
                while (apexCursor.moveToNext()) {
                    AppUpdateInfo2 appInfo = new AppUpdateInfo2();
                    appInfo.pkgName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("pkg_name"));
                    appInfo.verCode = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("new_version_code"));
                    appInfo.installType = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("type"));
                    appInfo.moduleType = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("module_type"));
                    appInfo.newApkFileName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("file_name"));
                    appInfo.patchFileName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("patch_file_name"));
                    stagedList.add(appInfo);
                }
            }
        } catch (Exception e) {
            Logger.logC("DbHelper", "get staged or install apex failed:" + e.getMessage());
        }
        for (AppUpdateInfo2 appInfo2 : stagedList) {
            String pkgName = appInfo2.pkgName;
            // A row counts as abandoned when its package name is non-empty, the default
            // preferences hold a true boolean under that name, and its target version is above the
            // installed one. For example, target 30 with installed 20 is cleaned up, while target
            // 20 with installed 20 is left for the next loop.
            if (!TextUtils.isEmpty(pkgName) && defaultSharedPreferences.getBoolean(pkgName, false)
                    && appInfo2.verCode > CommonUtil.getInstalledVersionCode(this.service.context, pkgName)) {
                SAUAppService.cleanupInstallFiles(this.service, appInfo2);
                Logger.logC("SAUAppService", "patch abandoned:" + appInfo2.pkgName);
            }
        }
        ArrayList<AppUpdateInfo2> apexList = new ArrayList<>();
        ContentResolver contentResolver3 = this.service.context.getContentResolver();
        // This query takes every module type 1 row whatever its type or status, so it also covers
        // rows from the previous list. For those rows the two version tests are complementary when
        // the installed version reads the same in both loops.
        try (Cursor apexCursor = contentResolver3.query(UpdateInfo.contentUri, DbHelper.PKG_PATCH_COLUMNS,
                "module_type=1", null, null)) {
            if (apexCursor != null) {
                while (apexCursor.moveToNext()) {
                    AppUpdateInfo2 appInfo = new AppUpdateInfo2();
                    appInfo.pkgName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("pkg_name"));
                    appInfo.verCode = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("new_version_code"));
                    appInfo.installType = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("type"));
                    appInfo.moduleType = apexCursor.getInt(apexCursor.getColumnIndexOrThrow("module_type"));
                    appInfo.newApkFileName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("file_name"));
                    appInfo.patchFileName = apexCursor.getString(apexCursor.getColumnIndexOrThrow("patch_file_name"));
                    apexList.add(appInfo);
                }
            }
        } catch (Exception e) {
            Logger.logC("DbHelper", "get apex count failed: " + e.getMessage());
        }
        for (AppUpdateInfo2 appInfo3 : apexList) {
            String pkgName = appInfo3.pkgName;
            // Here the flagged package is cleaned when the target is at or below the installed
            // version, for example target 20 with installed 20 or 25.
            if (!TextUtils.isEmpty(pkgName) && defaultSharedPreferences.getBoolean(pkgName, false)
                    && appInfo3.verCode <= CommonUtil.getInstalledVersionCode(this.service.context, pkgName)) {
                SAUAppService.cleanupInstallFiles(this.service, appInfo3);
                Logger.logC("SAUAppService", "apex has abandoned:" + appInfo3.pkgName);
            }
        }
        // Clears every key in the default preferences, not only the per-package flags and
        // has_sota_apex. That includes the install request codes checked by 4003 and
        // last_zip_pop_dialog_time written by 5003. commit writes synchronously on this thread.
        defaultSharedPreferences.edit().clear().commit();
    }

    /**
     * Starts or resumes the download of the package in msg.obj for codes 14102 and 14104, with
     * msg.arg1 as a flag. An id in downloadIdStore whose download has status 4 or 2 is resumed and
     * nothing else happens. Otherwise the update row decides. A row with status 32 and its file on
     * disk only reports full progress. In every other case the flag is merged into, or read from,
     * the icon_exists column, and a SauTaskRunnable with last argument 0 is queued with this
     * handler.
     */
    public final void startDownload(Message msg) {
        Object obj = msg.obj;
        if (!(obj instanceof String)) {
            return;
        }
        String pkg = (String) obj;
        int appPrivFlag = msg.arg1;
        // -1 is the default when no id was ever stored. getDownloadData is still called then, and
        // the id test below keeps its result from being used.
        long id = this.service.downloadIdStore.getLong(pkg, -1L);
        DownloadInfoData downloadInfoData = this.service.downloadManager.getDownloadData(id);
        if (id != -1 && downloadInfoData != null) {
            int status = downloadInfoData.mStatus;
            // Any other status, or no record for the id, falls through to a fresh task rather than
            // a resume.
            if (status == 4 || status == 2) {
                this.service.downloadManager.resumeDownload(id);
                return;
            }
        }
        AppUpdateInfo info = DbHelper.getAppUpdateInfo(this.service.context, pkg);
        if (info == null) {
            Logger.logWarnC("SAUAppService", "something error, can't start or resume download, update info is null");
            return;
        }
        // All three conditions are needed: a status-32 row whose file was deleted or never named
        // goes on to a new download task.
        if (info.status == 32 && info.fileName != null && new File(info.fileName).exists()) {
            Logger.logC("SAUAppService", pkg + " has finish download");
            // The size is passed as both the current and the total byte count, so listeners see
            // the download as complete; -1 and status 32 are the last two arguments.
            long j = info.size;
            this.service.sendProgressMessage(pkg, j, j, -1L, 32);
            return;
        }
        // A caller flag other than -1 and 0 is ORed into the stored column and written back:
        // stored 0x00000003 with flag 0x04000000 becomes 0x04000003. The runnable below still gets
        // the caller's flag, not the merged value.
        if (appPrivFlag != -1 && appPrivFlag != 0) {
            int i = info.iconExists | appPrivFlag;
            Logger.logC("SAUAppService", "update download flag, old=" + info.iconExists + ", flag=" + appPrivFlag + ", new=" + i);
            ContentValues values = new ContentValues();
            values.put("icon_exists", Integer.valueOf(i));
            this.service.context.getContentResolver().update(UpdateInfo.contentUri, values, "pkg_name=?", new String[]{pkg});
        } else {
            // With no caller flag, only the top six bits (26 to 31) of the stored value are kept:
            // 0x84000005 & 0xfc000000 gives 0x84000000, which becomes the flag for the task.
            int i = info.iconExists & 0xfc000000;
            Logger.logC("SAUAppService", "need to get download flag form db, old=" + appPrivFlag + ", new=" + i);
            appPrivFlag = i;
        }
        // The task is given this handler so its progress and results come back as messages here.
        this.service.executor.execute(new SauTaskRunnable(this.service.context, this, pkg, appPrivFlag, 0));
    }

    /**
     * Handler.handleMessage does nothing by default, so the super call adds no work. Every code is
     * handled in the switch below; unlisted codes, including 0, reach default and do nothing.
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int i = msg.what;
        // Re-arm the kill-self alarm when it was not set recently
        if (i != 15001 && i != 5019) {
            long lastSetKillAlarmTime = this.service.checkTimeStore.getLong(" last_set_kill_alarm_time", 0L);
            int lastSetKillAlarmFlag = this.service.checkTimeStore.preferences.getInt("last_set_kill_alarm_flag", -1);
            long lastSetKillAlarmInterval = System.currentTimeMillis() - lastSetKillAlarmTime;
            // Re-arms the alarm when the elapsed time is negative, above 420000 ms (seven
            // minutes), or when the stored flag is 0. For a time set eight minutes ago the gap is
            // 480000, so the alarm is set again with arguments 2 and 600000. An absent flag reads
            // -1 and does not trigger the re-arm on its own.
            if (lastSetKillAlarmInterval < 0 || lastSetKillAlarmInterval > 420000 || lastSetKillAlarmFlag == 0) {
                SauStrategy.setKillSelfAlarm(this.service.context, 2, 600000);
            }
        }
        switch (i) {
            case 3001: {
                Object obj = msg.obj;
                // A type-1 patch skips patching: the downloaded patch file is taken as the final
                // APK, status is set to 0 and the info goes straight to 3002. Type 0 is patched on
                // the executor by PatchRunnable, which gets this handler, and the row is set to
                // upgrade status 6. Other types are dropped.
                if (obj instanceof PatchInfo) {
                    PatchInfo info = (PatchInfo) obj;
                    if (info.type == 1) {
                        Logger.logInfoC("SAUAppService", "download update file, install directly!!!");
                        info.status = 0;
                        info.newApkFileName = info.patchFileName;
                        Message patchMsg = obtainMessage(3002);
                        patchMsg.obj = info;
                        // sendMessage queues 3002 behind any messages already waiting, so the
                        // finish step runs on a later pass, not inside this case.
                        sendMessage(patchMsg);
                    } else if (info.type == 0) {
                        PatchRunnable patchRunnable = new PatchRunnable(SAUAppService.contextOf(this.service), this, info);
                        SAUAppService.executorOf(this.service).execute(patchRunnable);
                        DbHelper.updateUpgradeStatus(SAUAppService.contextOf(this.service), info.packageName, 6);
                    }
                }
                break;
            }
            case 3002: {
                Object obj = msg.obj;
                if (obj instanceof PatchInfo) {
                    // Patch completion for both paths of 3001 is handled by the service, with the
                    // same PatchInfo object that 3001 received.
                    SAUAppService.handlePatchFinish(this.service, (PatchInfo) obj);
                }
                break;
            }
            case 7001: {
                Logger.logInfoC("SAUAppService", "MSG_JAR_START_DOWNLOAD");
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String pkg = (String) obj;
                    BaseBundle data = msg.getData();
                    // A fileDeleted extra first resets the package row to not downloaded, so the
                    // unfinished-task lookup right after sees that reset.
                    if (data != null && data.getBoolean("fileDeleted", false)) {
                        DbHelper.setPkgStatusToUnDownload(this.service.context, pkg);
                    }
                    DownloadTask downloadTask = DbHelper.getUnfinishedPkgInfo(this.service.context, pkg);
                    // A task without a URL is reported as a download failure, with its flags field
                    // passed in the version-code position. The return ends handleMessage, which
                    // has no work after the switch, so it acts like break.
                    if (downloadTask.url == null) {
                        int versionCode = downloadTask.flags;
                        this.service.processDownloadFail(pkg, 2, null, versionCode, "download center return fail", 0L, "");
                        return;
                    }
                    // arg1 and arg2 of the message become the start type and the mobile-network
                    // setting of the task before it is started.
                    downloadTask.startType = msg.arg1;
                    downloadTask.supportMobile = msg.arg2;
                    long downloadId = DownloadHelper.getInstance().startDownload(downloadTask);
                    // The id returned by DownloadHelper is stored under the package name; 14102 to
                    // 14106 later read it back to resume, pause or cancel.
                    this.service.downloadIdStore.putLong(pkg, downloadId);
                }
                break;
            }
            case 7002: {
                Logger.logInfoC("SAUAppService", "MSG_JAR_START_INSTALL");
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String pkg = (String) obj;
                    // An app-jar install request. A row with no APK file name cannot be installed;
                    // if the package is marked in forceUpdateStore, the app is asked to be cleared
                    // instead.
                    AppUpdateInfo2 appInfo = DbHelper.getPopDialogInfo(this.service.context, pkg);
                    if (appInfo.newApkFileName == null) {
                        Logger.logErrorC("SAUAppService", "getInstallInfoForAppJar fail: " + pkg);
                        if (this.service.forceUpdateStore.preferences.getBoolean(pkg, false)) {
                            Logger.logInfoC("SAUAppService", pkg + " must force update, install fail and type is from appjar, so forcestop package.");
                            CommonUtil.requestClearSpecApp(this.service.context, pkg);
                        }
                    } else {
                        // arg1 becomes the install flags. Unlike 4001, this path queues without a
                        // duplicate check, so the same package can sit in items more than once.
                        // busy is set only after startInstall returns.
                        appInfo.installFlags = msg.arg1;
                        if (!this.service.busy) {
                            SAUAppService.startInstall(this.service, appInfo);
                            this.service.busy = true;
                        } else {
                            this.service.items.add(appInfo);
                        }
                    }
                }
                break;
            }
            case 12001: {
                Context context = this.service.context;
                // Null package, with arguments 0 and 2; the runnable gets this handler for its
                // replies.
                SauTaskRunnable task = new SauTaskRunnable(context, this, null, 0, 2);
                this.service.executor.execute(task);
                break;
            }
            case 12002: {
                Context context = this.service.context;
                // The context and DownloadHelper are set on the runnable before execute hands it
                // to another thread. The screen-off work flag is set afterwards.
                MultiTaskRunnable multiTaskRunnable = new MultiTaskRunnable(0);
                multiTaskRunnable.mPara2 = context;
                multiTaskRunnable.mPara3 = DownloadHelper.getInstance();
                this.service.executor.execute(multiTaskRunnable);
                SauStrategy.setScreenOffHasWorkFlag(this.service.context);
                break;
            }
            case 12006: {
                Logger.logInfoC("SAUAppService", "MSG_START_CHECK_ONE_DATARES_UPDATE");
                // The cast is unchecked, so obj must be a String or null. A null or empty code
                // does nothing, because TextUtils.isEmpty covers both.
                String dataresCode = (String) msg.obj;
                if (!TextUtils.isEmpty(dataresCode)) {
                    Context context = this.service.context;
                    SauTaskRunnable task = new SauTaskRunnable(context, this, dataresCode, 2, 2);
                    this.service.executor.execute(task);
                }
                break;
            }
            case 12007: {
                Logger.logC("SAUAppService", "MSG_START_ONE_DATARES_DOWNLOAD");
                String dataresCode = (String) msg.obj;
                if (!TextUtils.isEmpty(dataresCode)) {
                    Context context = this.service.context;
                    // Unchecked cast as in 12006. The runnable gets flag -1, while 14302 passes
                    // the caller's arg1.
                    SingleDataresDownloadRunnable singleDataresDownloadRunnable = new SingleDataresDownloadRunnable(context, dataresCode, -1);
                    this.service.executor.execute(singleDataresDownloadRunnable);
                }
                break;
            }
            case 13001: {
                Object obj = msg.obj;
                // A non-String obj falls back to the job name "update". The broadcast is limited
                // to one receiving package and requires the receiver to hold the given permission.
                // 13002 sends the matching stop request without a job extra.
                String moduleName = obj instanceof String ? (String) obj : "update";
                Context context = this.service.context;
                Intent intent = new Intent("oplus.intent.action.DEEP_SLEEP_ESPECIAL_TRAFFIC_REQ");
                intent.setPackage("com.oplus.battery");
                intent.putExtra("req", "start");
                intent.putExtra("pkg", context.getPackageName());
                intent.putExtra("job", moduleName);
                context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                break;
            }
            case 13002: {
                Context context = this.service.context;
                Intent intent = new Intent("oplus.intent.action.DEEP_SLEEP_ESPECIAL_TRAFFIC_REQ");
                intent.setPackage("com.oplus.battery");
                intent.putExtra("req", "stop");
                intent.putExtra("pkg", context.getPackageName());
                context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                break;
            }
            case 1001: {
                boolean allowed;
                // Only the CTA switch gates this check. When it is on, QueryTask runs with
                // argument 0, while 5001 adds a verity test and uses 1.
                if (!SauStrategy.isCtaUpdateServiceEnabled(SAUAppService.contextOf(this.service))) {
                    Logger.logC("SAUStrategy", "CTA switch is off");
                    allowed = false;
                } else {
                    allowed = true;
                }
                if (allowed) {
                    Context context = SAUAppService.contextOf(this.service);
                    QueryTask queryTask = new QueryTask(context, this, 0);
                    SAUAppService.executorOf(this.service).execute(queryTask);
                    break;
                }
                Logger.logInfoC("SAUAppService", "QueryAppListRunnable not allow");
                break;
            }
            case 1002:
                // Forwarded as a separate message, so the check always goes through the busy test
                // and retry of 1003.
                sendEmptyMessage(1003);
                break;
            case 1003: {
                // Removing queued 1003 messages first keeps at most one delayed retry waiting,
                // whether this pass runs the update or defers again.
                SAUAppService.handlerOf(this.service).removeMessages(1003);
                SAUAppService sAUAppService = this.service;
                // Runs the check when the service is idle and has no pending last status, or when
                // the retries are used up. For example, with busy staying true and retryLimit at
                // 10, each pass decrements the limit and reposts after 10 s. After ten such passes
                // the limit is 0, and the next pass runs anyway and resets it to 10.
                if ((!sAUAppService.busy && !sAUAppService.lastStatusPending) || sAUAppService.retryLimit <= 0) {
                    sAUAppService.retryLimit = 10;
                    UpdateAllAppRunnable updateAllAppRunnable = new UpdateAllAppRunnable(SAUAppService.contextOf(sAUAppService), this, null, 1, "");
                    SAUAppService.executorOf(sAUAppService).execute(updateAllAppRunnable);
                    break;
                }
                // lastStatusPending is cleared on the first deferral, so later passes wait only on
                // busy.
                sAUAppService.lastStatusPending = false;
                Logger.logWarnC("SAUAppService", "to check update, but do work now, waiting retry, times:" + sAUAppService.retryLimit);
                sAUAppService.retryLimit--;
                SAUAppService.handlerOf(sAUAppService).sendEmptyMessageDelayed(1003, 10000L);
                break;
            }
            case 1004: {
                int result = msg.arg1;
                // Only result 0 forwards the JSON in obj to 2001 for download and sets the
                // screen-off work flag. The status message below is sent for any result, with 1
                // for 0 and 0 otherwise, and obj is cast to String in both cases.
                if (result == 0) {
                    String jsonStr = (String) msg.obj;
                    Message downloadMsg = obtainMessage(2001);
                    downloadMsg.obj = jsonStr;
                    sendMessage(downloadMsg);
                    SauStrategy.setScreenOffHasWorkFlag(this.service.context);
                }
                Logger.logC("SAUAppService", "send check result");
                int isSuccess = result == 0 ? 1 : 0;
                SAUAppService.sendStatusMessage(this.service, (String) msg.obj, isSuccess);
                break;
            }
            case 1005: {
                Logger.logInfoC("SAUAppService", "MSG_START_CHECK_ONE_APP_UPDATE");
                BaseBundle data = msg.getData();
                String pkgName;
                String msgCode;
                // Absent extras read as empty strings, and an empty package name starts nothing.
                if (data != null) {
                    pkgName = data.getString("pkgName", "");
                    msgCode = data.getString("msgCode", "");
                } else {
                    pkgName = "";
                    msgCode = "";
                }
                if (!TextUtils.isEmpty(pkgName)) {
                    UpdateAllAppRunnable updateRunnable = new UpdateAllAppRunnable(this.service.context, this, pkgName, 2, msgCode);
                    this.service.executor.execute(updateRunnable);
                }
                break;
            }
            case 2001: {
                // The download goes ahead when either check allows it; only when both refuse are
                // the updating flags of all rows reset.
                if (!SauStrategy.canZipNow(this.service.context) && !SauUtils.isDownloadAllowed(this.service.context)) {
                    Logger.logInfoC("SAUAppService", "strategy not allow to start download!");
                    DbHelper.resetAllStatusUpdating(this.service.context);
                    break;
                }
                String jsonStr = (String) msg.obj;
                Context context = this.service.context;
                DownloadRunnable downloadRunnable = new DownloadRunnable(context, this, jsonStr);
                this.service.executor.execute(downloadRunnable);
                break;
            }
            case 5001: {
                boolean allowed;
                if (!SauStrategy.isCtaUpdateServiceEnabled(this.service.context)) {
                    Logger.logC("SAUStrategy", "CTA switch is off");
                    allowed = false;
                } else if (SauStrategy.isZipDebugEnabled() || !CommonUtil.isVerityUnlocked()) {
                    allowed = true;
                } else {
                    Logger.logErrorC("SAUStrategy", "zip root, skip setup!");
                    allowed = false;
                }
                if (allowed) {
                    QueryTask queryTask = new QueryTask(this.service.context, this, 1);
                    this.service.executor.execute(queryTask);
                }
                break;
            }
            case 5019:
                processPendingUpdates();
                break;
            case 12004:
                // Unchecked cast: obj must be a DownloadInfoData or null.
                SAUAppService.handleDataResDownload(this.service, (DownloadInfoData) msg.obj);
                break;
            case 15001: {
                Handler interBinderHandler = this.service.interBinderHandler;
                // With no inter-binder handler the message is dropped without a log. 15001 is also
                // exempt from the alarm re-arm.
                if (interBinderHandler == null) {
                    break;
                }
                interBinderHandler.sendEmptyMessage(14004);
                break;
            }
            case 16001: {
                Object obj = msg.obj;
                if (obj instanceof AppUpdateInfo2) {
                    AppUpdateInfo2 appInfo = (AppUpdateInfo2) obj;
                    // Install bookkeeping runs before the forward, so it happens even when the
                    // inter-binder handler is absent. Unlike 4002, this path does not clear busy
                    // or start the next queued install.
                    this.service.processInstallFinish(appInfo);
                    String pkgName = appInfo.pkgName;
                    int status = appInfo.status;
                    Handler interBinderHandler = this.service.interBinderHandler;
                    if (interBinderHandler == null) {
                        Logger.logWarnC("SAUAppService", "inter binder handler is null");
                        break;
                    }
                    Message resultMsg = interBinderHandler.obtainMessage(14003);
                    resultMsg.obj = pkgName;
                    resultMsg.arg1 = status;
                    resultMsg.sendToTarget();
                }
                break;
            }
            case 16002: {
                String packageName = (String) msg.obj;
                int flag = msg.arg1;
                Handler interBinderHandler = this.service.interBinderHandler;
                if (interBinderHandler == null) {
                    Logger.logWarnC("SAUAppService", "inter binder handler is null");
                    break;
                }
                // Forwards the package and flag unchanged as 14201; obj is cast without a check.
                Message forwardMsg = interBinderHandler.obtainMessage(14201);
                forwardMsg.obj = packageName;
                forwardMsg.arg1 = flag;
                forwardMsg.sendToTarget();
                break;
            }
            case 14101: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String packageName = (String) obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        // Checks one package with argument 0, against 2 for 1005 and 1 for the
                        // all-app check in 1003.
                        UpdateAllAppRunnable updateAllAppRunnable = new UpdateAllAppRunnable(this.service.context, this, packageName, 0, "");
                        this.service.executor.execute(updateAllAppRunnable);
                    }
                }
                break;
            }
            case 14102:
                startDownload(msg);
                break;
            case 14103: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String packageName = (String) obj;
                    // Here only -1 means no id. Unlike the data-resource cases, an id of 0 is
                    // still passed to the download manager.
                    long id = this.service.downloadIdStore.getLong(packageName, -1L);
                    Logger.logC("SAUAppService", "will paused packageName=" + packageName + ", id=" + id);
                    if (id != -1) {
                        this.service.downloadManager.pauseDownload(id);
                    }
                }
                break;
            }
            case 14104:
                startDownload(msg);
                break;
            case 14105: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String pkgName = (String) obj;
                    int mode = msg.arg1;
                    Logger.logC("SAUAppService", "will start install packageName=" + pkgName);
                    // Only mode 0 starts an install. The runnable reports to the service's
                    // serviceHandler and is given mode 1; any other mode only logs.
                    if (mode == 0) {
                        SingleAppInstallRunnable singleAppInstallRunnable = new SingleAppInstallRunnable();
                        singleAppInstallRunnable.context = this.service.context;
                        singleAppInstallRunnable.installHandler = this.service.serviceHandler;
                        singleAppInstallRunnable.pkgOrPath = pkgName;
                        singleAppInstallRunnable.mode = 1;
                        this.service.executor.execute(singleAppInstallRunnable);
                    }
                }
                break;
            }
            case 14106: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String packageName = (String) obj;
                    long id = this.service.downloadIdStore.getLong(packageName, -1L);
                    Logger.logC("SAUAppService", "will cancel packageName=" + packageName + ", id=" + id);
                    if (id != -1) {
                        // remove is called with true and the id. The entry in downloadIdStore is
                        // not removed here.
                        this.service.downloadManager.remove(true, id);
                    }
                }
                break;
            }
            case 14301: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String dataresCode = (String) obj;
                    Logger.logC("SAUAppService", "will check  datares busCode=" + dataresCode);
                    Context context = this.service.context;
                    // Data-resource check with arguments 1 and 2, against 2 and 2 for 12006.
                    SauTaskRunnable task = new SauTaskRunnable(context, this, dataresCode, 1, 2);
                    this.service.executor.execute(task);
                }
                break;
            }
            case 14302: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String dataresCode = (String) obj;
                    int flag = msg.arg1;
                    long id = DbHelper.getDataResItem(this.service.context, dataresCode).downloadId;
                    Logger.logC("SAUAppService", "will start download  datares busCode=" + dataresCode + ", flag=" + flag + ", id=" + id);
                    // A stored id resumes through resumeDataResDownload, which reads the id again
                    // from the database. Otherwise a new download starts with the flag from arg1.
                    if (id != -1 && id != 0) {
                        resumeDataResDownload(msg);
                    } else {
                        Context context = this.service.context;
                        SingleDataresDownloadRunnable singleDataresDownloadRunnable = new SingleDataresDownloadRunnable(context, dataresCode, flag);
                        this.service.executor.execute(singleDataresDownloadRunnable);
                    }
                }
                break;
            }
            case 14303: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String dataresCode = (String) obj;
                    long id = DbHelper.getDataResItem(this.service.context, dataresCode).downloadId;
                    Logger.logC("SAUAppService", "will paused datares busCode=" + dataresCode + ", id=" + id);
                    if (id != -1 && id != 0) {
                        this.service.downloadManager.pauseDownload(id);
                    }
                }
                break;
            }
            case 14304:
                resumeDataResDownload(msg);
                break;
            case 14305: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String dataresCode = (String) obj;
                    Logger.logC("SAUAppService", "will start install datares busCode=" + dataresCode);
                    // Explicit intent to DataResService, built with the service as its context and
                    // started through service.context, with the code as the "code" extra.
                    Intent intent = new Intent(this.service, DataResService.class);
                    intent.setAction("com.valberen.sau.DATARES_UPDATE");
                    intent.putExtra("code", dataresCode);
                    this.service.context.startService(intent);
                }
                break;
            }
            case 14306: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String dataresCode = (String) obj;
                    long id = DbHelper.getDataResItem(this.service.context, dataresCode).downloadId;
                    Logger.logC("SAUAppService", "will cancel datares busCode=" + dataresCode + ", id=" + id);
                    if (id != -1 && id != 0) {
                        this.service.downloadManager.remove(true, id);
                    }
                }
                break;
            }
            case 2003: {
                Object obj = msg.obj;
                if (obj instanceof DownloadInfoData) {
                    SAUAppService.handleApkDownload(this.service, (DownloadInfoData) obj);
                }
                break;
            }
            case 2004:
                DbHelper.resetAllStatusUpdating(this.service.context);
                break;
            case 2005: {
                Object obj = msg.obj;
                if (obj instanceof DownloadTask) {
                    DownloadTask downloadTask = (DownloadTask) obj;
                    // The task's timestamp is stored as the package's download id, so 14102, 14103
                    // and 14106 use it as the id unless 7001 later replaces it with one from
                    // DownloadHelper.
                    this.service.downloadIdStore.putLong(downloadTask.pkgName, downloadTask.timestamp);
                    DbHelper.updateStatusUpdating(this.service.context, downloadTask.pkgName, true);
                }
                break;
            }
            case 2006: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String pkg = (String) obj;
                    Context context = this.service.context;
                    // Package task with arguments 1 and 0, against the caller flag and 0 in
                    // startDownload.
                    SauTaskRunnable task = new SauTaskRunnable(context, this, pkg, 1, 0);
                    this.service.executor.execute(task);
                }
                break;
            }
            case 4001: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String pkg = (String) obj;
                    AppUpdateInfo2 packageInfo = DbHelper.getPopDialogInfo(this.service.context, pkg);
                    Logger.logInfoC("SAUAppService", "getInstallInfoForPackage pkg=" + pkg + ", newApkFileName=" + packageInfo.newApkFileName);
                    int flag = msg.arg1;
                    // The downloads provider itself waits while any package is upgrading. Its info
                    // is parked in pendingInstall, replacing any earlier one, and 4002 moves it
                    // into the queue once the count is 0.
                    if (pkg.equals("com.android.providers.downloads") && DbHelper.countUpgradingPkgs(this.service.context) != 0) {
                        Logger.logInfoC("SAUAppService", "start install DownloadProvider but still downloading other things, Set Pending.");
                        this.service.pendingInstall = packageInfo;
                        return;
                    }
                    // Without both a package name and an APK file name, the request is dropped.
                    // When busy, the package is queued only if items does not already hold it by
                    // name.
                    if (packageInfo.pkgName != null && packageInfo.newApkFileName != null) {
                        packageInfo.installFlags = flag;
                        SAUAppService sAUAppService = this.service;
                        if (!sAUAppService.busy) {
                            sAUAppService.busy = true;
                            SAUAppService.startInstall(sAUAppService, packageInfo);
                        } else if (!SAUAppService.containsPackage(sAUAppService, pkg, sAUAppService.items)) {
                            sAUAppService.items.add(packageInfo);
                        }
                    }
                }
                break;
            }
            case 4002: {
                Object obj = msg.obj;
                if (obj instanceof AppUpdateInfo2) {
                    AppUpdateInfo2 appInfo = (AppUpdateInfo2) obj;
                    this.service.processInstallFinish(appInfo);
                    // busy is cleared first so that, with an empty queue, the next 4001 can start
                    // at once.
                    this.service.busy = false;
                    if (this.service.pendingInstall != null) {
                        // The parked info is copied into a new AppUpdateInfo2 with module type 0.
                        // installFlags, md5Checksum, iconExists and sauType are not copied, so
                        // they keep what the AppUpdateInfo2(0) constructor gives.
                        if (DbHelper.countUpgradingPkgs(this.service.context) == 0) {
                            Logger.logInfoC("SAUAppService", "Nothing is downloading and DownloadProvider install is pending, so add to install list.");
                            AppUpdateInfo2 pending = this.service.pendingInstall;
                            AppUpdateInfo2 clone = new AppUpdateInfo2(0);
                            clone.moduleType = 0;
                            clone.forceInstall = pending.forceInstall;
                            clone.forceDownload = pending.forceDownload;
                            clone.pkgName = pending.pkgName;
                            clone.newApkFileName = pending.newApkFileName;
                            clone.patchFileName = pending.patchFileName;
                            clone.verCode = pending.verCode;
                            clone.status = pending.status;
                            clone.errorCode = pending.errorCode;
                            clone.errorMessage = pending.errorMessage;
                            clone.installType = pending.installType;
                            this.service.items.add(clone);
                            this.service.pendingInstall = null;
                        } else {
                            Logger.logInfoC("SAUAppService", "DownloadProvider install is pending but something is still downloading, wait until next time");
                        }
                    }
                    // The head of items starts next and busy is set again. With [A, B] queued, A
                    // starts now, and B starts after A's result comes back through 4003 and 4002.
                    if (!this.service.items.isEmpty()) {
                        SAUAppService.startInstall(this.service, (AppUpdateInfo2) this.service.items.remove(0));
                        this.service.busy = true;
                    }
                }
                break;
            }
            case 4003: {
                BaseBundle data2 = msg.getData();
                if (data2 == null) {
                    Logger.logWarnC("SAUAppService", "bundle is null when perform install result");
                    break;
                }
                long currentTime = System.currentTimeMillis();
                int status = data2.getInt("android.content.pm.extra.STATUS", 0);
                String message = data2.getString("android.content.pm.extra.STATUS_MESSAGE");
                String packageName = data2.getString("EXTRA_PACKAGE_NAME");
                long startTime = data2.getLong("EXTRA_START_TIME", currentTime);
                int installType = data2.getInt("EXTRA_INSTALL_TYPE", 0);
                if (TextUtils.isEmpty(packageName)) {
                    Logger.logWarnC("SAUAppService", "install result with invalid pkg name");
                    break;
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.service.context);
                // The result counts only if a request code was saved for this package.
                // processPendingUpdates clears all default preferences, so a result whose code was
                // saved before that run is dropped here.
                if (sharedPref.getInt(packageName + "sp_install_request_code", -1) == -1) {
                    Logger.logWarnC("SAUAppService", "install result with invalid request code");
                    break;
                }
                AppUpdateInfo2 info2 = DbHelper.getPopDialogInfo(this.service.context, packageName);
                // With no update row, the whole install queue is discarded and busy is cleared, so
                // no further queued install starts from this result.
                if (info2.pkgName == null) {
                    if (status != 3) {
                        Logger.logWarnC("SAUAppService", "info is null when perform install result - " + status);
                    }
                    Logger.logC("SAUAppService", "reset mInstalling false, and clean mToBeInstallList.");
                    this.service.items.clear();
                    this.service.busy = false;
                    break;
                }
                Logger.logC("SAUAppService", packageName + " install cost " + (currentTime - startTime) + " ms");
                // 0 is PackageInstaller.STATUS_SUCCESS. A toast is shown only when the config flag
                // is on and both force flags are non-zero; duration 1 is Toast.LENGTH_LONG.
                if (status == 0) {
                    info2.status = 0;
                    info2.errorCode = 0;
                    info2.errorMessage = "install success";
                    if (SauConfigKeys.showToast && info2.forceInstall != 0 && info2.forceDownload != 0) {
                        String toastText = this.service.context.getApplicationContext().getString(R.string.toast_europe_app_installed, new Object[]{"" + CommonUtil.getAppLabel(this.service.context, packageName)});
                        Toast.makeText(this.service.context.getApplicationContext(), toastText, 1).show();
                    }
                } else {
                    // On failure errorCode ends up equal to the platform status either way: 3
                    // gives 3 and 6 gives 6. The platform message is kept.
                    info2.status = 2;
                    if (status != 3) {
                        info2.errorCode = status;
                    } else {
                        info2.errorCode = 3;
                    }
                    info2.errorMessage = message;
                }
                Message msg2 = obtainMessage();
                // installType 1 routes to 4002, which frees the queue, and 2 routes to 16001,
                // which forwards to the inter-binder handler. Any other type leaves what at 0,
                // which reaches default and does nothing.
                if (installType == 1) {
                    msg2.what = 4002;
                } else if (installType == 2) {
                    msg2.what = 16001;
                }
                msg2.obj = info2;
                msg2.sendToTarget();
                break;
            }
            case 4004: {
                // While SOTA is running nothing is queued. The return ends handleMessage, like
                // break.
                if (CommonUtil.isSotaRunning()) {
                    Logger.logC("SAUAppService", "SOTA APEX is running, skip install apex.");
                    return;
                }
                ArrayList<AppUpdateInfo2> tmpPatchList = DbHelper.getPendingPatchList(this.service.context);
                if (tmpPatchList.size() > 0) {
                    // Each pending patch becomes a 3001 message on serviceHandler; a null
                    // PatchInfo from createPatchInfo is skipped.
                    for (AppUpdateInfo2 appInfo2 : tmpPatchList) {
                        PatchInfo info3 = PatchUtil.createPatchInfo(appInfo2.pkgName, appInfo2.moduleType, appInfo2.installType, appInfo2.patchFileName, appInfo2.md5Checksum, appInfo2.installFlags);
                        if (info3 != null) {
                            Message msg3 = this.service.serviceHandler.obtainMessage(3001);
                            msg3.obj = info3;
                            this.service.serviceHandler.sendMessage(msg3);
                        }
                    }
                }
                ArrayList<AppUpdateInfo2> moduleList = DbHelper.getModuleUpdateList(this.service.context);
                if (moduleList.size() > 0) {
                    // Module rows join items only when no item already has the package name.
                    for (AppUpdateInfo2 appInfo3 : moduleList) {
                        if (!SAUAppService.containsPackage(this.service, appInfo3.pkgName, this.service.items)) {
                            this.service.items.add(appInfo3);
                        }
                    }
                    // A second SOTA check before the install starts; returning here leaves the
                    // rows just added in items.
                    if (CommonUtil.isSotaRunning()) {
                        Logger.logC("SAUAppService", "SOTA APEX is running, skip install apex.");
                        return;
                    }
                    Message installMsg = this.service.serviceHandler.obtainMessage(4001);
                    // The head of items, which may be an older entry rather than a module row, is
                    // removed and sent as 4001 with flags 0. For example, empty items and modules
                    // [A, B] give items [A, B]. A is sent, and 4001 starts it when not busy or
                    // queues it again when busy; B is left for 4002.
                    installMsg.obj = ((AppUpdateInfo2) this.service.items.remove(0)).pkgName;
                    installMsg.arg1 = 0;
                    this.service.serviceHandler.sendMessage(installMsg);
                    break;
                }
                // Reached only when no module rows are listed; any module row still upgrading
                // leads to the reboot-condition check.
                if (DbHelper.countModuleUpgradingItems(this.service.context) > 0) {
                    ApexUtils.checkRebootCondition(this.service.context);
                }
                break;
            }
            case 101:
                // Sent by PopupTask on USER_PRESENT, which shows the dialogs itself. Its only work
                // here is the kill-self alarm re-arm above, so the process stays up meanwhile.
                break;
            case 5002:
                // No zip update (QueryTask) or no zip record to download (SauBackgroundTask): the
                // zip check ends here, with the kill-self alarm re-armed above.
                Logger.logInfoZ("SAUAppService", "zip check finished, nothing to download");
                break;
            case 5003: {
                SauStrategy.setScreenOffHasWorkFlag(this.service.context);
                this.service.context.getSharedPreferences("has_update", 0);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.service.context).edit();
                // Resets the last zip dialog time to 0 and commits synchronously before the
                // download checks below.
                editor.putLong("last_zip_pop_dialog_time", 0L);
                editor.commit();
                SharedPreferences newVerSp = this.service.context.getSharedPreferences("new_ver", 0);
                String lastZipPkgName = newVerSp.getString("zip_pkg", "");
                boolean canZipNow = SauStrategy.canZipNow(this.service.context);
                DownloadRecord zipInfo = DbHelper.getZipUpdateInfo(this.service.context);
                boolean pushAllowed = false;
                // The push path is allowed only with a zip record, a passing quick-query check and
                // a network strategy that allows the download; without a record it stays false.
                if (zipInfo != null && SauUtils.isQuickQueryAllowed(this.service.context, zipInfo)) {
                    pushAllowed = SauStrategy.shouldDownloadOta(this.service.context, zipInfo);
                    if (pushAllowed) {
                        Logger.logInfoC("PushUtil", "push allow zip quick download");
                    } else {
                        Logger.logInfoC("PushUtil", "push not allowed because network strategy");
                    }
                }
                // Either push permission or canZipNow lets the download go on; both false ends the
                // case here.
                if (!pushAllowed && !canZipNow) {
                    Logger.logZ("SAUAppService", "low power or screen on, zip do not start download!");
                    break;
                }
                // A pending push-clear aborts the download. The flag is reset, and when zip_pkg
                // holds a name, its zip record and the key are deleted; an empty name leaves the
                // database as it is.
                if (CommonUtil.isPushClearZip(this.service.context)) {
                    Logger.logZ("SAUAppService", "found zip push clear msg at the enter of download");
                    CommonUtil.setPushClearZip(this.service.context, false);
                    if (!"".equals(lastZipPkgName)) {
                        DbHelper.deleteZipUpdateInfo(this.service.context, lastZipPkgName);
                        SharedPreferences.Editor editor2 = newVerSp.edit();
                        editor2.remove("zip_pkg");
                        editor2.commit();
                    }
                    return;
                }
                // The background task is given this handler for its replies.
                SauBackgroundTask backGroundDownloadTask = new SauBackgroundTask(this.service.context, this);
                this.service.executor.execute(backGroundDownloadTask);
                break;
            }
            case 5004: {
                Object obj = msg.obj;
                if (obj instanceof DownloadInfoData) {
                    SAUAppService.handleZipDownload(this.service, (DownloadInfoData) obj);
                }
                break;
            }
            case 5005: {
                BaseBundle data3 = msg.getData();
                // The bundle is read without a null check. The two sizes are added as int before
                // the space check, so their sum must fit in an int.
                String zipName = data3.getString("zipName");
                String zipSysMd5 = data3.getString("zipSystemMd5");
                String zipDataMd5 = data3.getString("zipdataMd5");
                int sysSize = data3.getInt("zipSystemSize");
                // On each failure path the attempt is recorded, the result is reported with a
                // reason when a zip record exists, and handleMessage returns with no further step.
                if (!SauStrategy.hasEnoughDataSpace(data3.getInt("zipdataSize") + sysSize)) {
                    Logger.logErrorC("SAUAppService", "zip data free size is too small!!");
                    CommonUtil.recordUpdateAttempt(this.service.context, zipName);
                    DownloadRecord zipInfo3 = DbHelper.getZipUpdateInfo(this.service.context);
                    if (zipInfo3 != null) {
                        this.service.reportZipDownloadResult(this.service.context, zipName, zipInfo3.updateType, zipInfo3.newVersionZip, zipInfo3.newVersionData, zipInfo3.sizeZip, "zip data size is low", zipInfo3.md5Zip, false);
                    }
                    return;
                }
                String separator = File.separator;
                // Both paths sit in the zip directory: the archive path ends with zipName, and the
                // extraction target is the directory itself with a trailing separator.
                String zipFileName = CommonUtil.getZipDir(this.service.context) + separator + zipName;
                String unzipFileName = CommonUtil.getZipDir(this.service.context) + separator;
                if (!new File(zipFileName).exists()) {
                    Logger.logErrorC("SAUAppService", "zip file not exist!");
                    CommonUtil.recordUpdateAttempt(this.service.context, zipName);
                    DownloadRecord zipInfo4 = DbHelper.getZipUpdateInfo(this.service.context);
                    if (zipInfo4 != null) {
                        this.service.reportZipDownloadResult(this.service.context, zipName, zipInfo4.updateType, zipInfo4.newVersionZip, zipInfo4.newVersionData, zipInfo4.sizeZip, "zip file not exist", zipInfo4.md5Zip, false);
                    }
                    return;
                }
                CommonUtil.unzip(zipFileName, unzipFileName);
                // listFiles returns null for an absent or unreadable directory. The loop is then
                // skipped, both checks stay true, and the flow goes on to mark success and send
                // 5007.
                File[] files = new File(unzipFileName).listFiles();
                boolean isSystemZip = false;
                boolean compareZipMd5 = true;
                boolean certVerify = true;
                if (files != null && files.length > 0) {
                    for (File localFile : files) {
                        // The archive itself also lies in the directory and is skipped by exact
                        // name.
                        if (!localFile.getName().equals(zipName)) {
                            // The test looks at the whole path string, so a directory part
                            // containing the marker matches too. The md5 result is ANDed in, so
                            // one failed file keeps compareZipMd5 false.
                            if (localFile.toString().contains("sau_system")) {
                                Logger.logZ("SAUAppService", "zip verify system zip md5!");
                                compareZipMd5 &= SAUAppService.verifyZipFile(this.service, localFile.getName(), zipSysMd5);
                                // The text after the last "/" is the file name, so
                                // "dir/sau_system_a.zip" gives "sau_system_a.zip". It is saved in
                                // every row not yet finished.
                                String sysSetUpName = localFile.toString().substring(localFile.toString().lastIndexOf("/") + 1, localFile.toString().length());
                                Logger.logZ("DbHelper", "zip update zip_system_name  name=" + sysSetUpName);
                                ContentValues values = new ContentValues();
                                values.put("zip_system_Name", sysSetUpName);
                                this.service.context.getContentResolver().update(ZipInfo.contentUri, values, "download_finished=0", null);
                                isSystemZip = true;
                            } else if (localFile.toString().contains("sau_data")) {
                                Logger.logZ("SAUAppService", "zip verify data zip cert!");
                                // A data file that fails the certificate check sets certVerify
                                // false, but its md5 is still compared and its name still saved.
                                if (!CommonUtil.verifyZipPackage(localFile)) {
                                    Logger.logZ("SAUAppService", "data cert verify fail");
                                    certVerify = false;
                                } else {
                                    Logger.logZ("SAUAppService", "data cert verify success");
                                }
                                compareZipMd5 &= SAUAppService.verifyZipFile(this.service, localFile.getName(), zipDataMd5);
                                String dataSetUpName = localFile.toString().substring(localFile.toString().lastIndexOf("/") + 1, localFile.toString().length());
                                Logger.logZ("DbHelper", "zip update zip_data_name  name=" + dataSetUpName);
                                ContentValues values = new ContentValues();
                                values.put("zip_data_Name", dataSetUpName);
                                this.service.context.getContentResolver().update(ZipInfo.contentUri, values, "download_finished=0", null);
                            }
                        }
                    }
                }
                // A certificate failure is reported before an md5 failure, so when both fail only
                // the certificate reason is sent.
                if (!certVerify) {
                    Logger.logZ("SAUAppService", "zip cert verify failed!");
                    CommonUtil.recordUpdateAttempt(this.service.context, zipName);
                    DownloadRecord zipInfo5 = DbHelper.getZipUpdateInfo(this.service.context);
                    if (zipInfo5 != null) {
                        this.service.reportZipDownloadResult(this.service.context, zipName, zipInfo5.updateType, zipInfo5.newVersionZip, zipInfo5.newVersionData, zipInfo5.sizeZip, "zip cert verification fail", zipInfo5.md5Zip, false);
                    }
                    return;
                }
                if (!compareZipMd5) {
                    Logger.logZ("SAUAppService", "zip compare zip md5 failed!");
                    CommonUtil.recordUpdateAttempt(this.service.context, zipName);
                    DownloadRecord zipInfo6 = DbHelper.getZipUpdateInfo(this.service.context);
                    if (zipInfo6 != null) {
                        this.service.reportZipDownloadResult(this.service.context, zipName, zipInfo6.updateType, zipInfo6.newVersionZip, zipInfo6.newVersionData, zipInfo6.sizeZip, "zip md5 verification fail", zipInfo6.md5Zip, false);
                    }
                    return;
                }
                Logger.logZ("SAUAppService", "zip compare zip md5 pass, delete base zip");
                // After both checks pass, the base archive is deleted and the row for zipName is
                // marked finished, which is the filter 5006 reads.
                this.service.deleteExistFile(zipFileName);
                Logger.logZ("DbHelper", "zip download success!!  pkg=" + zipName);
                ContentValues finishedValues = new ContentValues();
                finishedValues.put("download_finished", Integer.valueOf(1));
                this.service.context.getContentResolver().update(ZipInfo.contentUri, finishedValues, "zip_Name=?", new String[]{zipName});
                // Any system part leads to the patch step 5006; with only data parts, the setup
                // step 5007 runs directly.
                if (isSystemZip) {
                    Logger.logZ("SAUAppService", "zip system update patch start");
                    sendEmptyMessage(5006);
                    break;
                }
                Logger.logZ("SAUAppService", "zip set up data now!");
                sendEmptyMessage(5007);
                break;
            }
            case 5006: {
                Context context = this.service.context;
                ZipPatchInfo zipPatchInfo = new ZipPatchInfo();
                // Each row overwrites the same fields, so with several finished rows the last one
                // read wins. With none, the runnable still gets the empty ZipPatchInfo.
                Cursor cursor = context.getContentResolver().query(ZipInfo.contentUri, DbHelper.ZIP_SYSTEM_COLUMNS, "download_finished=1", null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            zipPatchInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("zip_system_Name"));
                            zipPatchInfo.newVer = cursor.getString(cursor.getColumnIndexOrThrow("new_version_zip"));
                            zipPatchInfo.downloadedMd5 = cursor.getString(cursor.getColumnIndexOrThrow("md5_system_patch_zip"));
                            zipPatchInfo.downloadedSize = cursor.getInt(cursor.getColumnIndexOrThrow("size_system_patch_zip"));
                            zipPatchInfo.updateTime = cursor.getInt(cursor.getColumnIndexOrThrow("update_time"));
                            zipPatchInfo.zipName = cursor.getString(cursor.getColumnIndexOrThrow("zip_Name"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                ZipPatchRunnable zipPatchRunnable = new ZipPatchRunnable(this.service.context, this, zipPatchInfo);
                this.service.executor.execute(zipPatchRunnable);
                break;
            }
            case 5007: {
                int updateTime = DbHelper.getZipUpdateTime(this.service.context);
                Logger.logZ("SAUAppService", "zip updateTime = " + updateTime);
                Logger.logZ("SAUAppService", "no install notify dialog, normal process!!");
                // An update time of 1 outside the maintenance window starts ApexUpgrader; any
                // other non-zero value outside the window only logs. A time of 0, or any time
                // inside the window, falls through to the setup service.
                if (updateTime != 0 && !SauStrategy.isInMaintenanceWindow()) {
                    if (updateTime == 1) {
                        ApexUpgrader.startUpgrade(this.service.context);
                        break;
                    }
                    Logger.logZ("SAUAppService", "updateTime is error!");
                    break;
                }
                Intent setupIntent = new Intent();
                setupIntent.setAction("oplus.intent.action.SAU_ZIP_UPGRADE_SERVICE");
                // The action is turned into an explicit intent. A null result means no service
                // could be named, and the start is skipped.
                Intent mIntent = CommonUtil.getExplicitIntent(this.service.context, setupIntent);
                if (mIntent != null) {
                    this.service.startService(mIntent);
                    break;
                }
                Logger.logWarnC("SAUAppService", "startSetupService fail!!! because setupIntent == null");
                break;
            }
            default:
                break;
        }
    }
}
