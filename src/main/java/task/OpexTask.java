/*
 * Runs one of several background update jobs, chosen by the integer type given to the constructor,
 * through hooks inherited from app.opex3.OpexTask. Each hook switches on the type: shouldRun gates
 * the job, prepareState does the main work, runTask clears manual-operation flags, and
 * resetOpexStatus and updateOpexReminder skip the superclass behaviour for type 2. Types 0 and 1
 * compare database rows against mount result lists and raise an install success or failure
 * notification. Type 2 checks and triggers a reboot, type 3 writes a recovery flag file, type 4
 * posts the installed business list to the "queryDown" endpoint, and any other type posts to
 * "queryUpdate". Both queries build an encrypted JSON body, parse the data array of the reply, and
 * write the accepted entries back to the database.
 */
package task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import action.OpexMapAction;


import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpenIdHelper;
import app.opex.common.OpexHelper;
import app.opex.common.OsVersionInfo;
import app.opex.common.SauConfigKeys;
import app.opex.common.Tracker;

import app.config.SauStrategy;

import app.crypto.util.SauUtils;

import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

import mount.MountHelper;

import app.opex2.OpexNotificationHelper;
import app.opex2.OpexUtils;

import app.opex.reboot.OpexWorkTask;

import crypto.CryptoManager;
import crypto.CryptoSession;

import com.valberen.sau.opex.service.OpexWorkService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type field is final and set once in the constructor, so every hook on one instance follows
 * the same switch branch. The superclass decides when and in what order the hooks are called.
 */
public final class OpexTask extends app.opex3.OpexTask {

	public OpexTask(int type, Context ctx, Bundle bundle) {
		super(ctx, bundle);
		this.type = type;
	}

	public final int type;

	/**
	 * Logs and reports a failed query-down result for one entry. A null context makes this a
	 * no-op, and a null or empty message becomes "" so the log line and the feedback call never
	 * receive null. The feedback is sent with the action name "query_down" and a false success
	 * flag.
	 */
	public static void reportQueryDownFailed(Context context, OpexInfo info, String msg) {
		if (context != null) {
			String error = TextUtils.isEmpty(msg) ? "" : msg;
			Logger.logError("O", "OpexQueryDownTask", "query down failed:" + error);
			OpexHelper.feedbackOpexResult(context, "query_down", info, false, 0, error, false);
		}
	}

	@Override
	public final void runTask() {
		// Only types 0 and 1 do work here. Both clear the manually downloaded and manually
		// installed flags, and type 1 also resets have_notify_mount_result in the store opened
		// with id 5. Every other type falls through the switch and does nothing.
		switch (this.type) {
		case 0:
            OpexUtils.setManuallyDownloaded(this.context, false);
            OpexUtils.setManuallyInstalled(this.context, false);
			break;
		case 1:
            OpexUtils.setManuallyDownloaded(this.context, false);
            OpexUtils.setManuallyInstalled(this.context, false);
            DownloadDbHelper dbHelper = new DownloadDbHelper(this.context, 5);
            dbHelper.putBoolean("have_notify_mount_result", false);
			break;
		}
	}

	@Override
	public final boolean shouldRun() {
		// Types 0 and 1 have side effects even when they return false: the four reminder time and
		// count preferences are removed first, and each remove is committed synchronously before
		// the gating checks read other preferences.
		switch (this.type) {
		case 0:
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            sp.edit().remove("last_show_download_reminder_time").commit();
            sp.edit().remove("last_show_download_reminder_count").commit();
            sp.edit().remove("last_show_install_reminder_time").commit();
            sp.edit().remove("last_show_install_reminder_count").commit();
            // The install reminder switch defaults to true when it has never been written, so a
            // fresh install counts as enabled.
            boolean isInstallReminderOn = sp.getBoolean("install_reminder_switch", true);
            String tmpTag = CommonUtil.fileSeparator;
            boolean isOpexNeedDialog = OpexHelper.getBooleanPref(this.context, "is_opex_need_dialog", false, "");
            Logger.logDebug("O", "OpexNotifyHotMountResultTask", "dialog status : installReminderEnabled = " + isInstallReminderOn + ", isNeedDialog = " + isOpexNeedDialog);
            // The job continues when the reminder is on and the dialog flag is set, or when the
            // user installed manually. Otherwise a warning is logged and false is returned.
            if ((isInstallReminderOn && isOpexNeedDialog) || OpexUtils.hasManuallyInstalled(this.context)) {
                if (!OpexUtils.isHotUpdateEnabled()) {
                	Logger.logDebug("O", "OpexNotifyHotMountResultTask", "hot mount has not been started, return");
                    return false;
                } else {
                    DownloadDbHelper dbHelper = new DownloadDbHelper(this.context, 5);
                    long last_time = dbHelper.getLong("hot_mount_trigger_time", 0L);
                    // Gives the hot mount two minutes (120000 ms) to report back. The trigger time
                    // defaults to 0 when none is stored, and the current time minus 0 is far
                    // beyond the window. In that case hot update is disabled, the stored time is
                    // reset, and the method still returns true, so the result notification runs
                    // anyway.
                    if (Math.abs(System.currentTimeMillis() - last_time) >= 120000) {
                        OpexUtils.disableHotUpdate();
                        dbHelper.putLong("hot_mount_trigger_time", 0L);
                        Logger.logDebug("O", "OpexNotifyHotMountResultTask", "hot mount result check is over time");
                    } else if (!OpexUtils.isHotResEnabled()) {
                    	Logger.logDebug("O", "OpexNotifyHotMountResultTask", "hot mount is not done, set next check time");
                        OpexWorkService.startTask(this.context, 99, null, 15000L);
                        return false;
                    }
                }
            } else {
            	Logger.logWarnC("OpexNotifyHotMountResultTask", "manual install and install reminder not enabled");
                return false;
            }
            return true;
		case 1:
            sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            sp.edit().remove("last_show_download_reminder_time").commit();
            sp.edit().remove("last_show_download_reminder_count").commit();
            sp.edit().remove("last_show_install_reminder_time").commit();
            sp.edit().remove("last_show_install_reminder_count").commit();
            isInstallReminderOn = sp.getBoolean("install_reminder_switch", true);
            tmpTag = CommonUtil.fileSeparator;
            isOpexNeedDialog = OpexHelper.getBooleanPref(this.context, "is_opex_need_dialog", false, "");
            Logger.logDebug("O", "OpexNotifyMountResultTask", "dialog status : installReminderEnabled = " + isInstallReminderOn + ", isNeedDialog = " + isOpexNeedDialog);
            // Type 1 has no hot-update timing. It passes when the reminder is on and the dialog
            // flag is set, or when the "opex_pref" preferences hold the prefixed
            // have_notify_mount_result flag.
            if ((isInstallReminderOn && isOpexNeedDialog)
                    || this.context.getSharedPreferences("opex_pref", 0).getBoolean(androidx.activity.result.TextOutlines.opexTaskPrefix(5).concat("_have_notify_mount_result"), false)) {
				return true;
			}
        	Logger.logWarnC("OpexNotifyMountResultTask", "manual install and install reminder not enabled");
			return false;
		case 2:
		case 3:
			return true;
		// Types 4 and default run only when OpexHelper.canDownloadNow allows it. They differ only
		// in the log tag used when refused.
		case 4:
			if (OpexHelper.canDownloadNow(this.context)) {
				return true;
			}
        	Logger.logError("O", "OpexQueryDownTask", "not allow query down, return");
			return false;
		default:
			if (OpexHelper.canDownloadNow(this.context)) {
				return true;
			}
        	Logger.logError("O", "OpexQueryTask", "not allow query, return");
			return false;
		}
	}

	@Override
	public final void prepareState() {
		switch (this.type) {
		// Type 0 handles hot-mount results. It reads the parsed result list and the mount task
		// list, then loads database rows with status 22 and hotfix_type 1.
		case 0: {
            acquireWakeLock("sau:OpexNotifyHotMountResultTask");
            List<OpexInfo> list1 = new ArrayList<>();
            ArrayList list2, list3;
            list3 = OpexHelper.getOpexResultList();
            // An empty result list ends the job before any database query, so no notification is
            // raised.
            if (list3.isEmpty()) {
            	Logger.logWarn("O", "OpexNotifyHotMountResultTask", "opex result file parse empty!");
                break;
            }
            list2 = OpexHelper.getMountOpexInfoList();
			String[] selectionArgs = new String[2];
			selectionArgs[0] = "22";
			selectionArgs[1] = "1";
			list1 = OpexHelper.queryOpexInfosBySelection(
                    this.context,
					OpexInfo.PROJECTION,
                    "status=? and hotfix_type=?",
					selectionArgs);
            if (list1.size() == 0) {
            	Logger.logWarnC("OpexNotifyHotMountResultTask", "opex install_success list size empty");
                return;
            }
            // A notification is shown only if at least one loaded row has installType 2. When
            // every row has another install type, the outcome is computed but nothing is shown.
            boolean isNoSilent = false;
            for (OpexInfo i : list1) {
                if (i.installType == 2) {
            		Logger.logC("OpexNotifyHotMountResultTask", "no silent install, need notify mount result");
                    isNoSilent = true;
                    break;
                }
            }
            boolean tmpManually = false;
            // Success means at least one row has a set entry flag in the result list or a matching
            // entry in the mount task list, matched by business code and version code. The loop
            // stops at the first match. If nothing matches, tmpManually keeps the value from the
            // last row, which is false.
            for (OpexInfo i2 : list1) {
                tmpManually = OpexUtils.getEntryFlag(list3, i2.businessCode, i2.versionCode);
                boolean hasEntry = OpexUtils.hasTaskEntry(list2, i2.businessCode, i2.versionCode);
                if (tmpManually || hasEntry) {
            		Logger.logC("OpexNotifyHotMountResultTask", "manual hot install success, bussinessCode:" + i2.businessCode + ", versionCode:" + i2.versionCode);
                    tmpManually = true;
                    break;
                }
            }
            if (isNoSilent) {
                if (tmpManually) {
                    OpexNotificationHelper.getInstance(this.context).notifyInstallSuccess();
                } else {
                    OpexNotificationHelper.getInstance(this.context).notifyInstallFailed();
                }
            }
            break;
		}
		// Type 1 follows the same steps as type 0 but only after OpexUtils.isOpexDone reports the
		// mount finished. Its query takes every row with status 22, without filtering on hotfix
		// type.
		case 1: {
            this.acquireWakeLock("sau:OpexNotifyMountResultTask");
            List<OpexInfo> list1 = new ArrayList<>();
            ArrayList list2, list3;
            if (OpexUtils.isOpexDone()) {
                Logger.logDebug("O", "OpexNotifyMountResultTask", "mount is done");
                list2 = OpexHelper.getOpexResultList();
                if (list2.isEmpty()) {
                	Logger.logWarn("O", "OpexNotifyMountResultTask", "opex result file parse empty!");
                    break;
                }
                list3 = OpexHelper.getMountOpexInfoList();
                list1 = OpexHelper.queryOpexInfosByStatus(this.context, new int[]{22});
                if (list1.size() == 0) {
                	Logger.logWarnC("OpexNotifyMountResultTask", "opex install_success list size empty");
                    return;
                }
                boolean isNoSilent = false;
                for (OpexInfo i3 : list1) {
                    if (i3.installType == 2) {
                		Logger.logC("OpexNotifyMountResultTask", "no silent install, need notify mount result");
                        isNoSilent = true;
                        break;
                    }
                }
                boolean tmpManually = false;
                for (OpexInfo i4 : list1) {
                    // Here list2 holds the result list and list3 the mount task list, the reverse
                    // of the naming in type 0.
                    tmpManually = OpexUtils.getEntryFlag(list2, i4.businessCode, i4.versionCode);
                    boolean hasEntry = OpexUtils.hasTaskEntry(list3, i4.businessCode, i4.versionCode);
                    if (tmpManually || hasEntry) {
                		Logger.logC("OpexNotifyMountResultTask", "opex install success, bussinessCode:" + i4.businessCode + ", versionCode:" + i4.versionCode);
                        tmpManually = true;
                        break;
                    }
                }
                if (isNoSilent) {
                    if (tmpManually) {
                        OpexNotificationHelper.getInstance(this.context).notifyInstallSuccess();
                    } else {
                        OpexNotificationHelper.getInstance(this.context).notifyInstallFailed();
                    }
                }
            } else {
                Logger.logDebug("O", "OpexNotifyMountResultTask", "mount is not done");
            }
            break;
		}
		// Type 2 reboots only when the auto-install check returns 0. Any other code is passed to
		// handleDelayNightAlarm, which receives it together with the context.
		case 2: {
            acquireWakeLock("sau:OpexNormalRebootTask");
            Context context = this.context;
            int ret = OpexHelper.getAutoInstallCheckResult(context);
            if (ret != 0) {
                Logger.logWarn("O", "OpexNormalRebootTask", "not allow to reboot, wait next time and return");
                OpexWorkTask.handleDelayNightAlarm(ret, context);
            } else {
                try {
                    // If rebootNormally returns without throwing, execution reaches the error log
                    // below, which records that the reboot did not happen. A thrown exception is
                    // logged and the case ends.
                    CommonUtil.rebootNormally(context);
                } catch (Exception e) {
                	androidx.activity.result.TextOutlines.logException(e, "O", "OpexNormalRebootTask");
                    break;
                }
                Logger.logErrorC("OpexNormalRebootTask", "handleNormalReboot: reboot failed");
            }
            break;
		}
		// Type 3 writes the flag file only when it is absent. If the file already exists, the case
		// breaks early and skips both handleUpdateFlag and the night alarm.
		case 3:
            acquireWakeLock("sau:OpexSystemUpgradeHandleTask");
            File f = new File("/cache/recovery/opex_update");
            if (!f.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    // The inner try closes the stream when the write throws, attaches any close
                    // failure to the original as suppressed, and rethrows it to the outer catch.
                    // This matches what try-with-resources would do.
                    try {
                        fos.write("1".getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable th) {
                        try {
                            fos.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    fos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Logger.logErrorC("OpexSystemUpgradeHandleTask", "setOpexApkUpdateFlag: " + e2.getMessage());
            	}
            } else {
            	Logger.logC("OpexSystemUpgradeHandleTask", "setOpexApkUpdateFlag: update file is exist, not set and return");
                break;
            }
            Logger.logC("OpexSystemUpgradeHandleTask", "setOpexApkUpdateFlag: set flag successfully");
            MountHelper.handleUpdateFlag();
            OpexWorkTask.handleNightAlarm(this.context);
			break;
		case 4:
	        queryDown();
			break;
		default:
	        queryUpdate();
			break;
		}
	}

	/**
	 * Builds and sends the update query, then filters each returned entry against local failure
	 * records before inserting or updating it in the database.
	 */
	private void queryUpdate() {
		acquireWakeLock("sau:OpexQueryTask");
		Tracker.track("sau_opex_query", 600000L);
		Logger.logDebug("O", "OpexQueryTask", "start query");
        // Locally mounted entries are stamped with status 40 and the current start time. Each one
        // is then compared with its database row by business code.
        List<OpexInfo> mountList = OpexHelper.getLocalMountOpexInfoList(this.context);
        Map<String, OpexInfo> needSyncMap = new HashMap<>(16);
		for (OpexInfo opexInfo : mountList) {
			opexInfo.status = 40;
			opexInfo.startTime = System.currentTimeMillis();
			OpexInfo info = OpexHelper.queryOpexInfoByBiz(this.context, opexInfo.businessCode);
            // skip entries whose local version is already in progress (status 21..32)
            if (info == null || opexInfo.versionCode != info.versionCode || info.status < 21 || info.status > 32) {
                needSyncMap.put(opexInfo.businessCode, opexInfo);
            }
		}
		mountList.clear();
		String checkStatus = null;
		// msgCode comes from the task extras when present. It defaults to "" and stays null when
		// there are no extras, and is written to the body as "" in that case.
		if (extras != null) checkStatus = extras.getString("msgCode", "");
		Collection<OpexInfo> list = needSyncMap.values();
		String version = "1";
		String queryMode = "0";
		String nvCarrier = CommonUtil.getNvId();
		String androidVersion = CommonUtil.getAndroidVersionString();
		String productName = CommonUtil.getProductName();
		String firmwareVer = OsVersionInfo.getOsVersionTag(this.context);
		String deviceId = OpenIdHelper.getIdSafe(this.context);
		// Only the SHA-256 of the identifier is put in the deviceId header.
		deviceId = CommonUtil.getSha256(deviceId);
		String language = CommonUtil.getLocalizedLanguageTag(this.context);
		String newLang = CommonUtil.getLanguageTag();
		List<Pair<String, String>> headers = new ArrayList<>();
		headers.add(Pair.create("version", version));
		headers.add(Pair.create("queryMode", queryMode));
		headers.add(Pair.create("androidVersion", androidVersion));
		headers.add(Pair.create("osVersion", firmwareVer));
		headers.add(Pair.create("productName", productName));
		headers.add(Pair.create("language", language));
		headers.add(Pair.create("newLanguage", newLang));
		JSONObject jsonObject = new JSONObject();
		try {
			// The failure store opened with id 3 decides each entry's "type" field.
			DownloadDbHelper dbHelper = new DownloadDbHelper(this.context, 3);
			JSONArray jversionList = new JSONArray();
			for (OpexInfo info: list) {
				JSONObject jhash = new JSONObject();
				jhash.put("businessCode", info.businessCode);
				jhash.put("versionCode", info.versionCode);
				int failedVer = dbHelper.getFailedVer(info.businessCode);
				Logger.logDebug("O", "RequestBuilder", "failedVer: " + failedVer);
				// The type is 1 only when the recorded failed version is newer than the local one.
				// For example, failedVer 7 against versionCode 5 sends 1; failedVer 5 or lower
				// sends 0.
				jhash.put("type", failedVer > info.versionCode ? 1 : 0);
				jhash.put("imgHash", info.imgHash);
				jhash.put("versionType", info.versionType);
				jversionList.put(jhash);
			}
			jsonObject.put("businessList", jversionList);
			jsonObject.put("mode", CommonUtil.getOtaTestMode());
			jsonObject.put("time", System.currentTimeMillis());
			jsonObject.put("msgCode", TextUtils.isEmpty(checkStatus) ? "" : checkStatus);
			// Exactly one body log is written on each path. Without printLog the body is logged
			// before otaVersion is added; with printLog it is logged after, so otaVersion appears
			// only then.
			if (!SauConfigKeys.printLog) {
				Logger.logDebug("O", "RequestBuilder", "body: " + jsonObject.toString());
			}
			jsonObject.put("otaVersion", CommonUtil.getOtaVersionWithoutTest());
			if (SauConfigKeys.printLog) {
				Logger.logDebug("O", "RequestBuilder", "body: " + jsonObject.toString());
			}
		} catch (Exception e) {
			Logger.logError("O", "RequestBuilder", "create json err:" + e.getMessage());
		}
		String body = jsonObject.toString();
		// The crypto session is released in finally, so it is returned whether encryption succeeds
		// or throws. The protectedKey header is added only after encryption succeeds.
		CryptoSession cryptoSession = CryptoManager.obtain();
		try {
			body = SauUtils.encryptString(cryptoSession, body);
			Logger.logDebug("O", "RequestBuilder", "encrypt:" + body);
			String protectedKey = cryptoSession.getProtectedKey("opex");
			headers.add(Pair.create("protectedKey", protectedKey));
		} catch (Exception e) {
			Logger.logError("O", "RequestBuilder", "failed to encrypt: " + e.getMessage());
		} finally {
			CryptoManager.release(cryptoSession);
		}
		// The header log is written before nvCarrier, brand and deviceId are appended, so these
		// three never appear in it.
		Logger.logDebug("O", "RequestBuilder", "header: " + headers.toString());
		headers.add(Pair.create("nvCarrier", nvCarrier));
		headers.add(Pair.create("brand", Build.BRAND));
		headers.add(Pair.create("deviceId", deviceId));
		Request request = OpexHelper.buildPostRequest(SauConfigKeys.opexUrl + "queryUpdate", headers, body);
		if (request == null) {
			Logger.logError("O", "OpexQueryTask", "request is null, return.");
			return;
		}
		Response response = CommonUtil.executeRequest(request);
		if (response == null) {
			Logger.logError("O", "OpexQueryTask", "response is null, return.");
			return;
		}
		int code = response.code();
		Logger.logDebug("O", "OpexQueryTask", "response code:" + code + ", msg:" + response.message());
		// Any status other than 200 closes the response and ends the query. The two earlier null
		// checks return without a response to close.
		if (code != 200) {
			Logger.logError("O", "OpexQueryTask", "code is not 200 ok, return.");
			response.close();
			return;
		}
		List<OpexInfo> opexInfoList = new ArrayList<>();
		JSONArray jd = OpexHelper.parseResponseData(response);
		if (jd == null) {
			Logger.logError("O", "ResponseParser", "data field array is null");
		} else {
			opexInfoList = new ArrayList<>();
			int length = jd.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = jd.optJSONObject(i);
				if (json == null)
					continue;
				String businessCode = json.optString("businessCode");
				int code0 = json.optInt("code");
				String message = json.optString("message");
				if (TextUtils.isEmpty(businessCode)) {
					Logger.logError("O", "ResponseParser", "business code is null");
					continue;
				}
				OpexInfo opexInfo0 = new OpexInfo();
				opexInfo0.businessCode = businessCode;
				opexInfo0.hasUpdate = false;
				// Entries the server answers with a code other than 200 are still kept, with
				// hasUpdate false, so the loop below only logs "no update" for them.
				if (code0 != 200) {
					Logger.logDebug("O", "ResponseParser", businessCode + " : is not 200 ok. code=" + code0 + " ,msg=" + message);
					opexInfoList.add(opexInfo0);
				} else {
					try {
						// Every field read with a get method is required. Any missing one throws,
						// and the entry is dropped with a parse error. description, bizExtra and
						// needDialog are optional and fall back to defaults.
						JSONObject info0 = json.getJSONObject("info");
						opexInfo0.versionCode = info0.getInt("versionCode");
						opexInfo0.type = info0.getInt("type");
						opexInfo0.zipHash = info0.getString("zipHash");
						opexInfo0.zipSize = info0.getInt("zipSize");
						opexInfo0.imgHash = info0.getString("imgHash");
						opexInfo0.imgSize = info0.getInt("imgSize");
						opexInfo0.autoUrl = info0.getString("autoUrl");
						opexInfo0.manualUrl = info0.getString("manualUrl");
						opexInfo0.description = info0.optString("description");
						opexInfo0.downloadType = info0.getInt("downloadType");
						opexInfo0.installType = info0.getInt("installType");
						opexInfo0.versionType = info0.getInt("versionType");
						opexInfo0.hotfixType = info0.getInt("isHotfix");
						opexInfo0.bizExtra = info0.optString("bizExtra");
						opexInfo0.hasUpdate = true;
						opexInfo0.needDialog = info0.optInt("needDialog");
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError("O", "ResponseParser", "parse error : " + businessCode + " : " + e.getMessage());
						continue;
					}
					// Entries with installType 0 are dropped here and never reach the database.
					if ( opexInfo0.installType == 0 ) {
						Logger.logWarnC("ResponseParser", opexInfo0.businessCode + " ver= " + opexInfo0.versionCode + " " +
								", the type of no silent install can not be handled in first phase, don't add update list");
						continue;
					}
					opexInfoList.add(opexInfo0);
				}
			}
		}
		response.close();
		if (opexInfoList.isEmpty()) {
			Logger.logError("O", "OpexQueryTask", "queried list is empty, return.");
			return;
		}
		// The response has been closed by now. Each entry with an update is checked against three
		// failure stores in turn, with ids 2, 5 and 7. It is skipped when a store's recorded
		// version and hash both equal the offered ones.
		for (OpexInfo opexInfo : opexInfoList) {
			OpexInfo info = needSyncMap.get(opexInfo.businessCode);
			if (info != null && !info.businessCode.equals(opexInfo.businessCode)) {
				Logger.logDebug("O", "OpexQueryTask", opexInfo.businessCode + " not match " + info.businessCode);
				continue;
			}
			if (!opexInfo.hasUpdate) {
				Logger.logDebug("O", "OpexQueryTask", opexInfo.businessCode + " : no update");
				continue;
			}
			if (info != null)
				opexInfo.startTime = info.startTime;
			opexInfo.endTime = System.currentTimeMillis();
			DownloadDbHelper dList = new DownloadDbHelper(this.context, 2);
			int ver1 = dList.getFailedVer(opexInfo.businessCode);
			String hash1 = dList.getFailedHash(opexInfo.businessCode);
			// For example, store 2 holding version 8 with hash h blocks an offer of version 8 with
			// hash h. It does not block version 8 with another hash, or version 9.
			if (ver1 == opexInfo.versionCode && hash1.equals(opexInfo.imgHash)) {
				Logger.logError("O", "OpexQueryTask", opexInfo.businessCode + " " + "ver=" + ver1 + "," + "hash=" + hash1 + ", " + "download failed max times, forbid this ver to query, ignore.");
				continue;
			}
            DownloadDbHelper iList = new DownloadDbHelper(this.context, 5);
            int ver2 = iList.getFailedVer(opexInfo.businessCode);
            String hash2 = iList.getFailedHash(opexInfo.businessCode);
            if (ver2 == opexInfo.versionCode && hash2.equals(opexInfo.imgHash)) {
                Logger.logError("O", "OpexQueryTask", opexInfo.businessCode + " " + "ver=" + ver2 + "," + "ver=" + hash2 + ", " + "mount failed max times, forbid this ver to query, ignore.");
                continue;
            }
            DownloadDbHelper localDbHelper = new DownloadDbHelper(this.context, 7);
            ver2 = localDbHelper.getFailedVer(opexInfo.businessCode);
            hash2 = localDbHelper.getFailedHash(opexInfo.businessCode);
            if (ver2 == opexInfo.versionCode && hash2.equals(opexInfo.imgHash)) {
                Logger.logError("O", "OpexQueryTask", opexInfo.businessCode + " " + "ver=" + ver2 + "," + "ver=" + hash2 + ", " + "local mount failed max times, forbid this ver to query, ignore.");
                continue;
            }
			// A type 0 offer needs the local entry, because its version becomes the baseVersion.
			// Without a local entry it is skipped.
			if (opexInfo.type == 0) {
				if (info == null) {
					Logger.logError("O", "OpexQueryTask", opexInfo.businessCode + " " + "ver=" + ver2 + ", " + "is patch type, but local info is null, can't updated.");
					continue;
				}
				opexInfo.baseVersion = info.versionCode;
			}
			// A new database row is inserted when none exists for the business code, and the
			// insert also cancels the current notification. An existing row is updated instead.
			OpexInfo dbInfo = OpexHelper.queryOpexInfoByBiz(this.context, opexInfo.businessCode);
			if (dbInfo == null) {
				Context context = this.context;
				try {
					OpexHelper.insertOpexInfo(context, opexInfo);
					OpexNotificationHelper.getInstance(context).cancelNotification(true);
				} catch (Exception e) {
					Logger.logError("O", "OpexQueryTask", e.getMessage());
					e.printStackTrace();
					String error = "db insert failed. msg=" + e.getMessage();
					if (error == null) {
						error = "";
					}
                    Logger.logError("O", "OpexQueryTask", "query failed: " + opexInfo.businessCode + ", ver=" + opexInfo.versionCode + ", msg=" + error);
					// An insert failure is reported through the brief feedback call with code 1.
					// Success feedback is sent only after the insert or update completes.
					OpexHelper.feedbackOpexResultBrief(context, "query", opexInfo, 1, error);
					continue;
				}
			} else {
				try {
					OpexHelper.updateOpexInfo(this.context, opexInfo);
				} catch (Exception e) {
					Logger.logError("O", "OpexQueryTask", e.getMessage());
					e.printStackTrace();
					continue;
				}
			}
            androidx.activity.result.TextOutlines.appendAndLogDebug(new StringBuilder("query success: ").append(opexInfo.businessCode).append(", ver="), opexInfo.versionCode, "O", "OpexQueryTask");
			OpexHelper.feedbackSuccess(this.context, opexInfo, "query");
		}
        // The screen-off work flag is set after the loop, including when every entry was skipped.
        // It is not set when the method returns early.
        SauStrategy.setScreenOffHasWorkFlag(this.context);
	}

	/**
	 * Sends the query-down request and marks the entries the server reports as disused, by
	 * inserting or updating their database rows.
	 */
	private void queryDown() {
		acquireWakeLock("sau:OpexQueryDownTask");
		Logger.logDebug("O", "OpexQueryDownTask", "start query down");
		HashMap<String, OpexInfo> needSyncMap = new HashMap<>(16);
		Context context = this.context;
		List<OpexInfo> mountList = OpexHelper.getLocalMountOpexInfoList(context);
		List<OpexInfo> downList = OpexHelper.getQueryDownOpexInfoList(context);
		// OpexMapAction is given needSyncMap and applied to each entry of the query-down list.
		// Mounted entries are added afterwards only for business codes not already present, so
		// down-list entries take precedence.
		downList.forEach(new OpexMapAction(needSyncMap, 0));
		downList.clear();
		for (OpexInfo opexInfo : mountList) {
			// Status 40 and the start time are set on every mounted entry, including those then
			// skipped because their code is already in the map.
			opexInfo.status = 40;
			opexInfo.startTime = System.currentTimeMillis();
			if (needSyncMap.get(opexInfo.businessCode) != null) {
				continue;
			}
			needSyncMap.put(opexInfo.businessCode, opexInfo);
		}
		mountList.clear();
		// With nothing to check, no request is built and no crypto session is obtained.
		if (needSyncMap.isEmpty()) {
			Logger.logError("O", "OpexQueryDownTask", "query down list is empty, return.");
			return;
		}
		Collection<OpexInfo> list = needSyncMap.values();
		List<Pair<String, String>> headers = new ArrayList<>();
		headers.add(Pair.create("version", "1"));
		headers.add(Pair.create("queryMode", "0"));
		headers.add(Pair.create("androidVersion", CommonUtil.getAndroidVersionString()));
		headers.add(Pair.create("osVersion", OsVersionInfo.getOsVersionTag(context)));
		headers.add(Pair.create("productName", CommonUtil.getProductName()));
		headers.add(Pair.create("language", CommonUtil.getLocalizedLanguageTag(context)));
		headers.add(Pair.create("newLanguage", CommonUtil.getLanguageTag()));
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jversionList = new JSONArray();
			// Unlike queryUpdate, entries carry no failure-derived type field, and the body has no
			// msgCode.
			for (OpexInfo info : list) {
				JSONObject jhash = new JSONObject();
				jhash.put("businessCode", info.businessCode);
				jhash.put("versionCode", info.versionCode);
				jhash.put("imgHash", info.imgHash);
				jhash.put("versionType", info.versionType);
				jversionList.put(jhash);
			}
			jsonObject.put("businessList", jversionList);
			jsonObject.put("mode", OpexUtils.getOtaTestMode());
			jsonObject.put("time", System.currentTimeMillis());
			if (!SauConfigKeys.printLog) {
				Logger.logDebug("O", "RequestBuilder", "body: " + jsonObject.toString());
			}
			jsonObject.put("otaVersion", CommonUtil.getOtaVersionWithoutTest());
			if (SauConfigKeys.printLog) {
				Logger.logDebug("O", "RequestBuilder", "body: " + jsonObject.toString());
			}
		} catch (Exception e) {
			Logger.logError("O", "RequestBuilder", "create json err:" + e.getMessage());
		}
		CryptoSession cryptoSession = CryptoManager.obtain();
		String body = jsonObject.toString();
		try {
			body = SauUtils.encryptString(cryptoSession, body);
			Logger.logDebug("O", "RequestBuilder", "encrypt:" + body);
			headers.add(Pair.create("protectedKey", cryptoSession.getProtectedKey("opex")));
		} catch (Exception e) {
			Logger.logError("O", "RequestBuilder", "failed to encrypt: " + e.getMessage());
		} finally {
			CryptoManager.release(cryptoSession);
		}
		Logger.logDebug("O", "RequestBuilder", "header: " + headers.toString());
		headers.add(Pair.create("nvCarrier", CommonUtil.getNvId()));
		headers.add(Pair.create("brand", Build.BRAND));
		headers.add(Pair.create("deviceId", CommonUtil.getSha256(OpenIdHelper.getIdSafe(context))));
		Request request = OpexHelper.buildPostRequest(SauConfigKeys.opexUrl + "queryDown", headers, body);
		if (request == null) {
			Logger.logError("O", "OpexQueryDownTask", "request is null, return.");
			return;
		}
		Response response = CommonUtil.executeRequest(request);
		if (response == null) {
			Logger.logError("O", "OpexQueryDownTask", "response is null, return.");
			return;
		}
		int code = response.code();
		Logger.logDebug("O", "OpexQueryDownTask", "response code:" + code + ", msg:" + response.message());
		if (code != 200) {
			Logger.logError("O", "OpexQueryDownTask", "code is not 200 ok, return.");
			response.close();
			return;
		}
		List<OpexInfo> opexInfoList = new ArrayList<>();
		JSONArray jd = OpexHelper.parseResponseData(response);
		if (jd == null) {
			Logger.logError("O", "ResponseParser", "data field array is null");
		} else {
			opexInfoList = new ArrayList<>();
			for (int i = 0; i < jd.length(); i++) {
				JSONObject json = jd.optJSONObject(i);
				if (json == null)
					continue;
				String businessCode = json.optString("businessCode");
				// A code of 0, or a missing code read as 0 by optInt, means no disuse, and the
				// entry keeps disuseType 0. Any other code is stored as disuseType together with
				// the version, and a missing versionCode drops the entry.
				int code0 = json.optInt("code");
				if (TextUtils.isEmpty(businessCode)) {
					Logger.logError("O", "ResponseParser", "business code is null");
					continue;
				}
				OpexInfo opexInfo0 = new OpexInfo();
				opexInfo0.businessCode = businessCode;
				opexInfo0.disuseType = 0;
				if (code0 != 0) {
					try {
						opexInfo0.versionCode = json.getInt("versionCode");
						opexInfo0.disuseType = json.getInt("code");
						opexInfo0.imgHash = json.optString("imgHash");
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError("O", "ResponseParser", "parse error : " + businessCode + " : " + e.getMessage());
						continue;
					}
				}
				opexInfoList.add(opexInfo0);
			}
		}
		response.close();
		if (opexInfoList.isEmpty()) {
			Logger.logError("O", "OpexQueryDownTask", "query list is empty, return.");
			return;
		}
		// Each reply entry must match a requested business code, have a non-zero disuseType, and
		// carry the same version as the local entry before anything is written.
		for (OpexInfo opexInfo : opexInfoList) {
			OpexInfo info = needSyncMap.get(opexInfo.businessCode);
			if (info == null) {
				Logger.logWarnC("OpexQueryDownTask", opexInfo.businessCode + " query info is not match local info.");
				continue;
			}
			if (!opexInfo.businessCode.equals(info.businessCode)) {
				Logger.logError("O", "OpexQueryDownTask", opexInfo.businessCode + " queried biz code is not match local query. something wrong.");
				continue;
			}
			if (opexInfo.disuseType == 0) {
				Logger.logDebug("O", "OpexQueryDownTask", info.businessCode + " : no down.");
				continue;
			}
			if (info.versionCode != opexInfo.versionCode) {
				Logger.logError("O", "OpexQueryDownTask", info.businessCode + " query error (query version is not same down version).query=" + info.versionCode + " ,down=" + opexInfo.versionCode);
				continue;
			}
			int status = info.status;
			// Entries already at status 50 or 51 are left alone, so repeated replies do not mark
			// the same entry twice.
			if (50 <= status && status <= 51) {
				Logger.logError("O", "OpexQueryDownTask", info.businessCode + " status is disuse status, not need update, return.");
				continue;
			}
			// The failure store opened with id 6 blocks a repeat when its version matches. An
			// empty imgHash in the reply matches any stored hash. For example, stored version 3
			// blocks a reply with version 3 and no hash.
			DownloadDbHelper disuseDbHelper = new DownloadDbHelper(context, 6);
			int disuseVer = disuseDbHelper.getFailedVer(opexInfo.businessCode);
			String disuseHash = disuseDbHelper.getFailedHash(opexInfo.businessCode);
			if (disuseVer == opexInfo.versionCode && (TextUtils.isEmpty(opexInfo.imgHash) || disuseHash.equals(opexInfo.imgHash))) {
				Logger.logDebug("O", "OpexQueryDownTask", info.businessCode + ",ver=" + disuseHash + ",hash=" + opexInfo.imgHash + " had been disused max times, return.");
				continue;
			}
			androidx.activity.result.TextOutlines.appendAndLogDebug(new StringBuilder().append(info.businessCode).append(" : have disuse. ver=").append(info.versionCode).append(", disuseType="), opexInfo.disuseType, "O", "OpexQueryDownTask");
			// The previous status is saved in lastStatus before the entry moves to status 50.
			info.lastStatus = info.status;
			info.status = 50;
			info.endTime = System.currentTimeMillis();
			// Mounted entries were given status 40 above, so this branch covers them along with
			// any down-list entry already at 40. They are inserted as new rows only for disuseType
			// 2. Other entries update their existing row with disuseType 1 and cancel the
			// notification.
			if (info.lastStatus == 40) {
				if (opexInfo.disuseType != 2) {
					Logger.logDebug("O", "OpexQueryDownTask", "wrong arrive. it not rollback type (local).");
					continue;
				}
				Logger.logDebug("O", "OpexQueryDownTask", "insert local rollback.");
				info.disuseType = 2;
				try {
					OpexHelper.insertOpexInfo(context, info);
				} catch (Exception e) {
					e.printStackTrace();
					reportQueryDownFailed(context, info, "db insert failed. biz=" + info.businessCode + ", msg=" + e.getMessage());
					continue;
				}
			} else {
				Logger.logDebug("O", "OpexQueryDownTask", "update db remove.");
				info.disuseType = 1;
				try {
					OpexHelper.updateOpexInfoChecked(context, info);
					OpexNotificationHelper.getInstance(context).cancelNotification(true);
				} catch (Exception e) {
					e.printStackTrace();
					reportQueryDownFailed(context, info, "db update failed. biz=" + info.businessCode + ", msg=" + e.getMessage());
					continue;
				}
			}
			// Success feedback is sent only when the insert or update did not throw. Failures
			// report through reportQueryDownFailed and move on to the next entry.
			OpexHelper.feedbackOpexResult(context, "query_down", info, true, 0, "", false);
		}
	}

	@Override
	public void resetOpexStatus() {
		// Type 2 skips the superclass status reset. Every other type delegates to it.
		switch (this.type) {
		case 2:
			break;
		default:
			super.resetOpexStatus();
			break;
		}
	}

	@Override
	public void updateOpexReminder() {
		// Type 2 also skips the superclass reminder update. Every other type delegates to it.
		switch (this.type) {
		case 2:
			break;
		default:
			super.updateOpexReminder();
			break;
		}
	}
}
