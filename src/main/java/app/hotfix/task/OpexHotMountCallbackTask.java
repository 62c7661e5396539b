/*
 * Checks the outcome of a hot mount of opex packages and settles each matching database record.
 * shouldRun gates the task: it stops when no hot mount was started, flags a timeout once 120 s
 * have passed since the stored trigger time, and otherwise reschedules itself every 15 s until the
 * hot result flag is set. prepareState then takes the mount results, or builds them from records
 * with status 22 and hotfix type 1 checked against the mounted list. Successful results are marked
 * 32, cleaned up and reported; failures go to handleMountFailure, and both hot flags are cleared
 * at the end.
 */
package app.hotfix.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.valberen.sau.opex.service.OpexWorkService;

import app.opex3.OpexTask;
import cache.EventCache;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex2.OpexUtils;
import app.opex.MountResult;
import app.opex.OpexLocalCfg;

import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OpexHotMountCallbackTask extends OpexTask {
    /**
     * Set only by shouldRun when the 120 s window has run out, so shouldRun must run before
     * prepareState for the timeout path to be taken.
     */
    public boolean timedOut;

    @Override
    public final void prepareState() {
        // 获取挂载操作的结果数据
        List<MountResult> opexResultList = null;
        // On timeout the reported results are not used; each pending record is checked against the
        // mounted list, and those missing from it fail with type 4.
        if (this.timedOut) {
            opexResultList = collectMountResults(context, "wait hot mount result timeout, and real mount list is not contains.", 4);
        } else {
            opexResultList = OpexHelper.getOpexResultList();
        }
        // An empty result list is rebuilt the same way with type 6, even after a timeout rebuild
        // that also came back empty.
        if (opexResultList.isEmpty()) {
            opexResultList = collectMountResults(context, "hot mount result is empty, and real mount list is not contains.", 6);
        }
        Iterator it;
        MountResult mountResult;
        String bizCode;
        for (it = opexResultList.iterator(); it.hasNext(); ) {
            mountResult = (MountResult) it.next();
            bizCode = mountResult.bizCode;
            // Results with no business code or with version 0 cannot be matched to a record and
            // are ignored.
            if (TextUtils.isEmpty(bizCode) || mountResult.verCode == 0) {
                continue;
            }

            Logger.logDebug("O", "OpexHotMountCallbackTask", "mount result: " + bizCode);

            OpexInfo info = OpexHelper.queryOpexInfoByBiz(context, bizCode);
            if (info == null) {
                continue;
            }

            // A result only counts when its version equals the stored one and the record is a hot
            // fix; of those, only status 22 or 31 (the status handleMountFailure writes) is
            // handled.
            if (info.versionCode == mountResult.verCode && info.hotfixType == 1) {
                if (info.status != 22 && info.status != 31) {
                    continue;
                }

                if (mountResult.isSuccess) {
                    if (context != null) {
                        Logger.logDebug("O", "OpexHotMountCallbackTask",
                                "handle hot mount success: " + info.businessCode + ", ver=" + info.versionCode);

                        // Status and end time are set on the in-memory object only, because the
                        // row is deleted below; they reach the server through feedbackSuccess.
                        info.status = 32;
                        info.endTime = System.currentTimeMillis();

                        EventCache evCache = new EventCache();
                        evCache.data = info.businessCode;
                        evCache.version = info.versionCode;
                        // Clears the hotupdate attribute for this business code and version; a
                        // failed save is only logged and the success path goes on.
                        OpexLocalCfg cfg = evCache.buildLocalCfg();
                        if (cfg != null) {
                            cfg.writeAttr("hotupdate", "0");

                            try {
                                cfg.save();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logErrorC("OpexHotMountCallbackTask", e.getMessage());
                            }
                        }

                        // A successful mount clears any stored failure count for this business
                        // code.
                        new DownloadDbHelper(context, 5).resetFailed(info.businessCode);

                        try {
                            OpexUtils.deleteOldVersions(context, info.businessCode, info.versionCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("O", "OpexHotMountCallbackTask", e.getMessage());
                        }

                        try {
                            OpexHelper.deleteOpexInfo(context, info.businessCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("O", "OpexHotMountCallbackTask", e.getMessage());
                            // If the record cannot be deleted, the success is turned into a type 1
                            // failure with the exception text, and continue skips the success
                            // feedback.
                            handleMountFailure(context, info, 1, e.getMessage());
                            continue;
                        }

                        OpexHelper.feedbackSuccess(context, info, "mount");
                    }
                } else {
                    handleMountFailure(context, info, mountResult.failedType, mountResult.failedMsg);
                }
            }
        }

        // Both flags are switched off after every pass, whatever the individual results were.
        Boolean resume = OpexUtils.disableHotUpdate();
        Boolean done = OpexUtils.disableHotRes();
        Logger.logDebug("O", "OpexHotMountCallbackTask", "resume flag, hot: " + resume + " done:" + done);
    }

    @Override
    public final void runTask() {
    }

    @Override
    public final boolean shouldRun() {
        // With no hot mount started there is nothing to wait for.
        if (OpexUtils.isHotUpdateEnabled() == false) {
            Logger.logDebug("O", "OpexHotMountCallbackTask", "hot mount has not been started, return");

            return false;
        }

        DownloadDbHelper dbHelper = new DownloadDbHelper(this.context, 5);
        // A missing trigger time reads as 0, so now minus 0 is far above 120000 and counts as a
        // timeout at once; likewise a trigger 130000 ms ago gives 130000 ≥ 120000.
        long val = dbHelper.getLong("hot_mount_trigger_time", 0L);

        // 处理超时
        if (System.currentTimeMillis() - val >= 120000L) {
            // Clearing the flag and resetting the trigger time makes the timeout fire once;
            // timedOut tells prepareState to build results itself.
            OpexUtils.disableHotUpdate();
            dbHelper.putLong("hot_mount_trigger_time", 0L);
            Logger.logDebug("O", "OpexHotMountCallbackTask", "hot mount result check is over time");
            this.timedOut = true;

            return true;
        }

        // The result is not ready yet: the task schedules task 53 again in 15000 ms and skips this
        // run.
        if (OpexUtils.isHotResEnabled() == false) {
            Logger.logDebug("O", "OpexHotMountCallbackTask", "hot mount is not done, set next check time");

            OpexWorkService.startTask(context, 53, null, 15000L);
            return false;
        }

        return true;
    }

    /**
     * Marks the record failed (status 31), clears its hotupdate attribute and raises its stored
     * failure count by one; it does nothing when context is null.
     */
    public static void handleMountFailure(Context context, OpexInfo opexInfo, int failedType, String failedMsg) {
        if (context != null) {
            if (TextUtils.isEmpty(failedMsg)) {
                failedMsg = "";
            }

            Logger.logDebug("O", "OpexHotMountCallbackTask",
                    "handle hot mount failed: " + opexInfo.businessCode + ", ver=" + opexInfo.versionCode + ", type=" + failedType + ", msg=" + failedMsg);

            opexInfo.status = 31;
            opexInfo.endTime = System.currentTimeMillis();

            EventCache evCache = new EventCache();
            evCache.data = opexInfo.businessCode;
            evCache.version = opexInfo.versionCode;
            OpexLocalCfg cfg = evCache.buildLocalCfg();
            if (cfg != null) {
                cfg.writeAttr("hotupdate", "0");

                try {
                    cfg.save();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logErrorC("OpexHotMountCallbackTask", e.getMessage());
                }
            }

            DownloadDbHelper dbHelper = new DownloadDbHelper(context, 5);
            String bizCode = opexInfo.businessCode;
            int failedTime = dbHelper.getFailedTimes(bizCode);

            // 失败类型不大于 -101 时只计数，不删除
            if (failedType <= -101) {
                failedTime++;
            } else {
                if (++failedTime < 3) {// 未达到最大失败次数，尝试删除record opex
                    try {
                        OpexHelper.removeRecordOpex(opexInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorC("OpexHotMountCallbackTask", e.getMessage());
                    }

                    String bizCode2 = opexInfo.businessCode;
                    OpexHelper.deleteOpexInfoQuietly(context, bizCode2);

                    String bizCode3 = opexInfo.businessCode;
                    Boolean ret = OpexUtils.deleteVersion(opexInfo.versionCode, bizCode3);
                    Logger.logDebug("OpexHotMountCallbackTask", "O", "try to delete: " + ret);
                }
            }

            Logger.logDebug("O", "OpexHotMountCallbackTask", opexInfo.businessCode + " has " + failedTime + " times by failed.");
            dbHelper.setFailedTimes(failedTime, opexInfo.businessCode);
            // At three failures the version and image hash are stored as failed and the counter is
            // reset after being saved; the record, row and version are then removed. For example,
            // a count of 2 with type -200 skips the early removal above, reaches 3 here and is
            // removed.
            if (failedTime >= 3) {
                String bizCode4 = opexInfo.businessCode;
                dbHelper.setFailedVer(opexInfo.versionCode, bizCode4);
                dbHelper.setFailedHash(opexInfo.businessCode, opexInfo.imgHash);
                dbHelper.resetFailed(opexInfo.businessCode);

                Logger.logWarn("O", "OpexHotMountCallbackTask",
                        "failed time is more then max times, write " + opexInfo.businessCode + " failed ver: " + opexInfo.versionCode + " failed hash:" + opexInfo.imgHash);

                try {
                    OpexHelper.removeRecordOpex(opexInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("O", "OpexHotMountCallbackTask", e.getMessage());
                }

                String bizCode5 = opexInfo.businessCode;
                OpexHelper.deleteOpexInfoQuietly(context, bizCode5);

                String bizCode6 = opexInfo.businessCode;
                Boolean retDown = OpexUtils.deleteVersion(opexInfo.versionCode, bizCode6);
                OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, failedType, failedMsg + "(hot fix)(max failed,del=" + retDown + ")");
            } else {
                // Below the limit the failure is reported with its count, and hotfixType 0 keeps
                // later passes, which require hotfix type 1, from picking the record up again.
                OpexHelper.feedbackOpexResultBrief(context, "mount", opexInfo, failedType, failedMsg + "(hot fix), failedTimes=" + failedTime);

                opexInfo.hotfixType = 0;
                OpexHelper.updateOpexInfoQuietly(context, opexInfo);
            }
        }
    }

    public OpexHotMountCallbackTask(Context context2, Bundle params) {
        super(context2, params);
    }


    /**
     * Builds one result per record with status 22 and hotfix type 1, and marks it a success only
     * when its business code and version appear in the mounted list. Only failed results get the
     * given type and message, and no matching records means an empty list.
     */
    public static ArrayList collectMountResults(Context context, String failedMsg, int failedType) {
        ArrayList results = new ArrayList();

        ArrayList mountList = OpexHelper.getMountOpexInfoList();
        ArrayList<OpexInfo> infoList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION, "status=? and hotfix_type=?",
                new String[]{"22", "1"});
        for (OpexInfo node : infoList) {
            MountResult result = new MountResult();
            result.bizCode = node.businessCode;
            result.verCode = node.versionCode;
            result.isSuccess = OpexUtils.hasTaskEntry(mountList, node.businessCode, node.versionCode);
            if (result.isSuccess == false) {
                result.failedType = failedType;
                result.failedMsg = failedMsg;
            }

            results.add(result);
        }

        return results;
    }
}
