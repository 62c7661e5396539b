/*
 * Turns one push payload into device-side work and returns an int result code, choosing one of
 * three paths from the taskType given to the constructor. With type 0, the payload is parsed into
 * a FullUpgradeConfig and its action is checked against local zip, app and data-resource versions.
 * It then starts a check service, schedules one with a random delay through AlarmManager, or
 * clears stored update state. With type 1, quick-update JSON starts the matching SAUAppService
 * action at once. Any other type parses a TaskUpgradeConfig, filters on device attributes, and
 * forwards tasks or events to OpexWorkService. Callers must set extra before doWork on the paths
 * that cast it.
 */
package push.quick;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valberen.sau.opex.service.OpexWorkService;
import com.valberen.sau.push.SauPushService;
import com.valberen.sau.service.SAUAppService;

import datares.ConfigInfo;
import datares.DataResUtil;

import app.update.db.DbHelper;
import app.update.db.UpdateInfo;

import app.datares.DownloadHelper;
import app.datares.DownloadRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import app.upgrade.BizVersion;
import app.upgrade.TaskUpgradeConfig;
import app.upgrade.FullUpgradeConfig;

import app.opex.data.OpexInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.util.SauUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexEventReporter;
import app.opex.common.OpexHelper;
import app.opex.common.OsVersionInfo;

import business.BusinessLogic;

/**
 * doWork casts the inherited requester to SauPushService and the inherited payload to String on
 * every path, so the constructor arguments fix those runtime types.
 */
public final class PushWorkTask extends BusinessLogic {
    /**
     * Read only by doWork, so it must be set before that call. It is cast to JSONObject for the
     * clearApp report and the quick opex path, and to a String msgCode on the task path; a value
     * of another type throws ClassCastException at the cast.
     */
    public Object extra;
    /**
     * 0 selects full push-config handling, 1 selects quick-update JSON, and every other value
     * selects the device-filtered task config.
     */
    public final int taskType;

    public PushWorkTask(SauPushService service, String payload, int taskType) {
        super(service, payload);
        this.taskType = taskType;
    }

    /**
     * Returns 0 when the push was acted on or deliberately ignored. Otherwise it returns a code
     * from the first check that failed: for example 1 for an unparsable payload, 13 for an empty
     * action, 9 or 10 for version mismatches, and -1 or -2 when nothing matched.
     */
    @Override
    public int doWork() {
        switch (this.taskType) {
            case 0: {
                SauPushService pushService = (SauPushService) requester;
                // buildPushInfo yields null both for an empty payload and for malformed JSON, and
                // both cases end here with result code 1.
                FullUpgradeConfig pushInfo = buildPushInfo((String) payload);
                Logger.logInfoC("SauCommonPush", "processPushInfo start in thread " + Thread.currentThread().getId());
                int resultCode;
                if (pushInfo == null) {
                    resultCode = 1;
                } else if (TextUtils.isEmpty(pushInfo.action)) {
                    resultCode = 13;
                } else {
                    resultCode = 0;
                }
                if (resultCode != 0) {
                    Logger.logWarnC("SauCommonPush", "invalid push info.");
                    return resultCode;
                }
                // The "alarm" string is the system service name for AlarmManager; the manager is
                // fetched once and shared by every delayed branch below.
                AlarmManager alarmManager = (AlarmManager) pushService.getSystemService("alarm");
                String action = pushInfo.action;
                System.currentTimeMillis();
                // Each case returns its own code, and an unrecognised action returns -1 without
                // touching any state.
                switch (action) {
                    case "queryZipUpdate": {
                        // When the basic zip match fails, control drops to the -1 return at the
                        // end of this case.
                        if (SauUtils.isZipBasicInfoMatch(pushService, pushInfo)) {
                            String sysVersion = CommonUtil.getOtaVersionWithoutTest();
                            String dataVersion = CommonUtil.getDataVersionId(pushService);
                            Logger.logInfoC("PushUtil", "isQueryZipInfoMatch dst sys=" + pushInfo.expectSystemVersion + ", data=" + pushInfo.expectDataVersion + ", type=" + pushInfo.zipType + ", currentSys=" + sysVersion + ", currentData=" + dataVersion);
                            // The stored record's newVersionData is the data version already
                            // pending download. Without a record the tag stays "", so a push is
                            // only compared against the current data version.
                            DownloadRecord persistedZipInfo = DbHelper.getZipUpdateInfo(pushService);
                            String destDataTag = "";
                            if (persistedZipInfo != null) {
                                destDataTag = persistedZipInfo.newVersionData;
                            }
                            boolean isMatch = false;
                            // Type 0 needs only the expected system version to equal the current
                            // one. Types 1 and 2 also need an expected data version that differs
                            // from both the current and the pending one. Example: current sys
                            // "S1", data "D1", pending "D1"; a push with sys "S1", data "D2"
                            // matches, but data "D1" does not. Type -1 and unlisted types never
                            // match.
                            switch (pushInfo.zipType) {
                                case -1:
                                    break;
                                case 0:
                                    if (TextUtils.isEmpty(pushInfo.expectSystemVersion)) {
                                        break;
                                    }
                                    isMatch = pushInfo.expectSystemVersion.equals(sysVersion);
                                    break;
                                case 1:
                                    if (TextUtils.isEmpty(pushInfo.expectDataVersion) || TextUtils.isEmpty(pushInfo.expectSystemVersion) || !pushInfo.expectSystemVersion.equals(sysVersion) || pushInfo.expectDataVersion.equals(dataVersion) || pushInfo.expectDataVersion.equals(destDataTag)) {
                                        break;
                                    }
                                    isMatch = true;
                                    break;
                                case 2:
                                    if (TextUtils.isEmpty(pushInfo.expectDataVersion) || TextUtils.isEmpty(pushInfo.expectSystemVersion) || !pushInfo.expectSystemVersion.equals(sysVersion) || pushInfo.expectDataVersion.equals(dataVersion) || pushInfo.expectDataVersion.equals(destDataTag)) {
                                        break;
                                    }
                                    isMatch = true;
                                    break;
                            }
                            if (isMatch) {
                                // A randomTime of zero or less skips the alarm and starts the zip
                                // check service at once in this call.
                                if (pushInfo.randomTime <= 0) {
                                    Logger.logInfoC("SauCommonPush", "PUSH_ACTION_ZIP_QUERY start query zip now!");
                                    Intent intent = new Intent("com.valberen.sau.CHECK_ZIP_UPDATE");
                                    alarmManager.cancel(PendingIntent.getService(pushService, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                                    intent.setPackage(pushService.getPackageName());
                                    pushService.startService(intent);
                                    return 0;
                                }
                                // The bound is randomTime*60, and the result is treated as
                                // minutes, so randomTime=2 gives a delay of 0 to 119 minutes.
                                // nextInt needs a positive bound, which the check above ensures; a
                                // randomTime large enough to overflow the int product would make
                                // the bound negative and throw.
                                int nextInt = ThreadLocalRandom.current().nextInt(pushInfo.randomTime * 60);
                                Logger.logInfoC("SauCommonPush", "PUSH_ACTION_ZIP_QUERY start query in " + nextInt + " minute");
                                Intent intent = new Intent("com.valberen.sau.CHECK_ZIP_UPDATE");
                                intent.setPackage(pushService.getPackageName());
                                // Request code 0 with the same action and package lets this cancel
                                // replace any earlier delayed zip check with the new time.
                                PendingIntent service = PendingIntent.getService(pushService, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                alarmManager.cancel(service);
                                // The 1000L literal makes the product a long. For example,
                                // nextInt=45 adds 45*60*1000 = 2,700,000 ms.
                                long current = System.currentTimeMillis() + nextInt * 60 * 1000L;
                                try {
                                    // RTC alarms do not wake the device, so the check runs once it
                                    // is awake. A SecurityException is only logged, and the case
                                    // still returns 0.
                                    alarmManager.setExact(AlarmManager.RTC, current, service);
                                } catch (SecurityException exp) {
                                    Logger.logErrorC("SauCommonPush", "alarm set error! " + exp.getMessage());
                                }
                                return 0;
                            }
                        }
                        return -1;
                    }
                    case "clearZip": {
                        // The stored record supplies both tags: newVersionZip is the pending
                        // system package and newVersionData is the pending data version. Each
                        // falls back to "" without a record, which a non-empty expected version
                        // never equals.
                        if (SauUtils.isZipBasicInfoMatch(pushService, pushInfo)) {
                            int zipType = pushInfo.zipType;
                            boolean shouldClear;
                            DownloadRecord persistedInfo = DbHelper.getZipUpdateInfo(pushService);
                            String dataTag = "";
                            String sysTag = "";
                            if (persistedInfo != null) {
                                sysTag = persistedInfo.newVersionZip;
                                dataTag = persistedInfo.newVersionData;
                            }
                            String sysVersion = CommonUtil.getOtaVersionWithoutTest();
                            String dataVersion = CommonUtil.getDataVersionId(pushService);
                            Logger.logInfoC("PushUtil", "isClearZipInfo expectSys=" + pushInfo.expectSystemVersion + ", expectData=" + pushInfo.expectDataVersion + ", dbSys= " + sysTag + ", dbData=" + dataTag + ", currentSys=" + sysVersion + ", currentData=" + dataVersion + ", type=" + zipType);
                            // Type 0 clears when the expected system version equals the pending
                            // zip. Type 1 needs the current system version plus the pending data
                            // version. Type 2 needs the pending zip and the pending data version,
                            // with the current system version different. Example for type 2:
                            // pending "S2"/"D2", current "S1", push "S2"/"D2" clears. Any other
                            // type never clears.
                            switch (zipType) {
                                case 0:
                                    shouldClear = !TextUtils.isEmpty(pushInfo.expectSystemVersion) && pushInfo.expectSystemVersion.equals(sysTag);
                                    break;
                                case 1:
                                    shouldClear = !TextUtils.isEmpty(pushInfo.expectSystemVersion) && pushInfo.expectSystemVersion.equals(sysVersion)
                                            && !TextUtils.isEmpty(pushInfo.expectDataVersion) && pushInfo.expectDataVersion.equals(dataTag);
                                    break;
                                case 2:
                                    shouldClear = !TextUtils.isEmpty(pushInfo.expectSystemVersion) && pushInfo.expectSystemVersion.equals(sysTag)
                                            && !pushInfo.expectSystemVersion.equals(sysVersion)
                                            && !TextUtils.isEmpty(pushInfo.expectDataVersion) && pushInfo.expectDataVersion.equals(dataTag);
                                    break;
                                default:
                                    shouldClear = false;
                                    break;
                            }
                            // Only a flag is stored here; no files or records are deleted in this
                            // branch.
                            if (shouldClear) {
                                Logger.logInfoC("SauCommonPush", "setPushClearZipFlag");
                                CommonUtil.setPushClearZip(pushService, true);
                                return 0;
                            }
                        }
                        return -1;
                    }
                    case "clearApp": {
                        // A non-zero app match code is returned unchanged, so the caller sees the
                        // specific reason.
                        resultCode = SauUtils.getAppInfoMatchResult(pushService, pushInfo);
                        if (resultCode != 0) {
                            Logger.logInfoC("SauCommonPush", "isAppBasicInfoMatch error, not match: " + resultCode);
                            return resultCode;
                        }
                        int expectedVersion = 0;
                        // A missing or non-numeric expectVersion leaves 0, which then has to equal
                        // the stored new version code for the clear to continue.
                        try {
                            expectedVersion = Integer.parseInt(pushInfo.expectVersion);
                        } catch (NumberFormatException e) {
                            Logger.logErrorC("PushUtil", "PushUtilisClearAppInfoMatch NumberFormatException: " + e.getMessage());
                        }
                        int dbVersion = DbHelper.getNewVersionCode(pushService, pushInfo.pkgName);
                        Logger.logInfoC("PushUtil", "isClearAppInfoMatch expect " + expectedVersion + " find " + dbVersion);
                        // The clear goes ahead only when the stored pending version equals the
                        // pushed one exactly. Any other stored value, higher or lower, returns 9.
                        resultCode = dbVersion == expectedVersion ? 0 : 9;
                        if (resultCode != 0) {
                            Logger.logInfoC("SauCommonPush", "isClearAppInfoMatch error, not match: " + resultCode);
                            return resultCode;
                        }
                        Logger.logInfoC("SauCommonPush", "PUSH_ACTION_APP_CLEAR clear app cache for " + pushInfo.pkgName);
                        int deleteResult;
                        if (pushInfo.pkgName == null) {
                            Logger.logWarnC("DbHelper", "when delete pkg, pkg is null");
                            deleteResult = -1;
                        } else {
                            // commit writes synchronously, so the cleared has_update flag is on
                            // disk before the database rows are removed.
                            SharedPreferences updatePrefs = pushService.getSharedPreferences("has_update", 0);
                            String updateKey = pushInfo.pkgName;
                            SharedPreferences.Editor updateEditor = updatePrefs.edit();
                            updateEditor.putBoolean(updateKey, false);
                            updateEditor.commit();
                            String[] selectionArgs = {pushInfo.pkgName};
                            Uri updateUri = UpdateInfo.contentUri;
                            // The returned row count is kept because the final result treats zero
                            // deleted rows as a failure.
                            int deletedRows = pushService.getContentResolver().delete(updateUri, "pkg_name= ?", selectionArgs);
                            SharedPreferences downloadPrefs = pushService.getSharedPreferences("pkgs_download_id", 0);
                            String downloadKey = pushInfo.pkgName;
                            long downloadId;
                            // -1 is the sentinel for "no download recorded" and is also what a
                            // missing key returns.
                            try {
                                downloadId = downloadPrefs.getLong(downloadKey, -1L);
                            } catch (Exception e) {
                                // a stored value of another type is dropped
                                SharedPreferences.Editor downloadEditor = downloadPrefs.edit();
                                downloadEditor.remove(downloadKey);
                                downloadEditor.commit();
                                downloadId = -1L;
                                Logger.logErrorC("SharedPrefManager", e.getMessage());
                            }
                            // A recorded download is cancelled, and the key is reset to -1 rather
                            // than removed, so later reads take the no-download branch.
                            if (-1L != downloadId) {
                                DownloadHelper.getInstance().cancelDownload(downloadId);
                                String resetKey = pushInfo.pkgName;
                                SharedPreferences.Editor downloadEditor = downloadPrefs.edit();
                                downloadEditor.putLong(resetKey, -1L);
                                downloadEditor.commit();
                            }
                            // Download directories are removed whatever the row count or installed
                            // version turned out to be.
                            DbHelper.deleteDownloadDirs(pushService, pushInfo.pkgName);
                            // Success needs both conditions: the installed version differs from
                            // the pushed one, and at least one row was deleted. Example: expected
                            // 120 and installed 120 gives 14 even after rows were deleted.
                            if (expectedVersion != CommonUtil.getInstalledVersionCode(pushService, pushInfo.pkgName) && deletedRows != 0) {
                                deleteResult = 0;
                            } else {
                                Logger.logWarnC("DbHelper", "when delete pkg, pkg has been installed");
                                deleteResult = 14;
                            }
                        }
                        // The clear outcome goes out only in this report, with extra as its JSON
                        // context; doWork itself returns 0 whether deleteResult was 0, -1 or 14.
                        String resultText = deleteResult == 0 ? "SUCC" : "FAIL";
                        OpexEventReporter reporter = OpexEventReporter.getInstance(pushService);
                        reporter.reportPushResult(deleteResult, resultText, System.currentTimeMillis(), (JSONObject) extra);
                        return 0;
                    }
                    case "queryAppUpdate": {
                        resultCode = SauUtils.getAppInfoMatchResult(pushService, pushInfo);
                        if (resultCode != 0) {
                            return resultCode;
                        }
                        int expectedVersion2 = 0;
                        try {
                            expectedVersion2 = Integer.parseInt(pushInfo.expectVersion);
                        } catch (NumberFormatException e) {
                            Logger.logErrorC("PushUtil", "PushUtilisQueryAppInfoMatch NumberFormatException: " + e.getMessage());
                        }
                        int dbVersion2 = DbHelper.getNewVersionCode(pushService, pushInfo.pkgName);
                        int localVersion = CommonUtil.getInstalledVersionCode(pushService, pushInfo.pkgName);
                        int resultCode3 = 0;
                        // An update is already known or installed when either version reaches the
                        // expected one. For example, expected 200 with stored 200 returns 9.
                        // Otherwise the installed code, as a string, must be listed in
                        // oldVerCodes, or the result is 10.
                        if (dbVersion2 >= expectedVersion2 || localVersion >= expectedVersion2) {
                            Logger.logInfoC("PushUtil", "already has higher ver, database=" + dbVersion2 + ", current=" + localVersion + ",expect=" + expectedVersion2);
                            resultCode3 = 9;
                        } else if (!SauUtils.isStringInList(String.valueOf(localVersion), pushInfo.oldVerCodes)) {
                            Logger.logInfoC("PushUtil", "old ver dismatch, current=" + localVersion + ",expectOld=" + pushInfo.oldVerCodes);
                            resultCode3 = 10;
                        }
                        if (resultCode3 != 0) {
                            return resultCode3;
                        }
                        // The package name and message code travel as intent extras, so the
                        // service knows which app to query.
                        if (pushInfo.randomTime <= 0) {
                            Logger.logInfoC("SauCommonPush", "PUSH_ACTION_APP_QUERY start query app " + pushInfo.pkgName + " now!");
                            Intent intent = new Intent("com.valberen.sau.PUSH_QUERY_APP");
                            Bundle bundle = new Bundle();
                            bundle.putString("pkgName", pushInfo.pkgName);
                            bundle.putString("msgCode", pushInfo.msgCode);
                            intent.putExtras(bundle);
                            alarmManager.cancel(PendingIntent.getService(pushService, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                            intent.setPackage(pushService.getPackageName());
                            pushService.startService(intent);
                            return 0;
                        }
                        int nextInt2 = ThreadLocalRandom.current().nextInt(pushInfo.randomTime * 60);
                        Logger.logInfoC("SauCommonPush", "PUSH_ACTION_APP_QUERY start query " + pushInfo.pkgName + " in " + nextInt2 + " minute");
                        Intent intent2 = new Intent("com.valberen.sau.PUSH_QUERY_APP");
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("pkgName", pushInfo.pkgName);
                        bundle2.putString("msgCode", pushInfo.msgCode);
                        intent2.putExtras(bundle2);
                        intent2.setPackage(pushService.getPackageName());
                        // Extras take no part in PendingIntent matching, so this request code 0
                        // intent matches any earlier delayed app query with this action and
                        // package.
                        PendingIntent service2 = PendingIntent.getService(pushService, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.cancel(service2);
                        long current3 = System.currentTimeMillis() + nextInt2 * 60 * 1000L;
                        try {
                            // As in the zip case, a SecurityException only stops the alarm, and 0
                            // is returned either way.
                            alarmManager.setExact(AlarmManager.RTC, current3, service2);
                            return 0;
                        } catch (SecurityException exp2) {
                            Logger.logErrorC("SauCommonPush", "alarm set error! " + exp2.getMessage());
                            return 0;
                        }
                    }
                    case "queryResourceUpdate": {
                        if (SauUtils.isDataResInfoMatch(pushService, pushInfo)) {
                            // Two versions are compared: the local config version of the business
                            // code and the new version stored in the database.
                            ConfigInfo persistedConfig = DbHelper.getDataResItem(pushService, pushInfo.businessCode);
                            int resConfigVersion = DataResUtil.getLocalConfig(pushInfo.businessCode).version;
                            int databaseVersion = persistedConfig.newVersion;
                            Logger.logInfoC("PushUtil", "isQueryDataResInfoMatch " + pushInfo.businessCode + "/" + pushInfo.expectResourceVersion + ", currentVer=" + resConfigVersion + ", databaseVer=" + databaseVersion);
                            // The local config version must be listed in oldVerCodes, and the
                            // expected version must exceed both the local and the stored version.
                            // Example: local 3, stored 4, expect 5 proceeds; expect 4 returns -1.
                            if (!SauUtils.isStringInList(String.valueOf(resConfigVersion), pushInfo.oldVerCodes)) {
                                Logger.logInfoC("PushUtil", "datares old ver dismatch, current=" + resConfigVersion + ",expectOld=" + pushInfo.oldVerCodes);
                                return -1;
                            }
                            if (pushInfo.expectResourceVersion <= resConfigVersion || pushInfo.expectResourceVersion <= databaseVersion) {
                                return -1;
                            }
                            if (pushInfo.randomTime <= 0) {
                                Logger.logInfoC("SauCommonPush", "PUSH_ACTION_DATARES_QUERY start query res " + pushInfo.businessCode + " now!");
                                Intent intent = new Intent("com.valberen.sau.CHECK_DATARES_UPDATE");
                                intent.setPackage(pushService.getPackageName());
                                // The service intent carries no business code, and no pending
                                // alarm is cancelled on this immediate path.
                                pushService.startService(intent);
                                return 0;
                            }
                            int nextInt3 = ThreadLocalRandom.current().nextInt(pushInfo.randomTime * 60);
                            Logger.logInfoC("SauCommonPush", "PUSH_ACTION_DATARES_QUERY start query res " + pushInfo.businessCode + " in " + nextInt3 + " minute");
                            Intent intent2 = new Intent("com.valberen.sau.CHECK_DATARES_UPDATE");
                            intent2.setPackage(pushService.getPackageName());
                            PendingIntent service2 = PendingIntent.getService(pushService, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.cancel(service2);
                            long current3 = System.currentTimeMillis() + nextInt3 * 60 * 1000L;
                            try {
                                alarmManager.setExact(AlarmManager.RTC, current3, service2);
                            } catch (SecurityException exp3) {
                                Logger.logErrorC("SauCommonPush", "alarm set error! " + exp3.getMessage());
                            }
                            return 0;
                        }
                        return -1;
                    }
                    case "clearResource": {
                        if (SauUtils.isDataResInfoMatch(pushService, pushInfo)) {
                            ConfigInfo dbConfig2 = DbHelper.getDataResItem(pushService, pushInfo.businessCode);
                            Logger.logInfoC("PushUtil", "isClearDataResInfoMatch " + pushInfo.businessCode + "/" + pushInfo.expectResourceVersion + " currentDataBase=" + dbConfig2.newVersion);
                            // Clearing is allowed when the stored new version equals the expected
                            // one, or when clearFile is set and the local config version equals
                            // it. Each condition is then re-read below and acts on its own, so one
                            // push can do both.
                            if (dbConfig2.newVersion == pushInfo.expectResourceVersion
                                    || pushInfo.clearFile && DataResUtil.getLocalConfig(pushInfo.businessCode).version == pushInfo.expectResourceVersion) {
                                Logger.logInfoC("SauCommonPush", "setPushClearDataresFlag for " + pushInfo.businessCode + "/" + pushInfo.expectResourceVersion);
                                String businessCode = pushInfo.businessCode;
                                int expectVersion2_2 = pushInfo.expectResourceVersion;
                                boolean clearFile = pushInfo.clearFile;
                                // This sets only the cleared marker for the business code in
                                // stored state; local files are untouched by this step.
                                if (DbHelper.getDataResItem(pushService, businessCode).newVersion == expectVersion2_2) {
                                    DataResUtil.setPushCleared(pushService, businessCode, true);
                                }
                                // With clearFile set and the local config at the expected version,
                                // the contents of the business code's config and res directories
                                // are deleted.
                                if (clearFile && DataResUtil.getLocalConfig(businessCode).version == expectVersion2_2) {
                                    String separator = File.separator;
                                    String configPath = "/data/oplus/common/sau_res/config" + separator + businessCode;
                                    Logger.logWarnC("DataResUtil", "delete " + configPath + " for push");
                                    CommonUtil.deleteDirContents(configPath, false);
                                    String resPath = "/data/oplus/common/sau_res/res" + separator + businessCode;
                                    Logger.logWarnC("DataResUtil", "delete " + resPath + " for push");
                                    CommonUtil.deleteDirContents(resPath, false);
                                }
                                return 0;
                            }
                        }
                        return -1;
                    }
                    default:
                        return -1;
                }
            }
            // Payload JSON without an "action" key throws JSONException and returns -1.
            // Unrecognised actions map to quickType -1, are logged, and return 0.
            case 1: {
                String quickAction;
                SauPushService pushService2 = (SauPushService) this.requester;
                int quickType;
                try {
                    JSONObject json = new JSONObject((String) payload);
                    quickAction = json.getString("action");
                    switch (quickAction) {
                        case "appQuickUpdate":
                            quickType = 0;
                            break;
                        case "systemQuickUpdate":
                            quickType = 1;
                            break;
                        case "dataResQuickUpdate":
                            quickType = 2;
                            break;
                        case "opexQuickUpdate":
                            quickType = 3;
                            break;
                        default:
                            quickType = -1;
                            break;
                    }
                    switch (quickType) {
                        case 0: {
                            String pkg = json.optString("pkgName");
                            int version = CommonUtil.getInstalledVersionCode(pushService2, pkg);
                            // optInt yields 0 for a missing or non-numeric expectVersion, and that
                            // value is rejected with -1 before any version comparison.
                            int expect = json.optInt("expectVersion");
                            if (pkg == null || expect == 0) {
                                Logger.logC("SauQuickPush", "pkgName = null or expectVersion = 0 ,return not match");
                                return -1;
                            }
                            // An installed version equal to or above the expected one is not an
                            // update. For example, installed 5 and expect 5 returns 9.
                            if (version >= expect) {
                                Logger.logInfoC("SauQuickPush", "quick push app version=" + expect + ", current=" + version + ", not match");
                                return 9;
                            }
                            PkgQuickConfig pkgInfo = PkgQuickConfig.parse(pushService2, json);
                            // Unlike the type 0 path, quick pushes target SAUAppService explicitly
                            // and start it at once, with no random delay.
                            Intent intent1 = new Intent(pushService2, SAUAppService.class);
                            intent1.setAction("com.valberen.sau.PUSH_QUERY_APP");
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("pkgName", pkgInfo.pkgName);
                            bundle3.putString("msgCode", pkgInfo.msgCode);
                            intent1.putExtras(bundle3);
                            pushService2.startService(intent1);
                            return 0;
                        }
                        case 1: {
                            ZipQuickConfig zipInfo = ZipQuickConfig.parse(pushService2, json);
                            // A null parse result breaks out of the switch and reaches the return
                            // 1 at the end of this case.
                            if (zipInfo == null) {
                                break;
                            }
                            Logger.logC("SauQuickPush", "get a zip push query for " + zipInfo.version);
                            Intent intent = new Intent(pushService2, SAUAppService.class);
                            intent.setAction("com.valberen.sau.CHECK_ZIP_UPDATE");
                            pushService2.startService(intent);
                            return 0;
                        }
                        case 2: {
                            BusQuickConfig busInfo = BusQuickConfig.parse(pushService2, json);
                            if (busInfo == null) {
                                break;
                            }
                            String busCode = busInfo.busCode;
                            Logger.logC("SauQuickPush", "get a datares push query for " + busCode + ", " + busInfo.expectVersion);
                            Intent intent2 = new Intent(pushService2, SAUAppService.class);
                            intent2.setAction("com.valberen.sau.PUSH_QUERY_DATARES");
                            // The business code rides along as pushBusCode so the service can
                            // query just that resource.
                            intent2.putExtra("pushBusCode", busCode);
                            pushService2.startService(intent2);
                            return 0;
                        }
                        case 3:
                            // This config is parsed from extra, not from the payload JSON; a null
                            // result falls through to return 1.
                            if (OpexQuickConfig.parse(pushService2, (JSONObject) extra) != null) {
                                OpexWorkService.sendEvent(40, pushService2, null);
                                return 0;
                            }
                            break;
                        default:
                            Logger.logC("SauQuickPush", "not push quick query");
                            return 0;
                    }
                } catch (JSONException exp4) {
                    Logger.logC("SauQuickPush", "parse json error: " + exp4.getMessage());
                    return -1;
                }
                // Reached only when a zip, bus or opex quick config failed to parse.
                return 1;
            }
            default: {
                // A null result covers both an empty payload and malformed JSON, which
                // buildOpexPushInfo does not tell apart.
                TaskUpgradeConfig pushHead = buildOpexPushInfo((String) payload);
                if (pushHead == null) {
                    Logger.logC("SauOpexPush", "doWork: info = null");
                    return 1;
                }
                if (TextUtils.isEmpty(pushHead.action)) {
                    Logger.logC("SauPushOpexInfo", "isValid: action is null");
                    Logger.logC("SauOpexPush", "doWork: not valid");
                    return 13;
                }
                SauPushService pushService3 = (SauPushService) requester;
                int matchResult;
                // Checks run in a fixed order, and the first failure sets the code. Device ID
                // gives 3, operator 4, OS tag 5, Android version 6, OTA prefix 7 and product name
                // 8.
                if (!SauUtils.isDeviceIdMatch(pushService3, pushHead.imeiLimit)) {
                    Logger.logInfoC("SauPushOpexInfo", "device ID Match = false");
                    matchResult = 3;
                } else if (!SauUtils.isOperatorMatch(pushHead.operators, pushHead.operatorLimitType)) {
                    Logger.logInfoC("SauPushOpexInfo", "operator = false");
                    matchResult = 4;
                } else if (!SauUtils.isStringInList(OsVersionInfo.getOsVersionTag(pushService3), pushHead.OSes)) {
                    Logger.logInfoC("SauPushOpexInfo", "os = false");
                    matchResult = 5;
                } else if (!SauUtils.isAndroidVersionInList(pushHead.androids)) {
                    Logger.logInfoC("SauPushOpexInfo", "android = false");
                    matchResult = 6;
                } else if (!SauUtils.isStringInList(CommonUtil.getOtaVersionPrefix(), pushHead.otaPrefixes)) {
                    Logger.logInfoC("SauPushOpexInfo", "otaprefix = false");
                    matchResult = 7;
                } else if (!SauUtils.isStringInList(CommonUtil.getProductName(), pushHead.productNames)) {
                    Logger.logInfoC("SauPushOpexInfo", "productname = false");
                    matchResult = 8;
                } else {
                    matchResult = 0;
                }
                if (matchResult != 0) {
                    Logger.logC("SauOpexPush", "doWork: device info not match");
                    return matchResult;
                }
                String action4 = pushHead.action;
                // On this path extra must hold the message code String, which is copied into every
                // bundle sent below.
                String msgCode = (String) extra;
                switch (action4) {
                    case "opexTask": {
                        // A null or empty task list returns 11. Every listed task gets the same
                        // bundle, and the delay is delayTime*1000 = 0 ms.
                        if (pushHead.taskIds == null || pushHead.taskIds.isEmpty()) {
                            return 11;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("msgCode", msgCode);
                        for (Integer num : ((ArrayList<Integer>) pushHead.taskIds)) {
                            int taskId = num;
                            int delayTime = 0;
                            Logger.logC("SauOpexPush", "doOpexTaskAction: taskId:" + taskId + ", delay=" + delayTime);
                            OpexWorkService.startTask(pushService3, taskId, bundle, delayTime * 1000);
                        }
                        break;
                    }
                    case "opexEvent": {
                        // A null or empty event list returns 12; otherwise each event ID is sent
                        // once with the shared bundle.
                        if (pushHead.eventIds == null || pushHead.eventIds.isEmpty()) {
                            return 12;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("msgCode", msgCode);
                        for (Integer num : ((ArrayList<Integer>) pushHead.eventIds)) {
                            int eventId = num;
                            int delayTime = 0;
                            Logger.logC("SauOpexPush", "doOpexEventAction: eventId:" + eventId + ", delay=" + delayTime);
                            OpexWorkService.sendEvent(eventId, pushService3, bundle);
                        }
                        break;
                    }
                    case "clearOpex": {
                        // A null or empty version list returns 9. One event carries the business
                        // code, which defaults to "" when absent, together with the whole version
                        // list.
                        if (pushHead.expectVersions == null || pushHead.expectVersions.isEmpty()) {
                            return 9;
                        }
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("msgCode", msgCode);
                        bundle2.putString("businessCode", pushHead.businessCode);
                        bundle2.putIntegerArrayList("expectVersions", pushHead.expectVersions);
                        OpexWorkService.sendEvent(75, pushService3, bundle2);
                        break;
                    }
                    case "opexQuery": {
                        // A null biz list returns -2; an empty list reaches the same -2 after the
                        // loop.
                        if (pushHead.bizs == null) {
                            Logger.logC("SauOpexPush", "doOpexQueryAction: no need to query");
                            return -2;
                        }
                        // A biz is skipped only when it has local info, a non-zero expected
                        // version, and a local versionCode at or above it. The first biz that is
                        // not skipped sends one event and ends the loop. Example: versions 7 and 3
                        // with local 7 and 2 trigger on the second biz.
                        for (BizVersion bizVersionInfo : ((ArrayList<BizVersion>) pushHead.bizs)) {
                            OpexInfo opexInfo = OpexHelper.queryOpexInfoByBiz(pushService3, bizVersionInfo.bizName);
                            if (opexInfo != null) {
                                int expectVersion = bizVersionInfo.version;
                                // already at or above the wanted version
                                if (expectVersion != 0 && opexInfo.versionCode >= expectVersion) {
                                    continue;
                                }
                            }
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("msgCode", msgCode);
                            OpexWorkService.sendEvent(40, pushService3, bundle3);
                            return 0;
                        }
                        Logger.logC("SauOpexPush", "doOpexQueryAction: no need to query");
                        return -2;
                    }
                    default:
                        Logger.logErrorC("SauOpexPush", "doWork: not support action: " + pushHead.action);
                        return -1;
                }
                // Every action that breaks out of the switch, rather than returning, counts as
                // handled.
                return 0;
            }
        }
    }

    /**
     * Returns null for an empty string as well as on a JSONException, so a partly filled config is
     * never handed back.
     */
    private FullUpgradeConfig buildPushInfo(String jsonStr) {
        FullUpgradeConfig pushInfo = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            pushInfo = new FullUpgradeConfig();
            try {
                pushInfo.parseJson(jsonStr);
                Logger.logInfoC("SauPushService", "buildPushInfo return");
            } catch (JSONException e) {
                Logger.logErrorC("SauPushService", "buildPushInfo hase json parse error ");
                return null;
            }
        }
        return pushInfo;
    }

    /**
     * Defaults are set before parsing, so fields that parseJson does not set keep null or "". A
     * JSONException still returns null rather than the partly filled object.
     */
    private TaskUpgradeConfig buildOpexPushInfo(String jsonStr) {
        TaskUpgradeConfig pushInfo = null;
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            TaskUpgradeConfig parsedInfo = new TaskUpgradeConfig();
            parsedInfo.bizs = null;
            parsedInfo.expectVersions = null;
            parsedInfo.businessCode = "";
            parsedInfo.parseJson(jsonStr);
            Logger.logInfoC("SauPushOpexInfo", "build success");
            pushInfo = parsedInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logErrorC("SauPushOpexInfo", "build error " + e);
        }
        return pushInfo;
    }
}
