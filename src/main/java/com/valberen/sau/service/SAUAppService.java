/*
 * Receives download-state callbacks from a download manager and verifies finished downloads of app
 * APKs, data-resource packages and zip bundles by size and MD5. It records each outcome in the
 * update content provider and in several SharedPreferences stores. Callback data enters through
 * the static handle* methods, which parse their fields from an '&'-separated extra string. Results
 * go to the progress observer, to the inter-binder handler, and to the service handler thread as
 * numbered messages. onStartCommand turns intent actions into handler messages; when started
 * without an action, it recovers downloads, patches and a self-upgrade cut short by a process
 * death. The stores, executor and handler used by these paths are created in onCreate.
 */
package com.valberen.sau.service;

import app.apex.ApexUtils;
import app.sau.binder.ConfigReceiver;
import app.sau.binder.OpexStatusReporter;
import app.sau.binder.SauBinderStub;
import app.sau.binder.SauMessageHandler;
import app.sau.binder.ServiceBinder;
import app.animation.AnimationCacheLoader;
import app.crypto.util.SauUtils;
import datares.ConfigInfo;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;
import app.datares.DownloadHelper;
import app.datares.DownloadRecord;
import app.datares.DownloadTask;
import app.datares.SauBackgroundTask;
import app.datares.SauTaskRunnable;
import app.datares.UpdateConfig;
import app.datares.UpdateRecord;
import app.update.sau.AppUpdateInfo2;
import push.quick.PkgQuickConfig;
import app.feedback.DownloadFeedbackTask;
import app.config.SauStrategy;
import app.update.patch.FeedbackRunnable;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.DialogDismissListener;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import app.opex.common.SauFileUtil;
import app.opex.common.UpdateDialogManager;
import app.opex.common.UpdateJobScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.ota.shelf.ApexShelfHandler;
import com.oplus.ota.shelf.ShelfInfo;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.datares.DataResService;
import com.valberen.sau.feedback.ApkFeedbackData;
import com.valberen.sau.feedback.FeedbackType;
import com.valberen.sau.patch.PatchInfo;
import com.valberen.sau.patch.PatchUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SAUAppService extends Service
{
  /**
   * Application context, set in onCreate; preference, provider, broadcast and service-start calls
   * in this class go through it.
   */
  public Context context;
  /**
   * Background looper thread at priority 10. onCreate starts it before building serviceHandler on
   * its looper; onDestroy quits it, which drops messages still queued.
   */
  public final HandlerThread handlerThread = new HandlerThread("SAUAppService", 10);
  /**
   * Receives the numbered work messages posted throughout this class (for example 3001, 4001, 5005
   * and 13001). It also keeps pendingRequests, a map from request id to timeout Runnable, which
   * the install-result action cancels.
   */
  public SauMessageHandler serviceHandler;
  /**
   * Cached thread pool for feedback, statistics and install tasks; after onDestroy shuts it down,
   * new execute calls are rejected.
   */
  public ExecutorService executor;
  public DownloadHelper downloadHelper;
  public DownloadManager downloadManager;
  public SauBinderStub binder;
  /**
   * Remote observer of download, patch and install results. It may be null, so each use in this
   * class checks it first and catches RemoteException.
   */
  public OpexStatusReporter progressObserver;
  /**
   * Target for status and progress messages 14001, 14002, 14202 and 14203; while it is null these
   * updates are dropped, and only sendBinderProgress logs that.
   */
  public sau.worker.SauMessageHandler interBinderHandler;
  public PowerManager powerManager;
  public final ArrayList items = new ArrayList();
  public boolean busy = false;
  /**
   * Set to true when onStartCommand replays the state of a download left running by an earlier
   * process.
   */
  public boolean lastStatusPending = false;
  public AppUpdateInfo2 pendingInstall = null;
  /**
   * Preference-backed stores opened in onCreate with numeric ids. ConfigReader.putInt takes the
   * value before the key, while putLong and putBoolean take the key first, as the calls below
   * show.
   */
  public ConfigReader checkTimeStore = null;
  public ConfigReader downloadIdStore = null;
  public ConfigReader forceUpdateStore = null;
  public ConfigReader patchTimeStore = null;
  public ConfigReader datarespFailStore = null;
  public ConfigReader installFailStore = null;
  public ConfigReader quickPushStore = null;
  public ConfigReader failTimeStore = null;
  public static final int DEFAULT_FLAG = 0;
  public ServiceBinder updateBinder;
  public int retryLimit = 10;
  public UpdateDialogManager sauDialog;
  /**
   * Last folding mode seen; onConfigurationChanged compares against it, so the dialog is only
   * dismissed when the mode really changes.
   */
  public int dialogState;

  /**
   * Registered with the download manager in onCreate and unregistered in onDestroy.
   */
  public final AnimationCacheLoader downloadStatesCallback = new AnimationCacheLoader(4, this);
  /**
   * Registered for USER_PRESENT in onCreate and unregistered in onDestroy.
   */
  public final ConfigReceiver userPresentReceiver = new ConfigReceiver(0, this);

  /**
   * Static accessors for classes that hold this service; they return whatever onCreate assigned,
   * so before onCreate they return null.
   */
  public static Context contextOf(SAUAppService service) {
      return service.context;
  }
  public static ExecutorService executorOf(SAUAppService service) {
      return service.executor;
  }
  public static SauMessageHandler handlerOf(SAUAppService service) {
      return service.serviceHandler;
  }
  /**
   * Drops the provider row for the package, then removes the new APK file and the file named by
   * appName, together with that file's directory if it is left empty.
   */
  public static void cleanupInstallFiles(SAUAppService service, AppUpdateInfo2 item) {
      DbHelper.deletePkgUpdateInfo(service.context, item.pkgName);
      service.deleteExistFile(item.newApkFileName);
      service.deleteFileAndParentIfEmpty(item.appName);
  }
  /**
   * Linear scan that returns true at the first AppUpdateInfo2 whose pkgName equals pkg. A null pkg
   * or a null or empty list gives false, and null entries are skipped. Every element must be an
   * AppUpdateInfo2, or the cast fails.
   */
  public static boolean containsPackage(SAUAppService service, String pkg, ArrayList list) {
      boolean result = false;
      if (pkg == null || list == null || list.isEmpty()) return result;
      for (int i = 0; i < list.size(); i++) {
          AppUpdateInfo2 item = (AppUpdateInfo2) list.get(i);
          String apkPkg;
          if (item == null) continue;
          apkPkg = item.pkgName;
          if (apkPkg != null && apkPkg.equals(pkg)) {
              result = true;
              break;
          }
      }
      return result;
  }
  /**
   * Handles a download-state callback for a data-resource package. It parses the extra, ignores
   * repeated terminal states, updates the data-resource row, and forwards progress through
   * sendBinderProgress with the same status code.
   */
  public static void handleDataResDownload(SAUAppService service, DownloadInfoData data) {
      if (data == null) return;
      String fileName = null, targetCode = null;
      String mExtra = data.mExtra;
      int mDataVersion = 0;
      // The extra must hold exactly four '&'-separated fields. For example "x&abc&res.zip&3" gives
      // targetCode "abc", fileName "res.zip" and version 3. Any other shape leaves targetCode
      // null, and the callback is discarded below.
      if (!TextUtils.isEmpty(mExtra) && mExtra.contains("&")) {
        String[] extraInfo = mExtra.split("&");
        if (extraInfo.length == 4) {
          targetCode = extraInfo[1];
          fileName = extraInfo[2];
          try {
            mDataVersion = Integer.parseInt(extraInfo[3]);
          }
          catch (Exception e)
          {
            // A non-numeric version is logged and becomes -1, but it does not reject the callback.
            e.printStackTrace();
            mDataVersion = -1;
          }
        }
      }
      final boolean versionCheck = targetCode == null;
      if (versionCheck) {
        Logger.logErrorC("SAUAppService", "Error: can't parse datares download info from extra.");
        return;
      }
      int mStatus = data.mStatus;
      // The previous status is read before it is overwritten, so the 8 and 16 branches can compare
      // against it and ignore a repeated terminal callback. A code seen for the first time
      // defaults to 1.
      final SharedPreferences downloadStatusFlag = service.context.getSharedPreferences("download_status", 0);
      int mLastDownloadStatus = downloadStatusFlag.getInt(targetCode, 1);
      if (mStatus != mLastDownloadStatus) {
        SharedPreferences.Editor editor = downloadStatusFlag.edit();
        editor.putInt(targetCode, mStatus);
        editor.commit();
      }
      long mCurSize = 0;
      ConfigInfo mCurItem = null;
      mCurItem = DbHelper.getDataResItem(service.context, targetCode);
      mCurSize = data.mTotalBytes;
      // Either branch leaves mCurSize equal to the stored fileSize, so the total that is checked
      // and reported comes from the database, not from the download manager.
      if (mCurSize != 0 && mCurSize == mCurItem.fileSize) {
      }
      else {
        mCurSize = mCurItem.fileSize;
      }
      // Current bytes are narrowed to int; the size check in case 8 compares this int with the
      // long total.
      int mDatarespSize = (int) data.mCurrentBytes;
      long i = data.mDownloadSpeed;
      int j = data.mStatus;
      String filePath = data.mFileName;
      Logger.logInfoD("SAUAppService", "[" + targetCode + "][" + fileName + "] total=" + mCurSize + ",current=" + mDatarespSize + ",status=" + j);
      // Status 1 only reports progress. Statuses 2 and 4 save the running or paused state as
      // upgradeStatus 2 or 3. Status 8 verifies the file, status 16 marks failure, and any other
      // code does nothing.
      switch (j) {
        case 1:
          service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 1);
          return;
        case 2:
          mCurItem.upgradeStatus = 2;
          mCurItem.downloadSize = mDatarespSize;
          mCurItem.downloadFile = filePath;
          mCurItem.errorType = 0;
          mCurItem.errorKey = "";
          DbHelper.updateDataResDownloadStatus(service.context, mCurItem);
          service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 2);
          return;
        case 4:
          mCurItem.upgradeStatus = 3;
          mCurItem.downloadSize = mDatarespSize;
          mCurItem.downloadFile = filePath;
          mCurItem.errorType = 0;
          mCurItem.errorKey = "";
          DbHelper.updateDataResDownloadStatus(service.context, mCurItem);
          service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 4);
          Logger.logInfoD("SAUAppService", "datares " + mCurItem.businessCode + " download paused! reason=" + data.mReason);
          return;
        case 8:
          // A repeated success callback is ignored, so the same file is not verified and handed on
          // twice.
          if (j == mLastDownloadStatus) {
              return;
          }
          int itemStatus = mCurItem.upgradeStatus;
          // A row already at upgradeStatus 4, 6, 7 or 8 has passed verification before, so a
          // second success from the download manager is rejected.
          if (itemStatus == 6 || itemStatus == 4 || itemStatus == 7 || itemStatus == 8) {
            Logger.logErrorC("SAUAppService", mCurItem.businessCode + "/" + mCurItem.upgradeStatus + " already download success, reject duplicated download callback");
            return;
          }
          // A level-1 wake lock held for at most 2 s keeps the CPU running while the file is
          // hashed and recorded.
          service.powerManager.newWakeLock(1, "sau:zip_download_success").acquire(2000L);
          // Example: a stored fileSize of 1000 with 998 bytes received fails here, before any
          // hashing, with upgradeStatus 5 and errorKey "size error".
          if (mDatarespSize != mCurSize) {
            Logger.logInfoD("SAUAppService", "datares " + mCurItem.businessCode + " download success but size not right!");
            mCurItem.upgradeStatus = 5;
            mCurItem.errorType = -1;
            mCurItem.errorKey = "size error";
            mCurItem.downloadFile = filePath;
            mCurItem.downloadSize = mDatarespSize;
            service.handleDataResDownloadFail(mCurItem);
            service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 16);
            return;
        }

        String mFileNameMd5 = null;
        File mDatarespApkFile = new File(filePath);
        mFileNameMd5 = SauFileUtil.getInstance().md5Of(mDatarespApkFile);
        // The MD5 comparison ignores case; a null hash, from a file that cannot be read, counts as
        // a mismatch.
        if (mFileNameMd5 != null && mFileNameMd5.equalsIgnoreCase(mCurItem.fileMd5)) {
          Logger.logInfoD("SAUAppService", "datares " + mCurItem.businessCode + " download and verify succeed!!! " + filePath);
          mCurItem.upgradeStatus = 4;
          mCurItem.downloadFile = filePath;
          mCurItem.downloadSize = mDatarespSize;
          mCurItem.errorType = 0;
          mCurItem.errorKey = "";
          DbHelper.updateDataResDownloadStatus(service.context, mCurItem);
          // reset the stored download fail count for this code and version
          String failKey = mCurItem.businessCode + "&" + mCurItem.newVersion;
          Logger.logInfoD("DataResUtil", "resetDataResDownloadFailTime for " + failKey);
          SharedPreferences.Editor failEditor = service.context.getSharedPreferences("datares_download_fail_times", 0).edit();
          failEditor.putInt(failKey, 0);
          failEditor.commit();
          // Type-0 feedback runs off-thread before the DCS event and the install request.
          service.executor.execute(new FeedbackRunnable(service.context, mCurItem, 0));
          Context context = service.context;
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("code", mCurItem.businessCode);
          params.put("otaVer", CommonUtil.formatVersion(CommonUtil.getOtaVersionWithoutTest()));
          params.put("newVer", String.valueOf(mCurItem.newVersion));
          params.put("type", String.valueOf(mCurItem.updateType));
          params.put("file", mCurItem.fileName);
          params.put("time", SauUtils.getCurrentTimeString());
          params.put("marName", CommonUtil.formatVersion(CommonUtil.getVendorMarketName()));
          SauUtils.reportDcsEvent(context, "sau_datares_download", params);
          // Installation is handed to DataResService by action and business code; progress 8 is
          // published only after that start request.
          Intent serviceIntent = new Intent(service, DataResService.class);
          serviceIntent.setAction("com.valberen.sau.DATARES_UPDATE");
          serviceIntent.putExtra("code", mCurItem.businessCode);
          service.context.startService(serviceIntent);
          service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 8);
        }
        else {
          Logger.logErrorC("SAUAppService", "datares  " + mCurItem.businessCode + " download success but md5 verify fail!!!!  dabase md5=" + mCurItem.fileMd5 + "   realMd5=" + mFileNameMd5);
          // Marked as status 5 with the real hash in errorKey; handleDataResDownloadFail then
          // counts the failure and deletes the file.
          mCurItem.upgradeStatus = 5;
          mCurItem.errorType = -1;
          mCurItem.errorKey = "download md5 dismatch, find " + mFileNameMd5;
          mCurItem.downloadFile = filePath;
          mCurItem.downloadSize = mDatarespSize;
          service.handleDataResDownloadFail(mCurItem);
          service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 16);
        }
        return;
        case 16:
            // Only the first failure callback is counted; a repeated 16 would otherwise raise the
            // fail count twice.
            if (j == mLastDownloadStatus) {
                return;
            }
            mCurItem.errorType = -1;
            mCurItem.errorKey = "download center fail";
            mCurItem.downloadFile = filePath;
            mCurItem.upgradeStatus = 5;
            mCurItem.downloadSize = mDatarespSize;
            service.handleDataResDownloadFail(mCurItem);
            service.sendBinderProgress(targetCode, mDatarespSize, mCurSize, i, 16);
            break;
      } 

  }
  /**
   * Handles the result of applying a patch. Status 0 records the finished APK and picks the
   * follow-up message, status 1 is only logged, and status 2 cleans up through processPatchFail.
   */
  public static void handlePatchFinish(SAUAppService service, PatchInfo patchInfo) {
      if (patchInfo == null) return;

      String pkgName = patchInfo.packageName;
      int status = patchInfo.status;
      String newApkFileName = patchInfo.newApkFileName;

      Logger.logInfoA("SAUAppService", "processPatchFinishData pkg=" + pkgName + ", status=" + status + ", newApkFileName=" + newApkFileName);

      switch (status) {
          case 0:
              // A false result is retried once; the result of the retry is not checked.
              if (!DbHelper.setPatchFinished(service.context, pkgName, newApkFileName)) {
                  Logger.logErrorC("SAUAppService", "updatePatchSuccess failed, try again " + pkgName);
                  DbHelper.setPatchFinished(service.context, pkgName, newApkFileName);
              }

              OpexStatusReporter observer = service.progressObserver;
              if (observer != null) {
                  try {
                      observer.notifyPatchResult(pkgName, true);
                  } catch (RemoteException e) {
                      e.printStackTrace();
                  }
              }

              int startType = patchInfo.startType;

              // startType -1, or any value without the sign bit, posts 4001 with startType in
              // arg1. A value with the sign bit posts 14105 only if bit 0x8000000 is also set, and
              // posts nothing otherwise. Example: startType 0 gives 4001, and startType 0x88000000
              // gives 14105.
              if (startType != -1 && (startType & Integer.MIN_VALUE) != 0) {
                  if (startType != -1 && (startType & 0x8000000) != 0) {
                      Message pendingMsg = service.serviceHandler.obtainMessage(14105);
                      pendingMsg.obj = patchInfo.packageName;
                      pendingMsg.arg1 = 0;
                      pendingMsg.sendToTarget();
                  }
              } else {
                  Message startMsg = service.serviceHandler.obtainMessage(4001);
                  startMsg.obj = pkgName;
                  startMsg.arg1 = patchInfo.startType;
                  service.serviceHandler.sendMessage(startMsg);
              }
              break;
          case 1:
              Logger.logErrorC("SAUAppService", "patch undo but already finish!");
              break;
          case 2:
              Logger.logInfoA("SAUAppService", "patch failed! pkg=" + pkgName + ", reason=" + patchInfo.reason);
              // Arguments map by position: moduleType goes to the parameter named startType,
              // startType to the one named size, and reason to the one named newVer.
              service.processPatchFail(pkgName, patchInfo.moduleType, patchInfo.startType, patchInfo.newApkFileName, patchInfo.patchFileName, patchInfo.reason);
              break;
      }
  }
  /**
   * Handles a download-state callback for an app APK. It parses the seven-field extra, tracks the
   * last status per package, updates the provider row, and notifies the observer and the
   * inter-binder handler.
   */
  public static void handleApkDownload(SAUAppService service, DownloadInfoData data) {
      if (data == null) return;

      UpdateConfig apkUpdateConfig = null;
      String mExtra = data.mExtra;


      if (!TextUtils.isEmpty(mExtra)) {
        // The extra must have exactly seven '&' fields, with "apk" first. By their use below, [1]
        // is the package, [2] the version code, [3] the flag word later used as type, [4] the
        // expected byte count, [5] the expected MD5 of the downloaded file, and [6] the value
        // passed to the patch as its MD5. Any other shape, or a non-numeric [2] to [4], rejects
        // the callback.
        String[] mExtraSlices = mExtra.split("&");
        boolean apk = false;
        if (mExtraSlices != null && mExtraSlices.length == 7) apk = mExtraSlices[0].equals("apk");
        if (apk) {
          apkUpdateConfig = new UpdateConfig();
          apkUpdateConfig.name = mExtraSlices[1];
          try {
              apkUpdateConfig.versionCode = Integer.parseInt(mExtraSlices[2]);
              apkUpdateConfig.size = Integer.parseInt(mExtraSlices[3]);
              apkUpdateConfig.status = Integer.parseInt(mExtraSlices[4]);
          } catch (NumberFormatException e) {
              Logger.logErrorC("DownloadInfo", "NumberFormatException happened while parsing type/startType/size from extra data: " + mExtra);
              apkUpdateConfig = null;
          }
          if (apkUpdateConfig != null) {
              apkUpdateConfig.url = mExtraSlices[5];
              apkUpdateConfig.md5 = mExtraSlices[6];
          }
        }
      }
      boolean versionCheck = apkUpdateConfig == null;
      if (versionCheck) {
          Logger.logErrorC("SAUAppService", "Error: can't parce download info from extra.");
          return;
      }

      final String mUpdatePkgName = apkUpdateConfig.name;
      int downloadingState = data.mStatus;
      final SharedPreferences downloadStatusFlag = service.context.getSharedPreferences("download_status", 0);
      // Previous status for the package, 1 by default. It is saved before the switch so that the 8
      // and 16 branches can skip repeats.
      int pkgStatus = downloadStatusFlag.getInt(mUpdatePkgName, 1);
      if (downloadingState != pkgStatus) {
          SharedPreferences.Editor editor = downloadStatusFlag.edit();
          editor.putInt(mUpdatePkgName, downloadingState);
          editor.commit();
      }

      // mDownloadedSize is read from mTotalBytes and mCurSize from mCurrentBytes; progress
      // messages pass them in the order current, then total.
      long mDownloadedSize = data.mTotalBytes;
      long mCurSize = data.mCurrentBytes;
      long mDownloadSpeed = data.mDownloadSpeed;
      String filePath = data.mFileName;
      long reason = data.mReason;
      int type = apkUpdateConfig.size;
      // The row lookup supplies the URL and update mode used for reporting and patching; with no
      // row, url stays empty and startType stays 0.
      DownloadTask downloadTask = DbHelper.getPkgDownloadInfo(service.context, mUpdatePkgName, type);
      int startType = 0;
      String url = "";
      if (downloadTask != null) {
        url = downloadTask.url;
        startType = downloadTask.updateMode;
      }
      Logger.logInfoA("SAUAppService", "[" + mUpdatePkgName + "] total=" + mDownloadedSize + ",current=" + mCurSize + ",status=" + downloadingState);
      switch (downloadingState)
      {
        case 8:
          if (downloadingState == pkgStatus) {
              break;
          }
          // Wake lock held for at most 500 ms covers hashing and recording.
          service.powerManager.newWakeLock(1, "sau:sau_download_success").acquire(500L);
          // Success needs the received bytes to equal both the download total and field [4]. For
          // example, total 2048, received 2048 and expected 2000 goes to processDownloadFail with
          // "size verification fail".
          if (mCurSize == mDownloadedSize && mCurSize == apkUpdateConfig.status) {
            File mLastDownloadFile = new File(filePath);
            String mNewPkgMd5 = SauFileUtil.getInstance().md5Of(mLastDownloadFile);
            if (mNewPkgMd5 != null && mNewPkgMd5.equalsIgnoreCase(apkUpdateConfig.url)) {
                Logger.logInfoA("SAUAppService", "download and verify succeed!!!!!!!!!! " + mUpdatePkgName);
                Logger.logInfoC("DbHelper", "download success!!  pkg=" + mUpdatePkgName);
                // The row is marked finished with the file path and upgrade_status 4. The fail
                // counter and the stored download id are then cleared before the patch step is
                // queued.
                ContentValues finishedValues = new ContentValues();
                finishedValues.put("download_finished", Integer.valueOf(1));
                finishedValues.put("patch_file_name", filePath);
                finishedValues.put("upgrade_status", Integer.valueOf(4));
                service.context.getContentResolver().update(UpdateInfo.contentUri, finishedValues, "pkg_name=?", new String[]{mUpdatePkgName});
                service.failTimeStore.putInt(0, mUpdatePkgName);
                OpexStatusReporter observer = service.progressObserver;
                if (observer != null) {
                    try {
                        observer.notifyDownloadResult(0, mUpdatePkgName, true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                service.reportAppDownloadResult(mUpdatePkgName, apkUpdateConfig.status, apkUpdateConfig.versionCode, 0, "", url, true);
                service.downloadIdStore.putLong(mUpdatePkgName, -1L);
                // Message 3001 carries the PatchInfo to the handler thread; a null PatchInfo skips
                // patching, but progress 8 is still sent.
                PatchInfo patchInfo = PatchUtil.createPatchInfo(mUpdatePkgName, startType, apkUpdateConfig.versionCode, filePath, apkUpdateConfig.md5, apkUpdateConfig.size);
                if (patchInfo != null) {
                  Message handleMsg = service.serviceHandler.obtainMessage(3001);
                  handleMsg.obj = patchInfo;
                  service.serviceHandler.sendMessage(handleMsg);
                }
                service.sendProgressMessage(mUpdatePkgName, mCurSize, mDownloadedSize, mDownloadSpeed, 8);
            }
            else {
                Logger.logInfoA("SAUAppService", "download success but md5 verify fail!!!!  dabase md5=" + apkUpdateConfig.url + "   realMd5=" + mNewPkgMd5);
                service.processDownloadFail(mUpdatePkgName, type, filePath, apkUpdateConfig.versionCode, "md5 verification fail", mCurSize, url);
                service.sendProgressMessage(mUpdatePkgName, mCurSize, mDownloadedSize, mDownloadSpeed, 16);
            }
          }
          else {
            Logger.logInfoA("SAUAppService", "download success but size not rigth!");
            service.processDownloadFail(mUpdatePkgName, type, filePath, apkUpdateConfig.versionCode, "size verification fail", mCurSize, url);
            service.sendProgressMessage(mUpdatePkgName, mCurSize, mDownloadedSize, mDownloadSpeed, 16);
          }
          break;
        case 1:
          DbHelper.updateUpgradeStatus(service.context, apkUpdateConfig.name, 1);
          OpexStatusReporter pObserver = service.progressObserver;
          if (pObserver == null) break;
          // Observer method 3 is called through a hand-built transaction carrying the interface
          // token and the package name; both parcels are recycled in finally, even when transact
          // throws.
          try {
            Parcel mData = Parcel.obtain();
            Parcel mReply = Parcel.obtain();
            try {
                mData.writeInterfaceToken("com.valberen.sau.service.IProgressObserver");
                mData.writeString(mUpdatePkgName);
                pObserver.remote.transact(3, mData, mReply, 0);
                mReply.readException();
            }
            finally {
              mReply.recycle();
              mData.recycle();
            }

          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
          break;
        case 2:
          // Running: saves the received bytes (narrowed to int) and status 2. status_updating is
          // set only for type 0, the flag word the paused branch treats as a silent download.
          ContentResolver mContentResolver = service.context.getContentResolver();
          Uri insUri = UpdateInfo.contentUri;
          ContentValues mContentValues = new ContentValues();
          mContentValues.put("downloaded_size", Integer.valueOf((int)mCurSize));
          mContentValues.put("upgrade_status", Integer.valueOf(2));
          if (type == 0)
            mContentValues.put("status_updating", Integer.valueOf(1));
          mContentResolver.update(insUri, mContentValues, "pkg_name=?", new String[]{mUpdatePkgName});
          OpexStatusReporter pObserver1 = service.progressObserver;
          if (pObserver1 != null) {
            try {
              pObserver1.notifyDownloadProgress(mCurSize, mDownloadedSize, mDownloadSpeed, mUpdatePkgName);
            }
            catch (RemoteException e)
            {
              e.printStackTrace();
            }
          }
          service.sendProgressMessage(mUpdatePkgName, mCurSize, mDownloadedSize, mDownloadSpeed, 2);
          break;
        case 4:
          Logger.logInfoA("SAUAppService", "download paused! reason=" + reason);
          DbHelper.updateUpgradeStatus(service.context, apkUpdateConfig.name, 3);
          OpexStatusReporter pObserver2 = service.progressObserver;
          if (pObserver2 != null) {
            try {
              // Transaction 2 sends the package name and the pause reason to the observer.
              Parcel mData = Parcel.obtain();
              Parcel mReply = Parcel.obtain();
              try {
                  mData.writeInterfaceToken("com.valberen.sau.service.IProgressObserver");
                  mData.writeString(mUpdatePkgName);
                  mData.writeLong(reason);
                  pObserver2.remote.transact(2, mData, mReply, 0);
                  mReply.readException();
              }
              finally {
                  mReply.recycle();
                  mData.recycle();
              }

            }
            catch (RemoteException e)
            {
              e.printStackTrace();
            }
          }
          boolean isSilentDownload = apkUpdateConfig.size == 0;
          if (isSilentDownload) {
            Logger.logInfoA("SAUAppService", "silent downloading paused!");
            DbHelper.updateStatusUpdating(service.context, apkUpdateConfig.name, false);
          }
          boolean forcePkg = service.forceUpdateStore.preferences.getBoolean(mUpdatePkgName, false);
          Logger.logC("SAUAppService", "downloadFlag = " + type + ",reason = " + reason + ",forceUpdate = " + forcePkg);
          // A package flagged for forced update, whose type carries the bit 0x4000000 that the log
          // calls appjar, and that was paused with reason 5, has its app cleared.
          if (forcePkg && (0x4000000 & type) != 0 && reason == 5L) {
            Logger.logInfoA("SAUAppService", mUpdatePkgName + " must force update, download paused by app and type is from appjar, so forcestop package,reason =" + reason);
            CommonUtil.requestClearSpecApp(service.context, mUpdatePkgName);
          }
          service.sendProgressMessage(mUpdatePkgName, mCurSize, mDownloadedSize, mDownloadSpeed, 4);
          break;
        case 16:
          // A repeated failure is ignored. Unlike the verification failures in the success branch,
          // this path sends no progress message 16.
          if (downloadingState == pkgStatus) {
              break;
          }
          service.processDownloadFail(mUpdatePkgName, type, filePath, apkUpdateConfig.versionCode, "download center return fail " + data.mErrorMsg + " " + reason, mCurSize, url);
      }

  }
  /**
   * Handles a download-state callback for the zip bundle. It parses the eleven-field extra,
   * verifies size and MD5 on success, and hands the verified bundle to the handler thread as
   * message 5005.
   */
  public static void handleZipDownload(SAUAppService service, DownloadInfoData data) {
      if (data == null) return;

      UpdateRecord zipUpdataConfig = null;

      String mExtra = data.mExtra;

      // The extra must have exactly eleven fields, with "zip" first. By their use below, [2] is
      // the expected MD5 and [3] the expected size. [4] and [10] are the new OTA and data versions
      // for reporting, [5]/[6] and [7]/[8] are the MD5/size pairs sent on in message 5005, and [9]
      // holds the flag bits given to reportZipDownloadResult.
      if (mExtra != null && !mExtra.equals("")) {
        String[] mExtraSlices = mExtra.split("&");
        boolean zip = false;
        if (mExtraSlices != null && mExtraSlices.length == 11) zip = mExtraSlices[0].equals("zip");
        if (zip) {
            UpdateRecord updateRecord = new UpdateRecord();
            updateRecord.code = "zip";
            updateRecord.name = mExtraSlices[1];
            updateRecord.permission = mExtraSlices[2];
            try {
                updateRecord.version = Integer.parseInt(mExtraSlices[3]);
                updateRecord.priority = Integer.parseInt(mExtraSlices[6]);
                updateRecord.flags = Integer.parseInt(mExtraSlices[8]);
                updateRecord.status = Integer.parseInt(mExtraSlices[9]);
            } catch (NumberFormatException e) {
                Logger.logErrorC("ZipDownloadInfo", "NumberFormatException happened while parsing zipSize from extra data: " + mExtra);
                updateRecord = null;
            }
            if (updateRecord != null) {
                updateRecord.path = mExtraSlices[4];
                updateRecord.bindPackages = mExtraSlices[5];
                updateRecord.updateTime = mExtraSlices[7];
                updateRecord.url = mExtraSlices[10];
                zipUpdataConfig = updateRecord;
            }
        }
      }

      // The stored record is read before the extra is validated; its md5Zip becomes the previous
      // MD5 in every report, or an empty string when there is no record.
      final DownloadRecord dbRecord = DbHelper.getZipUpdateInfo(service.context);

      boolean versionCheck = zipUpdataConfig == null;
      if (versionCheck) {
          Logger.logErrorC("SAUAppService", "Error: can't parse zip download info from extra.");
          return;
      }
      final String zipName = zipUpdataConfig.name;
      int zipStatus = data.mStatus;
      final SharedPreferences downloadStatusFlag = service.context.getSharedPreferences("download_status", 0);
      // A single key holds the last zip status, unlike the per-code and per-package keys used for
      // the other two kinds, so a repeat is judged against the last zip callback of any name.
      int mLastZipDownloadStatus = downloadStatusFlag.getInt("last_zip_download_status", 1);
      if (zipStatus != mLastZipDownloadStatus) {
        SharedPreferences.Editor editor = downloadStatusFlag.edit();
        editor.putInt("last_zip_download_status", zipStatus);
        editor.commit();
      }

      long zipDownloadedSize = data.mTotalBytes;
      int zipCurSize = (int) data.mCurrentBytes;
      String filePath = data.mFileName;

      final String mPrevMd5 = dbRecord != null ? dbRecord.md5Zip : "";
      Logger.logInfoZ("SAUAppService", "[" + zipName + "] total=" + zipDownloadedSize + ",current=" + zipCurSize + ",status=" + zipStatus);
      // Only 4, 16 and 8 act. Status 8 leaves the switch and continues to the verification below;
      // every other code returns.
      switch (zipStatus)
      {
        default:
          return;
        case 4:
          Logger.logInfoZ("SAUAppService", "zip download paused! reason=" + data.mReason);
          return;
        case 16:
            if (zipStatus == mLastZipDownloadStatus) {
                return;
            }
            // Each failure path records an attempt for the zip name and reports the failure with
            // its own reason string.
            CommonUtil.recordUpdateAttempt(service.context, zipName);
            service.reportZipDownloadResult(service.context, zipName, zipUpdataConfig.status, zipUpdataConfig.path, zipUpdataConfig.url, zipUpdataConfig.version, "download center return fail", mPrevMd5, false);
            return;
        case 8:
      }
      if (zipStatus == mLastZipDownloadStatus) {
          return;
      }
      service.powerManager.newWakeLock(1, "sau:zip_download_success").acquire(2000L);
      // The received bytes must equal both the download total and field [3]. For example, total
      // 5000, received 5000 and expected 4096 fails with "size verification fail".
      if (zipCurSize != zipDownloadedSize || zipCurSize != zipUpdataConfig.version) {
        Logger.logInfoZ("SAUAppService", "zip download success but size not rigth!");
        CommonUtil.recordUpdateAttempt(service.context, zipName);
        service.reportZipDownloadResult(service.context, zipName, zipUpdataConfig.status, zipUpdataConfig.path, zipUpdataConfig.url, zipUpdataConfig.version, "size verification fail", mPrevMd5, false);
        return;
      }
      File mLastDownloadFile = new File(filePath);
      String mUpdateMd5 = SauFileUtil.getInstance().md5Of(mLastDownloadFile);
      if (mUpdateMd5 == null || !mUpdateMd5.equalsIgnoreCase(zipUpdataConfig.permission)) {
        Logger.logInfoZ("SAUAppService", "zip download success but md5 verify fail!!!!  dabase md5=" + zipUpdataConfig.permission + "   realMd5=" + mUpdateMd5);
        CommonUtil.recordUpdateAttempt(service.context, zipName);
        service.reportZipDownloadResult(service.context, zipName, zipUpdataConfig.status, zipUpdataConfig.path, zipUpdataConfig.url, zipUpdataConfig.version, "md5 verification fail", mPrevMd5, false);
        return;
      }
      // The has_update entry is cleared before reporting, so reportZipDownloadResult reads a fail
      // count of 0 for a success.
      SharedPreferences hasUpdatePrefs = service.context.getSharedPreferences("has_update", 0);
      SharedPreferences.Editor edit = hasUpdatePrefs.edit();
      edit.remove(zipName);
      edit.commit();
      service.downloadIdStore.putLong(zipName, -1L);
      long now = System.currentTimeMillis();
      // getLong returns now when no time is stored, so a check time is written when none existed,
      // and an earlier one is kept.
      long mZipCheckTime = service.checkTimeStore.getLong(zipName, now);
      if (mZipCheckTime == now) {
          service.checkTimeStore.putLong(zipName, now);
      }
      Logger.logInfoZ("SAUAppService", "zip download and verify succeed!!! " + zipName);
      // The vab_update preferences are wiped on every verified zip.
      service.context.getSharedPreferences("vab_update", 0).edit().clear().commit();
      // Any pending 5005 is removed before the new one is posted, so only the latest bundle's
      // values reach the handler.
      service.serviceHandler.removeMessages(5005);
      Message msg = service.serviceHandler.obtainMessage(5005);
      Bundle bundle = new Bundle();
      bundle.putString("zipName", zipName);
      bundle.putString("zipSystemMd5", zipUpdataConfig.bindPackages);
      bundle.putInt("zipSystemSize", zipUpdataConfig.priority);
      bundle.putString("zipdataMd5", zipUpdataConfig.updateTime);
      bundle.putInt("zipdataSize", zipUpdataConfig.flags);
      msg.setData(bundle);
      service.serviceHandler.sendMessage(msg);
      service.reportZipDownloadResult(service.context, zipName, zipUpdataConfig.status, zipUpdataConfig.path, zipUpdataConfig.url, zipUpdataConfig.version, "", mPrevMd5, true);
  }
  /**
   * Posts 14001 with the package in obj and the state in arg1; the message is dropped without a
   * log when interBinderHandler is null.
   */
  public static void sendStatusMessage(SAUAppService service, String pkg, int state) {
      final Handler interBinderHandler = service.interBinderHandler;
      if (interBinderHandler != null) {
          Message msg = interBinderHandler.obtainMessage(14001);
          msg.obj = pkg;
          msg.arg1 = state;
          msg.sendToTarget();
      }
  }
  /**
   * Installs asynchronously: a SauTaskRunnable holding this context, handler and info runs on the
   * executor. A null info does nothing.
   */
  public static void startInstall(SAUAppService service, AppUpdateInfo2 info) {
      if (info != null) {
          Logger.logInfoA("SAUAppService", "start install " + info.newApkFileName);
          Context context = service.context;
          SauMessageHandler serviceHandler = service.serviceHandler;

          SauTaskRunnable saurunnable = new SauTaskRunnable();
          saurunnable.context = context;
          saurunnable.handler = serviceHandler;
          saurunnable.payload = info;
          saurunnable.packageName = info.pkgName;

          service.executor.execute(saurunnable);
      }
  }
  /**
   * Hashes the named file in the zip directory; returns false if the file cannot be hashed or its
   * MD5 differs, ignoring case.
   */
  public static boolean verifyZipFile(SAUAppService service, String zipName, String zipMd5) {
      boolean success = true;
      String file = CommonUtil.getZipDir(service.context) + File.separator + zipName;
      File mUpdateMetaFile = new File(file);
      String mUpdateMd5 = SauFileUtil.getInstance().md5Of(mUpdateMetaFile);
      if (mUpdateMd5 == null || !mUpdateMd5.equalsIgnoreCase(zipMd5)) {
        Logger.logInfoC("SAUAppService", "verifyZipFile failed  md5= " + zipMd5 + " realMd5=" + mUpdateMd5);
        success = false;
      }
      return success;
  }

  /**
   * A failed delete is logged but not reported to the caller, and the media-store entry is removed
   * whether or not the file existed.
   */
  public final void deleteExistFile(String path) {
    if (path == null) return;
    File file = new File(path);
    if (file.exists() && !file.delete()) {
      Logger.logWarnC("SAUAppService", file.getName() + " delete failed!");
    }
    Logger.logC("SAUAppService", "deleteExistFile: " + file.getAbsolutePath());
    DbHelper.deleteMediaStoreFile(this.context, file.getAbsolutePath());
  }

  /**
   * After deleting the file, this deletes the parent directory through deleteExistFile when it has
   * no entries or cannot be listed; File.delete removes a directory only when it is empty.
   */
  public final void deleteFileAndParentIfEmpty(String path) {
    if (TextUtils.isEmpty(path)) return;
    deleteExistFile(path);

    File parentDir = new File(path).getParentFile();
    if (!parentDir.exists()) return;

    File[] files = parentDir.listFiles();
    if (files == null || files.length == 0) {
        deleteExistFile(parentDir.getAbsolutePath());
    }
  }
  /**
   * Counts a data-resource download failure per business code and version. At the fifth failure
   * the row is deleted; before that, its status is saved for a retry. Example: a stored count of 3
   * becomes 4 and the row is updated, while 4 becomes 5 and the row is deleted. The downloaded
   * file is removed either way, and the feedback carries the count in versionCode.
   */
  public final void handleDataResDownloadFail(ConfigInfo dataResItem)
  {
    SharedPreferences failPrefs = this.context.getSharedPreferences("datares_download_fail_times", 0);
    String failKey = dataResItem.businessCode + "&" + dataResItem.newVersion;
    int failTime = failPrefs.getInt(failKey, 0) + 1;
    SharedPreferences.Editor failEditor = failPrefs.edit();
    failEditor.putInt(failKey, failTime);
    failEditor.commit();
    Logger.logInfoD("DataResUtil", "datares " + failKey + " download-fail time inc to " + failTime);
    if (failTime >= 5)
      DbHelper.deleteDataResItem(this.context, dataResItem.businessCode, "download fail");
    else
      DbHelper.updateDataResDownloadStatus(this.context, dataResItem);
    deleteExistFile(dataResItem.downloadFile);
    FeedbackRunnable feedback = new FeedbackRunnable();
    feedback.context = this.context;
    feedback.item = dataResItem;
    feedback.feedbackType = 0;
    feedback.versionCode = failTime;
    this.executor.execute(feedback);
    Context context = this.context;
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("code", dataResItem.businessCode);
    params.put("otaVer", CommonUtil.formatVersion(CommonUtil.getOtaVersionWithoutTest()));
    params.put("newVer", String.valueOf(dataResItem.newVersion));
    params.put("type", String.valueOf(dataResItem.updateType));
    params.put("file", dataResItem.fileName);
    params.put("time", SauUtils.getCurrentTimeString());
    params.put("failTime", String.valueOf(failTime));
    params.put("errorKey", dataResItem.errorKey);
    params.put("marName", CommonUtil.formatVersion(CommonUtil.getVendorMarketName()));
    SauUtils.reportDcsEvent(context, "sau_datares_download_fail", params);
  }

  @Override
  public final IBinder onBind(Intent intent)
  {
    // Two binders are chosen by intent action. Each is created once and returned on every later
    // bind with that action; any other intent, or a null one, gets SauBinderStub.
    if ((intent != null) && ("com.opluos.sau.BINDER_UPDATE".equals(intent.getAction()))) {
      if (this.updateBinder == null) {
        this.updateBinder = new ServiceBinder(this);
      }
      return this.updateBinder;
    }
    if (this.binder == null) {
      this.binder = new SauBinderStub(this);
    }
    return this.binder;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Acts only when a dialog exists and the device has a fold feature. If the folding mode
    // differs from dialogState, the new mode is saved, and a showing dialog gets a
    // DialogDismissListener and is then dismissed.
    if ((this.sauDialog != null)&& (SauUtils.hasFoldFeature(this.context))){
      int i = CommonUtil.getFoldingMode(this.context);
      if (i == this.dialogState) {
        Logger.logC("SAUAppService", "state is same.");
        return;
      }
      Logger.logC("SAUAppService", "onConfigurationChanged change sau dialog.");
      this.dialogState = i;
      UpdateDialogManager dialogManager = this.sauDialog;
      if (!dialogManager.isDialogShowing()) {
        Logger.logC("AppDialogUtil", "dialog is not showing, return");
      } else {
        dialogManager.dialog.setOnDismissListener(new DialogDismissListener(dialogManager));
        dialogManager.dialog.dismiss();
      }
    }
    else{
      Logger.logC("SAUAppService", "not need to onConfigurationChanged.");
    }
  }

  @Override
  public final void onCreate()
  {
    super.onCreate();
    this.context = getApplicationContext();
    // The thread must be started before getLooper is called, because HandlerThread.getLooper
    // returns null for a thread that is not alive.
    this.handlerThread.start();
    this.serviceHandler = new SauMessageHandler(this, this.handlerThread.getLooper());
    this.executor = Executors.newCachedThreadPool();
    
    this.downloadHelper = DownloadHelper.getInstance();
    Logger.logInfoC("DownloadHelper", "registerDownloadStatesCallback mDownloadManager=" + (DownloadManager) this.downloadHelper.downloadManager);
    ((DownloadManager)this.downloadHelper.downloadManager).registerDownloadStatesCallback(this.downloadStatesCallback);
    
    this.powerManager = ((PowerManager)((Context)this.context).getSystemService("power"));
    this.downloadIdStore = new ConfigReader(this.context, 5);
    this.failTimeStore = new ConfigReader(this.context, 6);
    this.forceUpdateStore = new ConfigReader(this.context, 7);
    this.checkTimeStore = new ConfigReader(this.context, 0);
    this.quickPushStore = new ConfigReader(this.context, 8);
    this.installFailStore = new ConfigReader(this.context, 9);
    this.datarespFailStore = new ConfigReader(this.context, 10);
    this.patchTimeStore = new ConfigReader(this.context, 24);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.USER_PRESENT");
    this.context.registerReceiver(this.userPresentReceiver, filter,2);

    // keep the existing update job only if it still targets JobUpdateService and quick check is off
    Context appContext = this.context;
    ComponentName jobComponent = new ComponentName(appContext.getPackageName(), JobUpdateService.class.getName());
    JobInfo pendingJob = ((JobScheduler) appContext.getSystemService("jobscheduler")).getPendingJob(20191010);
    // The pending job is kept only if it has id 20191010, is not persisted, targets
    // JobUpdateService, and quick check is off. In every other case it is scheduled again.
    if (pendingJob != null) {
      Logger.logC("JobUtil", "job id is " + pendingJob.getId() + ",job persisted is " + pendingJob.isPersisted());
      if (pendingJob.getId() == 20191010 && !pendingJob.isPersisted()) {
        ComponentName jobService = pendingJob.getService();
        if (jobService != null && jobService.getClassName().equals(jobComponent.getClassName()) && !UpdateJobScheduler.isQuickCheckEnabled(appContext)) {
          Logger.logInfoD("JobUtil", "job 20191010 already exists");
        } else {
          UpdateJobScheduler.scheduleUpdateJob(appContext);
        }
      } else {
        UpdateJobScheduler.scheduleUpdateJob(appContext);
      }
    } else {
      UpdateJobScheduler.scheduleUpdateJob(appContext);
    }
    // A second, package-scoped DownloadManager is kept in downloadManager, separate from the one
    // in downloadHelper that receives callbacks.
    this.downloadManager = DownloadManager.getDownloadManagerInstance(this.context, getPackageName());
    // Initial folding mode, which the first configuration change is compared against.
    this.dialogState = CommonUtil.getFoldingMode(this.context);
  }

  @Override
  public final void onDestroy()
  {
    Logger.logInfoC("SAUAppService", "SAUAppService.onDestroy");
    // Teardown reverses onCreate: the looper quits, the executor stops taking tasks while running
    // ones finish, and the callback and receiver registrations are undone.
    this.handlerThread.quit();
    if (this.executor != null)
      this.executor.shutdown();
    Logger.logInfoC("SAUAppService", "unregisterDownloadOberser");
    DownloadHelper helper = this.downloadHelper;
    Logger.logInfoC("DownloadHelper", "unregisterCallback ");
    ((DownloadManager) helper.downloadManager).unregisterDownloadStatesCallback();
    this.context.unregisterReceiver(this.userPresentReceiver);
    super.onDestroy();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId)
  {
    // A killed service is not restarted with a null intent, and a null intent does nothing.
    if (intent == null) {
      return Service.START_NOT_STICKY;
    }
    // With verity unlocked, every action is ignored.
    if (CommonUtil.isVerityUnlocked()) {
        Logger.logWarnC("SAUAppService", "verity is disable, only exit");
        return Service.START_NOT_STICKY;
    }
    final String action = intent.getAction();
    Logger.logInfoC("SAUAppService", "SAUAppService onStartCommand action=" + action);
    // No action means a plain start; the service then recovers work left by an earlier process
    // before arming the kill-self alarm.
    if (action == null)
    {
      ArrayList downloadingPkgs = new ArrayList();
      // Rows in status 1 or 2 were downloading; each one with a stored positive download id is
      // checked again with the download manager.
      Cursor cursor = this.context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.PKG_STATUS_COLUMNS, "upgrade_status=2 or upgrade_status=1", null, null);
      if (cursor != null) {
        try {
          while (cursor.moveToNext()) {
            downloadingPkgs.add(cursor.getString(0));
          }
        } finally {
          cursor.close();
        }
      }
      if (!downloadingPkgs.isEmpty())
        for (int i=0;i< downloadingPkgs.size();i++) {
          String mPkg = (String) downloadingPkgs.get(i);
          long mLastDownloadId = this.downloadIdStore.getLong(mPkg, -1L);
          if (mLastDownloadId > 0L) {
            DownloadInfoData mDownloadingInfo = ((DownloadManager)this.downloadHelper.downloadManager).getDownloadData(mLastDownloadId);
            if (mDownloadingInfo != null)
            {
              // The current state is replayed through message 2003; a download the manager no
              // longer knows is set to status -1.
              this.lastStatusPending = true;
              Message msg = this.serviceHandler.obtainMessage(2003);
              msg.obj = mDownloadingInfo;
              this.serviceHandler.sendMessage(msg);
            }
            else
            {
              Logger.logC("SAUAppService", "initLastProcessingStatus: DownloadInfoData is null, pkg=" + mPkg);
              DbHelper.updateUpgradeStatus(this.context, mPkg, -1);
            }
          }
        }
      // Rows left in status 6 are patches cut short by the process dying. Each is failed with
      // reason "proc died" and 2 in the size position; processPatchFail tests that position for
      // bit 0x4000000, so the forced-update clear does not fire.
      ArrayList<PatchInfo> list = new ArrayList<PatchInfo>();
      Cursor patchCursor = this.context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.PKG_PATCH_FILE_COLUMNS, "upgrade_status=6", null, null);
      if (patchCursor != null) {
        try {
          while (patchCursor.moveToNext()) {
            PatchInfo patchInfo = new PatchInfo();
            patchInfo.packageName = patchCursor.getString(0);
            patchInfo.patchFileName = patchCursor.getString(1);
            patchInfo.newApkFileName = patchCursor.getString(2);
            list.add(patchInfo);
          }
        } finally {
          patchCursor.close();
        }
      }
      if (!list.isEmpty()) {
        for (PatchInfo patchInfo : list) {
          Logger.logWarnC("SAUAppService", "process last patching item: " + patchInfo.packageName);
          processPatchFail(patchInfo.packageName, patchInfo.moduleType, 2, patchInfo.newApkFileName, patchInfo.patchFileName, "proc died");
        }
      }
      Context appContext = this.context;
      // A status-9 row for this package marks the pending upgrade that the logs call sau self
      // upgrade; column 2 holds the expected new version.
      Cursor sauCursor = appContext.getContentResolver().query(UpdateInfo.contentUri, DbHelper.PKG_PATCH_COLUMNS, "pkg_name='com.oplus.sau' and upgrade_status=9", null, null);
      int selfNewVersion = 0;
      boolean selfUpgradeFound = false;
      if (sauCursor != null) {
        try {
          if (sauCursor.moveToFirst()) {
            selfNewVersion = sauCursor.getInt(2);
            selfUpgradeFound = true;
          }
        } finally {
          sauCursor.close();
        }
      }
      int selfUpgradeResult = 0;
      // The result is 1 if the installed version equals the expected one and -1 otherwise; with no
      // row it stays 0 and nothing is reported. Example: expected 120 with 119 installed gives -1,
      // which means status 2 with errorMessage "sau_self".
      if (selfUpgradeFound) {
        if (CommonUtil.getInstalledVersionCode(appContext, "com.oplus.sau") == selfNewVersion) {
          Logger.logInfoC("DbHelper", "sau self upgrade success!");
          selfUpgradeResult = 1;
        }
        else {
          Logger.logInfoC("DbHelper", "sau self upgrade fail!");
          selfUpgradeResult = -1;
        }
      }
      if (selfUpgradeResult != 0) {
          Logger.logInfoA("SAUAppService", "sau self upgrade result=" + selfUpgradeResult);
          // processInstallFinish then runs the same success or failure path as a normal install;
          // retryCount 0 makes a success broadcast typed silent.
          AppUpdateInfo2 mSauInfo = DbHelper.getPopDialogInfo(appContext, "com.oplus.sau");
          mSauInfo.retryCount = 0;
          if (selfUpgradeResult == 1) {
            mSauInfo.status = 0;
          }
          else if (selfUpgradeResult == -1) {
            mSauInfo.status = 2;
            mSauInfo.errorMessage = "sau_self";
          }
          processInstallFinish(mSauInfo);
      }
      Logger.logC("SAUAppService", "SauAppService started by Application , set kill self alarm");
      SauStrategy.setKillSelfAlarm(this.context, 1, 600000);
    }
    else if (action.equals("com.valberen.sau.CHECK_SYS_APP_UPDATE"))
    {
      Context appContext = this.context;
      Logger.logInfoC("SAUStrategy", "cancelPushAppAlarm");
      // The push-query alarm is cancelled by building an equal PendingIntent with the same
      // component, action and request code 0; if any of these differed, the alarm would stay
      // armed.
      AlarmManager alarmManager = (AlarmManager) appContext.getSystemService("alarm");
      Intent pushIntent = new Intent(appContext, SAUAppService.class);
      pushIntent.setAction("com.valberen.sau.PUSH_QUERY_APP");
      alarmManager.cancel(PendingIntent.getService(appContext, 0, pushIntent, 67108864));
      long now = System.currentTimeMillis();
      SharedPreferences.Editor editor = this.checkTimeStore.preferences.edit();
      editor.putLong("apk_last_check_time", now);
      editor.apply();
      // 13001 is posted first with a string naming the check, then 1001 after 2 s.
      this.serviceHandler.sendMessage(this.serviceHandler.obtainMessage(13001, "apk_check"));
      this.serviceHandler.sendEmptyMessageDelayed(1001, 2000L);
    }
    else if (action.equals("com.valberen.sau.SCREENOFF_UPGRADE_EXECUTE"))
    {
      new Thread(new androidx.appcompat.widget.ScreenOffUpgradeRunnable(14, this), "sau_screen_off_event").start();
    }
    else if (action.equals("com.valberen.sau.CHECK_ZIP_UPDATE"))
    {
      // When forbidSilent is set, no zip check time is recorded and no check starts.
      boolean forbidSilent = SauConfigKeys.forbidSilent;
      if (forbidSilent) {
          Logger.logZ("SAUAppService", "highRiskRegion, return");
          return Service.START_NOT_STICKY;
      }
      long now = System.currentTimeMillis();
      this.checkTimeStore.putLong("zip_last_check_time", now);
      this.serviceHandler.sendMessage(this.serviceHandler.obtainMessage(13001, "zip_check"));
      this.serviceHandler.sendEmptyMessage(5001);
    }
    else if (action.equals("com.valberen.sau.APP_JAR_UPGRADE_SERVICE"))
    {
      // Action 0 posts 7001 with arg2 set to 1 when the network type is 1, and the fileDeleted
      // extra in its bundle. Action 1 posts 7002. Any other value, including the default -1, does
      // nothing.
      int actionType = intent.getIntExtra("action", -1);
      String mAppJarPkg = intent.getStringExtra("pkgName");
      switch (actionType)
      {
        case 0:
          Message msg = this.serviceHandler.obtainMessage(7001);
          msg.obj = mAppJarPkg;
          msg.arg1 = 2;
          if (CommonUtil.getNetworkType(this.context) == 1)
            msg.arg2 = 1;
          else
            msg.arg2 = 0;
          boolean bFileDeleted = intent.getBooleanExtra("fileDeleted", false);
          Bundle data = new Bundle();
          data.putBoolean("fileDeleted", bFileDeleted);
          msg.setData(data);
          this.serviceHandler.sendMessage(msg);
          break;
        case 1:
          Message msg1 = this.serviceHandler.obtainMessage(7002);
          msg1.obj = mAppJarPkg;
          msg1.arg1 = 2;
          this.serviceHandler.sendMessage(msg1);
      }
    }
    else if (action.equals("com.valberen.sau.PUSH_QUERY_APP"))
    {
      Bundle pushInfoBundle = intent.getExtras();
      // The push bundle is forwarded whole only if it names a package. 13001 is sent first, and
      // since both messages go to one looper it is handled before 1005.
      if ((pushInfoBundle != null) && (!TextUtils.isEmpty(pushInfoBundle.getString("pkgName")))) {
        Message msg1 = this.serviceHandler.obtainMessage(1005);
        msg1.setData(pushInfoBundle);
        this.serviceHandler.sendMessage(this.serviceHandler.obtainMessage(13001, "push_query"));
        this.serviceHandler.sendMessage(msg1);
      }
    }
    else if (action.equals("com.valberen.sau.PUSH_QUERY_DATARES"))
    {
      String busCode = intent.getStringExtra("pushBusCode");
      if (!TextUtils.isEmpty(busCode)) {
        Message msg7 = this.serviceHandler.obtainMessage(12006);
        msg7.obj = busCode;
        this.serviceHandler.sendMessage(this.serviceHandler.obtainMessage(13001, "push_query"));
        this.serviceHandler.sendMessage(msg7);
      }
    }
    else if (action.equals("com.valberen.sau.CHECK_DATARES_UPDATE"))
    {
      this.serviceHandler.sendMessage(this.serviceHandler.obtainMessage(13001, "data_check"));
      this.serviceHandler.sendEmptyMessage(12001);
    }
    else if (action.equals("com.valberen.sau.KILL_SELF_WHEN_IDLE"))
    {
      // Removing a pending 15001 before sending makes the newest request replace any earlier
      // timer; the delay defaults to 600000 ms.
      int delay = intent.getIntExtra("delay", 600000);
      Logger.logInfoC("SAUAppService", "try kill self after " + delay + "ms");
      Message msg = this.serviceHandler.obtainMessage(15001);
      this.serviceHandler.removeMessages(15001);
      this.serviceHandler.sendMessageDelayed(msg, delay);
    }
    else if ("com.valberen.sau.DATARES_INSTALL_RESULT".equals(action))
    {
      String busCode = intent.getStringExtra("extra_datares_install_buscode");
      int errorCode = intent.getIntExtra("extra_datares_install_result", 0);
      // The data-resource install result is forwarded as 14203, with the business code in obj and
      // the result code in arg1; it is dropped while interBinderHandler is null.
      if (this.interBinderHandler != null) {
        Message msg3 = this.interBinderHandler.obtainMessage(14203);
        msg3.obj = busCode;
        msg3.arg1 = errorCode;
        msg3.sendToTarget();
      }
    }
    else if ("com.valberen.sau.INSTALL_RESULT".equals(action))
    {
      final Bundle data = intent.getExtras();
      if (data != null)
      {
        // The request id is the key of the timeout Runnable in pendingRequests. Removing the
        // callback and the entry stops the timeout from firing after the result has arrived; the
        // bundle then goes to 4003. A missing id reads as 0.
        int requestId = data.getInt("EXTRA_REQUEST_CODE", 0);
        SauMessageHandler messageHandler = this.serviceHandler;
        Integer requestKey = Integer.valueOf(requestId);
        Runnable pendingCallback = (Runnable) messageHandler.pendingRequests.get(requestKey);
        messageHandler.removeCallbacks(pendingCallback);
        messageHandler.pendingRequests.remove(Integer.valueOf(requestId));

        Message msg = this.serviceHandler.obtainMessage(4003);
        msg.setData(data);
        msg.sendToTarget();
      }
      else
      {
        Logger.logWarnC("SAUAppService", "install result bundle is null");
      }
    }
    else if ("com.oplus.sau.CHECK_APEX_UPGRADE_RESULT".equals(action))
    {
      this.serviceHandler.obtainMessage(5019).sendToTarget();
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Counts an app download failure: the stored count plus one is final at 4 or more. For example,
   * stored 2 gives 3 and the row is set to status 5 for a retry, while stored 3 gives 4, the row
   * is deleted and the counter reset. The observer learns whether the failure is final. The file
   * and its empty directory are removed, the download id is cleared, and the result is reported
   * with the new count.
   */
  public final void processDownloadFail(String pkg, int startType, String filePath, int patchType, String reason, long downloadedSize, String url) {
      int failTime = this.failTimeStore.preferences.getInt(pkg, 0) + 1;
      int finalFail = 1;
      if (failTime < 4) {
          finalFail = 0;
      }
      Logger.logInfoA("SAUAppService", "processDownloadFail failTime=" + failTime);
      OpexStatusReporter observer = this.progressObserver;
      if (observer != null) {
          try {
              observer.notifyDownloadResult(finalFail, pkg, false);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      }
      boolean forceUpdate = this.forceUpdateStore.preferences.getBoolean(pkg, false);
      Logger.logC("SAUAppService", "startType = " + startType + "forceUpdate = " + forceUpdate);
      // Same forced-update rule as the paused branch of handleApkDownload, without the reason
      // check.
      if (forceUpdate && (0x4000000 & startType) != 0) {
          Logger.logInfoA("SAUAppService", pkg + " must force update, download fail and type is from appjar, so forcestop package.");
          CommonUtil.requestClearSpecApp(this.context, pkg);
      }
      if (finalFail != 0) {
          DbHelper.deletePkgUpdateInfo(this.context, pkg);
          this.failTimeStore.putInt(0, pkg);
      } else {
          this.failTimeStore.putInt(failTime, pkg);
          DbHelper.updateUpgradeStatus(this.context, pkg, 5);
          DbHelper.updateStatusUpdating(this.context, pkg, false);
      }
      deleteFileAndParentIfEmpty(filePath);
      this.downloadIdStore.putLong(pkg, -1L);
      reportAppDownloadResult(pkg, downloadedSize, patchType, failTime, reason, url, false);
  }
  /**
   * Sends zip download feedback and a DCS event. The string "000" in path or md5 is replaced by
   * the current OTA or data version. resultType is 2 when flag bits 4 and 8 are both set, 1 when
   * bit 4 is clear, and 0 when bit 4 is set alone; for example size 12 gives 2, 4 gives 0 and 8
   * gives 1.
   */
  public final void reportZipDownloadResult(Context context, String name, int size, String path, String md5, long version, String errorKey, String prevMd5, boolean success) {
    int resultType = 0;
    SharedPreferences sharedPreferences = context.getSharedPreferences("has_update", 0);
    int failTime = sharedPreferences.getInt(name, 0);
    String curOta = CommonUtil.getOtaVersionWithoutTest();
    String curDataVer = CommonUtil.getDataVersionId(this.context);
    boolean zIsZip1On = "000".equals(md5);
    if (zIsZip1On) {
        md5 = curDataVer;
    }
    boolean zIsZip2On = ("000".equals(path));
    if (zIsZip2On) {
        path = curOta;
    }
    String oldVersion = curOta + "_" + curDataVer;
    String newVersion = path + "_" + md5;
    int fullFlag = size & 4;
    if (fullFlag != 0 && (size & 8) != 0) {
        resultType = 2;
    } else if (fullFlag == 0) {
        resultType = 1;
    }
    // The feedback task gets the expected size as size, the has_update count as patchType, the
    // error key as time and the previous MD5 as reason.
    DownloadFeedbackTask task = new DownloadFeedbackTask();
    task.context = this.context;
    task.pkgName = "zip_pkg";
    task.fromVersion = oldVersion;
    task.toVersion = newVersion;
    task.size = version;
    task.patchType = failTime;
    task.time = errorKey;
    task.reason = prevMd5;
    task.success = success;
    executor.execute(task);

    if (success) {
      Context context2 = this.context;
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("from_version", CommonUtil.formatVersion(curOta));
      params.put("new_version", CommonUtil.formatVersion(path));
      params.put("from_data_version", oldVersion);
      params.put("new_data_version", newVersion);
      params.put("result_type", String.valueOf(resultType));
      SauUtils.reportDcsEvent(context2, "sau_zip_download_success", params);
    } else {
      Context context3 = this.context;
      HashMap<String, String> params2 = new HashMap<String, String>();
      params2.put("from_version", CommonUtil.formatVersion(curOta));
      params2.put("new_version", CommonUtil.formatVersion(path));
      params2.put("from_data_version", oldVersion);
      params2.put("new_data_version", newVersion);
      params2.put("result_type", String.valueOf(resultType));
      params2.put("fail_time", String.valueOf(failTime));
      params2.put("error_key", errorKey);
      SauUtils.reportDcsEvent(context3, "sau_zip_download_fail", params2);
    }
  }
  /**
   * Posts 14002 with the package in obj and the sizes, speed and status in the bundle; the message
   * is dropped without a log when the handler is null.
   */
  public final void sendProgressMessage(String pkg, long current, long total, long speed, int state) {
      final Handler interBinderHandler = this.interBinderHandler;
      if (interBinderHandler != null) {
          Message msg = interBinderHandler.obtainMessage(14002);
          msg.obj = pkg;
          Bundle data = new Bundle();
          data.putLong("currentSize", current);
          data.putLong("totalSize", total);
          data.putLong("speed", speed);
          data.putInt("status", state);
          msg.setData(data);
          msg.sendToTarget();
      }
  }
  /**
   * Same layout as sendProgressMessage, but uses message 14202, is used for data resources, and
   * logs a warning when the handler is null.
   */
  public final void sendBinderProgress(String pkg, long current, long total, long speed, int state) {
      final Handler interBinderHandler = this.interBinderHandler;
      if (interBinderHandler != null) {
          Message msg = interBinderHandler.obtainMessage(14202);
          msg.obj = pkg;
          Bundle data = new Bundle();
          data.putLong("currentSize", current);
          data.putLong("totalSize", total);
          data.putLong("speed", speed);
          data.putInt("status", state);
          msg.setData(data);
          msg.sendToTarget();
      } else {
          Logger.logWarnC("SAUAppService", "inter binder handler is null");
      }
  }
  /**
   * Versions come from the cur_ver and new_ver preferences, -1 when absent. The URL is reported
   * only for failures. Both outcomes go to the feedback task and to a DCS event; the failure event
   * also carries the count and the error key.
   */
  public final void reportAppDownloadResult(String pkg, long size, int type, int failTime, String errorKey, String url, boolean success) {
      int verCode = this.context.getSharedPreferences("cur_ver", 0).getInt(pkg, -1);
      int newCode = this.context.getSharedPreferences("new_ver", 0).getInt(pkg, -1);
      ApkFeedbackData stat = new ApkFeedbackData(pkg, FeedbackType.DOWNLOAD, verCode, newCode, type);
      stat.setDownloadSize(size);
      stat.setFailTimes(failTime);
      url = success ? "" : url;
      stat.setUrl(url);
      stat.setReason(errorKey);
      stat.setResult(success ? 1 : 0);
      executor.execute(new SauBackgroundTask(context, stat));

      if (success) {
          Context context = this.context;
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("pkg", pkg);
          params.put("cur_version", String.valueOf(verCode));
          params.put("new_version", String.valueOf(newCode));
          SauUtils.reportDcsEvent(context, "sau_app_download_success", params);
      } else {
          Context context = this.context;
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("pkg", pkg);
          params.put("cur_version", String.valueOf(verCode));
          params.put("new_version", String.valueOf(newCode));
          params.put("fail_time", String.valueOf(failTime));
          params.put("error_key", errorKey);
          SauUtils.reportDcsEvent(context, "sau_app_download_fail", params);
      }
  }
  public final void processPatchFail(String pkg, int startType, int size, String oldName, String newName, String newVer) {
      // Reports with result code 2, updateMode 0 and size 0, so the recorded result is 0 and the
      // error type is 2. It then drops the row, sets the quick-push flag, notifies the observer,
      // applies the forced-update clear, and deletes both paths along with empty parents.
      reportAppUpgradeResult(pkg, 0, startType, 0, 2, newVer, 0, 0);
      DbHelper.deletePkgUpdateInfo(this.context, pkg);
      this.quickPushStore.putBoolean(pkg, true);
      OpexStatusReporter observer = this.progressObserver;
      if (observer != null) {
          try {
              observer.notifyPatchResult(pkg, false);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      }
      boolean mode = this.forceUpdateStore.preferences.getBoolean(pkg, false);
      Logger.logC("SAUAppService", "startType = " + size + ", forceUpdate = " + mode);
      if (mode && (0x4000000 & size) != 0) {
          Logger.logInfoA("SAUAppService", pkg + " must force update, patch fail and type is from appjar, so forcestop package.");
          CommonUtil.requestClearSpecApp(this.context, pkg);
      }
      deleteFileAndParentIfEmpty(newName);
      deleteFileAndParentIfEmpty(oldName);
  }
  /**
   * The reported result becomes 1 only when moduleType is 0, updateMode is -1004 and the installed
   * version equals varCode; otherwise it takes size. The parameter named result is sent as the
   * error type and patchFileName as the reason and error_key. Example: a success from
   * processInstallFinish passes size 1, so the result is 1 either way.
   */
  public final void reportAppUpgradeResult(String pkg, int varCode, int moduleType, int size, int result, String patchFileName, int errorType, int updateMode) {
      int mCurVersionCode = this.context.getSharedPreferences("cur_ver", 0).getInt(pkg, -1);
      int mNewVersionCode = this.context.getSharedPreferences("new_ver", 0).getInt(pkg, -1);
      ApkFeedbackData statistics = new ApkFeedbackData(pkg, FeedbackType.RESULT, mCurVersionCode, mNewVersionCode, errorType);
      int i = 1;
      if (moduleType != 0 || updateMode != -1004 || !SauUtils.isPackageVersionMatch(this.context, pkg, varCode)) {
        i = size;
      }
      statistics.setResult(i);
      statistics.setErrorType(result);
      statistics.setReason(patchFileName);
      executor.execute(new SauBackgroundTask(this.context, statistics));
      // moduleType 1 failing with result 2 or 3 goes to the apex install report instead of the
      // sau_app_upgrade event.
      if (moduleType == 1 && (result == 2 || result == 3)) {
        SauUtils.reportApexInstall(this.context, pkg, moduleType, mCurVersionCode, mNewVersionCode, i, result, patchFileName, errorType);
      }
      else{
        Context context = this.context;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pkg", pkg);
        params.put("moduleType", String.valueOf(moduleType));
        params.put("cur_version", String.valueOf(mCurVersionCode));
        params.put("new_version", String.valueOf(mNewVersionCode));
        params.put("result", String.valueOf(i));
        params.put("error_type", String.valueOf(result));
        params.put("error_key", patchFileName);
        params.put("patchType", errorType == 0 ? "PATCH" : "ALL");
        SauUtils.reportDcsEvent(context, "sau_app_upgrade", params);
      }
  }
  /**
   * retry -1002 suppresses the report. For moduleType 1 while SOTA runs, a package in the apex
   * shelf list is neither reported nor counted; otherwise the count rises. At 4, the version
   * passed as state is saved in datarespFailStore and the count is reset. The row and both files
   * are removed in every case, and the observer is told of the failure.
   */
  public final void processInstallFail(String pkg, int size, String filePath, String key, String message, int retry, int state, int errorMessage) {
      boolean skip = true;
      boolean b = -1002 != retry;
      if (b) {
          boolean isSotaApexPkg = 1 == size;
          boolean isSotaTxtExist = CommonUtil.isSotaRunning();
          if (isSotaApexPkg && isSotaTxtExist) {
              if (!TextUtils.isEmpty(pkg)) {
                  // Linear search of the shelf list; a matching package name clears skip.
                  Iterator iterator = ApexShelfHandler.getApexPackageList().iterator();
                  do {
                      if (!iterator.hasNext()) break;
                      if (pkg.equals(((ShelfInfo) iterator.next()).packageName)) {
                          skip = false;
                          break;
                      }
                  } while (true);
              }


              Logger.logC("SAUAppService", "need apex install failed load:" + skip);


          }
          if (skip) {
              reportAppUpgradeResult(pkg, state, size, 0, 3, message, errorMessage, retry);
          }
      }
      int installFailTime = this.installFailStore.preferences.getInt(pkg, 0);
      if (!skip) {
          Logger.logC("SAUAppService", "sota apex lead, not need add fail time.");
      } else {
          installFailTime++;
      }
      this.installFailStore.putInt(installFailTime, pkg);
      Logger.logA("SAUAppService", pkg + " installFailTime=" + installFailTime);
      if (installFailTime >= 4) {
          this.datarespFailStore.putInt(state, pkg);
          this.installFailStore.putInt(0, pkg);
      }
      OpexStatusReporter observer = this.progressObserver;
      if (observer != null) {
          try {
              observer.notifyInstallResult(pkg, false);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      }
      DbHelper.deletePkgUpdateInfo(this.context, pkg);
      deleteFileAndParentIfEmpty(filePath);
      deleteFileAndParentIfEmpty(key);
  }
  /**
   * Dispatches on status: 0 is success, 1 is only logged, and 2 and 3 fail through
   * processInstallFail. Status 4 stores the new APK path as old_file_dir and clears
   * status_updating; other values do nothing.
   */
  public final void processInstallFinish(AppUpdateInfo2 info) {
      if (info == null) return;

      Logger.logInfoA("SAUAppService", "processInstallFinishData pkg=" + info.pkgName + ", status=" + info.status);

      final String pkg = info.pkgName;
      final int status = info.status;
      final int mErrorCount = info.retryCount;
      final int errorCode = info.errorCode;

      switch (status) {
          case 0:
              this.patchTimeStore.putLong(pkg, System.currentTimeMillis());
              // Install flag 32 adds "pkg&verCode" to the forbid-uninstall list.
              boolean hasForbidFlag = (info.installFlags & 32) != 0;
              if (hasForbidFlag) {
                  Logger.logA("SAUAppService", "add " + pkg + " & " + info.verCode + " to xml");
                  CommonUtil.addForbidUninstallPackage(pkg + "&" + info.verCode);
              }
              // moduleType 1 skips the app cleanup below: its row is kept at status 12, an apex
              // result is reported, and the reboot condition is checked.
              if (info.moduleType != 1) {
                  DbHelper.deletePkgUpdateInfo(this.context, pkg);
                  // The quick-query entry keyed "pkg&expectVersion&" is set to false, so this push
                  // version is not queried again.
                  PkgQuickConfig config = PkgQuickConfig.load(this.context, pkg, info.verCode);
                  if (config != null) {
                    Logger.logA("PushUtil", "remove quick push info for app " + pkg + ", " + info.verCode);
                    SharedPreferences quickPrefs = config.context.getSharedPreferences("app_push_quick_query", 0);
                    String quickKey = config.pkgName + "&" + config.expectVersion + "&";
                    SharedPreferences.Editor quickEditor = quickPrefs.edit();
                    quickEditor.putBoolean(quickKey, false);
                    quickEditor.commit();
                  }
                  this.quickPushStore.putBoolean(pkg, false);
                  this.installFailStore.putInt(0, pkg);

                  // errorCode is passed as updateMode; with size 1, the reported result is 1
                  // regardless of the version check.
                  reportAppUpgradeResult(pkg, info.verCode, info.moduleType, 1, 0, "", info.installType, errorCode);
                  int newCode = info.verCode;
                  Intent intent = new Intent("android.intent.action.OPLUS_SAU_UPGRADE");
                  intent.putExtra("pkgName", pkg);
                  // retryCount 1 or 2 types the broadcast manual and 0 types it silent; any other
                  // count sends no type extra.
                  if ((mErrorCount == 2)|| (mErrorCount == 1)) {
                      intent.putExtra("type", "manual");
                  }
                  else if (mErrorCount == 0) {
                      intent.putExtra("type", "silent");
                  }
                  intent.putExtra("newCode", newCode);
                  this.context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                  OpexStatusReporter observer = this.progressObserver;
                  if (observer != null) {
                      try {
                          observer.notifyInstallResult(pkg, true);
                      } catch (RemoteException e) {
                          e.printStackTrace();
                      }
                  }
                  deleteFileAndParentIfEmpty(info.newApkFileName);
                  deleteFileAndParentIfEmpty(info.appName);
                  // The force-update flag is cleared after every app success, whether or not it
                  // was set; the log only marks the case where it was.
                  SharedPreferences forceUpdPrefs = this.context.getSharedPreferences("force_update_pkg", 0);
                  boolean z = forceUpdPrefs.getBoolean(pkg, false);
                  if (z) {
                      Logger.logInfoA("SAUAppService", "reset forceupdate flag for " + pkg);
                  }
                  SharedPreferences.Editor encoder = forceUpdPrefs.edit();
                  encoder.putBoolean(pkg, false);
                  encoder.commit();
                  // A success for the helper package also sends its launch broadcast.
                  if (pkg != null && pkg.equals("com.oplus.sauhelper")) {
                    Intent launch = new Intent("oplus.intent.action.LAUNCH_SAU_HELPER");
                    this.context.sendBroadcast(launch, "oplus.permission.OPLUS_COMPONENT_SAFE");
                  }
                  break;
              }
              DbHelper.updateUpgradeStatus(this.context, pkg, 12);
              SharedPreferences otaVerPrefs = this.context.getSharedPreferences("cur_ver", 0);
              int curVer = otaVerPrefs.getInt(pkg, -1);
              SharedPreferences newVerPrefs = this.context.getSharedPreferences("new_ver", 0);
              int newVer = newVerPrefs.getInt(pkg, -1);
              String ota = CommonUtil.getOtaVersionWithoutTest();
              SauUtils.reportApexInstall(this.context, pkg, info.moduleType, curVer, newVer, 1, 0, ota, info.installType);
              ApexUtils.checkRebootCondition(this.context);
              break;
          case 1:
              Logger.logErrorC("SAUAppService", "install undo but already finish!");
              break;
          case 2:
              Logger.logInfoA("SAUAppService", "install failed! " + pkg + ", reason=" + info.errorMessage);
              // Arguments by position: moduleType as size, the new APK as filePath, appName as
              // key, errorCode as retry, verCode as state and installType as errorMessage.
              processInstallFail(pkg, info.moduleType, info.newApkFileName, info.appName, info.errorMessage, errorCode, info.verCode, info.installType);
              break;
          case 3:
              // A timeout fails in the same way, with a fixed message.
              processInstallFail(pkg, info.moduleType, info.newApkFileName, info.appName, "install time out", errorCode, info.verCode, info.installType);
              break;
          case 4:
              String newApkPath = info.newApkFileName;
              ContentResolver contentResolver = this.context.getContentResolver();
              String[] whereArgs = {pkg};
              ContentValues values = new ContentValues();
              values.put("old_file_dir", newApkPath);
              contentResolver.update(UpdateInfo.contentUri, values, "pkg_name= ?", whereArgs);
              DbHelper.updateStatusUpdating(this.context, pkg, false);
      }
  }

}
