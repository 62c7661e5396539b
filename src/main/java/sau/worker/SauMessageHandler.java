/*
 * Routes Android Handler messages for several background services: the kind fixed at construction
 * decides which branch of handleMessage runs and what the service field is cast to. For kind 0 the
 * bundle's handle_id is read either as an event, which handleActionEvent expands into an ordered
 * series of task ids, or as a single task id, which handleTask turns into one newly built task
 * that it executes. Kind 1 passes app and data resource check, download and install responses to
 * remote observers registered under a package name or business code, and decides whether the
 * process may end itself. Kind 2 arms and cancels a zip extraction timeout, kind 3 queues and
 * starts data resource upgrades, and any other kind merges a set-parameter request into an XML
 * file. Each branch reads and writes fields of the owning service directly, such as its request
 * map, observer lists, task queue and running flag, and handleMessage runs on this handler's
 * looper thread.
 */
package sau.worker;

import app.sau.binder2.UpdateAppObserver;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.common.SauFileUtil;
import app.config.SauStrategy;
import datares.ConfigInfo;
import datares.DataResUtil;
import datares.LocalConfig;
import datares.SetParam;
import app.update.db.DbHelper;
import app.update.db.DataresInfo;
import app.datares.DownloadHelper;
import app.datares.DownloadRecord;
import app.datares.DownloadTask;
import app.datares.SauBackgroundTask;
import app.hotfix.task.OpexHotMountCallbackTask;
import task.OpexTask;
import app.opex.data.OpexInfo;
import mount.MountHelper;
import mount.MountSyncTask;
import app.opex2.OpexUtils;
import app.update.patch.FeedbackRunnable;
import push.quick.OpexQuickConfig;
import app.opex.reboot.DownloadCallbackTask;
import app.opex.reboot.DownloadReminderTask;
import app.opex.reboot.OpexWorkTask;
import task.OpexClearTask;
import task.OpexStartTask;
import app.update.sau.AppUpdateInfo2;

import android.app.OplusActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.oplus.app.OplusAppInfo;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.aidl.AppUpdateInfo;
import com.valberen.sau.aidl.DataresUpdateInfo;
import com.valberen.sau.aidl.SauBinderUpdateService;
import com.valberen.sau.datares.DataResService;
import com.valberen.sau.opex.service.OpexWorkService;
import com.valberen.sau.service.SAUAppService;
import com.valberen.sau.zip.SetupZipService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Message handler shared by several SAU services; {@code kind} selects which service owns it:
 * 0 opex work, 1 binder update service, 2 setup zip, 3 datares, otherwise res param.
 */
public final class SauMessageHandler extends Handler {
    /**
     * Fixed at construction. handleMessage switches on it and casts service to the matching class
     * (0 OpexWorkService, 1 SauBinderUpdateService, 2 SetupZipService, 3 DataResService), so if
     * the kind does not match the service passed in, the first message fails with a
     * ClassCastException.
     */
    public final int kind;
    /**
     * Owning service, read through the cast that kind selects. The branches change its public
     * fields directly (observer registrations, requestMap, uidLevelMap, taskQueue, setupRunning),
     * so this handler and the service share that state.
     */
    public Service service;

    /**
     * Binds to the given looper, so every message this handler receives is processed on that
     * looper's thread, in the order it was queued.
     */
    public SauMessageHandler(Service service, Looper looper, int kind) {
        super(looper);
        this.kind = kind;
        this.service = service;
    }

    /**
     * Leaves service null with kind 0. Kind 0 messages cast service and pass it on to
     * handleActionEvent or handleTask, so unless the public field is assigned before such a
     * message is handled, those calls receive null.
     */
    public SauMessageHandler(Looper looper) {
        super(looper);
        this.kind = 0;
    }

    /**
     * Uses the no-argument Handler constructor, which takes the Looper of the calling thread, so
     * it must be built on a thread that already has one. Kind 2 sends messages to the zip
     * extraction timeout branch.
     */
    public SauMessageHandler(SetupZipService service) {
        super();
        this.kind = 2;
        this.service = service;
    }

    /**
     * Expands an event id into a fixed sequence of handleTask calls, and the order of the calls
     * here is the order in which those tasks are executed. Events 40 and 20 finish by re-entering
     * this method with event 31, so they also run its download-finished sequence. params is passed
     * on only for event 40 (to task 10), event 30 (to task 21) and event 75 (to tasks 105 and 60);
     * every other task gets null. Unknown ids are only logged.
     */
    public static void handleActionEvent(OpexWorkService service, int eventId, Bundle params) {
        StringBuilder sb = new StringBuilder();
        sb.append("handleActionEvent: ");
        sb.append(eventId);
        Logger.logDebug("O", "OpexWorkHandler", sb.toString());
        // The nested default switches together form a single lookup: first 10, 11, 40, 50, 60,
        // then 71 to 75, then 30, 31, 20. Any other id reaches the error log at the bottom.
        switch (eventId) {
            case 10:
                SauMessageHandler.handleTask(service, 98, null);
                SauMessageHandler.handleTask(service, 51, null);
                return;
            case 11:
                SauMessageHandler.handleTask(service, 70, null);
                return;
            case 40:
                // Saved upload info is restored before tasks 11, 60 and 10 are queued, so those
                // tasks run with the restored state.
                OpexHelper.restoreUploadInfo(service);
                SauMessageHandler.handleTask(service, 11, null);
                SauMessageHandler.handleTask(service, 60, null);
                SauMessageHandler.handleTask(service, 10, params);
                // When the screen is on and the device is not in sell mode, task 20 and event 31
                // run only if the quick config is enabled. When the screen is off or sell mode is
                // on, they always run. Example: screen on, quick config off, not in sell mode, so
                // only tasks 11, 60 and 10 run.
                if(SauStrategy.isScreenOn(service) && !CommonUtil.isSellMode()) {
                    if(OpexQuickConfig.isEnabled(service)) {
                        SauMessageHandler.handleTask(service, 20, null);
                        SauMessageHandler.handleActionEvent(service, 31, null);
                        return;
                    }
                    return;
                }
                SauMessageHandler.handleTask(service, 20, null);
                SauMessageHandler.handleActionEvent(service, 31, null);
                return;
            case 50:
                // Runs five tasks in a fixed order: 11, 60, 41, 50, 81.
                SauMessageHandler.handleTask(service, 11, null);
                SauMessageHandler.handleTask(service, 60, null);
                SauMessageHandler.handleTask(service, 41, null);
                SauMessageHandler.handleTask(service, 50, null);
                SauMessageHandler.handleTask(service, 81, null);
                return;
            case 60:
                SauMessageHandler.handleTask(service, 91, null);
                return;
            default:
                switch (eventId) {
                    case 71:
                        SauMessageHandler.handleTask(service, 90, null);
                        return;
                    case 72:
                        // Starts with the 30, 40 prefix that events 73 and 31 also use, then runs
                        // the 11, 60, 41, 50 sequence of event 50, and ends with 97 instead of 81.
                        SauMessageHandler.handleTask(service, 30, null);
                        SauMessageHandler.handleTask(service, 40, null);
                        SauMessageHandler.handleTask(service, 11, null);
                        SauMessageHandler.handleTask(service, 60, null);
                        SauMessageHandler.handleTask(service, 41, null);
                        SauMessageHandler.handleTask(service, 50, null);
                        SauMessageHandler.handleTask(service, 97, null);
                        return;
                    case 73:
                        SauMessageHandler.handleTask(service, 30, null);
                        SauMessageHandler.handleTask(service, 40, null);
                        SauMessageHandler.handleTask(service, 43, null);
                        return;
                    case 74:
                        SauMessageHandler.handleTask(service, 99, null);
                        SauMessageHandler.handleTask(service, 53, null);
                        return;
                    case 75:
                        // Both tasks receive the same params bundle object.
                        SauMessageHandler.handleTask(service, 105, params);
                        SauMessageHandler.handleTask(service, 60, params);
                        return;
                    default:
                        switch (eventId) {
                            case 30:
                                // The only event that hands the caller's params to task 21.
                                SauMessageHandler.handleTask(service, 21, params);
                                return;
                            case 31:
                                // Always starts with tasks 30, 40, 42, 52 and always ends with 43.
                                // What runs in between depends on the checks below.
                                SauMessageHandler.handleTask(service, 30, null);
                                SauMessageHandler.handleTask(service, 40, null);
                                SauMessageHandler.handleTask(service, 42, null);
                                SauMessageHandler.handleTask(service, 52, null);
                                // The install-in-day preference is read with a default of true. If
                                // it is true, or quick config is enabled, task 101 runs. Otherwise
                                // task 41 runs only in sell mode. Example: preference false, quick
                                // config off, not in sell mode, so neither 101 nor 41 runs, only
                                // the surrounding tasks.
                                if(!OpexHelper.getBooleanPref(service, "opex_install_in_day_switch", true, "getInstallInDaySwitch") && !OpexQuickConfig.isEnabled(service)) {
                                    if(CommonUtil.isSellMode()) {
                                        Logger.logDebug("O", "OpexWorkHandler", "isSellMode, download finished");
                                        SauMessageHandler.handleTask(service, 41, null);
                                    }
                                }
                                else {
                                    Logger.logDebug("O", "OpexWorkHandler", "install in day, download finished");
                                    SauMessageHandler.handleTask(service, 101, null);
                                }

                                SauMessageHandler.handleTask(service, 43, null);
                                return;
                            case 20:
                                // Same restore and 11, 60 steps as event 40, but with no task 10
                                // and no screen or sell-mode checks, so tasks 20 and event 31
                                // always follow.
                                OpexHelper.restoreUploadInfo(service);
                                SauMessageHandler.handleTask(service, 11, null);
                                SauMessageHandler.handleTask(service, 60, null);
                                SauMessageHandler.handleTask(service, 20, null);
                                SauMessageHandler.handleActionEvent(service, 31, null);
                                return;
                            default:
                                // Ids that match no case in any of the nested switches end up here
                                // and start nothing.
                                Logger.logError("O", "OpexWorkHandler", "can not handle this event: " + eventId);
                                return;
                        }
                }

        }
    }

    /**
     * Handles kind 1 messages for the binder update service. msg.what selects the response type,
     * msg.obj must be a String key (a package name or business code; anything else is ignored),
     * and msg.arg1 carries a result code for check and install responses. Each branch looks up the
     * observers stored under that key and a tag. When the response is final, it calls them and
     * then unregisters the whole tag for the key, so later responses for that key find no
     * observers. A RemoteException from one observer is caught inside the loop, so the remaining
     * observers are still notified.
     */
    private final void handleUpdateResponse(Message msg) {
        SauBinderUpdateService sauService = (SauBinderUpdateService)this.service;
        switch (msg.what) {
            case 14001: {
                // Set to true only when a stored record survives the version and status filters
                // below. It decides whether observers get the real record or an empty
                // AppUpdateInfo, and whether the result is 1 or 0.
                boolean availableApp = false;
                Logger.logC("SauBinderUpdateService", "check response ");
                Object obj = msg.obj;
                if(obj instanceof String) {
                    String pkgName = (String) obj;
                    List appCheckObservers = SauBinderUpdateService.getObservers(sauService, pkgName, "app_check_observer");
                    // A null list means no caller registered for this package. Nothing is reported
                    // and nothing is unregistered.
                    if(appCheckObservers == null) {
                        Logger.logC("SauBinderUpdateService", pkgName + " check observer is null");
                        break;
                    }
                    // Result code -32764 short-circuits the check: each observer gets an empty
                    // AppUpdateInfo and that same code, and the database is never read.
                    if(msg.arg1 == -32764) {
                        for(Object item: appCheckObservers) {
                            UpdateAppObserver observer = (UpdateAppObserver)item;
                            try {
                                observer.onAppUpdateInfo(pkgName, new AppUpdateInfo());
                                StringBuilder diySb = new StringBuilder();
                                diySb.append("pkg=");
                                diySb.append(pkgName);
                                diySb.append(",result=-32764");
                                Logger.logC("SauBinderUpdateService", diySb.toString());
                                observer.onCheckResult(-32764, pkgName);
                            }
                            catch(RemoteException e) {
                                Logger.logErrorC("SauBinderUpdateService", "check app result callback fail! " + e);
                            }
                        }
                        SauBinderUpdateService.unregisterObserver(sauService, pkgName, "app_check_observer");
                        break;
                    }

                    // The stored record is checked against the installed version. A missing record
                    // counts as version 0. Example: installed 120 and stored 118, so the stored
                    // row and downloaded files are deleted and the record is dropped. Installed
                    // 118 and stored 120, so the record is kept.
                    AppUpdateInfo dbInfo = DbHelper.getAppUpdateInfo(sauService.context, pkgName);
                    StringBuilder diySb = new StringBuilder();
                    diySb.append("appUpdateInfo=");
                    diySb.append(dbInfo);
                    Logger.logC("SauBinderUpdateService", diySb.toString());
                    int installedVerCode = CommonUtil.getInstalledVersionCode(sauService.context, pkgName);
                    int databaseVerCode = dbInfo == null ? 0 : dbInfo.newVersionCode;
                    if(installedVerCode >= databaseVerCode) {
                        StringBuilder diySb1 = new StringBuilder();
                        diySb1.append("databaseVer is le installedVerCode, set appUpdateInfo to null, databaseVerCode=");
                        diySb1.append(databaseVerCode);
                        diySb1.append(", installedVerCode=");
                        diySb1.append(installedVerCode);
                        Logger.logC("SauBinderUpdateService", diySb1.toString());
                        DbHelper.deletePkgUpdateInfo(sauService.context, pkgName);
                        DbHelper.deleteDownloadFiles(sauService.context, pkgName);
                        dbInfo = null;
                    }
                    // Upgrade status 9 hides the record from callers even when its version is
                    // newer than the installed one.
                    AppUpdateInfo updateInfo = DbHelper.getUpgradeStatus(sauService.context, pkgName) == 9 ? null : dbInfo;
                    if(updateInfo != null && updateInfo.pkgName != null) {
                        // A record with status 4 and bit 0x4000000 set in iconExists is reported
                        // with status -1. Only the copy sent to observers changes here; the
                        // database row is not written.
                        if(updateInfo.status == 4 && (updateInfo.iconExists & 0x4000000) != 0) {
                            updateInfo.status = -1;
                        }
                        StringBuilder diySb2 = new StringBuilder();
                        diySb2.append("after change,pkg=");
                        diySb2.append(pkgName);
                        diySb2.append(",info=");
                        diySb2.append(updateInfo);
                        Logger.logC("SauBinderUpdateService", diySb2.toString());
                        // availableFlags gains bit 2 when any network is present, bit 4 as well
                        // when the network type is 1, and bit 8 when the downloaded file exists.
                        // Example: network type 1 and file present, so 2, 4 and 8 are ORed in,
                        // adding 14.
                        int netType = CommonUtil.getNetworkType(sauService.context);
                        if(netType != 0) {
                            updateInfo.availableFlags = updateInfo.availableFlags | 2;
                            if(1 == netType) {
                                updateInfo.availableFlags = updateInfo.availableFlags | 4;
                            }
                        }
                        // Set before the file check, so a record whose file is missing still
                        // counts as available, just without bit 8.
                        availableApp = true;
                        if(updateInfo.fileName != null && new File(updateInfo.fileName).exists()) {
                            updateInfo.availableFlags = updateInfo.availableFlags | 8;
                        }
                    }

                    int checkResult = availableApp ? 1 : 0;
                    for(Object item: appCheckObservers) {
                        UpdateAppObserver observer = (UpdateAppObserver)item;
                        try {
                            Logger.logC("SauBinderUpdateService", "pkg=" + pkgName + ",info=" + updateInfo);
                            if(availableApp) {
                                observer.onAppUpdateInfo(pkgName, updateInfo);
                            }
                            else {
                                // Observers always receive a non-null info object, even when
                                // nothing is available.
                                observer.onAppUpdateInfo(pkgName, new AppUpdateInfo());
                            }

                            StringBuilder diySb3 = new StringBuilder();
                            diySb3.append("pkg=");
                            diySb3.append(pkgName);
                            diySb3.append(",result=");
                            diySb3.append(checkResult);
                            Logger.logC("SauBinderUpdateService", diySb3.toString());
                            observer.onCheckResult(checkResult, pkgName);
                        }
                        catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Check observers are one-shot: they are removed after a single result,
                    // whether that result is 1 or 0.
                    SauBinderUpdateService.unregisterObserver(sauService, pkgName, "app_check_observer");
                }
                break;
            }
            case 14002: {
                Logger.logC("SauBinderUpdateService", "downloading response");
                Object obj = msg.obj;
                if(obj instanceof String) {
                    String pkgName = (String)obj;
                    // Download observers stay registered across progress messages and are removed
                    // only when a message reports currentSize equal to a known totalSize.
                    List downloadObservers = SauBinderUpdateService.getObservers(sauService, pkgName, "app_download_observer");
                    if(downloadObservers == null) {
                        Logger.logC("SauBinderUpdateService", pkgName + " downloading observer is null");
                        break;
                    }
                    // Bundle.getLong returns 0 for a missing key. So a message without sizes
                    // reports 0 of 0 to observers and, because 0 equals 0 and 0 is not -1, also
                    // unregisters them.
                    Bundle data = msg.getData();
                    long currentSize = data.getLong("currentSize");
                    long totalSize = data.getLong("totalSize");
                    long speed = data.getLong("speed");
                    int status = data.getInt("status");
                    // Progress is sent only when both sizes are known. Example: 500 of 1000, so
                    // observers are notified and kept. 1000 of 1000, so they are notified and then
                    // unregistered. -1 of 1000 is not sent.
                    if(currentSize != -1L && totalSize != -1L) {
                        for(Object item: downloadObservers) {
                            UpdateAppObserver observer = (UpdateAppObserver)item;
                            try {
                                observer.onDownloadProgress(pkgName, currentSize, totalSize, speed, status);
                            }
                            catch(RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(totalSize != -1L && currentSize == totalSize) {
                        SauBinderUpdateService.unregisterObserver(sauService, pkgName, "app_download_observer");
                    }
                }
                break;
            }
            case 14003: {
                Logger.logC("SauBinderUpdateService", "install response");
                Object obj = msg.obj;
                if(obj instanceof String) {
                    String pkgName = (String)obj;
                    // The install result code is passed through unchanged, and the observers are
                    // removed after that one call.
                    int resCode = msg.arg1;
                    List installObservers = SauBinderUpdateService.getObservers(sauService, pkgName, "app_install_observer");
                    if(installObservers == null) {
                        Logger.logC("SauBinderUpdateService", pkgName + "install observer is null");
                        break;
                    }
                    for(Object item: installObservers) {
                        UpdateAppObserver observer = (UpdateAppObserver)item;
                        try {
                            observer.onInstallResult(resCode, pkgName);
                        }
                        catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    SauBinderUpdateService.unregisterObserver(sauService, pkgName, "app_install_observer");
                }
                break;
            }
            case 14004: {
                // The process may end itself only when no client request is held in requestMap.
                // Apps, the zip record, data resources and opex items are then each checked for
                // work that can download now. The process is torn down only if all four checks are
                // false, the hard-coded package is not among the top apps, and sotaPaused is
                // false.
                if(sauService.requestMap.isEmpty()) {
                    Logger.logC("SauBinderUpdateService", "MSG_RESPONSE_APP_KILL_SELF");
                    Context context = sauService.context;
                    int networkState = SauStrategy.getNetworkState(context);
                    ArrayList unfinishedPkgList = DbHelper.getUnfinishedPkgList(context);
                    // Each unfinished task is tested by the first rule that applies to it.
                    // forceDownload 1 needs network state 2. forceDownload 2 accepts state 1 or 2.
                    // Otherwise updateMode 0 uses the auto-update check, and updateMode 1 uses the
                    // apex install and download checks. The first task that passes ends the loop.
                    boolean canDownload = false;
                    if(!unfinishedPkgList.isEmpty()) {
                        for(int index = 0; index < unfinishedPkgList.size(); ++index) {
                            DownloadTask task = (DownloadTask)unfinishedPkgList.get(index);
                            if(task.forceDownload == 1) {
                                if(networkState == 2) {
                                    canDownload = true;
                                    break;
                                }
                            }
                            else if(task.forceDownload == 2) {
                                if((networkState != 2) && (networkState != 1)) {
                                    continue;
                                }
                                canDownload = true;
                                break;
                            }
                            else if(task.updateMode == 0) {
                                // The bookmark toggle is set to false for every task that reaches
                                // this branch, before the auto-update check is made.
                                boolean installAfterDownload = AppUpdateInfo2.isDownloadOnly(task.appType);
                                SauStrategy.setBookmarkToggle(context, false);
                                if(installAfterDownload && SauStrategy.shouldAutoUpdateApp(context, task.pkgName)) {
                                    canDownload = true;
                                    break;
                                }
                            }
                            else if(task.updateMode == 1) {
                                if(AppUpdateInfo2.isDownloadOnly(task.appType) && SauStrategy.canInstallApex(context, task.pkgName)
                                        && SauStrategy.shouldDownloadApex(context, task.pkgName, networkState)) {
                                    canDownload = true;
                                    break;
                                }
                            }
                        }
                    }
                    // canDownload alone is not enough: there must also be a pending download in
                    // the database, or canDownloadAppNow must agree. Example: canDownload true, no
                    // pending download and canDownloadAppNow false gives false.
                    boolean hasCanDownloadApp = (canDownload && DbHelper.hasPendingDownload(0, context)) || canDownload && (SauStrategy.canDownloadAppNow(context));
                    DownloadRecord downloadRecord = DbHelper.getZipUpdateInfo(context);
                    // No record, or a record without zipName, counts as nothing to download.
                    // Otherwise shouldDownloadOta decides.
                    boolean hasCANDownloadOta = downloadRecord == null || (downloadRecord.zipName == null) ? false : SauStrategy.shouldDownloadOta(context, downloadRecord);
                    ArrayList upgradingDataResList = DbHelper.getUpgradingDataResList(context);
                    boolean hasCANDownloadDataRes = false;
                    if(!upgradingDataResList.isEmpty()) {
                        for(int index1 = 0; index1 < upgradingDataResList.size(); ++index1) {
                            ConfigInfo configInfo = (ConfigInfo) upgradingDataResList.get(index1);
                            // On network state 1 an item must allow mobile data and pass the
                            // first-day size check. On any other state both checks are skipped.
                            // The item then counts only if ignoreTimeWindow is set or the current
                            // time is past downloadTime, and its fileSize is not -1. The first
                            // item that qualifies stops the loop.
                            if((networkState != 1 || configInfo.allowMobile)
                                    && (networkState != 1 || SauStrategy.isFirstDayDownloadAllowed(context, configInfo.fileSize))) {
                                long curTimeMillis = System.currentTimeMillis();
                                if(!configInfo.ignoreTimeWindow && curTimeMillis <= configInfo.downloadTime) {
                                    StringBuilder dbgSb = new StringBuilder();
                                    dbgSb.append("do not set download alarm for ");
                                    dbgSb.append(configInfo.businessCode);
                                    dbgSb.append(" for time dismatch ");
                                    Logger.logInfoD("SAUStrategy", dbgSb.toString());
                                }
                                else if(configInfo.fileSize != -1L) {
                                    StringBuilder dbgSb1 = new StringBuilder();
                                    dbgSb1.append("need download datares ");
                                    dbgSb1.append(configInfo.businessCode);
                                    Logger.logInfoD("SAUStrategy", dbgSb1.toString());
                                    hasCANDownloadDataRes = true;
                                    break;
                                }
                            }
                        }
                    }

                    boolean hasOpexUpdate = false;
                    // With no network, no opex item counts. Otherwise an item counts if
                    // canDownloadInfo allows it, or if its downloadType is 1 or 2 and a manual
                    // download has already happened. An empty list is logged and counts as none.
                    if(CommonUtil.getNetworkType(context) == 0) {
                        Logger.logError("O", "OpexStrategy", "no network, return");
                    }
                    else {
                        List opeList = OpexHelper.queryAllOpexInfos(context);
                        if(!opeList.isEmpty()) {
                            for(Object item : opeList) {
                                OpexInfo opexInfo = (OpexInfo)item;
                                if(!OpexHelper.canDownloadInfo(context, opexInfo)) {
                                    int networkType = opexInfo.downloadType;
                                    if(networkType != 1 && networkType != 2 || !OpexUtils.hasManuallyDownloaded(context)) {
                                        continue;
                                    }
                                    Logger.logC("OpexStrategy", "handle downloading, allow set alarm");
                                }
                                hasOpexUpdate = true;
                                break;
                            }
                            if(!hasOpexUpdate) {
                                Logger.logError("O", "OpexStrategy", "no opex can be downloaded, return");
                            }
                        }
                        else {
                            Logger.logError("O", "OpexStrategy", "no opex, return");
                        }
                    }
                    Logger.logC("SAUStrategy", "canKillSelfAfterBoot: hasAppUpdate:" + hasCanDownloadApp + ", hasZipUpdate:" + hasCANDownloadOta + ", hasDataResUpdate:" + hasCANDownloadDataRes + ", hasOpexUpdate:" + hasOpexUpdate);
                    if(!hasCanDownloadApp && !hasCANDownloadOta && !hasCANDownloadDataRes && !hasOpexUpdate) {
                        boolean isFrontMarket = false;
                        // Scans the top app list for the hard-coded package name. If
                        // getAllTopAppInfos throws, the exception is printed and isFrontMarket
                        // stays false, so the teardown goes ahead.
                        if(!TextUtils.isEmpty("com.heytap.market")) {
                            OplusActivityManager oplusManager = new OplusActivityManager();
                            try {
                                List topActivity = oplusManager.getAllTopAppInfos();
                                if(topActivity != null) {
                                    for(Object appInfo : topActivity) {
                                        if("com.heytap.market".equals(((OplusAppInfo)appInfo).appInfo.packageName)) {
                                            isFrontMarket = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Either guard leaves the process running without setting a new alarm;
                        // only the requestMap path below calls setKillSelfAlarm.
                        if(isFrontMarket) {
                            Logger.logWarnC("SAUStrategy", "canKillSelfAfterBoot return false  for front market");
                            break;
                        }
                        if(CommonUtil.sotaPaused) {
                            Logger.logWarnC("SAUStrategy", "canKillSelf return false for sota is running");
                            break;
                        }
                        // Teardown order: pending work on workHandler is dropped first, then the
                        // app service's interBinderHandler is detached. Next the service
                        // connection is unbound once, guarded by isUnbound so a second pass does
                        // not unbind again. Finally stopSelf runs and killProcess on its own pid
                        // ends the process.
                        sauService.workHandler.removeCallbacksAndMessages(null);
                        SAUAppService appService = sauService.appService;
                        if(appService != null) {
                            appService.interBinderHandler = null;
                        }

                        if(!sauService.isUnbound) {
                            sauService.unbindService(sauService.serviceConnection);
                            sauService.isUnbound = Boolean.TRUE;
                        }
                        Logger.logC("SauBinderUpdateService", "start to kill sau");
                        sauService.stopSelf();
                        Process.killProcess(Process.myPid());
                        break;
                    }
                    Logger.logC("SAUStrategy", "canKillSelfAfterBoot: has update");
                    break;
                }

                // Clients are still bound, so their String keys are logged (other key types are
                // skipped) and setKillSelfAlarm is called with 2 and 600000 ms, which is ten
                // minutes.
                Set requestMapKeySet = sauService.requestMap.keySet();
                StringBuilder bindPkgs = new StringBuilder();

                for(Object key: requestMapKeySet) {
                    if(key instanceof String) {
                        bindPkgs.append((String)key);
                        bindPkgs.append(",");
                    }
                }

                Logger.logA("SauBinderUpdateService", "cannot kill, binding list = " + bindPkgs.toString());
                SauStrategy.setKillSelfAlarm(sauService.context, 2, 600000);
                break;
            }
            default: {
                switch (msg.what) {
                    case 14201: {
                        // Same overall shape as the app check: a null observer list does nothing,
                        // and code -32764 sends that code to every observer. Otherwise the stored
                        // row for the business code decides the result.
                        Logger.logC("SauBinderUpdateService", "check datares response ");
                        Object obj = msg.obj;
                        if(obj instanceof String) {
                            String busCode = (String)obj;
                            List dataresCheckObservers = SauBinderUpdateService.getObservers(sauService, busCode, "datares_check_observer");
                            if(dataresCheckObservers == null) {
                                Logger.logC("SauBinderUpdateService", busCode + " check datares observer is null");
                            }
                            else if(msg.arg1 == -32764) {
                                for(Object item: dataresCheckObservers) {
                                    UpdateAppObserver observer = (UpdateAppObserver)item;
                                    try {
                                        Logger.logC("SauBinderUpdateService", "busCode=" + busCode + ",result=-32764");
                                        observer.onDataresCheckResult(-32764, busCode);
                                    }
                                    catch(RemoteException e) {
                                        Logger.logErrorC("SauBinderUpdateService", "check datares result callback fail! " + e);
                                    }
                                }
                                SauBinderUpdateService.unregisterObserver(sauService, busCode, "datares_check_observer");
                            }
                            else {
                                // Load the stored datares state for this business code
                                Context context = sauService.context;
                                // The query filters on business_code with the code as its argument
                                // and reads only the first row. downloadStatus starts at -1, so an
                                // upgrade_status value that is not mapped below leaves it at -1.
                                String selection = "business_code=?";
                                String[] selectionArgs = new String[] {busCode};
                                ContentResolver contentResolver = context.getContentResolver();
                                DataresUpdateInfo queriedInfo = new DataresUpdateInfo();
                                queriedInfo.downloadStatus = -1;
                                DataresUpdateInfo updateInfo = null;
                                Cursor cursor = null;
                                try {
                                    Uri uri = DataresInfo.contentUri;
                                    cursor = contentResolver.query(uri, DbHelper.DATA_RES_BRIEF_COLUMNS, selection, selectionArgs, null);
                                    if(cursor != null && cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        queriedInfo.busCode = cursor.getString(cursor.getColumnIndexOrThrow("business_code"));
                                        queriedInfo.currentVersion = cursor.getInt(cursor.getColumnIndexOrThrow("current_version"));
                                        queriedInfo.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version"));
                                        queriedInfo.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                                        queriedInfo.currentSize = cursor.getLong(cursor.getColumnIndexOrThrow("download_size"));
                                        int upgradeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_status"));
                                        // Status mapping: upgrade_status 8 becomes 32, 2 becomes
                                        // 2, 3 becomes 4, and 5 becomes -1. Only rows whose status
                                        // is not 8 have their download id checked.
                                        if(upgradeStatus == 8) {
                                            queriedInfo.downloadStatus = 32;
                                        }
                                        else {
                                            if(upgradeStatus == 2) {
                                                queriedInfo.downloadStatus = 2;
                                            }
                                            else if(upgradeStatus == 3) {
                                                queriedInfo.downloadStatus = 4;
                                            }
                                            else if(upgradeStatus == 5) {
                                                queriedInfo.downloadStatus = -1;
                                            }
                                            long downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("download_id"));
                                            // If the row holds a download id other than -1 or 0
                                            // and the download manager has no data for it, the row
                                            // is reset: upgrade_status 1, size 0, empty file, id
                                            // 0. The reported status becomes -1. The update reuses
                                            // the same selection, so only rows for this business
                                            // code change.
                                            if(-1L != downloadId && downloadId != 0L && ((DownloadManager) DownloadHelper.getInstance().downloadManager)
                                                    .getDownloadData(downloadId) == null) {
                                                // The download record is gone, reset the stored progress
                                                Logger.logC("DbHelper", queriedInfo.busCode + " downloadInfoData is null");
                                                queriedInfo.downloadStatus = -1;
                                                ContentValues values = new ContentValues();
                                                values.put("download_size", 0);
                                                values.put("download_file", "");
                                                values.put("upgrade_status", 1);
                                                values.put("download_id", 0);
                                                ContentResolver updateResolver = context.getContentResolver();
                                                if(updateResolver != null) {
                                                    updateResolver.update(uri, values, selection, selectionArgs);
                                                }
                                            }
                                        }
                                        updateInfo = queriedInfo;
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                                finally {
                                    if(cursor != null) {
                                        cursor.close();
                                    }
                                }

                                // A row that is found gives result 1, and the info is stored in
                                // uidLevelMap under the requested business code before any
                                // observer is called.
                                int checkResult = 0;
                                if(updateInfo != null && updateInfo.busCode != null) {
                                    checkResult = 1;
                                    sauService.uidLevelMap.put(busCode, updateInfo);
                                }

                                for(Object item: dataresCheckObservers) {
                                    UpdateAppObserver observer = (UpdateAppObserver)item;
                                    try {
                                        Logger.logC("SauBinderUpdateService", "busCode=" + busCode + ",info=" + updateInfo);
                                        // Observers receive the info only when the result is 1,
                                        // with busCode replaced by the requested code. Every
                                        // observer then receives the check result, whether it is 0
                                        // or 1.
                                        if(checkResult != 0 && updateInfo.busCode != null) {
                                            updateInfo.busCode = busCode;
                                            observer.onDataresUpdateInfo(busCode, updateInfo);
                                        }
                                        StringBuilder diySb4 = new StringBuilder();
                                        diySb4.append("busCode=");
                                        diySb4.append(busCode);
                                        diySb4.append(",result=");
                                        diySb4.append(checkResult);
                                        Logger.logC("SauBinderUpdateService", diySb4.toString());
                                        observer.onDataresCheckResult(checkResult, busCode);
                                    }
                                    catch(RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SauBinderUpdateService.unregisterObserver(sauService, busCode, "datares_check_observer");
                            }
                        }
                        break;
                    }
                    case 14202: {
                        Logger.logC("SauBinderUpdateService", "downloading datares response");
                        Object obj = msg.obj;
                        if(obj instanceof String) {
                            String busCode = (String) obj;
                            List dataresDownloadObservers = SauBinderUpdateService.getObservers(sauService, busCode, "datares_download_observer");
                            if(dataresDownloadObservers == null) {
                                Logger.logC("SauBinderUpdateService", busCode + " downloading datares observer is null");
                            }
                            else {
                                // Same progress rule as app downloads: sizes of -1 are not sent,
                                // and a message with currentSize equal to a known totalSize
                                // unregisters the observers, including the 0 of 0 case that a
                                // bundle without sizes produces.
                                Bundle data = msg.getData();
                                long currentSize = data.getLong("currentSize");
                                long totalSize = data.getLong("totalSize");
                                long speed1 = data.getLong("speed");
                                int status1 = data.getInt("status");
                                if(currentSize != -1L && totalSize != -1L) {
                                    for(Object item: dataresDownloadObservers) {
                                        UpdateAppObserver observer = (UpdateAppObserver)item;
                                        try {
                                            observer.onDataresDownloadProgress(busCode, currentSize, totalSize, speed1, status1);
                                        }
                                        catch(RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if(totalSize != -1L && currentSize == totalSize) {
                                    SauBinderUpdateService.unregisterObserver(sauService, busCode, "datares_download_observer");
                                }
                            }
                        }
                        break;
                    }
                    case 14203: {
                        Logger.logC("SauBinderUpdateService", "install datares response");
                        Object obj = msg.obj;
                        if(obj instanceof String) {
                            String busCode = (String) obj;
                            // The install result is passed through unchanged, and data resource
                            // install observers are removed after that single call.
                            int resCode = msg.arg1;
                            List dataresInstallObservers = SauBinderUpdateService.getObservers(sauService, busCode, "datares_install_observer");
                            if(dataresInstallObservers == null) {
                                Logger.logC("SauBinderUpdateService", busCode + "install datares observer is null");
                            }
                            else {
                                for(Object item: dataresInstallObservers) {
                                    UpdateAppObserver observer = (UpdateAppObserver) item;
                                    try {
                                        observer.onDataresInstallResult(resCode, busCode);
                                    }
                                    catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SauBinderUpdateService.unregisterObserver(sauService, busCode, "datares_install_observer");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a task id to a newly built task object and calls execute on it, passing params
     * unchanged. Each call creates a fresh instance, so the same id called twice executes two
     * separate tasks. Some ids share a class and differ only in the first constructor argument;
     * for example 92 and 94 both build OpexWorkTask(1), while 93 builds OpexWorkTask(2).
     */
    public static void handleTask(OpexWorkService service, int taskId, Bundle params) {
        // The nested switches together accept 100, 101, 92 to 99, 70, 10, 11, 20, 21, 30, 40 to
        // 43, 50 to 53, 60, 80, 81, 90, 91 and 105.
        switch (taskId) {
            case 100:
                new MountSyncTask(service, params).execute();
                return;
            case 101:
                new OpexStartTask(1, service, params).execute();
                return;
            default:
                switch (taskId) {
                    case 92:
                    case 94:
                        new OpexWorkTask(1, service, params).execute();
                        return;
                    case 93:
                        new OpexWorkTask(2, service, params).execute();
                        return;
                    case 95:
                        new OpexWorkTask(6, service, params).execute();
                        return;
                    case 96:
                        new OpexWorkTask(7, service, params).execute();
                        return;
                    case 97:
                        new OpexTask(2, service, params).execute();
                        return;
                    case 98:
                        new OpexTask(1, service, params).execute();
                        return;
                    case 99:
                        new OpexTask(0, service, params).execute();
                        return;
                    default:
                        switch (taskId) {
                            case 70:
                                new OpexWorkTask(14, service, params).execute();
                                return;
                            default:
                                switch (taskId) {
                                    case 10:
                                        new OpexTask(5, service, params).execute();
                                        return;
                                    case 11:
                                        new OpexTask(4, service, params).execute();
                                        return;
                                    case 20:
                                        new OpexWorkTask(0, service, params).execute();
                                        return;
                                    case 21:
                                        new DownloadCallbackTask(service, params).execute();
                                        return;
                                    case 30:
                                        new OpexWorkTask(3, service, params).execute();
                                        return;
                                    default:
                                        switch (taskId) {
                                            case 40:
                                                new OpexWorkTask(10, service, params).execute();
                                                return;
                                            case 41:
                                                new OpexWorkTask(5, service, params).execute();
                                                return;
                                            case 42:
                                                new OpexStartTask(0, service, params).execute();
                                                return;
                                            case 43:
                                                new OpexWorkTask(9, service, params).execute();
                                                return;
                                            default:
                                                switch (taskId) {
                                                    case 50:
                                                        new OpexWorkTask(13, service, params).execute();
                                                        return;
                                                    case 51:
                                                        new OpexWorkTask(12, service, params).execute();
                                                        return;
                                                    case 52:
                                                        new OpexWorkTask(11, service, params).execute();
                                                        return;
                                                    case 53:
                                                        new OpexHotMountCallbackTask(service, params).execute();
                                                        return;
                                                    default:
                                                        switch (taskId) {
                                                            case 60:
                                                                new OpexWorkTask(4, service, params).execute();
                                                                return;
                                                            case 80:
                                                                new OpexTask(3, service, params).execute();
                                                                return;
                                                            case 81:
                                                                new MountHelper(service, params).execute();
                                                                return;
                                                            default:
                                                                switch (taskId) {
                                                                    case 90:
                                                                        new DownloadReminderTask(service, params).execute();
                                                                        return;
                                                                    case 91:
                                                                        new OpexClearTask(service, params).execute();
                                                                        return;
                                                                    default:
                                                                        switch (taskId) {
                                                                            case 105:
                                                                                new OpexWorkTask(8, service, params).execute();
                                                                                return;
                                                                        }
                                                                        // Reached only when every nested switch misses, for
                                                                        // example id 12 or 102. No task is created.
                                                                        Logger.logError("O", "OpexWorkHandler", "can not handle this task: " + taskId);
                                                                }

                                                        }
                                                }

                                        }

                                }

                        }

                }

        }

    }

    @Override
    public final void handleMessage(Message msg) {
        // Each kind branch ends with its own return, so only one branch handles a given message.
        switch(this.kind) {
            case 0: {
                // what 1 reads handle_id as an event, and what 2 reads it as a task id. In both
                // cases the whole bundle is passed along as params. A missing handle_id reads as
                // 0, which neither method handles, so it only produces an error log.
                Bundle data = msg.getData();
                OpexWorkService workService = (OpexWorkService)this.service;
                switch (msg.what) {
                    case 1:
                        SauMessageHandler.handleActionEvent(workService, data.getInt("handle_id", 0), data);
                        return;
                    case 2:
                        SauMessageHandler.handleTask(workService, data.getInt("handle_id", 0), data);
                        return;
                    default:
                        Logger.logError("O", "OpexWorkHandler", "can not handle this message: " + msg.what);
                        return;
                }
            }
            case 1:
                this.handleUpdateResponse(msg);
                return;
            case 2: {
                // The base Handler.handleMessage does nothing, so this call does not affect the
                // switch that follows.
                super.handleMessage(msg);
                SetupZipService setupService = (SetupZipService) this.service;
                switch(msg.what) {
                    case 8001: {
                        Logger.logInfoZ("SetupZipService", "zip main msg : MSG_SETUP_ECTRACT_START");
                        // Extraction start sends timeout message 8003 to the service's
                        // stateListener after 120000 ms, or after 1000 ms when zip debug is
                        // enabled. The end message 8002 removes it, so 8003 is delivered only if
                        // 8002 does not arrive in time.
                        long timeout = 120000L;
                        if(SauStrategy.isZipDebugEnabled()) {
                            timeout = 1000L;
                        }
                        setupService.stateListener.sendEmptyMessageDelayed(8003, timeout);
                        break;
                    }
                    case 8002: {
                        Logger.logInfoZ("SetupZipService", "zip main msg : MSG_SETUP_ECTRACT_END");
                        setupService.stateListener.removeMessages(8003);
                        break;
                    }
                    case 8003: {
                        Logger.logInfoZ("SetupZipService", "zip main msg : MSG_SETUP_ECTRACT_TIMEOUT");
                        // On timeout the running flag is cleared, the zip directory is deleted,
                        // the setup_running system setting is set to 0, and failure is reported.
                        // The wake lock is then released only if held, because releasing an unheld
                        // lock throws.
                        setupService.setupRunning = false;
                        SetupZipService.deleteRecursively(CommonUtil.getZipDir(setupService.context));
                        Settings.System.putInt(setupService.context.getContentResolver(), "com.oplus.sau.setup_running", 0);
                        SetupZipService.onSetupFailed(setupService, "ectract time out failed");
                        PowerManager.WakeLock wakeLock = setupService.wakeLock;
                        if(wakeLock != null && wakeLock.isHeld()) {
                            setupService.wakeLock.release();
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                super.handleMessage(msg);
                DataResService dataResService = (DataResService) this.service;
                switch (msg.what) {
                    case 1001: {
                        // msg.obj is cast without a type check, so this message requires a String
                        // or null. An empty or null code is ignored.
                        String obj = (String) msg.obj;
                        if(TextUtils.isEmpty(obj)) {
                            break;
                        }
                        ConfigInfo configInfo = DbHelper.getDataResItem(dataResService.context, obj);
                        if(DataResUtil.isFileInfoValid(configInfo)) {
                            // Status 7 or 8 is rejected as a duplicate request, even when nothing
                            // is running.
                            if(configInfo.upgradeStatus == 7 || configInfo.upgradeStatus == 8) {
                                StringBuilder rejectSb = new StringBuilder();
                                rejectSb.append("reject duplicated upgrade request for ");
                                rejectSb.append(configInfo.businessCode);
                                rejectSb.append(" for status ");
                                rejectSb.append(configInfo.upgradeStatus);
                                Logger.logWarnC("DataResService", rejectSb.toString());
                                break;
                            }

                            // While an upgrade is running, the code is added to taskQueue at most
                            // once (the contains check skips duplicates). Otherwise a type-3
                            // background task for it starts on singleExecutor at once.
                            if(dataResService.running.get()) {
                                if(!dataResService.taskQueue.contains(obj)) {
                                    dataResService.taskQueue.add(obj);
                                }
                                break;
                            }

                            SauBackgroundTask upgradeTask = new SauBackgroundTask(3, obj, dataResService, dataResService.context);
                            dataResService.singleExecutor.execute(upgradeTask);
                            break;
                        }

                        StringBuilder illegalSb = new StringBuilder();
                        illegalSb.append("datares can\'t start update ");
                        illegalSb.append(obj);
                        illegalSb.append(" for illegal info");
                        Logger.logWarnC("DataResService", illegalSb.toString());
                        break;
                    }
                    case 1002: {
                        // Takes the oldest queued code from index 0 and starts it if nothing is
                        // running. If an upgrade is still running, the code that was removed is
                        // not put back into the queue.
                        if(dataResService.taskQueue.isEmpty()) {
                            break;
                        }

                        String nextCode = (String) dataResService.taskQueue.remove(0);
                        if(!dataResService.running.get()) {
                            SauBackgroundTask upgradeTask = new SauBackgroundTask(3, nextCode, dataResService, dataResService.context);
                            dataResService.singleExecutor.execute(upgradeTask);
                            break;
                        }

                        Logger.logWarnC("DataResService", "error: can\'t start upgrade for upgrading");
                        break;
                    }
                    case 1003: {
                        // Runs one FeedbackRunnable with mode 1 on cachedExecutor for each
                        // updatable data resource item.
                        ArrayList updatableList = DbHelper.getUpdatableDataResList(dataResService.context);
                        if(!updatableList.isEmpty()) {
                            for(Object item : updatableList) {
                                FeedbackRunnable feedbackRunnable = new FeedbackRunnable(dataResService.context, (ConfigInfo)item, 1);
                                dataResService.cachedExecutor.execute(feedbackRunnable);
                            }
                        }
                        break;
                    }
                    case 1004: {
                        Object obj = msg.obj;
                        // Only a non-empty String obj is acted on, and it appears only in the log
                        // reason. A local config is cleared when none of its bound packages is
                        // installed, its stored item is not valid, and the config itself is valid.
                        // Clearing empties its res, res_tmp and config directories.
                        if(obj instanceof String && !TextUtils.isEmpty((String)obj)) {
                            DataResService context2 = dataResService.context;
                            ArrayList localConfigs = DataResUtil.getAllLocalConfigs();
                            if(!localConfigs.isEmpty()) {
                                for(Object item : localConfigs) {
                                    LocalConfig lc = (LocalConfig)item;
                                    if(!DataResUtil.isAnyPackageInstalled(context2, lc.bindPkgs)
                                            && !DataResUtil.isFileInfoValid(DbHelper.getDataResItem(context2, lc.businessCode))) {
                                        String reason = ((String)obj) + " installed ";
                                        if(!DataResUtil.isLocalConfigValid(lc)) {
                                            continue;
                                        }
                                        Logger.logInfoD("DataResService", "clear exist info " + lc.businessCode + " for reason:" + reason);
                                        String separator = File.separator;
                                        // Each directory path joins the fixed base, the subfolder
                                        // and the business code with File.separator. The config
                                        // directory is cleared with false instead of true.
                                        CommonUtil.deleteDirContents("/data/oplus/common/sau_res/res" + separator + lc.businessCode, true);
                                        CommonUtil.deleteDirContents("/data/oplus/common/sau_res/res_tmp" + separator + lc.businessCode, true);
                                        CommonUtil.deleteDirContents("/data/oplus/common/sau_res/config" + separator + lc.businessCode, false);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            default: {
                super.handleMessage(msg);
                // Only message 2001 is processed in this branch; every other what value returns
                // immediately.
                if(msg.what != 2001) {
                    return;
                }
                Logger.logInfoD("ResParamService", "MSG_SET_PARAMETER");
                // Resource directories are initialised before the bundle is read, so this happens
                // even when the bundle is null or incomplete.
                SauFileUtil.getInstance();
                SauFileUtil.initResourceDirs();
                Bundle data = msg.getData();
                if(data == null) {
                    return;
                }
                String code = data.getString("code");
                String paramKey = data.getString("paramKey");
                String paramValue = data.getString("paramValue");
                // All three strings must be non-empty, otherwise nothing is merged or written.
                if(TextUtils.isEmpty(code) || TextUtils.isEmpty(paramKey) || TextUtils.isEmpty(paramValue)) {
                    return;
                }
                SetParam setParamInfo = new SetParam();
                setParamInfo.code = code;
                setParamInfo.paramKey = paramKey;
                setParamInfo.paramValue = paramValue;
                StringBuilder innerSB = new StringBuilder();
                innerSB.append("processSetParamData code=");
                innerSB.append(code);
                innerSB.append(", paramKey=");
                innerSB.append(paramKey);
                innerSB.append(", paramValue=");
                innerSB.append(paramValue);
                Logger.logInfoD("ResParamService", innerSB.toString());
                // Merges the request into the stored list. Every entry with the same code and
                // paramKey gets the new value. An unseen pair is appended, and a null list is
                // replaced by a new list holding only this entry. Example: the list holds (a,k,1).
                // Request (a,k,1) writes nothing. (a,k,2) updates the entry and rewrites the file.
                // (b,k,1) is appended and rewritten.
                ArrayList setParamList = DataResUtil.getSetParamList();
                // Save only when the parameter is new or its value changed
                boolean isToSave = true;
                if(setParamList != null) {
                    boolean isParamExist = false;
                    boolean isChanged = false;
                    for(Object item : setParamList) {
                        SetParam setParamInfoSave = (SetParam)item;
                        if(code.equals(setParamInfoSave.code) && paramKey.equals(setParamInfoSave.paramKey)) {
                            isParamExist = true;
                            if(!paramValue.equals(setParamInfoSave.paramValue)) {
                                setParamInfoSave.paramValue = paramValue;
                                isChanged = true;
                            }
                        }
                    }
                    if(!isParamExist) {
                        setParamList.add(setParamInfo);
                    }
                    else {
                        isToSave = isChanged;
                    }
                }
                else {
                    setParamList = new ArrayList();
                    setParamList.add(setParamInfo);
                }
                // FileOutputStream truncates the existing file, so the whole list is written again
                // each time. Entries with any empty field are left out of the output.
                if(isToSave && !setParamList.isEmpty()) {
                    Logger.logInfoD("DataResUtil", "saveSetParamInfo");
                    File file = new File("/data/oplus/common/sau_res", "set_param.xml");
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        XmlSerializer serializer = Xml.newSerializer();
                        // UTF-8 output with standalone set to true: a root element infos, then one
                        // SetParam element per entry with code, paramKey and paramValue
                        // attributes.
                        serializer.setOutput(outputStream, "utf-8");
                        serializer.startDocument(null, Boolean.TRUE);
                        serializer.startTag(null, "infos");
                        for(Object item : setParamList) {
                            SetParam setParam = (SetParam)item;
                            if(!TextUtils.isEmpty(setParam.code) && !TextUtils.isEmpty(setParam.paramKey) && !TextUtils.isEmpty(setParam.paramValue)) {
                                serializer.startTag(null, "SetParam");
                                serializer.attribute(null, "code", setParam.code);
                                serializer.attribute(null, "paramKey", setParam.paramKey);
                                serializer.attribute(null, "paramValue", setParam.paramValue);
                                serializer.endTag(null, "SetParam");
                            }
                        }
                        serializer.endTag(null, "infos");
                        serializer.endDocument();
                    }
                    catch(FileNotFoundException ex) {
                        // Write failures are only logged. The method still returns normally, and
                        // the caller is not told that the file was not saved.
                        Logger.logInfoD("DataResUtil", "FileNotFoundException: " + ex);
                    }
                    catch(IOException ex) {
                        Logger.logInfoD("DataResUtil", "Failed to write state: " + ex);
                    }
                    finally {
                        // The stream is closed in finally even after a failed write, and a failure
                        // while closing is swallowed.
                        if(outputStream != null) {
                            try {
                                outputStream.close();
                            }
                            catch(IOException ignored) {
                                // closing failure is ignored
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
