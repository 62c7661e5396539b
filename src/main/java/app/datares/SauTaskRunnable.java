/*
 * Runs one of three background jobs chosen by the mode field: downloading a single app's package,
 * installing a downloaded APK or APEX, or querying the server for data-resource updates. Mode 0
 * starts a download through the payload DownloadHelper and posts the task to the handler. Mode 1
 * runs a chain of checks on the payload AppUpdateInfo2, then streams the file into a
 * PackageInstaller session and posts a result message on each early exit. Any other mode clears
 * stale resource folders, keeps the list of items awaiting feedback in payload, and sends the
 * local resource state to the server under a shared lock. The same query path then stores each
 * accepted reply item in the data-resource table and reports the outcome to the handler; every job
 * holds a partial wake lock with a 10 s timeout while it runs.
 */
package app.datares;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.providers.downloads.DownloadManager;
import com.oplus.sau.R;
import com.valberen.sau.SAUApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apex.ApexUtils;
import app.sau.binder.SauMessageHandler;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import app.opex.common.SauFileUtil;
import app.opex.common.Tracker;
import app.config.SauStrategy;
import crypto.CryptoUtil;
import datares.ConfigInfo;
import datares.DataResUtil;
import datares.LocalConfig;
import datares.SetParam;
import app.update.db.DataresInfo;
import app.update.db.DbHelper;
import app.update.patch.RequestBuilder;
import push.quick.BusQuickConfig;
import app.update.sau.AppUpdateInfo2;
import app.crypto.util.SauUtils;

/**
 * A single Runnable whose run() branches on mode, so payload and requestCode mean different things
 * per mode; the caller must fill the fields that branch reads before posting it.
 */
public final class SauTaskRunnable implements Runnable {
    /**
     * 0 selects the single-app download, 1 the install, and any other value the data-resource
     * query; it is final, so a runnable never changes jobs.
     */
    public final int mode;
    public Context context;
    public Handler handler;
    public String packageName;
    /**
     * Mode 0 passes it to the download lookup, mode 1 overwrites it with the next install request
     * code, and the query mode compares it with 2 to pick the follow-up message.
     */
    public int requestCode;
    /**
     * Holds a DownloadHelper for mode 0, an AppUpdateInfo2 for mode 1 and an ArrayList of
     * ConfigInfo for the query mode; run() and the query helpers cast it without checking its
     * type.
     */
    public Object payload;

    /**
     * Builds an install runnable (mode 1) with every other field null, so context, handler and
     * payload (the AppUpdateInfo2 to install) must be assigned before run() is called.
     */
    public SauTaskRunnable() {
        this.mode = 1;
    }

    public SauTaskRunnable(Context context, SauMessageHandler inHandler, String packageName, int messageType, int mode) {
        this.mode = mode;
        switch (mode) {
            // Mode 2 begins with an empty list; the query branch replaces it with the database
            // list before any helper reads it.
            case 2:
                this.payload = new ArrayList();
                this.context = context;
                this.handler = inHandler;
                this.packageName = packageName;
                this.requestCode = messageType;
                return;
            default:
                this.context = context;
                this.handler = inHandler;
                // Every other mode gets the shared DownloadHelper instance, which only the mode 0
                // branch casts and uses.
                this.payload = DownloadHelper.getInstance();
                this.packageName = packageName;
                this.requestCode = messageType;
                return;
        }
    }

    /**
     * Hands the info, with the status and error fields set by the caller, to the handler as
     * message 4002; the handler field must already be set.
     */
    public void sendInstallResult(AppUpdateInfo2 info) {
        Handler handler = this.handler;
        Message msg = handler.obtainMessage(4002);
        msg.obj = info;
        handler.sendMessage(msg);
    }

    /**
     * Checks the inputs, copies the file into a new installer session and commits it with a
     * broadcast for the result. A true return means the commit call was made; the real install
     * outcome arrives later through that broadcast. On the checked failures it returns false and
     * writes errorCode -1002 and a message into info.
     */
    public static boolean installApk(Context context, AppUpdateInfo2 info, int installAction, int requestCode) {
        if (info == null) {
            return false;
        }
        if (TextUtils.isEmpty(info.newApkFileName) || TextUtils.isEmpty(info.pkgName)) {
            Logger.logInfoA("InstallRunnable", "installApk null parameter");
            info.errorCode = -1002;
            info.errorMessage = "internal error";
            return false;
        }
        File apkFile = new File(info.newApkFileName);
        String packageName = info.pkgName;
        if (!apkFile.exists()) {
            Logger.logInfoA("InstallRunnable", "installApk can't find file " + apkFile.getAbsolutePath());
            info.errorCode = -1002;
            info.errorMessage = "internal error";
            return false;
        }
        // The full file length is both the size declared to the session writer and the count of
        // bytes the copy loop must move.
        long sizeBytes = apkFile.length();
        InputStream in = null;
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // Mode 1 is PackageInstaller MODE_FULL_INSTALL; for APEX modules the helper below
            // adjusts the same params before the session is created from them.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
            if (info.moduleType == 1) {
                Logger.logInfoA("InstallRunnable", "install " + info.pkgName + " as APEX file");
                ApexUtils.stageApexInstall(context, packageInstaller, params, info.pkgName);
            }
            int sessionId = packageInstaller.createSession(params);
            in = new FileInputStream(apkFile);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                // The stream is named after the package and declares the whole file size up front,
                // starting at offset 0.
                try (OutputStream out = session.openWrite(packageName, 0L, sizeBytes)) {
                    byte[] buffer = new byte[32768];
                    // Copies in chunks of at most 32 KiB and counts down by the bytes actually
                    // read; a 70,000-byte file goes as 32768, 32768 and 4464 bytes when each read
                    // fills its request.
                    while (sizeBytes > 0) {
                        int copied = (int) Math.min(32768, sizeBytes);
                        int read = in.read(buffer, 0, copied);
                        out.write(buffer, 0, read);
                        sizeBytes -= read;
                    }
                }
                Intent intent = new Intent("com.valberen.sau.APP_INSTALL_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
                intent.putExtra("EXTRA_START_TIME", System.currentTimeMillis());
                intent.putExtra("EXTRA_INSTALL_TYPE", installAction);
                intent.putExtra("EXTRA_REQUEST_CODE", requestCode);
                // 167772160 is FLAG_UPDATE_CURRENT plus FLAG_MUTABLE, so an earlier intent with
                // the same request code gets these extras, and the installer can add its status
                // extras to the broadcast.
                PendingIntent pendingResult = PendingIntent.getBroadcast(context, requestCode, intent, 167772160);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Records the request code of the latest install per package, under the package
                // name followed by a fixed suffix, and commit() writes it synchronously before the
                // session is committed.
                String key = info.pkgName + "sp_install_request_code";
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(key, requestCode);
                editor.commit();
                Logger.logInfoA("InstallRunnable", "new receiver requestCode =  " + requestCode);
                session.commit(pendingResult.getIntentSender());
            } catch (Exception e3) {
                packageInstaller.abandonSession(sessionId);
                throw e3;
            }
            return true;
        } catch (IOException e) {
            Logger.logErrorC("InstallRunnable", "Unable to transcribe restored apk for install " + e);
            info.errorCode = -1002;
            info.errorMessage = "session error " + e;
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e4) {
                }
            }
        }
    }

    /**
     * Turns the configured SetParam list into one flat JSON object of key to value. Entries that
     * are null or have an empty key or value are skipped, and a later entry with the same key
     * replaces the earlier one. A null or empty list gives {}.
     */
    public static JSONObject buildParamsJson() {
        JSONObject jsonObject = new JSONObject();
        ArrayList<SetParam> paramList = DataResUtil.getSetParamList();
        if (paramList != null && !paramList.isEmpty()) {
            Iterator<SetParam> it2 = paramList.iterator();
            while (it2.hasNext()) {
                SetParam info = it2.next();
                if (info != null && !TextUtils.isEmpty(info.paramKey) && !TextUtils.isEmpty(info.paramValue)) {
                    try {
                        jsonObject.put(info.paramKey, info.paramValue);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return jsonObject;
    }

    /**
     * Builds one entry per local resource config, with businessCode, version and type all as
     * strings, for the query request. The list from getAllLocalConfigs must not be null. Codes
     * found in the payload list are left out, because their results are still waiting to be
     * uploaded.
     */
    public JSONArray buildDataResTypeArray(Context context) {
        JSONArray typeArray = new JSONArray();
        ArrayList<LocalConfig> localConfigs = DataResUtil.getAllLocalConfigs();
        if (!localConfigs.isEmpty()) {
            Iterator<LocalConfig> it2 = localConfigs.iterator();
            while (it2.hasNext()) {
                LocalConfig information = it2.next();
                if (containsBusinessCode(information.businessCode, (ArrayList) this.payload)) {
                    Logger.logWarnC("QueryDataresRunnable", "skip check update for datares " + information.businessCode + " for result not upload");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("businessCode", String.valueOf(information.businessCode));
                        jsonObject.put("version", String.valueOf(information.version));
                        // Type is "1" only when the local config is valid and a patch failure was
                        // recorded for this exact code and version, and "0" in every other case.
                        int type = 0;
                        if (DataResUtil.isLocalConfigValid(information)) {
                            // For example, businessCode 12 at version 3 looks up the flag "12&3"
                            // in the datares_patch_fail preferences.
                            String keyLabel = information.businessCode + "&" + information.version;
                            if (context.getSharedPreferences("datares_patch_fail", 0).getBoolean(keyLabel, false)) {
                                type = 1;
                            }
                        }
                        jsonObject.put("type", String.valueOf(type));
                        typeArray.put(jsonObject);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return typeArray;
    }

    /**
     * Scans the whole list and returns true if any entry has exactly this business code. A null or
     * empty list, or an empty code, gives false.
     */
    public static boolean containsBusinessCode(String productCode, ArrayList<ConfigInfo> downloadedList) {
        boolean containsMe = false;
        if (downloadedList != null && !downloadedList.isEmpty() && !TextUtils.isEmpty(productCode)) {
            for (ConfigInfo dataResInfo : downloadedList) {
                if (productCode.equals(dataResInfo.businessCode)) {
                    containsMe = true;
                }
            }
        }
        return containsMe;
    }

    /**
     * Reads the body, decrypts the JSON envelope and saves each item of its "resps" array through
     * saveDataResInfo. It returns true if at least one item was stored. A resultCode of 0 or a
     * missing array returns false.
     */
    public boolean parseQueryResponse(Response response) {
        boolean bResult = false;
        try {
            String respData = response.body().string();
            try {
                JSONObject jsonObject = new JSONObject(respData);
                // The outer JSON is only a wrapper; every field read below comes from the
                // decrypted object.
                JSONObject jsonObject2 = CryptoUtil.decrypt(jsonObject);
                int resultInt = jsonObject2.getInt("resultCode");
                if (resultInt == 0) {
                    return false;
                }
                JSONArray resourceArray = jsonObject2.optJSONArray("resps");
                if (resourceArray == null) {
                    return false;
                }
                // Fields missing from an item fall back to the optJSON defaults, an empty string
                // or 0, and isFileInfoValid decides later whether the item is usable.
                for (int k = 0; k < resourceArray.length(); k++) {
                    JSONObject resJson = resourceArray.getJSONObject(k);
                    ConfigInfo info = new ConfigInfo();
                    info.businessCode = resJson.optString("businessCode");
                    info.fileMd5 = resJson.optString("md5");
                    info.fileName = resJson.optString("fileName");
                    info.updateType = resJson.optInt("type");
                    info.newVersion = resJson.optInt("version");
                    info.downloadUrl = resJson.optString("url");
                    info.fileSize = resJson.optLong("size");
                    info.expectPerm = resJson.optString("perm");
                    info.expectPath = resJson.optString("path");
                    info.bindPkgs = resJson.optString("bindPkgNameList");
                    info.cfgValue = resJson.optInt("cfgValue");
                    info.seCtx = resJson.optString("seCtx");
                    info.resType = resJson.optInt("resType");
                    if (saveDataResInfo(info)) {
                        bResult = true;
                    } else {
                        Logger.logD("QueryDataresRunnable", "processDataResResponseData: " + resJson.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return bResult;
    }

    /**
     * Decides whether one server item may replace the stored row for its business code, then
     * writes it with all progress fields reset. It refuses the item if the item is invalid, has
     * failed 3 or more times, is waiting for feedback upload, or conflicts with an active stored
     * entry. It updates an existing row or inserts a new one with a random start delay.
     */
    public boolean saveDataResInfo(ConfigInfo info) {
        if (!DataResUtil.isFileInfoValid(info)) {
            Logger.logWarnC("QueryDataresRunnable", "saveDataResResponse find illegal datares info");
            return false;
        }
        // Failure counts are kept per code and version, so code 7 at version 5 reads key "7&5",
        // and a newer version starts again from zero failures.
        String key = info.businessCode + "&" + info.newVersion;
        int failTimes = context.getSharedPreferences("datares_upgrade_fail_times", 0).getInt(key, 0);
        if (failTimes >= 3) {
            Logger.logWarnC("QueryDataresRunnable", "skip save  " + info.businessCode + "/" + info.newVersion + " failed for " + failTimes + " times");
            return false;
        }
        boolean alreadyExist = false;
        // The payload list must already hold the items waiting for feedback; run() loads it before
        // the query for this reason.
        if (containsBusinessCode(info.businessCode, (ArrayList) this.payload)) {
            Logger.logInfoC("QueryDataresRunnable", "skip save " + info.businessCode + "/" + info.newVersion + " for need upload");
            return false;
        }
        Context context2 = this.context;
        // The result is used without a null check; an empty businessCode means no row exists for
        // this code, and the item will be inserted.
        ConfigInfo existingItem = DbHelper.getDataResItem(context2, info.businessCode);
        String downloadIdLog = "download id:" + existingItem.downloadId;
        if (Logger.enabled) {
            Log.d("SAUApplication", downloadIdLog);
        }
        if (!TextUtils.isEmpty(existingItem.businessCode)) {
            // an existing entry is only kept when its stored status still matches the download and is past the first state
            boolean statusInSync = existingItem.downloadId == -1;
            if (!statusInSync) {
                DownloadManager manager = DownloadManager.getDownloadManagerInstance(context2, context2.getPackageName());
                DownloadInfoData existingData = manager.getDownloadData(existingItem.downloadId);
                statusInSync = existingData != null && existingData.mStatus == existingItem.upgradeStatus;
            }
            // For example, a row with downloadId -1 and upgradeStatus 3 rejects the new item,
            // while one with status 1, or whose download status differs from the stored one, is
            // overwritten.
            if (statusInSync && existingItem.upgradeStatus > 1) {
                Logger.logInfoC("QueryDataresRunnable", "reject coming resinfo " + info.businessCode + "/" + info.newVersion + " for exist version " + existingItem.newVersion + ", status=" + existingItem.upgradeStatus);
                return false;
            }
            alreadyExist = true;
        }
        if (SauConfigKeys.forbidSilent) {
            Logger.logInfoC("QueryDataresRunnable", "highRiskRegion, reset download type to not silence in res update");
            // Clears bits 1 and 2 (mask 6) of cfgValue, so a value of 7 becomes 1 and any other
            // bits are kept.
            info.cfgValue &= ~6;
        }
        // current_version comes from the local config, which is used without a null check.
        LocalConfig localConfig = DataResUtil.getLocalConfig(info.businessCode);
        Logger.logInfoC("QueryDataresRunnable", "saveDataResResponse: " + info.toString());
        ContentValues updateValues = new ContentValues();
        updateValues.put("business_code", info.businessCode);
        updateValues.put("new_version", Integer.valueOf(info.newVersion));
        updateValues.put("current_version", Integer.valueOf(localConfig.version));
        updateValues.put("update_type", Integer.valueOf(info.updateType));
        updateValues.put("download_url", info.downloadUrl);
        updateValues.put("file_name", info.fileName);
        updateValues.put("file_md5", info.fileMd5);
        updateValues.put("file_size", Long.valueOf(info.fileSize));
        updateValues.put("expect_path", info.expectPath);
        updateValues.put("expect_perm", info.expectPerm);
        updateValues.put("bind_pkgs", info.bindPkgs);
        updateValues.put("se_ctx", info.seCtx);
        updateValues.put("res_type", Integer.valueOf(info.resType));
        updateValues.put("cfg_value", Integer.valueOf(info.cfgValue));
        // A download id of -1 with upgrade status 1 marks a fresh entry with no download yet,
        // which is the state the conflict check above treats as replaceable.
        updateValues.put("download_id", Long.valueOf(-1L));
        updateValues.put("download_size", (Integer) 0);
        updateValues.put("download_file", "");
        updateValues.put("temp_path", "");
        updateValues.put("work_path", "");
        updateValues.put("error_key", "");
        updateValues.put("upgrade_status", Integer.valueOf(1));
        updateValues.put("upgrade_result", (Integer) 0);
        updateValues.put("upgrade_flag", (Integer) 0);
        updateValues.put("feedback_result", (Integer) 0);
        updateValues.put("feedback_fail_time", (Integer) 0);
        updateValues.put("error_type", (Integer) 0);
        updateValues.put("check_time", Long.valueOf(System.currentTimeMillis()));
        if (alreadyExist) {
            Logger.logD("QueryDataresRunnable", "update data res: " + info.businessCode);
            Uri uri = DataresInfo.contentUri;
            String whereClause = "business_code= ?";
            String[] conditionArgs = {info.businessCode};
            // An update error is only logged, and true is still returned; an updated row also
            // keeps its earlier download_time.
            try {
                context2.getContentResolver().update(uri, updateValues, whereClause, conditionArgs);
            } catch (Exception e) {
                String error = "update data res error:" + e.getMessage();
                if (Logger.enabled) {
                    Log.e("SAUApplication", error);
                }
            }
        } else {
            Logger.logD("QueryDataresRunnable", "insert new data res: " + info.businessCode);
            // The preference holds hours (8 by default), so limitMinutes is 480, and the delay is
            // a random whole minute in [0, 480) times 60000 ms, up to just under 8 hours. A value
            // of 0 or less gives no delay.
            int limitMinutes = (int) (60 * ((long) PreferenceManager.getDefaultSharedPreferences(context2).getInt("limit_app_download_delay_time", 8)));
            long delayUpgradeTime = (limitMinutes > 0 ? new Random().nextInt(limitMinutes) : 0) * 60000L;
            updateValues.put("download_time", Long.valueOf(System.currentTimeMillis() + delayUpgradeTime));
            // Unlike the update above, an exception from insert is not caught and leaves this
            // method.
            context2.getContentResolver().insert(DataresInfo.contentUri, updateValues);
        }
        return true;
    }

    /**
     * Each branch takes a partial wake lock (level 1) with a 10 s timeout and releases it only if
     * isHeld() is still true, because releasing a lock that has already timed out throws.
     */
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            // Single-app download: looks up the stored task for packageName and requestCode,
            // starts it, and posts the task to the handler as message 2005.
            case 0:
                Context context = this.context;
                String wakeLockTag = "sau_single_app_download";
                PowerManager pm = (PowerManager) context.getSystemService("power");
                PowerManager.WakeLock wakeLock = pm.newWakeLock(1, "sau:" + wakeLockTag);
                wakeLock.acquire(10000L);
                Tracker.track(wakeLockTag, 600000L);
                String pkgName = this.packageName;
                if (TextUtils.isEmpty(pkgName)) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return;
                }
                DownloadTask di = DbHelper.getPkgDownloadInfo(context, pkgName, this.requestCode);
                // The task needs at least one of url or manualUrl and a non-null extra; otherwise
                // nothing is downloaded and no message is sent.
                if (di == null || (TextUtils.isEmpty(di.url) && TextUtils.isEmpty(di.manualUrl)) || di.extra == null) {
                    Logger.logInfoA("SingleAppDownloadRunnable", "cannot download " + pkgName);
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                        return;
                    }
                    return;
                }
                // The value returned by startDownload is stored in the task's timestamp before the
                // task goes to the handler.
                di.timestamp = ((DownloadHelper) this.payload).startDownload(di);
                Handler jHandler = (SauMessageHandler) this.handler;
                Message msg = jHandler.obtainMessage(2005);
                msg.obj = di;
                jHandler.sendMessage(msg);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    return;
                }
                return;
            // Install: runs its checks in order, and each failure sets a status (6, 5, 4 or 2,
            // with an error code in some cases) and sends it through sendInstallResult before
            // returning. It returns early, before taking the wake lock, if payload was never set.
            case 1:
                AppUpdateInfo2 info = (AppUpdateInfo2) this.payload;
                if (info == null) {
                    Logger.logErrorC("InstallRunnable", "InstallRunnable InstallInfo is null!");
                    return;
                }
                Context context2 = this.context;
                PowerManager pm2 = (PowerManager) context2.getSystemService("power");
                PowerManager.WakeLock wakeLock2 = pm2.newWakeLock(1, "sau:sau_install");
                wakeLock2.acquire(10000L);
                Tracker.track("sau_app_install");
                if (SauUtils.queryAppDown(context2, info.pkgName)) {
                    Logger.logInfoA("InstallRunnable", "has been down:" + info.pkgName);
                    info.status = 6;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                Logger.logInfoA("InstallRunnable", "InstallRunnable installing: " + info.toString());
                // Flag 0x10 blocks the install unless priority is exactly 1, and reports status 5.
                if ((info.installFlags & 16) != 0 && 1 != info.priority) {
                    Logger.logInfoA("InstallRunnable", "not allow install by poping dialog " + info.pkgName);
                    info.status = 5;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                boolean isAllowInstallApk = false;
                // An APK (0) is allowed when retryCount is 1 or 2, when forceInstall is 1, or when
                // isDownloadOnly accepts installFlags. Any moduleType other than 0 or 1 stays
                // disallowed.
                switch (info.moduleType) {
                    case 0:
                        if (info.retryCount != 2 && info.retryCount != 1) {
                            if (info.forceInstall != 1) {
                                isAllowInstallApk = AppUpdateInfo2.isDownloadOnly(info.installFlags);
                                break;
                            } else {
                                isAllowInstallApk = true;
                                break;
                            }
                        } else {
                            Logger.logInfoA("SAUStrategy", info.pkgName + " install info is from app jar or ui, allow install!");
                            isAllowInstallApk = true;
                            break;
                        }
                    // An APEX (1) is never installed for a secondary user; otherwise it needs
                    // forceInstall 1, or both isDownloadOnly and canInstallApex.
                    case 1:
                        if (!CommonUtil.isSecondaryUser()) {
                            if (info.forceInstall != 1) {
                                if (AppUpdateInfo2.isDownloadOnly(info.installFlags) && SauStrategy.canInstallApex(context2, info.pkgName)) {
                                    isAllowInstallApk = true;
                                    break;
                                }
                            } else {
                                isAllowInstallApk = true;
                                break;
                            }
                        } else {
                            Logger.logErrorC("SAUStrategy", "APEX setup skip due to secondary user");
                            break;
                        }
                        break;
                }
                if (!isAllowInstallApk) {
                    Logger.logInfoA("InstallRunnable", "not allow install " + info.pkgName);
                    info.status = 4;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                if (SauUtils.isPackageRemoved(context2, info.pkgName)) {
                    Logger.logInfoA("InstallRunnable", info.pkgName + " used to be uninstalled, do not update!");
                    DbHelper.deleteDownloadFiles(context2, info.pkgName);
                    DbHelper.deletePkgUpdateInfo(context2, info.pkgName);
                    Logger.logInfoA("InstallRunnable", "not allow install " + info.pkgName);
                    info.status = 4;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                int intstalledVerCode = CommonUtil.getInstalledVersionCode(context2, info.pkgName);
                int databaseVerCode = info.verCode;
                // Equal versions are rejected too, so installed 120 against database 120 deletes
                // the stored info and files and reports -1004.
                if (intstalledVerCode >= databaseVerCode) {
                    Logger.logC("InstallRunnable", "databaseVer is le installedVerCode, set appUpdateInfo to null, databaseVerCode=" + databaseVerCode + ", installedVerCode=" + intstalledVerCode);
                    DbHelper.deletePkgUpdateInfo(context2, info.pkgName);
                    DbHelper.deleteDownloadFiles(context2, info.pkgName);
                    info.status = 2;
                    info.errorMessage = "db ver is lower than installed";
                    info.errorCode = -1004;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                // Status 9 is stored before the file checks, so a missing file or a bad checksum
                // below returns with the row already at 9.
                DbHelper.updateUpgradeStatus(context2, info.pkgName, 9);
                if (info.newApkFileName == null || info.newApkFileName.isEmpty()) {
                    Logger.logInfoC("InstallRunnable", "mInfo.newApkFileName is null or empty!! ");
                    info.status = 2;
                    info.errorMessage = "newApkFileName is null";
                    info.errorCode = -1001;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                File apkFile = new File(info.newApkFileName);
                if (!apkFile.exists()) {
                    Logger.logInfoA("InstallRunnable", "apk file is not exist!!! maybe delete.. " + info.newApkFileName);
                    info.status = 2;
                    info.errorMessage = "can't find apk file " + info.newApkFileName;
                    info.errorCode = -1002;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                // The whole file's MD5 must equal md5Checksum exactly; a null hash counts as a
                // mismatch and reports -1003.
                String calcMd5 = SauFileUtil.getInstance().md5Of(apkFile);
                if (calcMd5 == null || !calcMd5.equals(info.md5Checksum)) {
                    String error = "apk file md5 mismatch the md5all,  file=" + info.newApkFileName + ", calcMd5=" + calcMd5 + ", md5All=" + info.md5Checksum;
                    Logger.logInfoA("InstallRunnable", error);
                    info.status = 2;
                    info.errorMessage = error;
                    info.errorCode = -1003;
                    sendInstallResult(info);
                    if (wakeLock2 != null && wakeLock2.isHeld()) {
                        wakeLock2.release();
                        return;
                    }
                    return;
                }
                long currMillis = System.currentTimeMillis();
                // The installing toast is shown only when retryCount is 2 and either the target
                // app is in the foreground or the package is one fixed package name.
                boolean isTopPackageName = true;
                if (info.retryCount != 2) {
                    isTopPackageName = false;
                } else {
                    if ((!CommonUtil.getFrontPackageName().equals(info.pkgName))
                            && ((info.pkgName == null || !info.pkgName.equals("com.sohu.inputmethod.sogouoem")))) {
                        isTopPackageName = false;
                    }
                }
                if (isTopPackageName) {
                    String appName = CommonUtil.getAppLabel(context2, info.pkgName);
                    if (appName != null && !appName.equals("")) {
                        String toastText = context2.getApplicationContext().getString(R.string.toast_installing, appName);
                        // Posted to the main looper 1 s later, because a toast needs a looper
                        // thread and this runnable is not assumed to run on one.
                        new Handler(Looper.getMainLooper()).postDelayed(new MultiTaskRunnable(this, toastText, 1), 1000L);
                    }
                }
                // When packageName is the hard-coded self package, flag 0x20 adds
                // "package&verCode" to the forbid-uninstall list and waits 1 s before the install;
                // without the flag there is no wait.
                if (this.packageName != null && this.packageName.equals("com.oplus.sau")) {
                    Logger.logInfoA("InstallRunnable", "installing myself, delay to ensure download result uploaded successfully.");
                    try {
                        if ((info.installFlags & 0x20) != 0) {
                            String writeString = this.packageName + "&" + info.verCode;
                            Logger.logC("InstallRunnable", "write " + writeString + " to xml");
                            CommonUtil.addForbidUninstallPackage(writeString);
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException e2) {
                        Logger.logErrorC("InstallRunnable", "installing myself delay interrupted");
                    }
                }
                Logger.logInfoA("InstallRunnable", "pm.installPackage " + info.newApkFileName);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context2);
                // Request codes rotate through one global preference: none stored gives 2, 5 gives
                // 6, and 10000 wraps to 1. The new value is committed before installApk uses it
                // for the PendingIntent.
                this.requestCode = sp.getInt("sp_install_request_code", 1);
                int i = this.requestCode;
                if (i == 10000) {
                    this.requestCode = 1;
                } else {
                    this.requestCode = i + 1;
                }
                int requestCode = this.requestCode;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("sp_install_request_code", requestCode);
                editor.commit();
                // installAction 1 goes into the broadcast extras with the new request code, which
                // also keys the timeout task below.
                if (installApk(context2, info, 1, this.requestCode)) {
                    Handler handler = this.handler;
                    androidx.core.content.res.DeferredAction installTimeoutRunnable = new androidx.core.content.res.DeferredAction(4, this, info);
                    // the timeout task is also registered under its request code
                    try {
                        SauMessageHandler messageHandler = (SauMessageHandler) handler;
                        messageHandler.pendingRequests.put(Integer.valueOf(this.requestCode), installTimeoutRunnable);
                    } catch (Exception e) {
                        Logger.logErrorC("InstallRunnable", e.getMessage() + ", error - type cast error!");
                    }
                    // If no install result clears it first, the timeout task runs after 120 s; it
                    // is posted even when registering it in pendingRequests failed.
                    handler.postDelayed(installTimeoutRunnable, 120000L);
                } else {
                    // Status 3 set during the install attempt is kept; any other failure is
                    // reported as status 2 with the error text from installApk.
                    if (info.status != 3) {
                        info.status = 2;
                    }
                    sendInstallResult(info);
                    Logger.logWarnC("InstallRunnable", "installApk fail for " + info.errorMessage);
                }
                // A short pause before the wake lock is released; the same 200 ms wait ends the
                // query branch.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
                if (wakeLock2 != null && wakeLock2.isHeld()) {
                    wakeLock2.release();
                    return;
                }
                return;
            // Data-resource query: tidies stale folders, loads the items waiting for feedback into
            // payload, asks the server for updates, maps the HTTP outcome to a result code and
            // tells the handler.
            default:
                PowerManager pm3 = (PowerManager) this.context.getSystemService("power");
                PowerManager.WakeLock wakeLock3 = pm3.newWakeLock(1, "sau:sau_query_datares");
                wakeLock3.acquire(10000L);
                Tracker.track("sau_query_datares", 600000L);
                Context context4 = this.context;
                ArrayList<LocalConfig> localConfigs = DataResUtil.getAllLocalConfigs();
                if (!localConfigs.isEmpty()) {
                    Iterator<LocalConfig> it2 = localConfigs.iterator();
                    while (it2.hasNext()) {
                        LocalConfig config = it2.next();
                        // A config's folders are deleted only when none of its bound packages is
                        // installed, its stored row has no valid file info, and the local config
                        // itself is valid.
                        if (!DataResUtil.isAnyPackageInstalled(context4, config.bindPkgs) && !DataResUtil.isFileInfoValid(DbHelper.getDataResItem(context4, config.businessCode)) && DataResUtil.isLocalConfigValid(config)) {
                            Logger.logInfoD("QueryDataresRunnable", "clear exist info " + config.businessCode);
                            String separator = File.separator;
                            CommonUtil.deleteDirContents("/data/oplus/common/sau_res/res" + separator + config.businessCode, true);
                            CommonUtil.deleteDirContents("/data/oplus/common/sau_res/res_tmp" + separator + config.businessCode, true);
                            CommonUtil.deleteDirContents("/data/oplus/common/sau_res/config" + separator + config.businessCode, false);
                        }
                    }
                }
                // Runs after the deletions above, so the resource folders are set up again before
                // any new download.
                SauFileUtil.getInstance().initResourceDirs();
                // Must be loaded before the request is built, because buildDataResTypeArray and
                // saveDataResInfo skip every business code in this list.
                this.payload = DbHelper.getUpdatableDataResList(this.context);
                if (!((ArrayList) this.payload).isEmpty()) {
                    Intent intentorg = new Intent("com.valberen.sau.DATARES_FEEDBACK");
                    intentorg.setPackage(this.context.getPackageName());
                    this.context.startService(intentorg);
                }
                Context context5 = this.context;
                int resultCode;
                Response response;
                // Building, sending, parsing and closing the query all happen under the
                // application-wide lock, so the response is closed before the lock is released.
                synchronized (SAUApplication.lock) {
                    response = CommonUtil.executeRequest(RequestBuilder.buildResourceQuery(this.context, buildDataResTypeArray(context5), buildParamsJson()));
                    if (response == null) {
                        Logger.logInfoC("QueryDataresRunnable", "QueryDataresRunnabledatares query response is null");
                        resultCode = 1;
                    } else {
                        Logger.logInfoC("QueryDataresRunnable", "QueryDataResTask response state is " + response.code());
                        // Result codes: 1 is no response, 2 is 200 with at least one item saved, 5
                        // is 200 with none saved, 3 is 204/304/403/404, 4 is 500 to 504, and 0 is
                        // any other status.
                        switch (response.code()) {
                            case 200:
                                if (parseQueryResponse(response)) {
                                    resultCode = 2;
                                } else {
                                    resultCode = 5;
                                }
                                break;
                            case 204:
                            case 304:
                            case 403:
                            case 404:
                                resultCode = 3;
                                break;
                            case 500:
                            case 501:
                            case 502:
                            case 503:
                            case 504:
                                resultCode = 4;
                                break;
                            default:
                                resultCode = 0;
                                break;
                        }
                    }
                    CommonUtil.closeResponse(response);
                }
                // With no target, only a result of 2 is reported (message 12002); with a target,
                // the follow-up depends on requestCode, and the result code itself is passed on
                // only in the 16002 case.
                if (this.packageName == null && resultCode == 2) {
                    Logger.logInfoC("QueryDataresRunnable", "datares has update info");
                    Handler jHandler2 = (SauMessageHandler) this.handler;
                    Message resultmsg = jHandler2.obtainMessage(12002);
                    jHandler2.sendMessage(resultmsg);
                } else if (this.packageName != null) {
                    Logger.logC("QueryDataresRunnable", "mMsgType = " + this.requestCode);
                    // Request 2 checks whether an immediate download is allowed; here packageName
                    // is used as the business code for both the database lookup and the quick
                    // config.
                    if (this.requestCode == 2) {
                        ConfigInfo info2 = DbHelper.getDataResItem(this.context, this.packageName);
                        if (info2.businessCode != null) {
                            Context mC = this.context;
                            String mPackageName = this.packageName;
                            int mVersiondId = info2.newVersion;
                            long mFilesize = info2.fileSize;
                            BusQuickConfig push = BusQuickConfig.load(mC, mPackageName, mVersiondId);
                            boolean bIsDownloadAllow = false;
                            if (push != null) {
                                int mDownloadNetRestrict = push.downloadNetRestrict;
                                // The quick config must have the net, screen and first-day
                                // restrictions each set to 1 or 2, and the power restriction in
                                // 1..100; any other value refuses the download.
                                if (mDownloadNetRestrict == 1 || mDownloadNetRestrict == 2) {
                                    int mDownloadPowerRestrict = push.downloadPowerRestrict;
                                    if (mDownloadPowerRestrict <= 0 || mDownloadPowerRestrict > 100) {
                                        Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
                                    } else {
                                        int mDownloadScreenOnRestrict = push.downloadScreenOnRestrict;
                                        if (mDownloadScreenOnRestrict == 1 || mDownloadScreenOnRestrict == 2) {
                                            int mDownloadFirstdayRestrict = push.downloadFirstdayRestrict;
                                            if (mDownloadFirstdayRestrict == 1 || mDownloadFirstdayRestrict == 2) {
                                                Context mContext = push.context;
                                                int NetworkState = CommonUtil.getNetworkType(mContext);
                                                Logger.logC("SauQuickPush", "NetworkState = " + NetworkState + ",mDownloadNetRestrict = " + mDownloadNetRestrict);
                                                // Net restriction 2 requires network type 2, and
                                                // restriction 1 refuses network type 0.
                                                if ((mDownloadNetRestrict != 2 || NetworkState == 2) && (mDownloadNetRestrict != 1 || NetworkState != 0)) {
                                                    boolean isCharging = SauStrategy.isCharging(mContext);
                                                    // While charging, the battery is treated as 100%, so
                                                    // any power restriction up to 100 passes.
                                                    int powerLevel = 100;
                                                    if (!isCharging) {
                                                        powerLevel = SauStrategy.getBatteryLevel(mContext);
                                                    }
                                                    Logger.logC("SauQuickPush", "powerLevel = " + powerLevel + ",mDownloadPowerRestrict = " + mDownloadPowerRestrict);
                                                    if (powerLevel >= mDownloadPowerRestrict) {
                                                        boolean isScreenOn = SauStrategy.isScreenOn(mContext);
                                                        Logger.logC("SauQuickPush", "isScreenOn = " + isScreenOn + ",mDownloadScreenOnRestrict =" + mDownloadScreenOnRestrict);
                                                        // Screen restriction 2 requires the screen to be
                                                        // off; restriction 1 accepts either state.
                                                        if (mDownloadScreenOnRestrict != 2 || !isScreenOn) {
                                                            boolean isSauSizeAllowMobileDownload = SauStrategy.isFirstDayDownloadAllowed(mContext, mFilesize);
                                                            int currentNetworkState = CommonUtil.getNetworkType(mContext);
                                                            Logger.logC("SauQuickPush", "isSauSizeAllowMobileDownload = " + isSauSizeAllowMobileDownload + ",mDownloadFirstdayRestrict = " + mDownloadFirstdayRestrict);
                                                            // The first-day size check can block only when net
                                                            // restriction is 1, the current network type is 1
                                                            // and first-day restriction is 2, all at once.
                                                            if (mDownloadNetRestrict != 1 || currentNetworkState != 1 || mDownloadFirstdayRestrict != 2 || isSauSizeAllowMobileDownload) {
                                                                bIsDownloadAllow = true;
                                                            } else {
                                                                Logger.logC("SauQuickPush", "datares quick query- first day restrict mismatch");
                                                            }
                                                        } else {
                                                            Logger.logC("SauQuickPush", "datares quick query- screen on restrict mismatch");
                                                        }
                                                    } else {
                                                        Logger.logC("SauQuickPush", "datares quick query- power restrict mismatch");
                                                    }
                                                } else {
                                                    Logger.logC("SauQuickPush", "datares quick query- net restrict mismatch");
                                                }
                                            } else {
                                                Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
                                            }
                                        } else {
                                            Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
                                        }
                                    }
                                } else {
                                    Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
                                }
                            }
                            if (bIsDownloadAllow) {
                                Logger.logD("PushUtil", "push allow datares quick download");
                            }
                            if (bIsDownloadAllow) {
                                Handler jHandler3 = (SauMessageHandler) this.handler;
                                Message resultmsg2 = jHandler3.obtainMessage(12007);
                                resultmsg2.obj = this.packageName;
                                jHandler3.sendMessage(resultmsg2);
                            } else {
                                Logger.logInfoD("QueryDataresRunnable", "don't allow datares quick download");
                            }
                        } else {
                            Logger.logInfoD("QueryDataresRunnable", this.packageName + " has no update info!!");
                        }
                    } else {
                        // Any other requestCode forwards the query result code as arg1 of message
                        // 16002, with the target name as obj.
                        Logger.logInfoC("QueryDataresRunnable", this.packageName + " request datares update info");
                        Handler handler2 = (SauMessageHandler) this.handler;
                        Message message = handler2.obtainMessage(16002);
                        message.obj = this.packageName;
                        message.arg1 = resultCode;
                        message.sendToTarget();
                    }
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e4) {
                    e4.printStackTrace();
                }
                if (wakeLock3 != null && wakeLock3.isHeld()) {
                    wakeLock3.release();
                    return;
                }
                return;
        }
    }
}
