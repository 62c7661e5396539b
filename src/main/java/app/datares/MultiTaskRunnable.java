/*
 * Runs one of several small background jobs, chosen by mAction, with mPara2 and mPara3
 * reinterpreted for each job. Action 0 starts pending data-resource downloads under a wake lock,
 * after checking time, bound packages, failure count, power, screen, free space and network.
 * Actions 1 and 2 show the mPara2 string as a long toast through a task's context, and action 3
 * deletes a package's update record. Action 4 posts a push-arrival feedback JSON to the server.
 * Any other action hands mPara3 to the TaskQueue held in mPara2.
 */
package app.datares;

import android.content.Context;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.SauStrategy;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OsVersionInfo;
import app.opex.common.SauConfigKeys;
import app.opex.common.Tracker;
import app.task.TaskQueue;
import app.task.model.TaskItem;
import app.update.db.DbHelper;
import app.update.patch.RequestBuilder;
import app.update.sau.SingleAppInstallRunnable;
import datares.ConfigInfo;
import datares.DataResUtil;

public final class MultiTaskRunnable implements Runnable {
    private static final String TAG = "DataResDownloadRunnable";
    /**
     * Fixed at construction. Selects the case in run, and also how mPara2 and mPara3 must be
     * typed.
     */
    public final int mAction;
    public Object mPara2;
    public Object mPara3;

    /**
     * Leaves both parameters null, so it only fits actions whose case reads neither of them.
     */
    public MultiTaskRunnable(int i) {
        this.mAction = i;
    }

    @Override
    public final void run() {
        switch (this.mAction) {
            case 0: {
                // For action 0, mPara2 must be a Context and mPara3 a DownloadHelper.
                Context applicationContext = (Context) this.mPara2;
                PowerManager.WakeLock newWakeLock = ((PowerManager) applicationContext.getSystemService("power")).newWakeLock(1, "sau:sau_download_all");
                newWakeLock.acquire(10000);
                ArrayList upgradingDataResList = DbHelper.getUpgradingDataResList(applicationContext);
                if (upgradingDataResList.isEmpty()) {
                    Logger.logErrorC(TAG, "nothing to be download for datares!! ");
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                    }
                    return;
                }
                int size = upgradingDataResList.size();
                for (int i = 0; i < size; i++) {
                    ConfigInfo configInfo = (ConfigInfo) upgradingDataResList.get(i);
                    // Entries that fail validation are skipped without any log.
                    if (DataResUtil.isFileInfoValid(configInfo)) {
                        int i2 = configInfo.upgradeStatus;
                        // Only statuses 1 and 5 proceed; every other status is logged and skipped.
                        if (i2 == 1 || i2 == 5) {
                            // Unless ignoreTimeWindow is set, downloading waits until the current
                            // time is later than downloadTime.
                            if (!configInfo.ignoreTimeWindow && System.currentTimeMillis() <= configInfo.downloadTime) {
                                Logger.logInfoD(TAG, "skip download code " + configInfo.businessCode + " for wrong time");
                                continue;
                            }
                            if (!DataResUtil.isAnyPackageInstalled(applicationContext, configInfo.bindPkgs)) {
                                Logger.logWarnC(TAG, "skip download " + configInfo.businessCode + " for nonexistent " + configInfo.bindPkgs);
                            } else {
                                String str = configInfo.businessCode;
                                int i3 = configInfo.newVersion;
                                // Failures are counted per code and version under the key code +
                                // "&" + version, so code "abc" at version 3 uses "abc&3". Five or
                                // more failures stop further attempts.
                                if (applicationContext.getSharedPreferences("datares_download_fail_times", 0).getInt(str + "&" + i3, 0) >= 5) {
                                    Logger.logInfoD("SAUStrategy", "skip download datares " + configInfo.businessCode + " for failed too many times");
                                } else if (SauStrategy.isLowPower(applicationContext)) {
                                    Logger.logInfoD("SAUStrategy", "skip download datares " + configInfo.businessCode + " for power low");
                                } else if (SauStrategy.isScreenOn(applicationContext)) {
                                    Logger.logInfoD("SAUStrategy", "skip download datares " + configInfo.businessCode + " for screen on");
                                } else {
                                    String separator = CommonUtil.fileSeparator;
                                    StatFs statFs = new StatFs("/data");
                                    long availableBlocks = statFs.getAvailableBlocksLong();
                                    // free space on /data in megabytes
                                    int freeMegabytes = (int) (statFs.getBlockSizeLong() * availableBlocks / 1048576L);
                                    if (freeMegabytes < 1024) {
                                        Logger.logInfoD("SAUStrategy", "data size not enough for datares update " + freeMegabytes);
                                        Logger.logInfoD("SAUStrategy", "skip download datares " + configInfo.businessCode + " for data size");
                                    } else {
                                        int networkState = SauStrategy.getNetworkState(applicationContext);
                                        // State 0 rejects the download. State 1 needs allowMobile
                                        // and then the first-day allowance for fileSize. Any other
                                        // non-zero state passes both checks.
                                        if (networkState != 0 && (networkState != 1 || configInfo.allowMobile)) {
                                            if (networkState != 1 || SauStrategy.isFirstDayDownloadAllowed(applicationContext, configInfo.fileSize)) {
                                                // An empty URL or code skips the item without the
                                                // "not allow" log.
                                                if (!TextUtils.isEmpty(configInfo.downloadUrl) && !TextUtils.isEmpty(configInfo.businessCode)) {
                                                    String str2 = configInfo.businessCode;
                                                    // A push-clear flag removes the item from the
                                                    // database and resets the flag instead of
                                                    // downloading.
                                                    if (applicationContext.getSharedPreferences("datares_push_clear", 0).getBoolean(str2, false)) {
                                                        Logger.logWarnC(TAG, "found push clear flag for code " + configInfo.businessCode + " before download");
                                                        DbHelper.deleteDataResItem(applicationContext, configInfo.businessCode, "push clear");
                                                        DataResUtil.setPushCleared(applicationContext, configInfo.businessCode, false);
                                                        continue;
                                                    }
                                                    Tracker.track("sau_res_download");
                                                    long startDataresDownload = ((DownloadHelper) this.mPara3).startDataresDownload(configInfo);
                                                    StringBuilder sb = new StringBuilder("ready downloading id : ");
                                                    sb.append(startDataresDownload);
                                                    sb.append("  businessCode : ");
                                                    sb.append(configInfo.businessCode);
                                                    Logger.logC(TAG, sb.toString());
                                                    // The download id returned by DownloadHelper is
                                                    // saved into the item before the database marks it
                                                    // as downloading.
                                                    configInfo.downloadId = startDataresDownload;
                                                    DbHelper.markDataResDownloading(applicationContext, configInfo);
                                                }
                                                continue;
                                            }
                                            Logger.logInfoD("SAUStrategy", "skip download datares " + configInfo.businessCode + " for firstday mobile network");
                                        }
                                    }
                                }
                                // Reached after any skip that follows the bound-package check,
                                // except the push-clear and empty-URL cases, which continue past
                                // it.
                                Logger.logInfoD(TAG, "not allow download: " + configInfo.businessCode);
                            }
                        } else {
                            Logger.logInfoD(TAG, "skip download code " + configInfo.businessCode + " for status " + configInfo.upgradeStatus);
                        }
                    }
                }
                if (newWakeLock.isHeld()) {
                    newWakeLock.release();
                }
                return;
            }
            case 1:
                // Value 1 is Toast.LENGTH_LONG. This case and the next expect the constructor that
                // takes a Runnable, a String and an action, with the task in mPara3 and the
                // message in mPara2.
                Toast.makeText(((SauTaskRunnable) this.mPara3).context.getApplicationContext(), (String) this.mPara2, 1).show();
                return;
            case 2:
                Toast.makeText(((SingleAppInstallRunnable) this.mPara3).context.getApplicationContext(), (String) this.mPara2, 1).show();
                return;
            case 3:
                // mPara2 is the Context and mPara3 the package name whose update info is deleted.
                DbHelper.deletePkgUpdateInfo((Context) this.mPara2, (String) this.mPara3);
                return;
            case 4: {
                // mPara3 holds string values under the keys errorType, time, msgCode and optCode.
                HashMap hashMap = (HashMap) this.mPara3;
                Context context = (Context) this.mPara2;
                PowerManager.WakeLock newWakeLock2 = ((PowerManager) context.getSystemService("power")).newWakeLock(1, "sau:sau_upgrade_feedback");
                newWakeLock2.acquire(10000);
                String str3 = "";
                String str4 = str3;
                int i4 = 0;
                long j = 0;
                // All four reads share one try block, so the first failure leaves the later fields
                // at their defaults. For example, a non-numeric errorType leaves time at 0 and
                // both codes empty.
                try {
                    i4 = Integer.parseInt((String) hashMap.get("errorType"));
                    j = Long.parseLong((String) hashMap.get("time"));
                    str3 = (String) hashMap.get("msgCode");
                    str4 = (String) hashMap.get("optCode");
                } catch (Exception unused) {
                    Logger.logErrorC("PushArriveFeedbackRunnable", "parse num error");
                }
                // The endpoint is the configured base URL with "Push_Feedback" appended.
                URI uri = URI.create(SauConfigKeys.url + "Push_Feedback");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("version", 4);
                    jsonObject.put("productName", CommonUtil.getProductName());
                    jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(context));
                    jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
                    jsonObject.put("time", j);
                    // A map that lacks msgCode or optCode gives null, which is sent as an empty
                    // string.
                    jsonObject.put("msgCode", str3 == null ? "" : str3);
                    jsonObject.put("optCode", str4 == null ? "" : str4);
                    jsonObject.put("errorType", i4);
                    jsonObject.put("errorMessage", CommonUtil.getErrorMessage(i4));
                } catch (JSONException e) {
                    Logger.logErrorC("RequestBuilder", "RequestBuilderpushArriveResultFeedback JSONException.");
                }
                // The request body is logged before the device and carrier fields are added below,
                // so the log omits them.
                Logger.logRequestDebug("C", "pushArrive uri=" + uri.toString());
                Logger.logRequestDebug("C", "pushArriveResultFeedback json string = " + jsonObject.toString());
                try {
                    jsonObject.put("operator", CommonUtil.getPipelineCarrier());
                    jsonObject.put("romVersion", CommonUtil.getRomVersion());
                    jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
                    jsonObject.put("nvCarrier", CommonUtil.getPipelineCarrier());
                    jsonObject.put("imei", CommonUtil.getDeviceImei(context));
                    String otaVersion = CommonUtil.getOtaVersionWithoutTest();
                    jsonObject.put("otaVersion", otaVersion);
                    if (SauConfigKeys.printLog) {
                        Logger.logC("RequestBuilder", "version : " + otaVersion);
                    }
                    Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(otaVersion));
                } catch (JSONException e) {
                    Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
                }
                // executeRequest may return null, which is handled below by logging only.
                Response response = CommonUtil.executeRequest(RequestBuilder.buildRequest(context, uri, jsonObject));
                if (response == null) {
                    Logger.logInfoC("PushArriveFeedbackRunnable", "PushArriveResultFeedback HttpResponse response is null");
                } else {
                    Logger.logInfoC("PushArriveFeedbackRunnable", " response state is " + response.code());
                    // The listed status codes are logged as errors; any other code, including 200,
                    // passes without a log.
                    switch (response.code()) {
                        case 204:
                        case 304:
                        case 403:
                        case 404:
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                        case 504:
                            Logger.logErrorC("PushArriveFeedbackRunnable", "PushArriveResultFeedback response return error.");
                            break;
                        default:
                            break;
                    }
                }
                CommonUtil.closeResponse(response);
                if (newWakeLock2.isHeld()) {
                    newWakeLock2.release();
                }
                return;
            }
            default:
                ((TaskQueue) this.mPara2).handleTask((TaskItem) this.mPara3);
                return;
        }
    }

    public MultiTaskRunnable(int i, Object obj, Object obj2) {
        this.mAction = i;
        this.mPara2 = obj;
        this.mPara3 = obj2;
    }

    /**
     * Puts the task in mPara3 and the message in mPara2, which is the layout that actions 1 and 2
     * read.
     */
    public MultiTaskRunnable(Runnable runnable, String str, int i) {
        this.mAction = i;
        this.mPara3 = runnable;
        this.mPara2 = str;
    }
}
