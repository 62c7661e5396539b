/*
 * Prepares staged installation of apex packages received in a Bundle. prepareApexInstall stores
 * the list in mInfoList and reports packages already at or above their target version. It then
 * either queues all the rest at once when the update content provider has no module_type=1 rows,
 * or pauses those downloads and decides per package using provider versions and active staged
 * sessions. Each queued package becomes a single-entry group in mGroupMap marked -1000, and
 * processStartAllInstall submits one install runnable per pending group to the service executor.
 * Finish callbacks replace the group list and report success once no mInfoList entry is pending.
 */
package com.oplus.ota.shelf;

import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.config.SauStrategy;
import app.datares.DownloadHelper;
import app.datares.DownloadTask;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;
import app.update.sau.AppUpdateInfo2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ApexShelfHandler extends ShelfHandlerBase {

    private static final String TAG = "ApexShelfHandler";
    /**
     * The same service object is passed to the base constructor; feedback and the executor are
     * both obtained through it.
     */
    private final SauShelfService mService;

    /**
     * Holds the package list last published by prepareApexInstall. It is read and written only
     * under the class lock and stays null until the first publication.
     */
    private static List sApexPackageList;

    public ApexShelfHandler(SauShelfService sauShelfService, Handler handler) {
        super(sauShelfService, handler);
        mService = sauShelfService;
        // Both maps are created per handler instance; clearGroupMap and clearAbandonSessionList
        // empty them between runs.
        mGroupMap = new HashMap<>();
        mNeedAbandonSessionListResult = new HashMap<>();
    }

    /**
     * Puts a copy of the info into its own single-entry group keyed by package name. State -1000
     * marks both the mInfoList entry and the copy as pending, which is the state
     * processStartAllInstall looks for. The package is also flagged in the config.
     */
    private void addNeedUpdateGroupMap(ShelfInfo shelfInfo,
            ConfigReader configReader) {
        List<ShelfInfo> shelfInfoList = new ArrayList<>();
        shelfInfo.installState = -1000;
        shelfInfo.installStateMsg = ShelfConstants.RESULT_MAP
                .get(-1000);
        // The group gets a copy, while the -1000 state set above stays on the original object,
        // which is the one checkAllApexFeedback reads through mInfoList.
        ShelfInfo needForceUpdate = new ShelfInfo(shelfInfo);
        shelfInfoList.add(needForceUpdate);
        mGroupMap.put(shelfInfo.packageName, shelfInfoList);
        configReader.putBoolean(shelfInfo.packageName, true);
    }

    /**
     * Decides for each remaining package whether it must be queued. A package with no provider row
     * in upgrade_status 9 or 12 is queued. One whose target version is above the row's
     * new_version_code is queued as a forced full update. Otherwise it is queued only when no
     * active staged session exists; with a session it is marked state 0 and reported. Example:
     * target 300 against provider 200 is queued; target 200 against provider 300 with a staged
     * session gets state 0.
     */
    private void addSotaApexGroup(List<ShelfInfo> infoList,
            ConfigReader configReader) {
        // 获取sau下发了命令的安装包信息
        Map<String, AppUpdateInfo2> updateInfoMap = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        // A failed query is only logged and leaves the map empty, so every package falls to the
        // plain queue branch at the end of the loop.
        try (Cursor cursor = contentResolver.query(UpdateInfo.contentUri,
                DbHelper.PKG_PATCH_COLUMNS,
                "module_type=1 and (upgrade_status=9 or upgrade_status=12)", null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AppUpdateInfo2 updateInfo = new AppUpdateInfo2();
                    updateInfo.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    updateInfo.verCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    updateInfo.moduleType = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    // Rows sharing a pkg_name overwrite each other, so the last row read wins.
                    updateInfoMap.put(updateInfo.pkgName, updateInfo);
                }
            }
        } catch (Exception e) {
            Logger.logC("DbHelper", "get staged or install apex failed:" + e.getMessage());
        }
        // Fetched once before the loop and reused for every package.
        List<PackageInstaller.SessionInfo> sessionInfos = getSessionInfos();
        for (ShelfInfo shelfInfo : infoList) {
            AppUpdateInfo2 updateInfo2 = updateInfoMap.get(shelfInfo.packageName);
            if (updateInfo2 != null) {
                // 如果当前Sota Apex版本大于Sau的apex版本，认为强制全量更新
                if (shelfInfo.versionCode > updateInfo2.verCode) {
                    Logger.logC(TAG, "change to sota apex update:" + shelfInfo.toString());
                    addNeedUpdateGroupMap(shelfInfo, configReader);
                    continue;
                }
                // A package with an empty name that reaches this point gets neither a state change
                // nor a group. hasStageSession calls equals on the name, so it must not be null.
                if (TextUtils.isEmpty(shelfInfo.packageName)) {
                    continue;
                }
                boolean hasStage = hasStageSession(sessionInfos, shelfInfo.packageName);
                // 如果当前Sau更新中的apex版本大于Sota为的，不需要再处理了
                if (hasStage) {
                    // 标记为已安装，反馈到上层。
                    shelfInfo.installState = 0;
                    shelfInfo.installStateMsg = ShelfConstants.RESULT_MAP
                            .get(0);
                    Bundle bundle = new Bundle();
                    Logger.logC(TAG, "package:" + shelfInfo.packageName
                            + "has been updated in this, not need sota update.");
                    // The whole mInfoList is sent, carrying the state 0 just set on this entry,
                    // with result 2 as in dealWithInstalledApex.
                    bundle.putParcelableArrayList(getListKey(), (ArrayList) mInfoList);
                    feedbackExeResult("installStageApexList",
                            2, bundle);
                } else {
                    Logger.logC(TAG, "has not staged, has update:" + shelfInfo.packageName);
                    addNeedUpdateGroupMap(shelfInfo, configReader);
                }

            } else {
                addNeedUpdateGroupMap(shelfInfo, configReader);
            }
        }
    }

    /**
     * Returns true and reports overall success only when no mInfoList entry is still in state
     * -1000; the first pending entry ends the scan. Group lists are not consulted, so the result
     * depends only on the states held by the mInfoList objects.
     */
    private boolean checkAllApexFeedback() {
        boolean needSendFinishInstallMsg = true;
        for (ShelfInfo shelfInfo : mInfoList) {
            if (shelfInfo.installState == -1000) {
                Logger.logC(TAG, "has apex not installed, wait...");
                needSendFinishInstallMsg = false;
                break;
            }
        }
        if (needSendFinishInstallMsg) {
            feedbackInstallSuccess();
        }
        Logger.logC(TAG, "sota all feedback:" + needSendFinishInstallMsg);
        return needSendFinishInstallMsg;
    }

    @Nullable
    private List<ShelfInfo> dealWithInstalledApex(ConfigReader configReader) {
        List<ShelfInfo> infoList = new ArrayList<>();
        // Built once and reused for every report in this method, so each one carries the list with
        // the states set so far.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(getListKey(), (ArrayList) mInfoList);
        for (ShelfInfo shelfInfo : mInfoList) {
            String packageName = shelfInfo.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                int installedVersionCode = CommonUtil.getInstalledVersionCode(mContext,
                        packageName);
                if (installedVersionCode >= shelfInfo.versionCode) {
                    shelfInfo.installState = 0;
                    shelfInfo.installStateMsg = ShelfConstants.RESULT_MAP
                            .get(0);
                    Logger.logC(TAG, "package:" + packageName + " has apex installed, skip.");
                    configReader.putBoolean(shelfInfo.packageName, true);
                    // 标记为已安装，反馈到上层。
                    feedbackExeResult("installStageApexList",
                            2, bundle);
                    continue;
                }
            }
            infoList.add(shelfInfo);
        }
        if (infoList.isEmpty()) {
            feedbackExeResult("installStageApexList",
                    1, bundle);
            return null;
        }
        return infoList;
    }

    /**
     * Returns true after queueing every remaining package and starting installs, but only when the
     * provider holds no module_type=1 rows at all. Any such row, in any status, makes it return
     * false so prepareApexInstall takes the per-package path. Unlike addNeedUpdateGroupMap, the
     * group here holds the same object as infoList, not a copy.
     */
    private boolean directlyDoSotaUpdate(List<ShelfInfo> infoList, ConfigReader configReader) {
        // 获取sau下发了命令的安装包信息
        int apexCount = 0;
        ContentResolver contentResolver = mContext.getContentResolver();
        // A failed query leaves apexCount at 0, which counts as no rows and leads straight to the
        // direct install.
        try (Cursor cursor = contentResolver.query(UpdateInfo.contentUri,
                DbHelper.PKG_ID_COLUMNS, "module_type= ?", new String[]{String.valueOf(1)},
                null)) {
            if (cursor != null) {
                apexCount = cursor.getCount();
            }
        } catch (Exception e) {
            Logger.logC("DbHelper", "get apex count failed: " + e.getMessage());
        }
        boolean hasApex = apexCount > 0;
        if (!hasApex) {
            for (ShelfInfo shelfInfo : infoList) {
                // 默认是-1000状态
                shelfInfo.installState = -1000;
                shelfInfo.installStateMsg = ShelfConstants.RESULT_MAP
                        .get(-1000);
                Logger.logC(TAG, "change to default state, info: " + shelfInfo.toString());
                List<ShelfInfo> shelfInfos = new ArrayList<>();
                shelfInfos.add(shelfInfo);
                mGroupMap.put(shelfInfo.packageName, shelfInfos);
                configReader.putBoolean(shelfInfo.packageName, true);
                // 不需要再检查是否正在更新，木有sau在更新正在更新!!!
            }
            Logger.logC(TAG, "has not apex to update, do sota update.");
            processStartAllInstall();
            return true;
        } else {
            Logger.logC(TAG, "not directly update.");
            return false;
        }
    }

    /**
     * Returns a new list on each call, so callers may change it freely; before any publication the
     * list is empty.
     */
    public static List getApexPackageList() {
        synchronized (ApexShelfHandler.class) {
            if (sApexPackageList != null) {
                return new ArrayList<>(sApexPackageList);
            } else {
                return new ArrayList<>();
            }
        }
    }

    @NonNull
    private List<PackageInstaller.SessionInfo> getSessionInfos() {
        List<PackageInstaller.SessionInfo> sessionInfos;
        try {
            PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
            sessionInfos = packageInstaller.getActiveStagedSessions();
        } catch (Exception e) {
            Logger.logC(TAG, "get sessionInfo failed:" + e.getMessage());
            sessionInfos = new ArrayList<>();
        }
        return sessionInfos;
    }

    /**
     * Compares each session's app package name with the given one and returns true on the first
     * match.
     */
    private boolean hasStageSession(List<PackageInstaller.SessionInfo> sessionInfos,
            String packageName) {
        boolean hasStage = false;
        for (PackageInstaller.SessionInfo info : sessionInfos) {
            if (packageName.equals(info.getAppPackageName())) {
                hasStage = true;
                Logger.logC(TAG, "has staged true:" + packageName);
                break;
            }
        }
        return hasStage;
    }

    /**
     * Pauses downloads that are still in progress (download_finished=0, upgrade_status 1 or 2) for
     * module_type=1 rows, so the incoming update goes first. Each row's download id is read from
     * the pkgs_download_id preferences keyed by package name, using -1 when the key is absent.
     */
    private void pauseSAUApexUpdate() {
        List<DownloadTask> downloadTaskInfos = new ArrayList<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        try (Cursor cursor = contentResolver.query(UpdateInfo.contentUri,
                DbHelper.PKG_PATCH_COLUMNS,
                "download_finished=0 and (upgrade_status=1 or upgrade_status=2) and module_type=1",
                null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    downloadTask.updateMode = cursor.getInt(cursor.getColumnIndexOrThrow("module_type"));
                    downloadTask.flags = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"));
                    downloadTaskInfos.add(downloadTask);
                }
            }
        } catch (Exception e) {
            Logger.logC("DbHelper", "get downloading apex failed:" + e.getMessage());
        }

        if (!downloadTaskInfos.isEmpty()) {
            SharedPreferences sharePreferences = mContext.getSharedPreferences(
                    "pkgs_download_id", Context.MODE_PRIVATE);
            // Set only when at least one download is to be paused.
            SauStrategy.setScreenOffHasWorkFlag(mContext);
            for (DownloadTask task : downloadTaskInfos) {
                String pkgName = task.pkgName;
                long installedDownloadID;
                try {
                    // getLong throws when the value stored under the key has another type; the
                    // entry is then removed and -1 is used.
                    installedDownloadID = sharePreferences.getLong(pkgName, -1L);
                } catch (Exception e) {
                    SharedPreferences.Editor editor = sharePreferences.edit();
                    editor.remove(pkgName);
                    editor.commit();
                    installedDownloadID = -1L;
                    Logger.logErrorC("SharedPrefManager", e.getMessage());
                }
                DownloadHelper.getInstance().pauseDownload2(installedDownloadID);
                Logger.logC(TAG, "sota has running, pause download id: " + installedDownloadID
                        + ", package: " + task.pkgName);
            }
        }
    }

    /**
     * 启动所有的安装
     */
    private void processStartAllInstall() {
        // Submits one runnable per group that has a -1000 entry, without waiting for earlier ones,
        // visiting groups in HashMap iteration order. The whole group list and the total mInfoList
        // size are handed to each runnable. After each entry that is not pending the loop sleeps
        // 10 ms, and an interrupt during that sleep is ignored.
        Logger.logC(TAG, "processStartAllInstall size:" + mGroupMap.size());
        for (Map.Entry<String, List<ShelfInfo>> entry : mGroupMap.entrySet()) {
            String targetPkg = entry.getKey();
            List<ShelfInfo> oneShelfInfoGroup = entry.getValue();
            if (oneShelfInfoGroup != null && !oneShelfInfoGroup.isEmpty()) {
                for (ShelfInfo shelfInfo : oneShelfInfoGroup) {
                    // 找出需要安装的组进行安装
                    if (shelfInfo.installState == -1000) {
                        Runnable installRunnable = new RebootInstallMultiSotaAppRunnable(mContext,
                                mHandler, targetPkg, oneShelfInfoGroup, getSotaType(),
                                mInfoList.size());
                        getExecutor().execute(installRunnable);
                        Logger.logC(TAG, "processStartOneInstall: targetGroupName = " + targetPkg);
                        break;
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                Logger.logC(TAG, "oneShelfInfoGroup is empty or null.");
            }
        }
    }

    public void clearAbandonSessionList() {
        if (mNeedAbandonSessionListResult != null) {
            mNeedAbandonSessionListResult.clear();
        }
    }

    public void clearGroupMap() {
        if (mGroupMap != null) {
            mGroupMap.clear();
        }
    }

    @Override
    public void feedbackExeResult(String action, int result, Bundle bundle) {
        mService.feedbackExeResult(action, result, bundle);
    }

    @Override
    public String getAbandonMethodName() {
        return "abandonStageApex";
    }

    @Override
    public ExecutorService getExecutor() {
        return mService.getExecutor();
    }

    /**
     * Fixed values read through the base class to tell this handler apart from the apk one, which
     * returns 5 and app-specific names.
     */
    @Override
    public int getFinishInstallMessageType() {
        return 22;
    }

    @Override
    public String getInstallMethodName() {
        return "installStageApexList";
    }

    @Override
    public String getListKey() {
        return "apexList";
    }

    @Override
    public String getSotaType() {
        return "apex";
    }

    @Override
    public String getUpdateSotaFlag() {
        return "sota_apex_";
    }

    @Override
    public void processStartOneInstall() {
        // 所有分组的安装都在processStartAllInstall中启动
    }

    /**
     * Stores the returned list for the finished group and refreshes progress. It then checks for
     * overall completion even when the params were incomplete. No further install starts here,
     * because processStartAllInstall already submitted every pending group.
     */
    @Override
    public void processFinishOneInstall(Bundle params) {
        Logger.logC(TAG, "processFinishOneInstall");
        String groupName = params.getString("EXTRA_PACKAGE_NAME");
        List<ShelfInfo> shelfInfoList = params.getParcelableArrayList(getListKey());
        if (groupName != null && shelfInfoList != null) {
            mGroupMap.put(groupName, shelfInfoList);
            updateInstallProcess();
        } else {
            Logger.logErrorC(TAG,
                    "processFinishOneInstall: groupName or shelfInfoList is null");
        }
        checkAllApexFeedback();
    }

    /**
     * Order matters here: installed packages are removed first, then the direct path is tried.
     * Only when the provider has apex rows are downloads paused and per-package decisions made. A
     * null bundle is reported as -102 without a bundle; an empty list as -1003 with the original
     * params.
     */
    public void prepareApexInstall(Bundle params) {
        if (params == null) {
            Logger.logC(TAG, "prepareApexInstall bundle is null");
            feedbackExeResult("installStageApexList",
                    -102, null);
            return;
        }
        mInfoList = params.getParcelableArrayList(getListKey());
        if (mInfoList == null || mInfoList.isEmpty()) {
            Logger.logC(TAG, "prepareApexInstall appInfoList is empty");
            feedbackExeResult("installStageApexList",
                    -1003, params);
            return;
        }
        // The ConfigReader opened with 29 receives has_sota_apex and one true flag per handled
        // package name.
        ConfigReader configReader = new ConfigReader(mContext, 29);
        configReader.putBoolean("has_sota_apex", true);
        List<ShelfInfo> infoList = dealWithInstalledApex(configReader);
        if (infoList == null) {
            Logger.logC(TAG, "sota apex has been installed, and installed version upper, return.");
            return;
        }
        if (directlyDoSotaUpdate(infoList, configReader)) {
            return;
        }
        // 暂停sau apex更新，以sota为优先。
        pauseSAUApexUpdate();
        // 将要升级的Sota的apex放入到Group中。
        addSotaApexGroup(infoList, configReader);
        // Stores the list reference itself; getApexPackageList copies it under the same lock on
        // every read.
        synchronized (ApexShelfHandler.class) {
            sApexPackageList = infoList;
        }
        // The map can be empty when every package had a staged session; success is then reported
        // if nothing in mInfoList is still -1000. Otherwise processStartAllInstall runs, and it
        // submits nothing for an empty map.
        if (mGroupMap.isEmpty()) {
            if (checkAllApexFeedback()) {
                return;
            }
        }
        processStartAllInstall();
    }

}
