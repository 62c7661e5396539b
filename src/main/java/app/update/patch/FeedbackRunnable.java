/*
 * Sends a data-resource feedback report to the server and updates the local record from the reply.
 * run() holds a partial wake lock for up to ten seconds and, under SAUApplication.lock, builds a
 * download feedback request (feedbackType 0) or a result feedback request (feedbackType 1) from
 * item. It maps the HTTP reply to a result code and passes it to handleFeedbackResult. Only result
 * feedback changes stored state: success clears the quick-push flag, deletes the database row and
 * removes the empty resource directory, while failures are counted and the row is dropped at five.
 * The no-arg constructor leaves context and item null, so both must be assigned before run().
 */
package app.update.patch;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.valberen.sau.SAUApplication;

import java.io.File;

import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.update.db.DataresInfo;
import app.update.db.DbHelper;
import datares.ConfigInfo;
import push.quick.BusQuickConfig;

import okhttp3.Request;
import okhttp3.Response;

public final class FeedbackRunnable implements Runnable {
    /**
     * Sent only with download feedback; it stays 0 unless the caller assigns it.
     */
    public int versionCode;
    public Context context;
    public ConfigInfo item;
    /**
     * 0 builds download feedback and 1 builds result feedback; any other value leaves the request
     * null.
     */
    public int feedbackType;

    public FeedbackRunnable(Context context, ConfigInfo configInfo, int i) {
        this.context = context;
        this.item = configInfo;
        this.feedbackType = i;
    }

    public FeedbackRunnable() {
    }

    /**
     * i is the feedback type and i2 the result code. Codes -1 and 0 count as failure and 1 as
     * success. Any other code, and any type other than 1, only logs or returns. A null configInfo
     * is ignored.
     */
    public final void handleFeedbackResult(int i, final ConfigInfo configInfo, final int i2) {
        if (configInfo == null) {
            return;
        }
        // Uses this.context rather than anything in configInfo, so the runnable's context must be
        // set even when called directly.
        Context context = this.context;
        if (i2 != -1 && i2 != 0) {
            if (i2 == 1) {
                Logger.logInfoD("DataResFeedbackRunnable", "datares " + configInfo.businessCode + " feedback success! type=" + i);
                if (i == 1) {
                    configInfo.feedbackResult = 1;
                    configInfo.feedbackFailTime = 0;
                    String name = configInfo.businessCode;
                    int itemVersionCode = configInfo.newVersion;
                    BusQuickConfig quickConfig = BusQuickConfig.load(context, name, itemVersionCode);
                    if (quickConfig != null) {
                        Logger.logD("PushUtil", "remove quick push info fo datares " + name + ", " + itemVersionCode);
                        // Writes false under a key built from busCode and expectVersion in the
                        // datares_push_quick_query preferences; commit writes synchronously before
                        // the row is deleted.
                        SharedPreferences sharedPreferences = quickConfig.context.getSharedPreferences("datares_push_quick_query", 0);
                        String key = androidx.activity.result.TextOutlines.appendToString(new StringBuilder().append(quickConfig.busCode).append("&"), quickConfig.expectVersion, "&");
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean(key, false);
                        edit.commit();
                    }
                    // The database row goes first, then the resource directory, which
                    // deleteEmptyDataDir removes only if nothing is left in it.
                    DbHelper.deleteDataResItem(context, configInfo.businessCode, "feedback success");
                    deleteEmptyDataDir();
                }
            }
            return;
        }
        Logger.logErrorC("DataResFeedbackRunnable", "datares " + configInfo.businessCode + " feedback fail! type=" + i);
        if (i == 1) {
            // The in-memory count rises first, and the content-provider update below persists it.
            // For example, a third failure stores feedback_fail_time 3 with feedback_result 0.
            configInfo.feedbackFailTime++;
            configInfo.feedbackResult = 0;
            // Without a business code no row can be matched, so the count is kept in memory only.
            if (configInfo.businessCode == null) {
                Logger.logErrorC("DbHelper", "updateDataResFeedbackResult can't find item");
            } else {
                ContentValues values = new ContentValues();
                values.put("feedback_result", Integer.valueOf(configInfo.feedbackResult));
                values.put("feedback_fail_time", Integer.valueOf(configInfo.feedbackFailTime));
                context.getContentResolver().update(DataresInfo.contentUri, values, "business_code=?", new String[]{configInfo.businessCode});
            }
            // The fifth failure, a count going from 4 to 5, deletes the row and tries to remove
            // the empty directory.
            if (configInfo.feedbackFailTime >= 5) {
                DbHelper.deleteDataResItem(context, configInfo.businessCode, "feedback fail enough");
                deleteEmptyDataDir();
            }
        }
    }

    /**
     * Looks up the directory from this.item's business code, not from the configInfo passed to
     * handleFeedbackResult. It deletes the directory only when listing succeeds and finds zero
     * entries; a null listing skips the delete.
     */
    public final void deleteEmptyDataDir() {
        String str = this.item.businessCode;
        File patchDir = CommonUtil.getDataResDir(this.context, str);
        if (patchDir.exists() && patchDir.isDirectory()) {
            File[] listFiles = patchDir.listFiles();
            if (listFiles != null && listFiles.length == 0 && !patchDir.delete()) {
                Logger.logD("DataResFeedbackRunnable", patchDir.getAbsolutePath() + " delete error");
            }
        }
    }

    @Override
    public final void run() {
        int parseResponse;
        PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
        // Level 1 is a partial wake lock, keeping the CPU running while the screen may turn off;
        // the 10-second timeout releases it even if the request takes longer.
        PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, "sau:sau_download_feedback");
        newWakeLock.acquire(10000L);
        // Serialises the request and the database or preference changes with other code that holds
        // SAUApplication.lock.
        synchronized (SAUApplication.lock) {
            // updateType 1 reports a full download as "ALL"; any other value reports "PATCH".
            String str = this.item.updateType == 1 ? "ALL" : "PATCH";
            Request buildResourceDownloadFeedback;
            if (this.feedbackType == 0) {
                Context context = this.context;
                String str2 = this.item.businessCode;
                String valueOf = String.valueOf(this.item.currentVersion);
                String valueOf2 = String.valueOf(this.item.newVersion);
                ConfigInfo configInfo = this.item;
                buildResourceDownloadFeedback = RequestBuilder.buildResourceDownloadFeedback(context, str2, valueOf, valueOf2, str, configInfo.fileSize, this.versionCode, configInfo.errorKey, configInfo.fileMd5, configInfo.upgradeStatus);
            } else {
                buildResourceDownloadFeedback = this.feedbackType == 1 ? RequestBuilder.buildResourceResultFeedback(this.context, this.item.businessCode, String.valueOf(this.item.currentVersion), String.valueOf(this.item.newVersion), str, this.item.upgradeStatus, this.item.errorType, this.item.errorKey, this.item.fileSize) : null;
            }
            // A null response or any non-200 status becomes -1, which handleFeedbackResult treats
            // as failure; only a 200 reply has its body parsed for a result code.
            Response executeRequest = CommonUtil.executeRequest(buildResourceDownloadFeedback);
            if (executeRequest == null) {
                Logger.logInfoD("DataResFeedbackRunnable", "DataResFeedback HttpResponse response is null");
                parseResponse = -1;
            } else {
                Logger.logInfoD("DataResFeedbackRunnable", "DataResFeedback type " + this.feedbackType + " response state is " + executeRequest.code());
                if (executeRequest.code() == 200) {
                    parseResponse = SauUtils.getResultCode(executeRequest);
                } else {
                    Logger.logErrorC("DataResFeedbackRunnable", "DataResFeedback response return error. code=" + executeRequest.code());
                    parseResponse = -1;
                }
            }
            handleFeedbackResult(this.feedbackType, this.item, parseResponse);
            // Closed after the result is handled, so the response body stays open while the result
            // code is read.
            CommonUtil.closeResponse(executeRequest);
            // Every result feedback resets last_add_protect_time to 0, whatever the outcome.
            if (this.feedbackType == 1) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putLong("last_add_protect_time", 0L);
                edit.commit();
            }
        }
        // Skips release when the ten-second timeout has already dropped the lock.
        if (newWakeLock.isHeld()) {
            newWakeLock.release();
        }
    }
}
