/*
 * Handles one download callback delivered in a bundle. shouldRun copies the download id, extra
 * key, status, byte counts and failure details into fields, and rejects the task when the id,
 * extra or status is missing. prepareState and updateOpexReminder read those fields, so they
 * depend on shouldRun having returned true. prepareState finds the matching OpexInfo record, first
 * by extra key and then by download id, and stores a status code: running 1, pending 2, paused 3,
 * failed 4, succeeded 5. Success is accepted only after file, size, hash and optional signature
 * checks, and any failed check goes through handleDownloadFailed, which counts failures per
 * business code.
 */
package app.opex.reboot;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.BidiFormatter;
import android.text.TextUtils;

import com.oplus.sau.R;
import com.valberen.sau.opex.service.OpexWorkService;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.common.SauFileUtil;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;
import app.opex2.OpexNotificationHelper;
import app.opex2.OpexUtils;
import app.opex3.OpexTask;

import java.io.File;
import java.text.DecimalFormat;

public final class DownloadCallbackTask extends OpexTask {
    private static final String TAG = "OpexDownloadCallbackTask";

    /**
     * All of these are set only by shouldRun from the bundle; before that they hold Java defaults
     * (0 or null).
     */
    public long downloadId;
    public int status;
    public String extra;
    public long reason;
    public String errorMsg;
    public long totalBytes;
    public long currentBytes;

    public DownloadCallbackTask(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    public boolean shouldRun() {
        if (extras == null) {
            Logger.logError("O", TAG, "bundle id is null, return.");
            return false;
        }

        // -1 is the default for a missing key, so a bundle without PARAM_ID is rejected here.
        downloadId = extras.getLong("PARAM_ID", -1);
        if (downloadId == -1) {
            Logger.logError("O", TAG, "download id is null, return.");
            return false;
        }

        extra = extras.getString("PARAM_EXTRA");
        if (extra == null) {
            Logger.logError("O", TAG, "extra is null, return.");
            return false;
        }

        // The value is later matched against the DownloadManager.STATUS_* constants; -1 marks a
        // missing key.
        status = extras.getInt("PARAM_STATUS" , -1);
        if(status == -1) {
            Logger.logError("O", TAG, "status is null, return.");
            return false;
        }

        // These four are optional. Missing byte counts and reason read as 0, and a missing message
        // reads as null, which a failure callback then concatenates as the text null, e.g.
        // null(0).
        totalBytes = extras.getLong("PARAM_TOTAL_BYTES");
        currentBytes = extras.getLong("PARAM_CUR_BYTES");
        reason = extras.getLong("PARAM_REASON");
        errorMsg = extras.getString("PARAM_ERR_MSG");
        return true;
    }

    @Override
    public void updateOpexReminder() {
        // The user's reminder switch counts as on when it has never been set.
        boolean reminderEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("download_reminder_switch", true);
        // The extra key is tried first, and the download id is used only when no record matches
        // that key.
        OpexInfo info = OpexHelper.getOpexInfoByExtra(context, extra);
        if (info == null) {
            Logger.logWarnC("O", "query info by id " + downloadId);
            info = OpexHelper.getOpexInfoByDownloadId(context, downloadId);
        }

        if (info == null) {
            Logger.logError("O", TAG, "query info is null, return. extra=" + extra);
            return;
        }

        boolean needDialog = OpexHelper.getBooleanPref(context, "is_opex_need_dialog", false, "");
        boolean showReminder = reminderEnabled && needDialog;
        // Only records with download type 3 get a notification; any other type returns here after
        // the lookup.
        if (info.downloadType != 3) {
            return;
        }

        if (status != DownloadManager.STATUS_RUNNING) {
            Logger.logDebug("O", TAG, "dialog status : downloadReminderEnabled = " + reminderEnabled
                    + ", isNeedDialog = " + needDialog);
        }

        // Without a manual download and without both reminder flags, any existing notification is
        // cancelled with false instead of being updated.
        if (!OpexUtils.hasManuallyDownloaded(context) && !showReminder) {
            OpexNotificationHelper.getInstance(context).cancelNotification(false);
            return;
        }

        // show the notification that fits the current download status
        switch (status) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                OpexNotificationHelper.getInstance(context).notifyProgress();
                break;
            case DownloadManager.STATUS_PAUSED:
                notifyDownloadPause(OpexNotificationHelper.getInstance(context));
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                notifyInstall(OpexNotificationHelper.getInstance(context));
                break;
            // A failed download cancels the notification with true, unlike the false used when
            // reminders are off.
            case DownloadManager.STATUS_FAILED:
                OpexNotificationHelper.getInstance(context).cancelNotification(true);
                break;
            default:
                Logger.logWarnC("O", "no handle this status: " + status);
                break;
        }
    }

    /**
     * Shows the install prompt only when the stored downloaded size equals the stored total;
     * otherwise it falls back to the progress notification. The Install action starts
     * OpexWorkService with task code 95, also used as the request code, and FLAG_CANCEL_CURRENT
     * replaces any earlier PendingIntent under that code. Notification id 10000 is shared with the
     * pause notification, so each replaces the other.
     */
    private static void notifyInstall(OpexNotificationHelper helper) {
        Logger.logC("OpexNotificationHelper", "OpexNotificationHelper notifyInstall");
        Context ctx = helper.context;
        if (OpexHelper.getDownloadSize(ctx) == OpexHelper.getTotalSize(ctx)) {
            Notification.Builder builder = helper.createBaseBuilder(ctx);
            builder.setContentTitle(ctx.getString(R.string.dialog_install_title))
                    .setContentText(ctx.getString(R.string.manual_download_success_text))
                    .setPriority(1);
            PendingIntent service = PendingIntent.getService(ctx, 95, OpexWorkService.createTaskIntent(95, ctx),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null,
                    ctx.getString(R.string.dialog_btn_install), service).build());
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            ((NotificationManager) helper.systemService).notify(10000, notification);
        } else {
            helper.notifyProgress();
        }
    }

    /**
     * Builds the paused notification once and caches it in helper.pauseBuilder; later calls only
     * refresh its progress, text and tap intent before posting it again under id 10000. The
     * Continue action starts OpexWorkService with task code 94.
     */
    private static void notifyDownloadPause(OpexNotificationHelper helper) {
        Logger.logC("OpexNotificationHelper", "OpexNotificationHelper notifyDownloadPause");
        Notification.Builder pauseBuilder = (Notification.Builder) helper.pauseBuilder;
        Context ctx = helper.context;
        if (pauseBuilder == null) {
            PendingIntent service = PendingIntent.getService(ctx, 94, OpexWorkService.createTaskIntent(94, ctx),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = helper.createBaseBuilder(ctx);
            // The builder is cached before its action is added, so every later call reuses a
            // builder that already carries the Continue action.
            helper.pauseBuilder = builder;
            builder.setOngoing(true).setOnlyAlertOnce(true).setPriority(1)
                    .setContentTitle(ctx.getString(R.string.downloading_paused));
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null,
                    ctx.getResources().getText(R.string.button_continue), service);
            ((Notification.Builder) helper.pauseBuilder).addAction(actionBuilder.build());
        }

        long downloadedSize = OpexHelper.getDownloadSize(ctx);
        long totalSize = OpexHelper.getTotalSize(ctx);
        // A total of 0 would divide by zero, so the progress bar and text are then left as they
        // were.
        if (totalSize != 0L) {
            // Example: 450 of 1000 bytes gives 45.0 percent, so the bar shows 45 of 100 and the
            // text 45.0.
            float percent = downloadedSize * 1.0F / totalSize * 100.0F;
            int progress = (int) percent;
            try {
                ((Notification.Builder) helper.pauseBuilder).setProgress(100, progress, false);
                String percentText = new DecimalFormat("##0.0").format(percent);
                // A value such as 99.96 would be formatted as 100.0, so anything above 99.9 is
                // shown as 99.9 and a paused download never reads as complete.
                if (percent > 99.9F) {
                    percentText = "99.9";
                }
                ((Notification.Builder) helper.pauseBuilder)
                        .setContentText(String.format(ctx.getString(R.string.downloading_pause_text),
                        BidiFormatter.getInstance().unicodeWrap(percentText + OpexUtils.getLanguageCode(ctx))));
                PendingIntent intent = OpexUtils.createOtaPendingIntent(ctx);
                if (intent != null) {
                    ((Notification.Builder) helper.pauseBuilder).setContentIntent(intent);
                }
                Logger.logInfo("OpexNotificationHelper",
                        "updateProgress downloadedSize= " + downloadedSize + ", totalSize= " + totalSize,
                        ", percent=" + percentText);
            } catch (Exception e) {
                Logger.logInfoC("OpexNotificationHelper", "updateProgress percent= " + e.toString());
            }
        }
        Notification notification = ((Notification.Builder) helper.pauseBuilder).build();
        // FLAG_NO_CLEAR, together with setOngoing, keeps the user from dismissing the paused
        // notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        ((NotificationManager) helper.systemService).notify(10000, notification);
    }

    @Override
    public void prepareState() {
        OpexInfo info = OpexHelper.getOpexInfoByExtra(context, extra);
        if (info == null) {
            Logger.logWarnC("O", "query info by id " + downloadId);
            info = OpexHelper.getOpexInfoByDownloadId(context, downloadId);
        }

        if (info == null) {
            Logger.logError("O", TAG, "query info is null, return. extra=" + extra);
            return;
        }

        // Status 4 and 5 are the failed and succeeded codes set below, so late callbacks cannot
        // reopen a finished download.
        if (info.status >= 4) {
            Logger.logWarnC("O", info.businessCode + " status is " + info.status + ", don't to handle download callback, return.");
            return;
        }

        Logger.logInfoC("O", "download callback: biz=" + info.businessCode + ", ver="+ info.versionCode +", total=" + totalBytes + ", current=" + currentBytes
                + ", status=" + status + ", reason=" + reason + ", msg=" + errorMsg);

        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                // Only running and successful callbacks copy the current byte count; the success
                // checks compare it with zipSize.
                info.downloadSize = currentBytes;
                handleDownloadRunning(context, info);
                break;
            case DownloadManager.STATUS_PAUSED:
                Logger.logInfoC("O", "download pause");
                handleDownloadPaused(context, info);
                break;
            case DownloadManager.STATUS_PENDING:
                Logger.logInfoC("O", "download pending");
                handleDownloadPending(context, info);
                break;
            case DownloadManager.STATUS_FAILED:
                // Failure type 1 marks a failure reported by the download itself; the reason is
                // appended in parentheses, e.g. message err with reason 5 becomes err(5).
                handleDownloadFailed(context, info, 1, errorMsg + "(" + reason + ")");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                info.downloadSize = currentBytes;
                handleDownloadSucc(context, info);
                break;
            default:
                Logger.logWarnC("O", "no handle this status: " + status);
                break;
        }
        return;
    }

    /**
     * Each of these three handlers only sets its status code (pending 2, paused 3, running 1) and
     * saves the record; a null context leaves the record unchanged.
     */
    private static void handleDownloadPending(Context mContext, OpexInfo info) {
        if (mContext != null) {
            info.status = 2;
            OpexHelper.updateOpexInfoQuietly(mContext, info);
        } else {
            Logger.logError("O", TAG, "handle download pending: some params is null.");
        }
    }

    private static void handleDownloadPaused(Context mContext, OpexInfo info) {
        if (mContext != null) {
            info.status = 3;
            OpexHelper.updateOpexInfoQuietly(mContext, info);
        } else {
            Logger.logError("O", TAG, "handle download paused: some params is null.");
        }
    }

    private static void handleDownloadRunning(Context mContext, OpexInfo info) {
        if (mContext != null) {
            info.status = 1;
            OpexHelper.updateOpexInfoQuietly(mContext, info);
        } else {
            Logger.logError("O", TAG, "handle download running: some params is null.");
        }
    }

    /**
     * Marks the record failed (status 4) with an end time, deletes any partial file, then
     * increments the failure count stored per business code. Below three failures the record is
     * saved with size 0 and an empty path, so a later attempt starts over; on the third the count
     * is reset and the record deleted. Feedback is sent in both branches, with the count or a
     * max-failed note appended to the message.
     */
    public static void handleDownloadFailed(Context mContext, OpexInfo info, int failedType, String failedMsg) {
        if (mContext != null) {
            // A null message becomes empty so the feedback text never contains the word null.
            if (failedMsg == null) {
                failedMsg = "";
            }
            Logger.logDebug("O", TAG, "handle download failed: " + info.businessCode + ", failedType=" + failedType + ", failedMsg=" + failedMsg);
            info.endTime = System.currentTimeMillis();
            info.status = 4;
            if (!TextUtils.isEmpty(info.downloadPath)) {
                File failedFile = new File(info.downloadPath);
                if (failedFile.exists()) {
                    Logger.logDebug("O", TAG, "delete file:" + failedFile.delete());
                }
            }

            // 处理重复失败次数
            DownloadDbHelper failedDatabase = new DownloadDbHelper(mContext, 2);
            int failedCount;
            // Example: a stored count of 2 becomes 3 here and takes the maximum branch below.
            failedCount = failedDatabase.getFailedTimes(info.businessCode) + 1;
            failedDatabase.setFailedTimes(failedCount, info.businessCode);
            Logger.logDebug("O", TAG, info.businessCode + " has " + failedCount + " times by failed.");

            // 是否下载失败达到指定次数
            if (failedCount >= 3) {
                // Within this file, types 4 to 6 come from hash, length, signature and database
                // failures in handleDownloadSucc; types 1 to 3 do not record the version or hash
                // as failed.
                if (failedType >= 4) {
                    failedDatabase.setFailedVer(info.versionCode, info.businessCode);
                    failedDatabase.setFailedHash(info.businessCode, info.imgHash);
                }
                // The counter is cleared before the record is deleted, so the next record under
                // this business code starts counting from zero.
                failedDatabase.resetFailed(info.businessCode);
                Logger.logWarn("O", TAG, "failed time is more then max times, write " + info.businessCode
                        + " failed ver: " + info.versionCode + " failed hash:" + info.imgHash);
                OpexHelper.deleteOpexInfoQuietly(mContext, info.businessCode);
                OpexHelper.feedbackOpexResultBrief(mContext, "download", info, failedType, failedMsg + "(max failed)");
            } else {
                OpexHelper.feedbackOpexResultBrief(mContext, "download", info, failedType, failedMsg + ", failedTimes=" + failedCount);
                info.downloadSize = 0;
                info.downloadSize = 0;
                info.downloadSize = 0;
                info.downloadPath = "";
                OpexHelper.updateOpexInfoQuietly(mContext, info);
            }
        } else {
            Logger.logError("O", TAG, "handle download failed: some params is null.");
        }
    }

    /**
     * Checks in order: the callback's byte count against zipSize, file presence and readability,
     * on-disk length, SHA-256 against zipHash, and, when needVerify is 1, the signature; the first
     * mismatch goes to handleDownloadFailed with types 2 to 5. Status 5 is set before the checks,
     * and any failure overwrites it with 4. Only after every check passes and the record is saved
     * are the failure count reset, feedback sent and event 31 posted.
     */
    private static void handleDownloadSucc(Context mContext, OpexInfo info) {
        if (mContext != null) {
            Logger.logDebug("O", TAG, "handle download success: " + info.businessCode);
            info.endTime = System.currentTimeMillis();
            info.status = 5;

            if (info.downloadSize != info.zipSize) {
                String errMsg = "download size not match. local size:" + info.downloadSize + ", remote size:"
                        + info.zipSize;
                Logger.logError("O", TAG, errMsg);
                handleDownloadFailed(mContext, info, 2, errMsg);
                return;
            }

            File file = new File(info.downloadPath);
            if (!file.exists() || !file.canRead()) {
                String errMsg = "local file is not found or read. " + info.downloadPath;
                handleDownloadFailed(mContext, info, 3, errMsg);
                return;
            }

            if (file.length() != info.zipSize) {
                String errMsg = "local size is not match. local size:" + file.length()
                        + ", remote size:" + info.zipSize;
                handleDownloadFailed(mContext, info, 4, errMsg);
                return;
            }

            String localHash = SauFileUtil.sha256Of(file);
            // An empty hash is treated like a mismatch, with failure type 4 and its own message.
            if (TextUtils.isEmpty(localHash)) {
                handleDownloadFailed(mContext, info, 4, "local hash is null");
                return;
            }

            if (!localHash.equals(info.zipHash)) {
                String errMsg = "local hash is not match. local hash:" + localHash + ", remote hash:" + info.zipHash;
                handleDownloadFailed(mContext, info,  4, errMsg);
                return;
            }

            if (info.needVerify == 1) {
                try {
                    // The signature check reports failure by throwing, and its first argument is
                    // parsed from bizExtra.
                    OpexUtils.verifySignature(OpexUtils.parseCfgVer(info.bizExtra), file.getAbsolutePath());
                } catch (Exception e) {
                    handleDownloadFailed(mContext, info, 5, "signature verify failed. msg=" + e.getMessage());
                    return;
                }
            }

            try {
                // A database error while saving becomes failure type 6, which also counts toward
                // the limit of three.
                OpexHelper.updateOpexInfoQuietly(mContext, info);
            } catch (Exception e) {
                String errMsg = "db update failed." + info.businessCode + " msg=" + e.getMessage();
                handleDownloadFailed(mContext, info, 6, errMsg);
                return;
            }

            DownloadDbHelper downloadHelper = new DownloadDbHelper(mContext, 2);
            // The count is reset only after full success, so failures from earlier attempts keep
            // counting toward the limit.
            downloadHelper.resetFailed(info.businessCode);

            OpexHelper.feedbackSuccess(mContext, info, "download");

            OpexWorkService.sendEvent(31, mContext, null);

        } else {
            Logger.logError("O", TAG, "handle download success: some params is null.");
        }
    }
}
