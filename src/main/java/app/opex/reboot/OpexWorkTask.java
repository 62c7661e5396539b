/*
 * Runs a staged package pipeline over OpexInfo rows, with one class whose taskType picks the rows
 * to load and the stage to run. The stages cover automatic and manual download, patching, install,
 * mount with a reboot, hot mount, disuse or rollback, night alarms and cleanup after a system
 * upgrade. execute fills workList through getWorkList and hands over to the OpexTask base class
 * only when that list is non-empty; shouldRun gates each type, prepareState does the per-row work,
 * and runTask adds the hot-mount or reboot trigger for types 11 and 13. A successful stage moves a
 * row's status number forward. Most failure paths go through a handler that counts attempts per
 * business code in a DownloadDbHelper; the patch, install and disuse handlers retry at once below
 * three, and at three the failed version and hash are recorded, the counter is cleared and the row
 * is dropped. The static quickPush flag is set by isInstallAllowed and is read and cleared by
 * installOpex.
 */
package app.opex.reboot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.opex.service.OpexWorkService;

import app.opex3.OpexTask;
import app.crypto.util.SauUtils;
import cache.EventCache;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexEventReporter;
import app.opex.common.OpexHelper;
import app.opex.common.SauConfigKeys;
import app.opex.common.Tracker;
import app.datares.DownloadHelper;
import app.opex2.OpexDialogHelper;
import app.opex2.OpexNotificationHelper;
import app.opex2.OpexUtils;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;
import app.opex.MountResult;
import app.opex.OpexConfig;
import app.opex.OpexLocalCfg;
import app.opex.ResultCollector;
import push.quick.OpexQuickConfig;
import app.config.SauStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance serves one taskType, fixed at construction, and the switch statements in
 * getWorkList, shouldRun, prepareState and runTask all branch on it. A value outside 0 to 13 falls
 * to their default branches, where rows below status 5 are loaded and cleaned up and runTask does
 * nothing.
 */
public class OpexWorkTask extends OpexTask {
    /**
     * Shared by all instances. isInstallAllowed sets it from OpexQuickConfig.isEnabled.
     * installOpex reads it after a successful install to clear quick-push keys, and sets it back
     * to false once no pending row still has a quick config.
     */
    public static boolean quickPush;
    public final int taskType;
    /**
     * Raw list whose element type depends on taskType: OpexInfo rows for most types and
     * MountResult entries for type 12. execute replaces it with getWorkList's result, and
     * shouldRunDownload may narrow it in place to the rows quick push allows.
     */
    public List workList;

    /**
     * Starts workList as an empty list, which the type-8 branch of getWorkList appends to and then
     * returns as its result.
     */
    public OpexWorkTask(int taskType, Context context, Bundle bundle) {
        super(context, bundle);
        this.workList = new ArrayList();
        this.taskType = taskType;
    }

    /**
     * Asks OpexWorkService to start task 43 with a final argument of 0, carrying PARAM_DELAY=true
     * and the failed check result as PARAM_REASON. These are the same keys the type-9 branch of
     * prepareState reads to choose handleDelayNightAlarm over handleNightAlarm. shouldRunMount,
     * shouldRunInstall and the type-13 branch of runTask call it when their check result is
     * non-zero.
     */
    public static void scheduleDelayReboot(int failedType, Context ctx) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_DELAY", true);
        bundle.putInt("PARAM_REASON", failedType);
        OpexWorkService.startTask(ctx, 43, bundle, 0L);
    }

    /**
     * Resolves the base image a patch is applied to, checking three things in order and throwing
     * with the failing path in the message. First the mount root must be readable. Then the
     * directory mount/<businessCode>/<baseVersion> must be readable, for example mount/abc/3 for
     * business abc at base 3. Last, the file OpexUtils.getPatchFile returns for that base version
     * must be readable. handlePatch turns any of these exceptions into a type-2 patch failure.
     */
    public static File getBaseFile(OpexInfo opexInfo) throws Exception {
        File mountDir = new File("/data/oplus/os/opex/mount/");
        if (!mountDir.exists() || !mountDir.canRead()) {
            throw new Exception("mount path can not access." + mountDir.getAbsolutePath());
        }
        File bizDir = new File(mountDir, opexInfo.businessCode + "/" + opexInfo.baseVersion);
        if (!bizDir.exists() || !bizDir.canRead()) {
            throw new Exception("biz dir is not exists." + bizDir.getAbsolutePath());
        }
        String bizCode = opexInfo.businessCode;
        File baseFile = OpexUtils.getPatchFile(opexInfo.baseVersion, bizCode);
        if (!baseFile.exists() || !baseFile.canRead()) {
            throw new Exception("base file is not exists." + baseFile.getAbsolutePath());
        }
        return baseFile;
    }

    /**
     * Entered from a delayed night task. It checks the sleep range with its end moved 0.5 earlier.
     * Outside that shortened window, the ordinary next night alarm is set. Inside it, the alarm is
     * pushed 30 minutes ahead through setDelayNightAlarmEvent, and the reason is passed on for
     * reporting.
     */
    public static void handleDelayNightAlarm(int reason, Context context) {
        double[] sleepTimeRange = OpexHelper.getSleepTimeRange(context);
        if (!OpexHelper.isNightTime(sleepTimeRange[0], sleepTimeRange[1] - 0.5d)) {
            Logger.logError("O", "OpexSetNightAlarmTask", "handleDelaySetNightAlarmTask: not in night delay time, set next trigger time");
            OpexHelper.setNightAlarm(context);
            return;
        }
        setDelayNightAlarmEvent(reason, context);
    }

    /**
     * Arms the night alarm at now plus 1,800,000 ms (30 × 60 × 1000, thirty minutes) and reports
     * that trigger time with the reason through uploadAlarmResult. A null context is only logged,
     * and nothing is armed.
     */
    private static void setDelayNightAlarmEvent(int reason, Context context) {
        if (context == null) {
            Logger.logError("O", "OpexStrategy", "setDelayNightAlarmEvent: context is null");
            return;
        }
        Logger.logDebug("O", "OpexStrategy", "set delay alarm. 30 min");
        long currentTimeMillis = System.currentTimeMillis() + 1800000L;
        OpexHelper.setNightAlarmAt(context, currentTimeMillis);
        OpexHelper.uploadAlarmResult(context, currentTimeMillis, true, reason);
    }

    /**
     * Records a failed disuse (status 51) and counts it in the counters of the DownloadDbHelper
     * opened with 6. Below three failures it stores the row and immediately repeats the rollback
     * chosen by disuseType (1 database, 2 config). A rollback that keeps failing therefore
     * recurses here until the count reaches three: a stored 1 becomes 2 and retries, while a
     * stored 2 becomes 3 and ends. A null context does nothing at all.
     */
    public static void handleDisuseFailed(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null) {
            Logger.logDebug("O", "OpexDisuseTask", "handle disuse failed: " + opexInfo.businessCode + ", ver="
                    + opexInfo.versionCode + ", type=" + failedType + ", msg=" + failedMsg);
            opexInfo.endTime = System.currentTimeMillis();
            opexInfo.status = 51;
            DownloadDbHelper disuseDb = new DownloadDbHelper(context, 6);
            int failedTimes = disuseDb.getFailedTimes(opexInfo.businessCode) + 1;
            disuseDb.setFailedTimes(failedTimes, opexInfo.businessCode);
            Logger.logDebug("O", "OpexDisuseTask", opexInfo.businessCode + " has " + failedTimes + " times by failed.");
            // At the limit the failed version and image hash are written to the same counters the
            // type-8 branch of prepareState checks, so a push-clear for this exact package is
            // skipped later. The counter is cleared, and the row is deleted instead of retried.
            if (failedTimes >= 3) {
                String bizCode = opexInfo.businessCode;
                disuseDb.setFailedVer(opexInfo.versionCode, bizCode);
                disuseDb.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                disuseDb.resetFailed(opexInfo.businessCode);
                Logger.logWarn("O", "OpexDisuseTask", "failed time is more then max times, write " + opexInfo.businessCode
                        + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);
                OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                OpexHelper.feedbackOpexResult(context, "disuse", opexInfo, false, failedType, failedMsg + "(max failed)", false);
                return;
            }
            // Feedback is sent before the row is stored and the retry starts, so each attempt
            // reports its own failure count in the message.
            OpexHelper.feedbackOpexResult(context, "disuse", opexInfo, false, failedType,
                    failedMsg + ", failedTimes=" + failedTimes, false);
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            // Values other than 1 and 2 are stored with the failure but get no retry.
            int disuseType = opexInfo.disuseType;
            if (disuseType != 1) {
                if (disuseType == 2) {
                    rollbackCfg(context, opexInfo);
                }
            } else {
                rollbackDb(context, opexInfo);
            }
        }
    }

    /**
     * Marks the row as disuse success (status 52) and clears the disuse counter. For a config
     * rollback (disuseType 2) it also removes that version's mount directory before deleting the
     * database row. It is reached from rollbackDb, from status-52 rows in the type-4 branch, and
     * from the type-12 mount callback when a rolled-back package did not mount again.
     */
    public static void handleDisuseSuccess(Context context, OpexInfo opexInfo) {
        if (context != null) {
            Logger.logDebug("O", "OpexDisuseTask", "handle disuse success: " + opexInfo.businessCode + ", ver=" + opexInfo.versionCode);
            opexInfo.endTime = System.currentTimeMillis();
            opexInfo.status = 52;
            new DownloadDbHelper(context, 6).resetFailed(opexInfo.businessCode);
            if (opexInfo.disuseType == 2) {
                String bizCode = opexInfo.businessCode;
                boolean deleted = OpexUtils.deleteVersion(opexInfo.versionCode, bizCode);
                Logger.logDebug("O", "OpexDisuseTask", opexInfo.businessCode + " delete mount dir: " + deleted);
            }
            // msgCode is only present when the type-4 branch received a matching businessCode and
            // msgCode in its extras. Without one, no event is reported and only the feedback goes
            // out.
            boolean noMsgCode = TextUtils.isEmpty(opexInfo.msgCode);
            int deleteResult;
            // If the row cannot be deleted, an event with code 18 and FAIL is reported when a
            // msgCode exists. The whole disuse is then treated as failed with type 5, which counts
            // toward the three-attempt limit and may retry the rollback.
            try {
                deleteResult = OpexHelper.deleteOpexInfo(context, opexInfo.businessCode);
            } catch (Exception e) {
                if (!noMsgCode) {
                    OpexEventReporter reporter = OpexEventReporter.getInstance(context);
                    reporter.reportResult(18, "FAIL", System.currentTimeMillis(), opexInfo.msgCode);
                }
                handleDisuseFailed(context, opexInfo, 5, "delete db info failed. msg=" + e.getMessage());
                return;
            }
            if (!noMsgCode) {
                // deleteOpexInfo's return value is reported as the event code itself, paired with
                // SUCC only when it is 0 and FAIL otherwise.
                String result = deleteResult == 0 ? "SUCC" : "FAIL";
                OpexEventReporter reporter = OpexEventReporter.getInstance(context);
                reporter.reportResult(deleteResult, result, System.currentTimeMillis(), opexInfo.msgCode);
            }
            OpexHelper.feedbackOpexResult(context, "disuse", opexInfo, true, 0, "", false);
        }
    }

    /**
     * Marks a hot mount as failed (status 31), reports it with "(hot fix)" appended, and clears
     * hotfixType to 0 before storing. The row then drops out of the hot-mount queries, which
     * select hotfix_type 1, and is left to the ordinary mount queries for statuses 22 and 31. No
     * failure counter is kept here. A null context or row is only logged.
     */
    public static void handleHotMountFailed(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null && opexInfo != null) {
            if (failedMsg == null) {
                failedMsg = "";
            }
            Logger.logDebug("O", "OpexHotMountTask", "handle hot mount failed: " + opexInfo.businessCode + ", ver="
                    + opexInfo.versionCode + ", type=" + failedType + ", msg=" + failedMsg);
            opexInfo.status = 31;
            opexInfo.endTime = System.currentTimeMillis();
            OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, failedType, failedMsg.concat("(hot fix)"));
            opexInfo.hotfixType = 0;
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            return;
        }
        Logger.logErrorC("OpexHotMountTask", "handle download failed: some params is null.");
    }

    /**
     * Marks a failed install (status 21) and counts it with the DownloadDbHelper opened with 4.
     * Below three failures it stores the row, reports the count and calls retryInstall, which runs
     * installOpex again and can return here. One call chain therefore makes at most three attempts
     * when the counter starts at 0. At three it records the failed version and hash, and deletes
     * the downloaded full image and the row.
     */
    public static void handleInstallFailed(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null) {
            if (failedMsg == null) {
                failedMsg = "";
            }
            Logger.logDebug("O", "OpexInstallTask", "handle install failed: " + opexInfo.businessCode + " ,failedType="
                    + failedType + " ,failedMsg=" + failedMsg);
            opexInfo.endTime = System.currentTimeMillis();
            opexInfo.status = 21;
            String bizCode = opexInfo.businessCode;
            // A failed install removes its version directory so the next attempt can mkdirs() it
            // again. A directory that is currently mounted (type 3) is kept.
            File versionDir = OpexUtils.getVersionDir(opexInfo.versionCode, bizCode);
            if (versionDir.exists() && failedType != 3) {
                Logger.logDebug("O", "OpexInstallTask", "del mount dir: " + CommonUtil.deleteDirContents(versionDir.getAbsolutePath(), true));
            }
            DownloadDbHelper installDb = new DownloadDbHelper(context, 4);
            int failedTimes = installDb.getFailedTimes(opexInfo.businessCode) + 1;
            installDb.setFailedTimes(failedTimes, opexInfo.businessCode);
            Logger.logDebug("O", "OpexInstallTask", opexInfo.businessCode + " has " + failedTimes + " times by failed.");
            if (failedTimes >= 3) {
                String failedBizCode = opexInfo.businessCode;
                installDb.setFailedVer(opexInfo.versionCode, failedBizCode);
                installDb.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                installDb.resetFailed(opexInfo.businessCode);
                Logger.logWarn("O", "OpexInstallTask", "failed time is more then max times, write " + opexInfo.businessCode
                        + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);
                // The downloaded image is removed only at the limit. Below it, the file is kept
                // because the retry reads it again from downloadPath.
                File fullFile = new File(opexInfo.downloadPath);
                if (fullFile.exists()) {
                    Logger.logDebug("O", "OpexInstallTask", "delete full file:" + fullFile.delete());
                }
                OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                OpexHelper.feedbackOpexResultBrief(context, "install", opexInfo, failedType, failedMsg);
                return;
            }
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            OpexHelper.feedbackOpexResultBrief(context, "install", opexInfo, failedType, failedMsg + ", failedTimes=" + failedTimes);
            retryInstall(context, opexInfo);
        }
    }

    /**
     * Handles a failed mount reported by the mount callback. It counts in the DownloadDbHelper
     * opened with 5, which handleMountTaskFailed also uses and a successful mount resets. The
     * status becomes 31 and hotfixType 0, so a later type-13 run resets the row to 22 and it is
     * tried again after the next reboot. No retry starts from here.
     */
    public static void handleMountFailed(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null) {
            if (TextUtils.isEmpty(failedMsg)) {
                failedMsg = "";
            }
            Logger.logDebug("O", "OpexMountCallbackTask", "handle mount failed: " + opexInfo.businessCode + ", ver="
                    + opexInfo.versionCode + ", type=" + failedType + ", msg=" + failedMsg);
            opexInfo.status = 31;
            opexInfo.hotfixType = 0;
            opexInfo.endTime = System.currentTimeMillis();
            DownloadDbHelper mountDb = new DownloadDbHelper(context, 5);
            int failedNumber = mountDb.getFailedTimes(opexInfo.businessCode);
            // failedType above -101 counts as a real mount failure. The value -3 adds 3 at once,
            // so a single such result reaches the limit (a stored 0 becomes 3), while any other
            // value adds 1. Values of -101 or below add 1 and skip the cleanup in this branch.
            if (failedType > -101) {
                if (failedType == -3) {
                    failedNumber += 3;
                    Logger.logDebug("O", "OpexMountCallbackTask", opexInfo.businessCode + " happen retreat, +3 times by failed.");
                } else {
                    failedNumber++;
                }
                // Below the limit the row is deleted and the version directory removed. The
                // updateOpexInfoQuietly call further down still runs with this row afterwards.
                if (failedNumber < 3) {
                    OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                    String bizCode = opexInfo.businessCode;
                    Logger.logDebug("OpexMountCallbackTask", "O", "try to delete: " + OpexUtils.deleteVersion(opexInfo.versionCode, bizCode));
                }
            } else {
                failedNumber++;
            }
            Logger.logDebug("O", "OpexMountCallbackTask", opexInfo.businessCode + " has " + failedNumber + " times by failed.");
            mountDb.setFailedTimes(failedNumber, opexInfo.businessCode);
            // At the limit the failed version and hash are recorded, the counter cleared, and both
            // the row and the version directory deleted. The deletion result is appended to the
            // feedback message as del=true or del=false.
            if (failedNumber >= 3) {
                String bizCode = opexInfo.businessCode;
                mountDb.setFailedVer(opexInfo.versionCode, bizCode);
                mountDb.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                mountDb.resetFailed(opexInfo.businessCode);
                Logger.logWarn("O", "OpexMountCallbackTask", "failed time is more then max times, write " + opexInfo.businessCode
                        + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);
                OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                String deleteBizCode = opexInfo.businessCode;
                OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, failedType,
                        failedMsg + "(max failed,del=" + OpexUtils.deleteVersion(opexInfo.versionCode, deleteBizCode) + ")");
                return;
            }
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, failedType, failedMsg + ", failedTimes=" + failedNumber);
        }
    }

    /**
     * Used by the type-13 reboot branch when the reboot call throws or returns. It reports failed
     * type 2 and shares the mount counter with handleMountFailed, so failures from the callback
     * and from the reboot add up toward three. For example, one callback failure followed by two
     * reboot failures reaches the limit. Below the limit it only sends feedback and does not store
     * the row.
     */
    public static void handleMountTaskFailed(Context context, OpexInfo opexInfo, String failedMsg) {
        if (context != null && opexInfo != null) {
            if (TextUtils.isEmpty(failedMsg)) {
                failedMsg = "";
            }
            Logger.logDebug("O", "OpexMountTask", "handle mount failed: " + opexInfo.businessCode + ", ver="
                    + opexInfo.versionCode + ", type=2, msg=" + failedMsg);
            opexInfo.status = 31;
            opexInfo.hotfixType = 0;
            opexInfo.endTime = System.currentTimeMillis();
            DownloadDbHelper mountDb = new DownloadDbHelper(context, 5);
            int failedTimes = mountDb.getFailedTimes(opexInfo.businessCode) + 1;
            mountDb.setFailedTimes(failedTimes, opexInfo.businessCode);
            Logger.logDebug("O", "OpexMountTask", opexInfo.businessCode + " has " + failedTimes + " times by failed.");
            if (failedTimes >= 3) {
                String bizCode = opexInfo.businessCode;
                mountDb.setFailedVer(opexInfo.versionCode, bizCode);
                mountDb.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                mountDb.resetFailed(opexInfo.businessCode);
                Logger.logWarn("O", "OpexMountTask", "failed time is more then max times, write " + opexInfo.businessCode
                        + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);
                OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                String deleteBizCode = opexInfo.businessCode;
                OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, 2,
                        failedMsg + "(max failed,del=" + OpexUtils.deleteVersion(opexInfo.versionCode, deleteBizCode) + ")");
                return;
            }
            OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, 2, failedMsg + ", failedTimes=" + failedTimes);
        }
    }

    /**
     * Marks a failed patch (status 11) and first removes any full image
     * <businessCode>_<versionCode>.zip already built in the patch directory. It then counts the
     * failure with the DownloadDbHelper opened with 3. Below three it reports, stores the row and
     * calls retryPatch, which re-enters handlePatch; from a counter of 0, a patch that fails every
     * time is attempted three times. At three the failed version and hash are recorded, and the
     * downloaded file and the row are deleted.
     */
    public static void handlePatchFailed(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null) {
            if (failedMsg == null) {
                failedMsg = "";
            }
            Logger.logDebug("O", "OpexPatchTask", "handle patch failed: " + opexInfo.businessCode + " ,failedType="
                    + failedType + " ,failedMsg=" + failedMsg);
            opexInfo.status = 11;
            opexInfo.endTime = System.currentTimeMillis();
            File fullFile = new File(OpexUtils.getOpexPatchDir(context), opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip");
            if (fullFile.exists()) {
                Logger.logDebug("O", "OpexPatchTask", "try to del full file: " + fullFile.delete());
            }
            DownloadDbHelper patchDb = new DownloadDbHelper(context, 3);
            int failedTimes = patchDb.getFailedTimes(opexInfo.businessCode) + 1;
            patchDb.setFailedTimes(failedTimes, opexInfo.businessCode);
            Logger.logDebug("O", "OpexPatchTask", opexInfo.businessCode + " has " + failedTimes + " times by failed.");
            if (failedTimes >= 3) {
                String bizCode = opexInfo.businessCode;
                patchDb.setFailedVer(opexInfo.versionCode, bizCode);
                patchDb.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                patchDb.resetFailed(opexInfo.businessCode);
                Logger.logWarn("O", "OpexPatchTask", "failed time is more then max times, write " + opexInfo.businessCode
                        + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);
                File downloadFile = new File(opexInfo.downloadPath);
                if (downloadFile.exists() || downloadFile.canRead()) {
                    Logger.logDebug("O", "OpexPatchTask", "delete file:" + downloadFile.delete());
                }
                OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
                OpexHelper.feedbackOpexResultBrief(context, "patch", opexInfo, failedType, failedMsg.concat("(max failed)"));
                return;
            }
            OpexHelper.feedbackOpexResultBrief(context, "patch", opexInfo, failedType, failedMsg + ", failedTimes=" + failedTimes);
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            retryPatch(context, opexInfo);
        }
    }

    /**
     * Points downloadPath at the full image and sets status 12, which the type-10 branch later
     * promotes to 20 for install. For a patched package that image is the newly built file; for a
     * full package it is the download itself. It clears the patch counter and removes the keys
     * failed_ver_<businessCode> and failed_hash_<businessCode>. A failed store becomes a type-6
     * patch failure, and success feedback is sent only for type 0 packages.
     */
    public static void handlePatchSuccess(Context context, OpexInfo opexInfo, String filePath) {
        opexInfo.downloadPath = filePath;
        opexInfo.status = 12;
        opexInfo.endTime = System.currentTimeMillis();
        DownloadDbHelper patchDb = new DownloadDbHelper(context, 3);
        patchDb.resetFailed(opexInfo.businessCode);
        patchDb.remove("failed_ver_" + opexInfo.businessCode);
        patchDb.remove("failed_hash_" + opexInfo.businessCode);
        try {
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
        } catch (Exception e) {
            e.printStackTrace();
            handlePatchFailed(context, opexInfo, 6, "db update failed." + opexInfo.businessCode + " msg=" + e.getMessage());
            return;
        }
        if (opexInfo.type == 0) {
            OpexHelper.feedbackSuccess(context, opexInfo, "patch");
        }
    }

    /**
     * Inside the sleep window, the pending alarm is cancelled and event 50 is sent at once.
     * Otherwise a stored night_silent_reboot_trigger_time, held by the DownloadDbHelper opened
     * with 1, is reused while it is still in the future; a time already past is treated as
     * missing. For example, with now at 2,000, a stored 1,000 is discarded and setNightAlarm picks
     * a new time, while a stored 3,000 re-arms the alarm at 3,000.
     */
    public static void handleNightAlarm(Context context) {
        double[] sleepTimeRange = OpexHelper.getSleepTimeRange(context);
        if (OpexHelper.isNightTime(sleepTimeRange[0], sleepTimeRange[1])) {
            Logger.logDebug("O", "OpexSetNightAlarmTask",
                    "handleSetNightAlarmTask: in night time, trigger night event immediately");
            OpexHelper.cancelNightAlarm(context);
            OpexWorkService.sendEvent(50, context, null);
            return;
        }
        long nightAlarmTime = new DownloadDbHelper(context, 1).getLong("night_silent_reboot_trigger_time", 0L);
        long nowTime = System.currentTimeMillis();
        if (nightAlarmTime != 0L && nightAlarmTime < nowTime) {
            Logger.logWarnC("OpexStrategy", "alarm wrong, the night silent reboot alarm maybe not trigger.");
            nightAlarmTime = 0L;
        }
        if (nightAlarmTime != 0L) {
            Logger.logDebug("O", "OpexStrategy", "night silent reboot alarm has trigger time, next trigger is: " + nightAlarmTime + " , " + CommonUtil.formatTime(nightAlarmTime));
            OpexHelper.setNightAlarmAt(context, nightAlarmTime);
            return;
        }
        OpexHelper.setNightAlarm(context);
    }

    /**
     * Turns a downloaded package into a verified full image. Type 0 rows hold a patch applied to
     * the base image, type 1 rows hold a full image that is only verified, and other types only
     * log. Both paths check the image hash, then the signature against the config version parsed
     * from bizExtra, then that a config is read and passes OpexConfig.verify, and finally call
     * handlePatchSuccess. Failures go to handlePatchFailed with type 1 (no base), 2 (file access),
     * 3 (storage), 4 (bsdiff), 5 (hash), 7 (config) or 8 (signature), which may call this method
     * again.
     */
    public static void handlePatch(Context context, OpexInfo opexInfo) {
        if (opexInfo.type == 0) {
            Logger.logDebug("O", "OpexPatchTask", "handlePatch: " + opexInfo.businessCode);
            // The device-state gate applies only when the opex_patch_check_switch preference is
            // on. Unlocked verity blocks the patch. With zip debug enabled, the power and screen
            // checks are skipped; a manual download or install skips only the screen check; and
            // sell mode lets the patch run with the screen on. A blocked patch just returns,
            // without counting a failure.
            if (OpexHelper.getBooleanPref(context, "opex_patch_check_switch", false, "getPatchCheckSwitch")) {
                if (CommonUtil.isVerityUnlocked()) {
                    Logger.logError("O", "OpexStrategy", "disable-verity, return");
                    Logger.logDebug("O", "OpexPatchTask", "check faild, not allow do patch.");
                    return;
                }
                if (!SauStrategy.isZipDebugEnabled()) {
                    if (SauStrategy.isLowPower(context)) {
                        Logger.logError("O", "OpexStrategy", "low power, return");
                        Logger.logDebug("O", "OpexPatchTask", "check faild, not allow do patch.");
                        return;
                    }
                    if (OpexUtils.hasManuallyDownloaded(context) || OpexUtils.hasManuallyInstalled(context)) {
                        Logger.logError("O", "OpexStrategy", "manual download, do patch ignore screen on");
                    } else if (!CommonUtil.isSellMode() && SauStrategy.isScreenOn(context)) {
                        Logger.logError("O", "OpexStrategy", "screen on, return");
                        Logger.logDebug("O", "OpexPatchTask", "check faild, not allow do patch.");
                        return;
                    }
                }
            }
            if (opexInfo.type == 0) {
                opexInfo.endTime = System.currentTimeMillis();
                // A patch needs a base, so baseVersion 0 fails at once with type 1. Free space is
                // checked against imgSize, which installOpex later compares with the full image's
                // length.
                if (opexInfo.baseVersion == 0) {
                    handlePatchFailed(context, opexInfo, 1, "package type is patched, but base version is 0, something wrong.");
                } else if (!OpexHelper.hasEnoughFreeSpace(opexInfo.imgSize)) {
                    handlePatchFailed(context, opexInfo, 3, "low storage, not allow to patch.");
                } else {
                    File baseFile;
                    try {
                        baseFile = getBaseFile(opexInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexPatchTask", e.getMessage());
                        handlePatchFailed(context, opexInfo, 2, e.getMessage());
                        return;
                    }
                    // A full image left over from an earlier attempt is removed first, because
                    // bsdiff writes the new one to the same path.
                    File fullFile = new File(OpexUtils.getOpexPatchDir(context), opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip");
                    if (fullFile.exists()) {
                        Logger.logDebug("O", "OpexPatchTask", "full file have existed, try to del: " + fullFile.delete());
                    }
                    File patchFile = new File(opexInfo.downloadPath);
                    if (patchFile.exists() && patchFile.canRead()) {
                        try {
                            // The call passes the base path, the output path and the patch path,
                            // in that order.
                            SauUtils.applyBsdiffPatch(baseFile.getAbsolutePath(), fullFile.getAbsolutePath(), patchFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("O", "OpexPatchTask", e.getMessage());
                            handlePatchFailed(context, opexInfo, 4, "bs patch failed." + e.getMessage());
                            return;
                        }
                        // The new image is verified before the patch download is deleted. A failed
                        // check therefore leaves the download in place for the retry that
                        // handlePatchFailed starts.
                        if (fullFile.exists() && fullFile.canRead()) {
                            try {
                                OpexUtils.verifyFileHash(fullFile, opexInfo.imgHash);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logError("O", "OpexPatchTask", e.getMessage());
                                handlePatchFailed(context, opexInfo, 5, e.getMessage());
                                return;
                            }
                            try {
                                OpexUtils.verifySignature(OpexUtils.parseCfgVer(opexInfo.bizExtra), fullFile.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                                handlePatchFailed(context, opexInfo, 8, "signature verify failed. msg=" + e.getMessage());
                                return;
                            }
                            OpexConfig config = OpexHelper.readOpexCfg(fullFile);
                            if (config == null) {
                                handlePatchFailed(context, opexInfo, 7, "cfg build error.");
                            } else {
                                try {
                                    OpexConfig.verify(config);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logError("O", "OpexPatchTask", e.getMessage());
                                    handlePatchFailed(context, opexInfo, 7, "cfg limit verity failed, msg=" + e.getMessage());
                                    return;
                                }
                                // The patch download is deleted only after every check passes.
                                // handlePatchSuccess then moves downloadPath to the full image.
                                File downloadFile = new File(opexInfo.downloadPath);
                                if (downloadFile.exists()) {
                                    Logger.logDebug("O", "OpexPatchTask", "del download file:" + downloadFile.delete());
                                }
                                handlePatchSuccess(context, opexInfo, fullFile.getAbsolutePath());
                            }
                        } else {
                            handlePatchFailed(context, opexInfo, 2, "new full img file can not access." + fullFile.getAbsolutePath());
                        }
                    } else {
                        handlePatchFailed(context, opexInfo, 2, "download file can not access." + patchFile.getAbsolutePath());
                    }
                }
            }
        } else {
            Logger.logDebug("O", "OpexPatchTask", "handleFull: " + opexInfo.businessCode);
            // For a full package the download itself is the image. Nothing is deleted here, and
            // handlePatchSuccess keeps downloadPath pointing at the same file.
            if (opexInfo.type == 1) {
                opexInfo.endTime = System.currentTimeMillis();
                File fullFile = new File(opexInfo.downloadPath);
                if (fullFile.exists() && fullFile.canRead()) {
                    try {
                        OpexUtils.verifyFileHash(fullFile, opexInfo.imgHash);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexPatchTask", e.getMessage());
                        handlePatchFailed(context, opexInfo, 5, e.getMessage());
                        return;
                    }
                    try {
                        OpexUtils.verifySignature(OpexUtils.parseCfgVer(opexInfo.bizExtra), fullFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        handlePatchFailed(context, opexInfo, 8, "signature verify failed. msg=" + e.getMessage());
                        return;
                    }
                    OpexConfig config = OpexHelper.readOpexCfg(fullFile);
                    if (config == null) {
                        handlePatchFailed(context, opexInfo, 7, "cfg build error.");
                    } else {
                        try {
                            OpexConfig.verify(config);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("O", "OpexPatchTask", e.getMessage());
                            handlePatchFailed(context, opexInfo, 7, "cfg limit verity failed, msg=" + e.getMessage());
                            return;
                        }
                        handlePatchSuccess(context, opexInfo, fullFile.getAbsolutePath());
                    }
                } else {
                    handlePatchFailed(context, opexInfo, 2, "download file can not access." + fullFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Reruns the whole install from its first check. The caller's failure counter is what ends the
     * recursion.
     */
    public static void retryInstall(Context context, OpexInfo opexInfo) {
        Logger.logDebug("O", "OpexInstallTask", "handleStatusInstallFailed: try again");
        installOpex(context, opexInfo);
    }

    /**
     * Reruns handlePatch from its device-state gate. If the gate blocks, the recursion ends
     * without another failure being counted.
     */
    public static void retryPatch(Context context, OpexInfo opexInfo) {
        Logger.logDebug("O", "OpexPatchTask", opexInfo.businessCode + " try to patch again.");
        handlePatch(context, opexInfo);
    }

    /**
     * Starts or resumes the automatic download of a row from autoUrl. canDownloadInfo and free
     * space for downloadSize gate it, and a storage shortage is reported as a download failure of
     * type 1. The labeled block ends with a download id. It is -1 for a failure, which is reported
     * through DownloadCallbackTask.handleDownloadFailed, and -2 when the follow-user-setting
     * request could not be configured, which returns without reporting or storing anything. Any
     * other id comes from a resume or an enqueue.
     */
    public static void startDownload(Context context, OpexInfo opexInfo) {
        Logger.logDebug("O", "OpexDownloadTask", opexInfo.businessCode + " handle start download.");
        if (!OpexHelper.canDownloadInfo(context, opexInfo)) {
            Logger.logWarn("O", "OpexDownloadTask", opexInfo.businessCode + " not allow do download.");
            return;
        }
        if (!OpexHelper.hasEnoughFreeSpace(opexInfo.downloadSize)) {
            DownloadCallbackTask.handleDownloadFailed(context, opexInfo, 1, "low storage, not allow to download.");
            return;
        }
        DownloadHelper downloadHelper = DownloadHelper.getInstance();
        long downloadId;
        enqueue: {
            // Without an autoUrl no request is made, and the resulting -1 is reported as a
            // download failure.
            if (!TextUtils.isEmpty(opexInfo.autoUrl)) {
                // An earlier id whose download record has status 4 is resumed under the same id.
                // Any other earlier id, whether it has no record or another status, is cancelled
                // and replaced by a new request.
                long oldDownloadId = opexInfo.downloadId;
                if (oldDownloadId != 0L) {
                    DownloadInfoData downloadData = ((DownloadManager) downloadHelper.downloadManager).getDownloadData(oldDownloadId);
                    if (downloadData != null && downloadData.mStatus == 4) {
                        Logger.logC("DownloadHelper", "download id existed, resume download");
                        downloadHelper.resumeDownload2(opexInfo.downloadId, false);
                        downloadId = opexInfo.downloadId;
                        break enqueue;
                    }
                    Logger.logErrorC("DownloadHelper", "download id unexpected, cancel and restart download");
                    downloadHelper.cancelDownload(opexInfo.downloadId);
                }
                Logger.logC("DownloadHelper", "start download opex: biz=" + opexInfo.businessCode + " : ver=" + opexInfo.versionCode);
                // The target is <businessCode>_<versionCode>.zip in the download directory, for
                // example abc_7.zip, together with the temporary abc_7.zip.oplusdownload. Both are
                // deleted first so the new request starts from an empty slot.
                String fileName = opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip";
                File file = new File(OpexUtils.getOpexDownloadDir((Context) downloadHelper.context), fileName);
                Logger.logC("DownloadHelper", "download path: " + file.getAbsolutePath());
                if (file.exists()) {
                    Logger.logC("DownloadHelper", "del file: " + file.delete());
                }
                String tmpFileName = opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip.oplusdownload";
                File tmpFile = new File(OpexUtils.getOpexDownloadDir((Context) downloadHelper.context), tmpFileName);
                if (tmpFile.exists()) {
                    Logger.logC("DownloadHelper", "del tmp file: " + tmpFile.delete());
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(opexInfo.autoUrl));
                request.setDestinationUri(Uri.fromFile(file));
                request.setMimeType("application/zip");
                // The extra string opex&<businessCode>&<versionCode>, for example opex&abc&7, ties
                // the download to the row it belongs to.
                request.setExtra("opex&" + opexInfo.businessCode + "&" + opexInfo.versionCode);
                request.setVisibleInUi(2);
                request.setOplusPriority(10);
                // downloadType picks the network policy, as the log lines show. 1 is the silent
                // wifi-only request, 2 allows wifi and mobile including metered networks, and 3
                // follows the user's setting through configureRequest. Any other value is not
                // downloaded here and yields -1.
                int downloadPolicy = opexInfo.downloadType;
                if (downloadPolicy != 1) {
                    if (downloadPolicy != 2) {
                        if (downloadPolicy != 3) {
                            Logger.logC("DownloadHelper", "download with no_silent");
                            downloadId = -1L;
                            break enqueue;
                        }
                        if (!DownloadHelper.configureRequest((Context) downloadHelper.context, request)) {
                            Logger.logC("DownloadHelper", "set download type failed by follow user setting");
                            downloadId = -2L;
                            break enqueue;
                        }
                        Logger.logC("DownloadHelper", "download with FOLLOW_USER_SETTING");
                    } else {
                        request.setNotificationVisibility(2);
                        request.setAllowedNetworkTypes(3);
                        request.setAllowedOverMetered(true);
                        Logger.logC("DownloadHelper", "download with silent_wifi_and_mobile");
                    }
                } else {
                    request.setNotificationVisibility(2);
                    request.setAllowedNetworkTypes(2);
                    request.setAllowedOverMetered(false);
                    Logger.logC("DownloadHelper", "download with silent_wifi");
                }
                // The id, path and time are written to the row only when enqueue did not return
                // -1. The shared tail below then stores them with status 1.
                downloadId = ((DownloadManager) downloadHelper.downloadManager).enqueue(request);
                if (downloadId != -1L) {
                    opexInfo.downloadId = downloadId;
                    opexInfo.downloadPath = file.getAbsolutePath();
                    opexInfo.endTime = System.currentTimeMillis();
                }
            } else {
                Logger.logErrorC("DownloadHelper", "auto url is null");
                downloadId = -1L;
            }
        }
        if (downloadId == -1L) {
            DownloadCallbackTask.handleDownloadFailed(context, opexInfo, 1, "DownloadHelper error, download id is -1");
            return;
        }
        if (downloadId == -2L) {
            return;
        }
        Logger.logDebug("O", "OpexDownloadTask", "start download: " + opexInfo.businessCode + " ,id=" + downloadId);
        // Status 1 is stored whether the download was resumed or newly enqueued. A failed update
        // is only logged, which leaves the in-memory row ahead of the database.
        opexInfo.downloadId = downloadId;
        opexInfo.status = 1;
        try {
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
        } catch (Exception e) {
            Logger.logError("O", "OpexDownloadTask", "error update opex info, error massage is : " + e.getMessage());
        }
    }

    /**
     * Same flow as startDownload, but for a download the user started. It needs any network
     * instead of canDownloadInfo and uses manualUrl. Every new request allows wifi and mobile
     * including metered networks, so -2 cannot occur here. A resumed download passes true to
     * resumeDownload2, where the automatic path passes false.
     */
    public static void startManualDownload(Context context, OpexInfo opexInfo) {
        Logger.logDebug("O", "OpexManualDownloadTask", opexInfo.businessCode + " handle start download.");
        // The log treats network type 0 as no network. The task returns without counting a failure
        // or showing anything.
        if (CommonUtil.getNetworkType(context) == 0) {
            Logger.logWarn("O", "OpexManualDownloadTask", opexInfo.businessCode + " no network, return.");
            return;
        }
        if (!OpexHelper.hasEnoughFreeSpace(opexInfo.downloadSize)) {
            DownloadCallbackTask.handleDownloadFailed(context, opexInfo, 1, "low storage, not allow to download.");
            return;
        }
        DownloadHelper downloadHelper = DownloadHelper.getInstance();
        long downloadId;
        enqueue: {
            if (TextUtils.isEmpty(opexInfo.manualUrl)) {
                Logger.logErrorC("DownloadHelper", "manualUrl url is null");
                downloadId = -1L;
            } else {
                long oldDownloadId = opexInfo.downloadId;
                if (oldDownloadId != 0L) {
                    DownloadInfoData downloadData = ((DownloadManager) downloadHelper.downloadManager).getDownloadData(oldDownloadId);
                    if (downloadData != null && downloadData.mStatus == 4) {
                        Logger.logC("DownloadHelper", "download id existed, resume download");
                        downloadHelper.resumeDownload2(opexInfo.downloadId, true);
                        downloadId = opexInfo.downloadId;
                        break enqueue;
                    }
                    Logger.logErrorC("DownloadHelper", "download id unexpected, cancel and restart download");
                    downloadHelper.cancelDownload(opexInfo.downloadId);
                }
                Logger.logC("DownloadHelper", "start download opex: biz=" + opexInfo.businessCode + " : ver=" + opexInfo.versionCode);
                String fileName = opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip";
                File file = new File(OpexUtils.getOpexDownloadDir((Context) downloadHelper.context), fileName);
                Logger.logC("DownloadHelper", "download path: " + file.getAbsolutePath());
                if (file.exists()) {
                    Logger.logC("DownloadHelper", "del file: " + file.delete());
                }
                String tmpFileName = opexInfo.businessCode + "_" + opexInfo.versionCode + ".zip.oplusdownload";
                File tmpFile = new File(OpexUtils.getOpexDownloadDir((Context) downloadHelper.context), tmpFileName);
                if (tmpFile.exists()) {
                    Logger.logC("DownloadHelper", "del tmp file: " + tmpFile.delete());
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(opexInfo.manualUrl));
                request.setDestinationUri(Uri.fromFile(file));
                request.setMimeType("application/zip");
                request.setExtra("opex&" + opexInfo.businessCode + "&" + opexInfo.versionCode);
                request.setVisibleInUi(2);
                request.setNotificationVisibility(2);
                request.setAllowedNetworkTypes(3);
                request.setAllowedOverMetered(true);
                request.setOplusPriority(10);
                Logger.logC("DownloadHelper", "manual download with silent_wifi_and_mobile");
                downloadId = ((DownloadManager) downloadHelper.downloadManager).enqueue(request);
                if (downloadId != -1L) {
                    opexInfo.downloadId = downloadId;
                    opexInfo.downloadPath = file.getAbsolutePath();
                    opexInfo.endTime = System.currentTimeMillis();
                }
            }
        }
        if (downloadId == -1L) {
            DownloadCallbackTask.handleDownloadFailed(context, opexInfo, 1, "DownloadHelper error, download id is -1");
            return;
        }
        if (downloadId == -2L) {
            return;
        }
        Logger.logDebug("O", "OpexManualDownloadTask", "start download: " + opexInfo.businessCode + " ,id=" + downloadId);
        opexInfo.downloadId = downloadId;
        opexInfo.status = 1;
        try {
            OpexHelper.updateOpexInfoQuietly(context, opexInfo);
        } catch (Exception e) {
            Logger.logError("O", "OpexManualDownloadTask", "error update opex info.");
        }
    }

    /**
     * Copies a verified full image into its version directory and marks it ready to mount (status
     * 22). Unless a manual download or install is flagged, installType decides: 1 installs, and 2
     * installs only when the OTA auto night update setting is non-zero. 0 or any other value
     * leaves the labeled block for the cleanup at the end, which deletes the downloaded file and
     * the row. Every later failure goes to handleInstallFailed with its own type, and that handler
     * may run this method again.
     */
    public static void installOpex(Context context, OpexInfo opexInfo) {
        opexInfo.endTime = System.currentTimeMillis();
        checkInstallType: {
            if (context != null) {
                if (!OpexUtils.hasManuallyDownloaded(context) && !OpexUtils.hasManuallyInstalled(context)) {
                    int installType = opexInfo.installType;
                    if (installType == 0) {
                        Logger.logWarnC("OpexStrategy", opexInfo.businessCode + ": not support so silent install, return");
                        break checkInstallType;
                    }
                    if (installType != 1 && (installType != 2 || CommonUtil.getOtaAutoNightUpdateSetting(context) == 0)) {
                        break checkInstallType;
                    }
                } else {
                    Logger.logC("OpexStrategy", "manual install/download, not check opex installType");
                }
                // Space is checked against imgSize, and the source must be exactly imgSize bytes
                // long. For example, a 1,000-byte file with an imgSize of 1,024 fails with type 9
                // before any directory is touched.
                if (!OpexHelper.hasEnoughFreeSpace(opexInfo.imgSize)) {
                    handleInstallFailed(context, opexInfo, 1, "low storage, not allow to install.");
                    return;
                }
                File sourceFile = new File(opexInfo.downloadPath);
                if (sourceFile.exists() && sourceFile.canRead()) {
                    if (sourceFile.length() != opexInfo.imgSize) {
                        handleInstallFailed(context, opexInfo, 9, "source file size not match: " + sourceFile.getAbsolutePath());
                        return;
                    }
                    OpexConfig config = OpexHelper.readOpexCfg(sourceFile);
                    if (config == null) {
                        handleInstallFailed(context, opexInfo, 8, "cfg build error.");
                        return;
                    }
                    try {
                        OpexConfig.verify(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexInstallTask", e.getMessage());
                        handleInstallFailed(context, opexInfo, 8, "cfg limit verity failed, msg=" + e.getMessage());
                        return;
                    }
                    String bizCode = opexInfo.businessCode;
                    File versionDir = OpexUtils.getVersionDir(opexInfo.versionCode, bizCode);
                    // An existing version directory counts as mounted when the mount results
                    // collected into mountedList through ResultCollector hold this business code
                    // and version. In that case the install fails with type 3, which
                    // handleInstallFailed keeps. Otherwise the leftover directory is emptied
                    // before it is created again.
                    if (versionDir.exists()) {
                        ArrayList mountedList = new ArrayList<>();
                        OpexHelper.getOpexResultList().forEach(new ResultCollector(mountedList, 2));
                        if (OpexUtils.hasTaskEntry(mountedList, opexInfo.businessCode, opexInfo.versionCode)) {
                            handleInstallFailed(context, opexInfo, 3, "mount ver dir is exists: " + versionDir.getAbsolutePath());
                            return;
                        }
                        Logger.logDebug("O", "OpexInstallTask",
                                "opex exists, not mount, clear exists dir: " + CommonUtil.deleteDirContents(versionDir.getAbsolutePath(), true));
                    }
                    // File.mkdirs returns false when the directory already exists, so this step
                    // relies on the directory having been removed above or by handleInstallFailed.
                    if (!versionDir.mkdirs()) {
                        handleInstallFailed(context, opexInfo, 4, "make ver dir error: " + versionDir.getAbsolutePath());
                        return;
                    }
                    Logger.logDebug("O", "OpexInstallTask", "add opex dir permission for cache group rw");
                    OpexUtils.setDirPermissions("/data/oplus/os/opex/");
                    // The copy goes to <name>.wait first. It is renamed to its plain name only
                    // after the copied zip's hash matches and the package is recorded, so an
                    // interrupted install leaves a .wait file rather than a file under the final
                    // name.
                    String waitFileName = sourceFile.getName() + ".wait";
                    File waitFile = new File(versionDir, waitFileName);
                    boolean copied;
                    try {
                        copied = OpexUtils.copyFile(sourceFile, waitFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexInstallTask", e.getMessage());
                        handleInstallFailed(context, opexInfo, 5,
                                "cp error.from=" + sourceFile.getAbsolutePath() + " , to=" + waitFile.getAbsolutePath()
                                + ", err=" + e.getMessage());
                        return;
                    }
                    if (!copied) {
                        handleInstallFailed(context, opexInfo, 5,
                                "cp error.from=" + sourceFile.getAbsolutePath() + " , to=" + versionDir.getAbsolutePath());
                        return;
                    }
                    Logger.logDebug("O", "OpexInstallTask", "handleStatusWaitInstall: copy done.");
                    // The hash is read back from the copy, not from the source. An unreadable copy
                    // fails with type 5, and a mismatching one with type 6.
                    OpexInfo localInfo = OpexHelper.buildOpexInfoFromZip(waitFile);
                    if (localInfo == null) {
                        handleInstallFailed(context, opexInfo, 5, "local check error(local info is null).");
                        return;
                    }
                    if (!opexInfo.imgHash.equals(localInfo.imgHash)) {
                        handleInstallFailed(context, opexInfo, 6,
                                "local check error(local hash is not match. local=" + localInfo.imgHash + ", remote=" + opexInfo.imgHash);
                        return;
                    }
                    Logger.logDebug("O", "OpexInstallTask", "handleStatusWaitInstall: check hash done.");
                    Logger.logDebug("O", "OpexInstallTask", "handle install success: " + opexInfo.businessCode + ", ver=" + opexInfo.versionCode);
                    // Status 22 is set before recordNewPackage, so the object passed there already
                    // carries it. If recording throws, the install fails with type 9.
                    opexInfo.status = 22;
                    opexInfo.endTime = System.currentTimeMillis();
                    try {
                        OpexHelper.recordNewPackage(opexInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexInstallTask", e.getMessage());
                        handleInstallFailed(context, opexInfo, 9, "set record failed." + opexInfo.businessCode + " msg=" + e.getMessage());
                        return;
                    }
                    // The rename rebuilds the same .wait and target paths from downloadPath. If
                    // the .wait file is already gone, the rename is skipped without an error.
                    try {
                        String renameBizCode = opexInfo.businessCode;
                        File mountDir = OpexUtils.getVersionDir(opexInfo.versionCode, renameBizCode);
                        File downloadFile = new File(opexInfo.downloadPath);
                        File copiedFile = new File(mountDir, downloadFile.getName() + ".wait");
                        File targetFile = new File(mountDir, downloadFile.getName());
                        if (copiedFile.exists()) {
                            boolean renameTo = copiedFile.renameTo(targetFile);
                            Logger.logDebug("O", "OpexInstallTask", "rename: " + renameTo);
                            if (!renameTo) {
                                handleInstallFailed(context, opexInfo, 9, "rename failed." + opexInfo.businessCode + " msg= rename failed.");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("O", "OpexInstallTask", e.getMessage());
                        handleInstallFailed(context, opexInfo, 9, "rename failed." + opexInfo.businessCode + " msg=" + e.getMessage());
                        return;
                    }
                    // The install counter is cleared before the row is stored, so a failed store
                    // (type 6) is counted from the start again.
                    new DownloadDbHelper(context, 4).resetFailed(opexInfo.businessCode);
                    try {
                        OpexHelper.updateOpexInfoQuietly(context, opexInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleInstallFailed(context, opexInfo, 6, "db update failed." + opexInfo.businessCode + " msg=" + e.getMessage());
                        return;
                    }
                    File fullFile = new File(opexInfo.downloadPath);
                    if (fullFile.exists()) {
                        Logger.logDebug("O", "OpexInstallTask", "delete full file:" + fullFile.delete());
                    }
                    OpexHelper.feedbackSuccess(context, opexInfo, "install");
                    // quickPush still holds what isInstallAllowed last set, because
                    // shouldRunInstall calls it only when its own check result was non-zero.
                    if (quickPush) {
                        // Clear the quick push restrictions of the installed version.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                        String installedBizCode = opexInfo.businessCode;
                        int installedVersion = opexInfo.versionCode;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        ArrayList<String> keys = new ArrayList<>();
                        // The keys are built from <businessCode>&<versionCode>&. For business abc
                        // at version 7 they are abc&7&, abc&7&powerRestrict,
                        // abc&7&screenOnRestrict and abc&7&downloadFirstdayRestrict.
                        String keyPrefix = installedBizCode + "&" + installedVersion + "&";
                        keys.add(keyPrefix);
                        keys.add(keyPrefix + "powerRestrict");
                        keys.add(keyPrefix + "screenOnRestrict");
                        keys.add(keyPrefix + "downloadFirstdayRestrict");
                        for (String key : keys) {
                            editor.remove(key);
                            editor.commit();
                        }
                        // Rows from status 0 to 21 are the ones not yet installed. If none of them
                        // still has a quick config, the flag stored under the OTA version key is
                        // removed and quickPush is switched off for later installs.
                        List<OpexInfo> uninstalledList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                                "status >=? and status <=?", new String[]{"0", "21"});
                        if (uninstalledList.isEmpty()) {
                            Logger.logDebug("O", "OpexInstallTask", "uninstalled list is empty");
                        }
                        Logger.logDebug("O", "OpexInstallTask", "uninstalled list num: " + uninstalledList.size());
                        boolean hasQuickConfig = false;
                        if (!uninstalledList.isEmpty()) {
                            for (OpexInfo uninstalled : uninstalledList) {
                                if (OpexQuickConfig.load(context, uninstalled.businessCode, uninstalled.versionCode) != null) {
                                    hasQuickConfig = true;
                                }
                            }
                        }
                        if (!hasQuickConfig) {
                            String flagKey = CommonUtil.getOtaVersionWithoutTest();
                            SharedPreferences.Editor flagEditor = sharedPreferences.edit();
                            flagEditor.remove(flagKey);
                            flagEditor.commit();
                            quickPush = false;
                        }
                    }
                    return;
                }
                handleInstallFailed(context, opexInfo, 2, "can not access: " + sourceFile.getAbsolutePath());
                return;
            }
        }
        // Reached when the install type does not allow an install now. The downloaded file and the
        // row are dropped with no failure count and no feedback.
        Logger.logWarnC("OpexInstallTask", opexInfo.businessCode + ": ota auto install type is not allow install,delete data and return");
        File file = new File(opexInfo.downloadPath);
        if (file.exists()) {
            Logger.logDebug("O", "OpexInstallTask", "delete full file:" + file.delete());
        }
        OpexHelper.deleteOpexInfoQuietly(context, opexInfo.businessCode);
    }

    /**
     * Rolls a package back in the database by restoring the row's lastStatus, which the type-8
     * branch saved before setting status 50. The stored row must exist and have the same version
     * as the one being disused. A missing row, a version mismatch or a failed update calls
     * handleDisuseFailed with type 1, 2 or 3 respectively. On success, handleDisuseSuccess deletes
     * the row.
     */
    public static void rollbackDb(Context context, OpexInfo opexInfo) {
        opexInfo.endTime = System.currentTimeMillis();
        OpexInfo dbInfo = OpexHelper.queryOpexInfoByBiz(context, opexInfo.businessCode);
        if (dbInfo == null) {
            handleDisuseFailed(context, opexInfo, 1, opexInfo.businessCode + ", db info is null, something wrong.");
            return;
        }
        if (dbInfo.versionCode != opexInfo.versionCode) {
            handleDisuseFailed(context, opexInfo, 2, opexInfo.businessCode + ", db ver not same down ver. dbVer="
                    + dbInfo.versionCode + " ,downVer=" + opexInfo.versionCode);
            return;
        }
        dbInfo.status = dbInfo.lastStatus;
        try {
            OpexHelper.updateOpexInfoChecked(context, dbInfo);
        } catch (Exception e) {
            Logger.logError("O", "OpexDisuseTask", ",handle db down err. msg=" + e.getMessage());
            handleDisuseFailed(context, opexInfo, 3, opexInfo.businessCode + ", handle db down err. msg=" + e.getMessage());
            return;
        }
        handleDisuseSuccess(context, opexInfo);
    }

    /**
     * Marks the version's local config with rollback=1 and saves it. A config that cannot be built
     * or saved is a type-4 disuse failure. Success here does not finish the disuse: the row keeps
     * its status until the type-12 mount callback sees whether the package mounted again, and then
     * calls handleDisuseSuccess or handleDisuseFailed.
     */
    public static void rollbackCfg(Context context, OpexInfo opexInfo) {
        opexInfo.endTime = System.currentTimeMillis();
        EventCache cfgBuilder = new EventCache();
        String bizCode = opexInfo.businessCode;
        int versionCode = opexInfo.versionCode;
        cfgBuilder.data = bizCode;
        cfgBuilder.version = versionCode;
        OpexLocalCfg localCfg = cfgBuilder.buildLocalCfg();
        if (localCfg == null) {
            handleDisuseFailed(context, opexInfo, 4, "can't build opex local cfg.");
            return;
        }
        localCfg.writeAttr("rollback", "1");
        try {
            localCfg.save();
        } catch (Exception e) {
            Logger.logC("OpexDisuseTask", "cfg save failed." + e.getMessage());
            handleDisuseFailed(context, opexInfo, 4, e.getMessage());
        }
    }

    /**
     * Quick-push check that shouldRunInstall calls only after its own check failed. It returns
     * false for an empty list, and also when quick push is disabled, which it stores in quickPush.
     * It skips hotfix rows and returns true for the first cold row whose quick config is in range
     * and not blocked. A config is in range when powerRestrict is 1 to 100 and screenOnRestrict is
     * 1 or 2. A powerRestrict of 0 or 150, for example, only logs an error and moves on, as do
     * blocked or missing configs.
     */
    public boolean isInstallAllowed() {
        List list = this.workList;
        if (list == null || list.isEmpty()) {
            Logger.logDebug("O", "OpexInstallTask", "nothing need to install, return");
            return false;
        }
        Context context = this.context;
        quickPush = OpexQuickConfig.isEnabled(context);
        if (!quickPush) {
            Logger.logDebug("O", "OpexInstallTask", "strategy not allow install, return.");
            return false;
        }

        for (OpexInfo opextemp : (List<OpexInfo>) this.workList) {
            if (opextemp.hotfixType == 1) {
                Logger.logC("OpexInstallTask", opextemp.businessCode + " is hotfix type, skip");
                continue;
            }
            OpexQuickConfig config = OpexQuickConfig.load(context, opextemp.businessCode, opextemp.versionCode);
            if (config != null) {
                if (config.powerRestrict > 0 && config.powerRestrict <= 100
                        && (config.screenOnRestrict == 1 || config.screenOnRestrict == 2)) {
                    if (!config.isPowerBlocked() && !config.isScreenOnBlocked()) {
                        Logger.logDebug("O", "OpexInstallTask", "quick push allow install");
                        return true;
                    }
                    continue;
                }
                Logger.logC("SauQuickPush", "InstallRestrict error ,don't allow install");
            }
        }
        Logger.logDebug("O", "OpexInstallTask", "strategy not allow install, return.");
        return false;
    }

    /**
     * Loads the rows a task type works on, selected by status range from the OpexInfo table; type
     * 12 returns MountResult entries instead. Empty results are mostly just logged. Types 1, 6 and
     * 7 also show a dialog, and type 2 cancels the notification. execute then skips the run.
     */
    public List getWorkList() {
        switch (this.taskType) {
            case 0: {
                List<OpexInfo> opexInfoListDowndload = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "status >=? and status <=?", new String[]{"0", "4"});
                Logger.logDebug("O", "OpexDownloadTask",
                        "download list num: " + opexInfoListDowndload.size());
                if (opexInfoListDowndload.isEmpty()) {
                    Logger.logDebug("O", "OpexDownloadTask",
                            "wait to download list is empty, return");
                }
                return opexInfoListDowndload;
            }
            // Rows being disused (disuseType 1 or 2) are left out of a manual download.
            case 1: {
                Context context = this.context;
                List<OpexInfo> opexInfoListForceDowndload = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "status >=? and status <=?", new String[]{"0", "4"});
                Iterator<OpexInfo> iterator = opexInfoListForceDowndload.iterator();
                ArrayList<OpexInfo> arrayList1 = new ArrayList<>();
                while (iterator.hasNext()) {
                    OpexInfo opexInfo = iterator.next();
                    if (opexInfo.disuseType == 1 || opexInfo.disuseType == 2) {
                        Logger.logDebug("O", "OpexManualDownloadTask", "opex bussinessCode:"
                                + opexInfo.businessCode + ", versionCode:" + opexInfo.versionCode
                                + ", has been remove/rollback");
                        arrayList1.add(opexInfo);
                    }
                }
                opexInfoListForceDowndload.removeAll(arrayList1);

                Logger.logDebug("O", "OpexManualDownloadTask",
                        "download list num: " + opexInfoListForceDowndload.size());

                if (opexInfoListForceDowndload.isEmpty()) {
                    Logger.logDebug("O", "OpexManualDownloadTask", "wait to download list is empty, some opex have down/rollback");
                    OpexDialogHelper.getInstance().showDialog(123479, context);
                }

                // Cold packages first, hot fix packages last.
                List<OpexInfo> handleList = new ArrayList<>();
                Iterator<OpexInfo> iterator2 = opexInfoListForceDowndload.iterator();
                while (iterator2.hasNext()) {
                    OpexInfo opexInfo2 = iterator2.next();
                    if (opexInfo2.hotfixType == 1) {
                        handleList.add(opexInfo2);
                    } else {
                        // Inserting at index 0 also reverses the order of the cold rows. For
                        // example, cold A, hot H, cold B come out as B, A, H.
                        handleList.add(0, opexInfo2);
                    }
                }
                return handleList;
            }
            case 2: {
                Context context = this.context;
                List<OpexInfo> opexInfoListToPauseDowndload = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "status >=? and status <=?", new String[]{"0", "4"});
                Logger.logDebug("O", "OpexManualPauseDownloadTask", "download list num: " + opexInfoListToPauseDowndload.size());
                if (opexInfoListToPauseDowndload.isEmpty()) {
                    Logger.logDebug("O", "OpexManualPauseDownloadTask", "opex list is empty, return");
                    OpexNotificationHelper.getInstance(context).cancelNotification(true);
                }
                return opexInfoListToPauseDowndload;
            }
            // Status 5 rows wait for their first patch, and status 11 rows are those
            // handlePatchFailed left for another attempt.
            case 3: {
                List<OpexInfo> opexInfoListWaitHandle = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "status=? or status=?", new String[]{"5", "11"});
                Logger.logDebug("O", "OpexPatchTask", "patch list num: " + opexInfoListWaitHandle.size());
                if (opexInfoListWaitHandle.isEmpty()) {
                    Logger.logDebug("O", "OpexPatchTask", "wait to patch list is empty, return");
                }
                return opexInfoListWaitHandle;
            }
            // Statuses 50 to 52 are the disuse states. The type-4 branch of prepareState decides
            // per status and disuseType.
            case 4: {
                List<OpexInfo> removeOpexInfoList = OpexHelper.queryOpexInfosBySelection(this.context, OpexInfo.PROJECTION,
                        "status>=? and status<=?", new String[]{"50", "52"});
                Logger.logDebug("O", "OpexDisuseTask",
                        "remove or rollback list: " + removeOpexInfoList.size());
                if (removeOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexDisuseTask", "remove or rollback list is empty, return");
                }
                return removeOpexInfoList;
            }
            // Status 20 is set by the type-10 branch, and 21 is what handleInstallFailed leaves
            // behind.
            case 5: {
                List<OpexInfo> installOpexInfoList = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "status=? or status=? ", new String[]{"20", "21"});
                Logger.logDebug("O", "OpexInstallTask", "install list size: " + installOpexInfoList.size());
                if (installOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexInstallTask", "install list is empty, return");
                }
                return installOpexInfoList;
            }
            // The notification is cancelled before the query, even if the list then turns out
            // empty. The range 5 to 22 spans every row from waiting to patch up to waiting to
            // mount.
            case 6: {
                Context context = this.context;
                OpexNotificationHelper.getInstance(context).cancelNotification(true);

                List<OpexInfo> forceInstalledOpexInfoList = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "status>=? and status<=? ", new String[]{"5", "22"});
                // Skip packages that have been removed or rolled back.
                Iterator<OpexInfo> iterator3 = forceInstalledOpexInfoList.iterator();
                List<OpexInfo> removeInfoList = new ArrayList<>();
                while (iterator3.hasNext()) {
                    OpexInfo removeInfo = iterator3.next();
                    if (removeInfo.disuseType == 1 || removeInfo.disuseType == 2) {
                        Logger.logDebug("O", "OpexManualInstallTask", "opex bussinessCode:"
                                + removeInfo.businessCode + ", versionCode:" + removeInfo.versionCode
                                + ", has been remove/rollback");
                        removeInfoList.add(removeInfo);
                    }
                }
                forceInstalledOpexInfoList.removeAll(removeInfoList);

                Logger.logDebug("O", "OpexManualInstallTask",
                        "install list size: " + forceInstalledOpexInfoList.size());
                if (forceInstalledOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexManualInstallTask",
                            "install list is empty, return");
                    OpexDialogHelper.getInstance().showDialog(123479, context);
                }
                return forceInstalledOpexInfoList;
            }
            // Same filtering as type 6, but the notification is not cancelled.
            case 7: {
                Context context = this.context;
                List<OpexInfo> tonightForceInstalledOpexInfoList = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "status>=? and status<=? ", new String[]{"5", "22"});
                // Skip packages that have been removed or rolled back.
                Iterator<OpexInfo> tonightIterator3 = tonightForceInstalledOpexInfoList.iterator();
                List<OpexInfo> tonightRemoveInfoList = new ArrayList<>();
                while (tonightIterator3.hasNext()) {
                    OpexInfo removeInfo = tonightIterator3.next();
                    if (removeInfo.disuseType == 1 || removeInfo.disuseType == 2) {
                        Logger.logDebug("O", "OpexManualInstallTonightTask", "opex bussinessCode:"
                                + removeInfo.businessCode + ", versionCode:" + removeInfo.versionCode
                                + ", has been remove/rollback");
                        tonightRemoveInfoList.add(removeInfo);
                    }
                }
                tonightForceInstalledOpexInfoList.removeAll(tonightRemoveInfoList);

                Logger.logDebug("O", "OpexManualInstallTonightTask",
                        "install list size: " + tonightForceInstalledOpexInfoList.size());
                if (tonightForceInstalledOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexManualInstallTonightTask", "install list is empty, return");
                    OpexDialogHelper.getInstance().showDialog(123479, context);
                }
                return tonightForceInstalledOpexInfoList;
            }
            // Collects the rows of one business code whose version is in the expectVersions list
            // from the extras. A missing businessCode, or a missing or empty list, returns an
            // empty list, so execute does nothing. Matching rows are added to this.workList
            // itself, the list the constructor created.
            case 8: {
                List clearPushInfoList = new ArrayList();
                Bundle extras = this.extras;
                if (extras == null) {
                    Logger.logC("OpexPushClearTask", "bundle is null, return empty list.");
                } else {
                    String clearBizCode = extras.getString("businessCode");
                    List<Integer> clearMutexVersionCodeList = extras.getIntegerArrayList("expectVersions");

                    if (!TextUtils.isEmpty(clearBizCode) && clearMutexVersionCodeList != null
                            && !clearMutexVersionCodeList.isEmpty()) {
                        List<OpexInfo> mutexOpexList = OpexHelper.queryOpexInfosBySelection(this.context,
                                OpexInfo.PROJECTION, "status >=? and status <=?", new String[]{"0", "22"});
                        for (OpexInfo mutexOpex : mutexOpexList) {
                            if (mutexOpex == null) {
                                Logger.logError("O", "OpexPushClearTask", "Null opexInfo in list");
                                continue;
                            }
                            int status = mutexOpex.status;
                            if (50 <= status && status <= 51) {
                                Logger.logError("O", "OpexPushClearTask", mutexOpex.businessCode
                                        + " status is disuse status, not need update, return.");
                                continue;
                            }
                            boolean isSameBizCode = clearBizCode.equals(mutexOpex.businessCode);
                            boolean isMutexVersionCode = clearMutexVersionCodeList.contains(mutexOpex.versionCode);

                            if (isSameBizCode && isMutexVersionCode) {
                                this.workList.add(mutexOpex);
                            }
                        }
                        clearPushInfoList = this.workList;
                    } else {
                        Logger.logC("OpexPushClearTask", "args is null, return empty list.");
                    }
                }
                return clearPushInfoList;
            }
            // Combines cold rows from status 20 to 31 (hotfix_type 0) with config rollbacks in
            // status 50 or 51. When both queries are empty, an empty list is returned. The source
            // lists are cleared after copying, which leaves the combined list unchanged.
            case 9: {
                List<OpexInfo> nightAlarmOpexList = new ArrayList<>();
                Context context = this.context;
                List<OpexInfo> fullInstalledBizList = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "status>=? and status<=? and hotfix_type=?", new String[]{"20", "31", "0"});
                Logger.logDebug("O", "OpexSetNightAlarmTask",
                        "wait install or mount list size: " + fullInstalledBizList.size());
                List<OpexInfo> waitToRollbackBizList = OpexHelper.queryOpexInfosBySelection(context,
                        OpexInfo.PROJECTION, "(status=? or status=? ) and disuse_type=?", new String[]{"50", "51", "2"});
                Logger.logDebug("O", "OpexSetNightAlarmTask", "wait rollback list size: " + waitToRollbackBizList.size());
                if (fullInstalledBizList.isEmpty() && waitToRollbackBizList.isEmpty()) {
                    Logger.logDebug("O", "OpexSetNightAlarmTask", "check failed, return");
                } else {
                    nightAlarmOpexList.addAll(fullInstalledBizList);
                    nightAlarmOpexList.addAll(waitToRollbackBizList);
                    fullInstalledBizList.clear();
                    waitToRollbackBizList.clear();
                }
                return nightAlarmOpexList;
            }
            // Status 12 is what handlePatchSuccess writes.
            case 10: {
                List<OpexInfo> opexInfoListWaitInstall = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "status=?", new String[]{"12"});
                Logger.logDebug("O", "OpexWaitInstallTask", "wait to install list size: " + opexInfoListWaitInstall.size());
                if (opexInfoListWaitInstall.isEmpty()) {
                    Logger.logDebug("O", "OpexWaitInstallTask", "wait to install list is empty, return");
                }
                return opexInfoListWaitInstall;
            }
            // Hot rows that are waiting to mount (22) or whose mount failed (31).
            case 11: {
                List<OpexInfo> waitMountHotOpexInfoList = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "(status=? or status =? ) and hotfix_type =?", new String[]{"22", "31", "1"});
                Logger.logDebug("O", "OpexHotMountTask", "wait to hot mount size: " + waitMountHotOpexInfoList.size());
                if (waitMountHotOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexHotMountTask", "wait to hot mount list is empty, return");
                }
                return waitMountHotOpexInfoList;
            }
            // Builds the list of mount outcomes. While the done flag is set, the mount service's
            // result list is used. If that yields nothing, each package in the OpexNewPackage
            // record file becomes a result, which succeeds only if the live mount list holds its
            // business code and version. Finally every row in 22, 31, 50 or 51 without a result
            // gets a type-5 failure; for example, row abc version 7 in status 22 with an empty
            // result file and no record becomes a failure.
            case 12: {
                List<MountResult> handleResultMountList = new ArrayList<>();
                // Without the done flag the result list is not read at all, and the fallback below
                // is used.
                if (OpexUtils.isOpexDone()) {
                    Logger.logDebug("O", "OpexMountCallbackTask", "mount is done");
                    handleResultMountList = OpexHelper.getOpexResultList();
                } else {
                    Logger.logDebug("O", "OpexMountCallbackTask", "mount is not done");
                }
                if (handleResultMountList.isEmpty()) {
                    Logger.logWarn("O", "OpexMountCallbackTask", "opex result file parse empty!");
                    handleResultMountList = new ArrayList<>();

                    // Without a result file, check the recorded new packages against the real mount list.
                    ArrayList<OpexInfo> lastMountBizCodeList = OpexHelper.getMountOpexInfoList();
                    ArrayList<OpexInfo> lastRecordOpexList = new ArrayList<>();
                    File recordFile = new File("/data/oplus/os/opex/OpexNewPackage");
                    if (!recordFile.exists()) {
                        Logger.logWarnC("OpexMountRecord", "getLastRecordOpexList: record file is not exists.");
                    } else {
                        try (FileReader fileReader = new FileReader(recordFile);
                             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                            // Each line of the record file becomes an OpexInfo through
                            // ResultCollector with 0. A read error is logged and keeps whatever
                            // lines were collected before it.
                            bufferedReader.lines().forEach(new ResultCollector(lastRecordOpexList, 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logErrorC("OpexMountRecord", e.getMessage());
                        }
                    }

                    for (OpexInfo lastRecordOpex : lastRecordOpexList) {
                        MountResult mountResult = new MountResult();
                        mountResult.bizCode = lastRecordOpex.businessCode;
                        mountResult.verCode = lastRecordOpex.versionCode;
                        // Success here depends only on whether the live mount list holds the same
                        // business code and version.
                        mountResult.isSuccess = OpexUtils.hasTaskEntry(lastMountBizCodeList,
                                mountResult.bizCode, mountResult.verCode);
                        if (!mountResult.isSuccess) {
                            mountResult.failedType = 5;
                            mountResult.failedMsg = "mount result file is empty, and real mount list is not contains.";
                        }
                        handleResultMountList.add(mountResult);
                    }
                }

                List<OpexInfo> mountStatusOpexList = OpexHelper.queryOpexInfosByStatus(
                        this.context, new int[]{22, 31, 50, 51});
                Logger.logC("OpexMountCallbackTask", "obtainWorkList: db list size:" + mountStatusOpexList.size());
                for (OpexInfo curMountOpex : mountStatusOpexList) {
                    String bizCode = curMountOpex.businessCode;
                    int versionCode = curMountOpex.versionCode;

                    boolean isMountResultExists = false;
                    // A match needs both business code and version. A row with an empty business
                    // code gets a failure entry, which the type-12 branch of prepareState then
                    // skips.
                    if (!handleResultMountList.isEmpty() && !TextUtils.isEmpty(bizCode)) {
                        for (MountResult mountResultItem : handleResultMountList) {
                            if (mountResultItem.bizCode.equals(bizCode)
                                    && mountResultItem.verCode == versionCode) {
                                isMountResultExists = true;
                                break;
                            }
                        }
                    }

                    if (!isMountResultExists) {
                        MountResult mountResult = new MountResult();
                        mountResult.bizCode = curMountOpex.businessCode;
                        mountResult.verCode = curMountOpex.versionCode;
                        mountResult.isSuccess = false;
                        mountResult.failedType = 5;
                        mountResult.failedMsg = "mount result is not contain opex which in db";
                        handleResultMountList.add(mountResult);
                    }
                }

                if (handleResultMountList.isEmpty()) {
                    Logger.logDebug("O", "OpexMountCallbackTask", "no mount result, return");
                }
                return handleResultMountList;
            }
            // Ready or failed mounts (22, 31) first, then disuse rows (50, 51). The type-13 branch
            // of runTask runs its own queries rather than using this list.
            case 13: {
                Context context = this.context;
                List<OpexInfo> mountWorkList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                        "status=? or status =? ", new String[]{"22", "31"});
                mountWorkList.addAll(OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                        "status =? or status =? ", new String[]{"50", "51"}));
                Logger.logDebug("O", "OpexMountTask", "work list size: " + mountWorkList.size());
                if (mountWorkList.isEmpty()) {
                    Logger.logDebug("O", "OpexMountTask", "work list is empty, return");
                }
                return mountWorkList;
            }
            // Rows below status 5, still in the download stage, are loaded for cleanup after a
            // system upgrade.
            default: {
                List<OpexInfo> handleSystemUpgradeOpexInfoList = OpexHelper.queryOpexInfosBySelection(this.context,
                        OpexInfo.PROJECTION, "status<?", new String[]{"5"});
                Logger.logDebug("O", "OpexSystemUpgradeHandleTask", "handle list: " + handleSystemUpgradeOpexInfoList.size());
                if (handleSystemUpgradeOpexInfoList.isEmpty()) {
                    Logger.logDebug("O", "OpexSystemUpgradeHandleTask", "handle list is empty, return");
                }
                return handleSystemUpgradeOpexInfoList;
            }
        }
    }

    /**
     * Gate for a download the user started; each refusal shows a dialog with its own id. The
     * checks run in order: unlocked verity, no network, low power, then free space for what is
     * still to fetch. That amount is the sum of zipSize minus downloadSize over all rows; for
     * example 100 and 40 bytes give 60. Passing sets the manually-downloaded flag, which later
     * lets handlePatch skip the screen check and installOpex skip the install-type check.
     */
    private boolean shouldRunManualDownload() {
        Context context = this.context;
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexManualDownloadTask", "disable-verity, return");
            OpexDialogHelper.getInstance().showDialog(123479, context);
        } else if (CommonUtil.getNetworkType(context) == 0) {
            OpexDialogHelper.getInstance().showDialog(123477, context);
            Logger.logError("O", "OpexManualDownloadTask", "no network, return");
        } else if (SauStrategy.isLowPower(context)) {
            OpexDialogHelper.getInstance().showDialog(123478, context);
            Logger.logError("O", "OpexManualDownloadTask", "low power, return");
        } else {
            long leftSize = 0;
            for (OpexInfo curOpex : (List<OpexInfo>) this.workList) {
                leftSize += curOpex.zipSize - curOpex.downloadSize;
            }
            if (!OpexHelper.hasEnoughFreeSpace(leftSize)) {
                Logger.logError("O", "OpexManualDownloadTask", "no space, return");
                OpexDialogHelper.getInstance().showDialog(123476, context);
            } else {
                Logger.logDebug("O", "OpexManualDownloadTask", "set manually download true");
                OpexUtils.setManuallyDownloaded(context, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Gate for automatic downloads. Zip debug allows the run without further checks. Otherwise a
     * network, the CTA update switch and enough power are needed, and the screen must be off
     * unless the device is in sell mode. Any refusal, including unlocked verity, still lets quick
     * push allow the run: workList is cut down in place to the rows whose quick config accepts
     * their downloadSize, and the task runs for those rows only.
     */
    private boolean shouldRunDownload() {
        Context context = this.context;
        boolean isQuickPushAllowDownload = false;
        boolean isAllowDownload = false;
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexStrategy", "disable-verity, return");
        } else if (SauStrategy.isZipDebugEnabled()) {
            isAllowDownload = true;
        } else if (CommonUtil.getNetworkType(context) == 0) {
            Logger.logError("O", "OpexStrategy", "no network, return");
        } else if (!SauStrategy.isCtaUpdateServiceEnabled(context)) {
            Logger.logError("O", "OpexStrategy", "CTA switch is off, return");
        } else if (SauStrategy.isLowPower(context)) {
            Logger.logError("O", "OpexStrategy", "low power, return");
        } else if (CommonUtil.isSellMode() || !SauStrategy.isScreenOn(context)) {
            isAllowDownload = true;
        } else {
            Logger.logError("O", "OpexStrategy", "screen on, return");
        }
        if (!isAllowDownload) {
            if (OpexQuickConfig.isEnabled(context)) {
                List<OpexInfo> filterList = new ArrayList<>();
                for (OpexInfo info : (List<OpexInfo>) this.workList) {
                    // A row with no quick config is dropped from the filtered list.
                    OpexQuickConfig quickConfig = OpexQuickConfig.load(
                            context, info.businessCode, info.versionCode);
                    boolean ret = quickConfig != null && quickConfig.canDownload(info.downloadSize);
                    if (ret) {
                        filterList.add(info);
                    }
                }
                if (!filterList.isEmpty()) {
                    this.workList.clear();
                    this.workList.addAll(filterList);
                    Logger.logError("O", "OpexDownloadTask", "quick push allow download");
                    isQuickPushAllowDownload = true;
                } else {
                    Logger.logError("O", "OpexDownloadTask", "quick download strategy not allow to download, return");
                }
            } else {
                Logger.logError("O", "OpexDownloadTask", "strategy not allow download, return");
            }
            if (!isQuickPushAllowDownload) {
                return false;
            }
        }

        // In a forbid-silent configuration, a single row with downloadType 1 or 2 (the silent
        // policies of startDownload) stops the whole task, not just that row.
        if (SauConfigKeys.forbidSilent) {
            for (OpexInfo curOpex : (List<OpexInfo>) this.workList) {
                if (curOpex.downloadType == 1 || curOpex.downloadType == 2) {
                    Logger.logDebug("O", "OpexDownloadTask",
                            "high risk region, forbid silent download " + curOpex.businessCode);
                    return false;
                }
            }
        }
        // A passing automatic run clears the manual flag, so the patch and install stages apply
        // their usual screen and install-type checks.
        Logger.logDebug("O", "OpexDownloadTask", "set manually download false");
        OpexUtils.setManuallyDownloaded(context, false);
        return true;
    }

    /**
     * Gate for an install the user started. Unlocked verity, low power, too little free space for
     * the summed downloadSize of all rows, or an ongoing phone call each refuse with a dialog.
     * Passing sets the manually-installed flag, which the type-13 branch of runTask reads to
     * choose a normal reboot over a silent one.
     */
    private boolean shouldRunManualInstall() {
        long mew = 0;

        Context context = this.context;
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexManualInstallTask", "disable-verity, return");
            OpexDialogHelper.getInstance().showDialog(123479, context);
        } else if (SauStrategy.isLowPower(context)) {
            OpexDialogHelper.getInstance().showDialog(123478, context);
            Logger.logError("O", "OpexManualInstallTask", "low power, return");
        } else {
            for (OpexInfo curOpex : (List<OpexInfo>) this.workList) {
                mew += curOpex.downloadSize;
            }
            if (!OpexHelper.hasEnoughFreeSpace(mew)) {
                Logger.logError("O", "OpexManualInstallTask", "no space, return");
                OpexDialogHelper.getInstance().showDialog(123480, context);
            } else if (SauStrategy.isInPhoneCall(context)) {
                Logger.logDebug("O", "OpexManualInstallTask", "phone in call, skip setup");
                OpexDialogHelper.getInstance().showDialog(123479, context);
            } else {
                Logger.logDebug("O", "OpexManualInstallTask", "set manually install true");
                OpexUtils.setManuallyInstalled(context, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Night variant of the manual install gate. Only verity and free space are checked, and the
     * manually-installed flag is not set here; the type-7 branch of prepareState clears it
     * instead.
     */
    private boolean shouldRunManualInstallTonight() {
        long mew = 0;
        Context context = this.context;

        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexManualInstallTonightTask", "disable-verity, return");
            OpexDialogHelper.getInstance().showDialog(123479, context);
        } else {
            for (OpexInfo curOpex : (List<OpexInfo>) this.workList) {
                mew += curOpex.downloadSize;
            }
            if (!OpexHelper.hasEnoughFreeSpace(mew)) {
                Logger.logError("O", "OpexManualInstallTonightTask", "no space, return");
                OpexDialogHelper.getInstance().showDialog(123480, context);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Hot mount runs only when three things hold: no hot update is active, no hot row with
     * install_type 1 or more is still below status 22, and the auto-install check returns 0. An
     * active hot update instead sends event 74, the same event the type-11 branch of runTask sends
     * after enabling it.
     */
    private boolean shouldRunHotMount() {
        Context context = this.context;
        if (OpexUtils.isHotUpdateEnabled()) {
            Logger.logDebug("O", "OpexHotMountTask", "hot mount is running, return");
            Logger.logDebug("O", "OpexHotMountTask", "send hot mount callback to handle this status");
            OpexWorkService.sendEvent(74, context, null);
            return false;
        } else {
            List<OpexInfo> leftHotFixList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                    "status<? and install_type >=?  and hotfix_type =?", new String[]{"22", "1", "1"});
            Logger.logC("OpexStrategy", "isAllowOpexDoHotMount: should wait to hot mount list: " + leftHotFixList.size());
            if (!leftHotFixList.isEmpty()) {
                Logger.logDebug("O", "OpexStrategy", "exists some hotfix opex not been install, return");
                Logger.logErrorC("OpexHotMountTask", "has left hot opex not install. wait next time");
                return false;
            } else if (OpexHelper.getAutoInstallCheckResult(context) != 0) {
                Logger.logErrorC("OpexHotMountTask", "mount strategy not allow do mount. wait next time");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A non-zero check result is passed to scheduleDelayReboot as the reason, so a refused mount
     * schedules the delayed task carrying that reason.
     */
    private boolean shouldRunMount() {
        Context context = this.context;
        int checkResult = OpexHelper.getAutoInstallCheckResult(context);
        if (checkResult != 0) {
            Logger.logError("O", "OpexMountTask", "strategy not allow do mount, return");
            scheduleDelayReboot(checkResult, context);
            return false;
        }
        return true;
    }

    /**
     * With opex_install_check_switch on, the normal install check decides. Otherwise the result is
     * 0, or -1 when verity is unlocked. A non-zero result can still be overridden by
     * isInstallAllowed, which is evaluated only then. If neither allows the install, the delayed
     * task is scheduled with the result as its reason and the task does not run. isCanPatch is
     * true in exactly that case.
     */
    private boolean shouldRunInstall() {
        int checkResult;
        boolean isCanReboot = true;
        boolean isCanPatch = true;
        Context context = this.context;
        if (OpexHelper.getBooleanPref(context, "opex_install_check_switch", false, "getInstallCheckSwitch")) {
            checkResult = OpexHelper.getNormalInstallCheckResult(context);
        } else {
            Logger.logDebug("O", "OpexStrategy", "install check sellected simple way");
            if (CommonUtil.isVerityUnlocked()) {
                Logger.logError("O", "OpexStrategy", "disable-verity, return");
                isCanReboot = false;
            }
            checkResult = isCanReboot ? 0 : -1;
        }
        if (checkResult == 0 || isInstallAllowed()) {
            isCanPatch = false;
        }
        if (isCanPatch) {
            scheduleDelayReboot(checkResult, context);
        }
        return !isCanPatch;
    }

    /**
     * Only types 11 and 13 do anything here. Both run their own database queries instead of using
     * workList.
     */
    @Override
    public final void runTask() {
        switch (this.taskType) {
            case 11: {
                Context context = this.context;
                // Only hot rows in status 22 are taken. Hot rows in status 31 reach this query
                // only once the type-11 branch of prepareState has stored them as 22.
                List<OpexInfo> waitHotList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                        "status =? and hotfix_type =?", new String[]{"22", "1"});
                if (waitHotList.isEmpty()) {
                    return;
                }
                List<OpexInfo> hotList = new ArrayList<>();
                for (OpexInfo hotOpex : waitHotList) {
                    // Each row's local config gets hotupdate=1. A row whose config cannot be built
                    // or saved fails with type 6 and is left out, so the other rows still go
                    // ahead.
                    EventCache cfgBuilder = new EventCache();
                    String bizCode = hotOpex.businessCode;
                    int versionCode = hotOpex.versionCode;
                    cfgBuilder.data = bizCode;
                    cfgBuilder.version = versionCode;
                    OpexLocalCfg localCfg = cfgBuilder.buildLocalCfg();
                    if (localCfg == null) {
                        handleHotMountFailed(context, hotOpex, 6, "cfg is null");
                        continue;
                    }
                    localCfg.writeAttr("hotupdate", "1");
                    try {
                        localCfg.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorC("OpexHotMountTask", e.getMessage());
                        handleHotMountFailed(context, hotOpex, 6, e.getMessage());
                        continue;
                    }
                    hotList.add(hotOpex);
                }
                Logger.logDebug("O", "OpexHotMountTask", "hot list size: " + hotList.size());
                if (hotList.isEmpty()) {
                    return;
                }
                // The auto-install check runs after the configs are written, so a refusal here
                // leaves hotupdate=1 in place for the next attempt.
                if (OpexHelper.getAutoInstallCheckResult(context) != 0) {
                    Logger.logErrorC("OpexHotMountTask", "strategy not allow do mount. wait next time");
                    return;
                }
                // If the hot update service cannot be started, every row in hotList fails with
                // type 3. Otherwise the start time is stored under hot_mount_trigger_time and
                // event 74 is sent.
                if (!OpexUtils.enableHotUpdate()) {
                    for (OpexInfo hotOpex : hotList) {
                        handleHotMountFailed(context, hotOpex, 3, "start hot mount service failed.");
                    }
                    return;
                }
                new DownloadDbHelper(context, 5).putLong("hot_mount_trigger_time", System.currentTimeMillis());
                OpexWorkService.sendEvent(74, context, null);
                return;
            }
            // Reboot stage. It needs at least one row to mount (22, 31) or roll back (50, 51), and
            // an auto-install check result of 0; a non-zero result schedules the delayed task with
            // that result as the reason.
            case 13: {
                Context context = this.context;
                List<OpexInfo> waitToMountOpexList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                        "status =? or status =? ", new String[]{"22", "31"});
                Logger.logDebug("O", "OpexMountTask", "wait to mount list: " + waitToMountOpexList.size());
                List<OpexInfo> waitToRollbackOpexList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                        "status =? or status =? ", new String[]{"50", "51"});
                Logger.logDebug("O", "OpexMountTask", "wait to rollback list: " + waitToRollbackOpexList.size());
                if (waitToMountOpexList.isEmpty() && waitToRollbackOpexList.isEmpty()) {
                    Logger.logDebug("O", "OpexMountTask", "reboot list is empty, return");
                    return;
                }
                Logger.logDebug("O", "OpexMountTask", "will check 15s before reboot");
                int checkResult = OpexHelper.getAutoInstallCheckResult(context);
                if (checkResult != 0) {
                    Logger.logError("O", "OpexMountTask", "strategy not allow do mount, return");
                    scheduleDelayReboot(checkResult, context);
                    return;
                }
                try {
                    // A manual install clears its flag, stores have_notify_mount_result=true and
                    // reboots normally. Otherwise, a PIN lock stops the silent reboot with no
                    // failure recorded.
                    if (OpexUtils.hasManuallyInstalled(context)) {
                        new DownloadDbHelper(context, 5).putBoolean("have_notify_mount_result", true);
                        OpexUtils.setManuallyInstalled(context, false);
                        CommonUtil.rebootNormally(context);
                    } else {
                        if (CommonUtil.hasPinLock(context)) {
                            Logger.logErrorC("OpexMountTask", "With a PIN set, a silent reboot will no longer be performed");
                            return;
                        }
                        CommonUtil.rebootSilently(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("O", "OpexMountTask", e.getMessage());
                    // Failures are recorded only for the mount rows, through
                    // handleMountTaskFailed. Rollback rows get no entry.
                    for (OpexInfo mountOpex : waitToMountOpexList) {
                        handleMountTaskFailed(context, mountOpex, e.getMessage());
                    }
                    return;
                }
                // Still running here means the reboot did not happen.
                for (OpexInfo mountOpex : waitToMountOpexList) {
                    handleMountTaskFailed(context, mountOpex, "not reboot success.");
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Replaces workList with getWorkList's result and hands over to the base class only when that
     * list is non-null and non-empty. shouldRun and prepareState read the list set here.
     */
    @Override
    public final void execute() {
        List list = getWorkList();
        this.workList = list;
        if (list != null && !list.isEmpty()) {
            super.execute();
        }
    }

    @Override
    public final void prepareState() {
        switch (this.taskType) {
            // Automatic download. Idle, paused and failed rows are started or resumed through
            // startDownload. Rows already downloading only have their current download record
            // forwarded to OpexWorkService.sendDownloadInfo.
            case 0: {
                acquireWakeLock("sau:OpexDownloadTask");
                Tracker.track("sau_opex_download");
                for (OpexInfo opexDownInfo : (List<OpexInfo>) this.workList) {
                    Logger.logDebug("O", "OpexDownloadTask", opexDownInfo.businessCode + " status: " + opexDownInfo.status);
                    Context context = this.context;
                    switch (opexDownInfo.status) {
                        case 0:// idle
                        case 3:// download paused
                            startDownload(context, opexDownInfo);
                            break;
                        case 1:// downloading
                        case 2:// downloading
                            Logger.logDebug("O", "OpexDownloadTask", opexDownInfo.businessCode + " handle update download.");
                            DownloadHelper downloadHelper = DownloadHelper.getInstance();
                            OpexWorkService.sendDownloadInfo(context,
                                    ((DownloadManager) downloadHelper.downloadManager).getDownloadData(opexDownInfo.downloadId));
                            break;
                        case 4:// failed
                            Logger.logDebug("O", "OpexDownloadTask", opexDownInfo.businessCode + " handle failed download.");
                            Logger.logDebug("O", "OpexDownloadTask", opexDownInfo.businessCode + " try to download again.");
                            startDownload(context, opexDownInfo);
                            break;
                        default:
                            Logger.logDebug("O", "OpexDownloadTask", "no expect download status:" + opexDownInfo.status);
                            break;
                    }
                }
                return;
            }
            // Same dispatch as type 0, but new and resumed downloads go through
            // startManualDownload.
            case 1: {
                acquireWakeLock("sau:OpexManualDownloadTask");
                Tracker.track("sau_opex_download");
                for (OpexInfo opexDownInfo2 : (List<OpexInfo>) this.workList) {
                    Logger.logDebug("O", "OpexManualDownloadTask", opexDownInfo2.businessCode + " status: " + opexDownInfo2.status);
                    Context context = this.context;
                    switch (opexDownInfo2.status) {
                        case 0:// idle
                        case 3:// download paused
                            startManualDownload(context, opexDownInfo2);
                            break;
                        case 1:// downloading
                        case 2:// downloading
                            Logger.logDebug("O", "OpexManualDownloadTask", opexDownInfo2.businessCode + " handle update download.");
                            DownloadHelper downloadHelper = DownloadHelper.getInstance();
                            OpexWorkService.sendDownloadInfo(context,
                                    ((DownloadManager) downloadHelper.downloadManager).getDownloadData(opexDownInfo2.downloadId));
                            break;
                        case 4:// failed
                            Logger.logDebug("O", "OpexManualDownloadTask", opexDownInfo2.businessCode + " handle failed download.");
                            Logger.logDebug("O", "OpexManualDownloadTask", opexDownInfo2.businessCode + " try to download again.");
                            startManualDownload(context, opexDownInfo2);
                            break;
                        default:
                            Logger.logDebug("O", "OpexManualDownloadTask", "no expect download status:" + opexDownInfo2.status);
                            break;
                    }
                }
                return;
            }
            // Only rows with a download id above 0 are paused. Each is stored with status 3, which
            // the type-0 and type-1 branches hand back to the start methods later.
            case 2: {
                Logger.logDebug("O", "OpexManualPauseDownloadTask", " user pause download.");
                Iterator<OpexInfo> it2 = ((List<OpexInfo>) this.workList).iterator();
                while (it2.hasNext()) {
                    OpexInfo opexInfo2 = it2.next();
                    if (opexInfo2.downloadId > 0L) {
                        DownloadHelper.getInstance().pauseDownload2(opexInfo2.downloadId);
                        opexInfo2.status = 3;
                        OpexHelper.updateOpexInfoQuietly(this.context, opexInfo2);
                    }
                }
                return;
            }
            // Rows in any status other than 5 or 11 are passed over.
            case 3: {
                acquireWakeLock("sau:OpexPatchTask");
                Tracker.track("sau_opex_patch");
                for (OpexInfo opexInfo3 : (List<OpexInfo>) this.workList) {
                    switch (opexInfo3.status) {
                        case 5://wait to patch
                            handlePatch(this.context, opexInfo3);
                            break;

                        case 11://retry patch
                            retryPatch(this.context, opexInfo3);
                            break;
                    }
                }
                return;
            }
            // The extras' msgCode is copied onto the row with the matching business code, and only
            // when both strings are non-empty. handleDisuseSuccess reports an event only for rows
            // that carry a msgCode. Rows in 50 or 51 run the rollback for their disuseType, rows
            // in 52 go straight to handleDisuseSuccess, and other disuseType values are passed
            // over.
            case 4: {
                acquireWakeLock("sau:OpexDisuseTask");
                if (this.workList.isEmpty()) {
                    Logger.logC("OpexDisuseTask", "work list is empty, return");
                    return;
                }
                Bundle extras = this.extras;
                String curSignCode = "";
                String curBizCode = "";
                if (extras != null) {
                    curSignCode = extras.getString("msgCode", "");
                    curBizCode = extras.getString("businessCode", "");
                }
                boolean forAssign = !TextUtils.isEmpty(curBizCode) && !TextUtils.isEmpty(curSignCode);
                for (OpexInfo opexInfo5 : (List<OpexInfo>) this.workList) {
                    if (forAssign && curBizCode.equals(opexInfo5.businessCode)) {
                        opexInfo5.msgCode = curSignCode;
                    }
                    Context curCxt = this.context;
                    if (curCxt == null || opexInfo5 == null) {
                        Logger.logError("O", "OpexDisuseTask", "handle disused: some params is null.");
                        continue;
                    }
                    Logger.logDebug("O", "OpexDisuseTask", "handleDisused: " + opexInfo5.businessCode + ", ver=" + opexInfo5.versionCode + ", disuseType=" + opexInfo5.disuseType);
                    switch (opexInfo5.status) {
                        case 50:// wait disused
                        case 51:// disuse failed
                            if (opexInfo5.disuseType == 1) {
                                rollbackDb(curCxt, opexInfo5);
                            } else if (opexInfo5.disuseType == 2) {
                                rollbackCfg(curCxt, opexInfo5);
                            }
                            break;
                        case 52:// disuse success
                            if (opexInfo5.disuseType == 1) {
                                handleDisuseSuccess(curCxt, opexInfo5);
                            } else if (opexInfo5.disuseType == 2) {
                                handleDisuseSuccess(curCxt, opexInfo5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // Status 20 rows are installed and 21 rows retried; both paths end in installOpex.
            case 5: {
                acquireWakeLock("sau:OpexInstallTask");
                Tracker.track("sau_opex_install");
                Logger.logDebug("O", "OpexInstallTask", "opex install task run. ");
                for (OpexInfo opexInfo4 : (List<OpexInfo>) this.workList) {
                    switch (opexInfo4.status) {
                        case 20://wait to install
                            installOpex(this.context, opexInfo4);
                            break;

                        case 21://retry install
                            retryInstall(this.context, opexInfo4);
                            break;
                    }
                }
                return;
            }
            // A single cold row is enough to cancel the night alarm, send event 72 for the whole
            // list and return at once. Only a list made entirely of hot rows sends event 31
            // instead.
            case 6: {
                acquireWakeLock("sau:OpexManualInstallTask");
                Context context = this.context;
                for (OpexInfo opexInfo : (List<OpexInfo>) this.workList) {
                    if (opexInfo.hotfixType == 0) {
                        Logger.logDebug("O", "OpexManualInstallTask", "manual cold install, trigger mount and reboot immediately");
                        OpexHelper.cancelNightAlarm(context);
                        OpexWorkService.sendEvent(72, context, null);
                        return;
                    }
                }
                Logger.logDebug("O", "OpexManualInstallTask", "manual hot install");
                OpexWorkService.sendEvent(31, context, null);
                return;
            }
            // Clears the manual-install flag that shouldRunManualInstall sets, then sends event
            // 73. workList is not read.
            case 7: {
                Logger.logDebug("O", "OpexManualInstallTonightTask", "set manually install false");
                Context context = this.context;
                OpexUtils.setManuallyInstalled(context, false);
                OpexWorkService.sendEvent(73, context, null);
                return;
            }
            // Moves each matching row into a database rollback. lastStatus keeps the current
            // status for rollbackDb to restore, the status becomes 50 and disuseType becomes 1. A
            // row whose version equals the failed version recorded in the disuse counters, and
            // whose hash is empty or equals the recorded hash, is skipped because
            // handleDisuseFailed already gave up on it.
            case 8: {
                acquireWakeLock("sau:OpexPushClearTask");
                for (OpexInfo clearOpex2 : (List<OpexInfo>) this.workList) {
                    Context oCxt = this.context;

                    DownloadDbHelper disuseDb = new DownloadDbHelper(oCxt, 6);
                    int failedSameBizVer = disuseDb.getFailedVer(clearOpex2.businessCode);
                    String failedSameBizHash = disuseDb.getFailedHash(clearOpex2.businessCode);

                    if (failedSameBizVer == clearOpex2.versionCode && (TextUtils.isEmpty(clearOpex2.imgHash) || failedSameBizHash.equals(clearOpex2.imgHash))) {
                        Logger.logDebug("O", "OpexPushClearTask", clearOpex2.businessCode + ",ver=" + failedSameBizHash + ",hash=" + clearOpex2.imgHash + " had been disused max times, return.");
                        continue;
                    }
                    clearOpex2.lastStatus = clearOpex2.status;
                    clearOpex2.status = 50;
                    clearOpex2.endTime = System.currentTimeMillis();
                    clearOpex2.disuseType = 1;
                    try {
                        OpexHelper.updateOpexInfoQuietly(oCxt, clearOpex2);
                        OpexNotificationHelper.getInstance(oCxt).cancelNotification(true);
                    } catch (Exception nfe) {
                        Logger.logC("OpexPushClearTask", "update failed:" + nfe.getMessage());
                    }
                }
                return;
            }
            case 9: {
                Bundle extras = this.extras;
                // extras.getInt is reached only when extras is non-null, since isDelayNightTask is
                // false otherwise.
                boolean isDelayNightTask = extras != null ? extras.getBoolean("PARAM_DELAY", false) : false;
                Context context = this.context;
                if (isDelayNightTask) {
                    handleDelayNightAlarm(extras.getInt("PARAM_REASON", 0), context);
                } else {
                    handleNightAlarm(context);
                }
                return;
            }
            // Promotes patched rows (status 12) to 20 so the type-5 install branch picks them up.
            // Rows with installType 0 stay at 12.
            case 10: {
                acquireWakeLock("sau:OpexWaitInstallTask");
                for (OpexInfo info : (List<OpexInfo>) this.workList) {
                    if (info.installType == 0) {
                        Logger.logWarnC("OpexWaitInstallTask", info.businessCode + ", current can not handle no silent install.");
                        continue;
                    }
                    info.status = 20;
                    OpexHelper.updateOpexInfoQuietly(this.context, info);
                }
                return;
            }
            // Only hot rows are touched. A row in 22 just gets a new endTime, and a row in 31 is
            // reset to 22 for another hot mount.
            case 11: {
                acquireWakeLock("sau:OpexHotMountTask");
                Tracker.track("sau_opex_hot_mount");
                for (OpexInfo hotMountOpex : (List<OpexInfo>) this.workList) {
                    if (hotMountOpex.hotfixType != 1) {
                        continue;
                    }
                    switch (hotMountOpex.status) {
                        case 22://wait to mount + hot
                            hotMountOpex.status = 22;
                            hotMountOpex.endTime = System.currentTimeMillis();
                            OpexHelper.updateOpexInfoQuietly(this.context, hotMountOpex);
                            break;
                        case 31://mount failed + hot
                            Logger.logDebug("O", "OpexHotMountTask", hotMountOpex.businessCode + " try to mount again.");
                            hotMountOpex.status = 22;
                            hotMountOpex.endTime = System.currentTimeMillis();
                            OpexHelper.updateOpexInfoQuietly(this.context, hotMountOpex);
                            break;
                    }
                }
                return;
            }
            // Applies each mount result; entries with an empty business code or version 0 are
            // skipped. A result matching the stored row's business code and version is handled by
            // that row's status. Any other result is counted in the local-mount counters of the
            // DownloadDbHelper opened with 7. Afterwards the done flag is reset and the
            // OpexNewPackage record file is deleted, so the next callback starts from a fresh
            // record.
            case 12: {
                acquireWakeLock("sau:OpexMountCallbackTask");
                for (MountResult mountResult : (List<MountResult>) this.workList) {
                    String bizCode = mountResult.bizCode;
                    if (TextUtils.isEmpty(bizCode)) {
                        Logger.logError("O", "OpexMountCallbackTask", "biz code is null.");
                        continue;
                    }
                    if (mountResult.verCode == 0) {
                        continue;
                    }
                    Logger.logC("OpexMountCallbackTask", "handleMountResult: " + mountResult.toString());
                    Context opexCxt = this.context;
                    // The stored row is looked up by business code only. The version is compared
                    // next, so a result for a different version than the stored row takes the
                    // local-mount path below.
                    OpexInfo mountOpex = OpexHelper.queryOpexInfoByBiz(opexCxt, bizCode);
                    if (mountOpex != null && mountOpex.versionCode == mountResult.verCode) {
                        switch (mountOpex.status) {
                            case 22://wait to mount
                            case 31://mount failed
                            case 32://mount success
                                // A successful mount clears the mount counter and removes older
                                // versions, where errors are only logged, and then deletes the
                                // row. If the delete fails, a type-1 mount failure is recorded
                                // instead of the success feedback.
                                if (mountResult.isSuccess) {
                                    if (opexCxt != null) {
                                        Logger.logDebug("O", "OpexMountCallbackTask", "handle mount success: " + mountOpex.businessCode + ", ver=" + mountOpex.versionCode);
                                        mountOpex.status = 32;
                                        mountOpex.hotfixType = 0;
                                        mountOpex.endTime = System.currentTimeMillis();
                                        new DownloadDbHelper(opexCxt, 5).resetFailed(mountOpex.businessCode);
                                        try {
                                            OpexUtils.deleteOldVersions(opexCxt, mountOpex.businessCode, mountOpex.versionCode);
                                        } catch (Exception e) {
                                            androidx.activity.result.TextOutlines.logException(e, "O", "OpexMountCallbackTask");
                                        }
                                        try {
                                            OpexHelper.deleteOpexInfo(opexCxt, mountOpex.businessCode);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Logger.logError("O", "OpexMountCallbackTask", e.getMessage());
                                            handleMountFailed(opexCxt, mountOpex, 1, e.getMessage());
                                            break;
                                        }
                                        OpexHelper.feedbackSuccess(opexCxt, mountOpex, "mount");
                                    }
                                } else {
                                    handleMountFailed(opexCxt, mountOpex, mountResult.failedType, mountResult.failedMsg);
                                }
                                break;

                            case 50://wait disused
                            case 51://disuse failed
                            case 52://disuse success
                                // For a config rollback, a package that mounted again means the
                                // rollback did not take effect, so the disuse fails with type 7; a
                                // package that did not mount counts as rolled back. Database
                                // rollbacks (disuseType 1) are ignored here.
                                if (mountOpex.disuseType != 2) {
                                    break;
                                }
                                if (mountResult.isSuccess) {
                                    handleDisuseFailed(opexCxt, mountOpex, 7, "mount service mount again, not handle rollback event.");
                                } else {
                                    handleDisuseSuccess(opexCxt, mountOpex);
                                }
                                break;

                            default:
                                Logger.logWarnC("OpexMountCallbackTask", "handleDbMountResult: can not handle: biz=" + mountOpex.businessCode + ", ver=" + mountOpex.versionCode + ", status=" + mountOpex.status);
                                break;
                        }
                        continue;
                    }
                    // A local success clears the local-mount counter and deletes older versions,
                    // with no row change and no feedback.
                    if (mountResult.isSuccess) {
                        Logger.logDebug("O", "OpexMountCallbackTask", "handle local mount success: " + mountResult.bizCode + ", ver=" + mountResult.verCode);
                        new DownloadDbHelper(opexCxt, 7).resetFailed(mountResult.bizCode);
                        try {
                            OpexUtils.deleteOldVersions(opexCxt, mountResult.bizCode, mountResult.verCode);
                        } catch (Exception e) {
                            androidx.activity.result.TextOutlines.logException(e, "O", "OpexMountCallbackTask");
                        }
                        continue;
                    }
                    Logger.logDebug("O", "OpexMountCallbackTask", "handle local mount failed: " + mountResult.bizCode + ", ver=" + mountResult.verCode + ", type=" + mountResult.failedType + ", msg=" + mountResult.failedMsg);
                    OpexInfo tmpOpex = new OpexInfo();
                    tmpOpex.businessCode = mountResult.bizCode;
                    tmpOpex.versionCode = mountResult.verCode;
                    tmpOpex.status = 40;
                    DownloadDbHelper mountDisuseDb = new DownloadDbHelper(opexCxt, 7);
                    int failedNumber = mountDisuseDb.getFailedTimes(tmpOpex.businessCode);
                    // The local count works like handleMountFailed without the -3 case: every
                    // result adds 1, and only a failedType above -101 removes the version
                    // directory while the count is below three. At three the version is recorded,
                    // the counter cleared and the directory deleted. tmpOpex, with status 40, only
                    // carries the business code and version into the feedback.
                    if (mountResult.failedType <= -101) {
                        failedNumber++;
                    } else {
                        failedNumber++;
                        if (failedNumber < 3) {
                            String str = tmpOpex.businessCode;
                            Logger.logDebug("OpexMountCallbackTask", "O", "try to delete: " + OpexUtils.deleteVersion(tmpOpex.versionCode, str));
                        }
                    }

                    Logger.logDebug("O", "OpexMountCallbackTask", tmpOpex.businessCode + " has " + failedNumber + " times by failed.（local mount)");
                    mountDisuseDb.setFailedTimes(failedNumber, tmpOpex.businessCode);
                    if (failedNumber >= 3) {
                        String str2 = tmpOpex.businessCode;
                        mountDisuseDb.setFailedVer(tmpOpex.versionCode, str2);
                        mountDisuseDb.setFailedHash(tmpOpex.businessCode, tmpOpex.imgHash);
                        mountDisuseDb.resetFailed(tmpOpex.businessCode);
                        Logger.logWarn("O", "OpexMountCallbackTask", "failed time is more then max times, write " + tmpOpex.businessCode + " failed ver: " + tmpOpex.versionCode + " failed hash:" + tmpOpex.zipHash);

                        String str3 = tmpOpex.businessCode;
                        boolean deleted = OpexUtils.deleteVersion(tmpOpex.versionCode, str3);
                        OpexHelper.feedbackOpexResultBrief(opexCxt, "mount", tmpOpex, mountResult.failedType, mountResult.failedMsg + ", failedTimes=" + failedNumber + "(max failed,del=" + deleted + ")(local mount)");
                    } else {
                        OpexHelper.feedbackOpexResultBrief(opexCxt, "mount", tmpOpex, mountResult.failedType, mountResult.failedMsg + ", failedTimes=" + failedNumber + " (local mount)");
                    }
                }
                Logger.logDebug("O", "OpexMountCallbackTask", "resume done flag: " + OpexUtils.resetDone());
                File delIfNeed = new File("/data/oplus/os/opex/OpexNewPackage");
                if (delIfNeed.exists()) {
                    Logger.logDebug("O", "OpexMountCallbackTask", "delete opex new package file: " + delIfNeed.delete());
                }
                return;
            }
            case 13: {
                acquireWakeLock("sau:OpexMountTask");
                Tracker.track("sau_opex_mount");
                for (OpexInfo opexInfo3 : (List<OpexInfo>) this.workList) {
                    switch (opexInfo3.status) {
                        case 22://wait to mount
                            opexInfo3.status = 22;
                            opexInfo3.endTime = System.currentTimeMillis();
                            OpexHelper.updateOpexInfoQuietly(this.context, opexInfo3);
                            break;

                        case 31://mount failed
                            Logger.logDebug("O", "OpexMountTask", opexInfo3.businessCode + " try to mount again.");
                            opexInfo3.status = 22;
                            opexInfo3.endTime = System.currentTimeMillis();
                            OpexHelper.updateOpexInfoQuietly(this.context, opexInfo3);
                            break;
                    }
                }
                return;
            }
            // After a system upgrade, rows below status 5 are dropped. Idle rows only lose their
            // row, while rows with a download also have it cancelled and the file deleted.
            default: {
                acquireWakeLock("sau:OpexSystemUpgradeHandleTask");
                for (OpexInfo opexInfo5 : (List<OpexInfo>) this.workList) {
                    Context curCxt = this.context;
                    if (curCxt == null || opexInfo5 == null) {
                        Logger.logError("O", "OpexSystemUpgradeHandleTask", "handleSystemUpgrade: some params is null.");
                        continue;
                    }
                    Logger.logDebug("O", "OpexSystemUpgradeHandleTask", "handleSystemUpgrade: " + opexInfo5.businessCode + ", ver=" + opexInfo5.versionCode + ", status=" + opexInfo5.status);
                    switch (opexInfo5.status) {
                        case 0:// idle
                            OpexHelper.deleteOpexInfoQuietly(curCxt, opexInfo5.businessCode);
                            break;

                        case 1:// downloading
                        case 2:// downloading
                        case 3:// download paused
                        case 4:// download failed
                            Logger.logDebug("O", "OpexSystemUpgradeHandleTask", "cancel download,id=" + opexInfo5.downloadId);
                            // The file is deleted only when downloadPath is set, and the row is
                            // deleted either way.
                            DownloadHelper.getInstance().cancelDownload(opexInfo5.downloadId);
                            if (opexInfo5.downloadPath != null) {
                                File df = new File(opexInfo5.downloadPath);
                                if (df.exists()) {
                                    Logger.logDebug("O", "OpexSystemUpgradeHandleTask", "delete file:" + df.delete());
                                }
                            }
                            OpexHelper.deleteOpexInfoQuietly(curCxt, opexInfo5.businessCode);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Types without a gate of their own (2, 3, 4, 8, 9, 10, 12 and unknown types) run
     * unconditionally. The others call the matching shouldRun method, and several of those change
     * shared state as a side effect: the manual flags, quickPush or workList. Some also schedule
     * the delayed task or send an event.
     */
    @Override
    public boolean shouldRun() {
        switch (this.taskType) {
            case 0:
                return shouldRunDownload();
            case 1:
                return shouldRunManualDownload();
            case 2:
            case 3:
            case 4:
                return true;
            case 5:
                return shouldRunInstall();
            case 6:
                return shouldRunManualInstall();
            case 7:
                return shouldRunManualInstallTonight();
            case 8:
            case 9:
            case 10:
                return true;
            case 11:
                return shouldRunHotMount();
            case 12:
                return true;
            case 13:
                return shouldRunMount();
            default:
                return true;
        }
    }
}
