/*
 * Sends one upgrade-result report for the zip package and clears the locally stored report state
 * once the server confirms it. The constructor captures every field the request needs. run() holds
 * a ten-second partial wake lock, sends the request while holding SAUApplication.lock, and passes
 * a 200 reply to logUpgradeResult. After the lock and the wake lock are let go, run() sets
 * last_add_protect_time to 0 in the default preferences, whatever the reply was.
 */
package app.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.valberen.sau.SAUApplication;

import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.update.patch.RequestBuilder;

import okhttp3.Response;

public final class UpgradeFeedbackTask implements Runnable {
    public final Context context;
    public final String fromVersion;
    public final String reason;
    public final int result;
    public final int errorType;
    public final String toVersion;

    public UpgradeFeedbackTask(final Context context, final String fromVersion, final String toVersion, final int result, final int errorType, final String reason) {
        this.context = context;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.result = result;
        this.errorType = errorType;
        this.reason = reason;
    }

    /**
     * Only result code 1 removes zip_report_result and zip_report_fail_reason from the has_update
     * preferences, so on any other code they stay in place; -1 and 0 log errors, and other values
     * log nothing.
     */
    public final void logUpgradeResult(final Response response) {
        final int resultCode = SauUtils.getResultCode(response);
        if (resultCode == -1) {
            Logger.logErrorC("ResultFeedbackRunnable", "upgrade result feedback fail, return null! pkg=zip_pkg");
        }
        else if (resultCode != 0) {
            if (resultCode == 1) {
                Logger.logInfoC("ResultFeedbackRunnable", "upgrade result feedback success! pkg=zip_pkg");
                // Each removal is committed on its own edit, synchronously, on this thread.
                final SharedPreferences sharedPreferences = this.context.getSharedPreferences("has_update", 0);
                sharedPreferences.edit().remove("zip_report_result").commit();
                sharedPreferences.edit().remove("zip_report_fail_reason").commit();
            }
        }
        else {
            Logger.logErrorC("ResultFeedbackRunnable", "upgrade result feedback fail! pkg=zip_pkg");
        }
    }

    @Override
    public final void run() {
        // Level 1 is PARTIAL_WAKE_LOCK; the 10000 ms timeout bounds how long the CPU stays awake
        // if the request hangs.
        final PowerManager.WakeLock newWakeLock = ((PowerManager)this.context.getSystemService("power")).newWakeLock(1, "sau:sau_upgrade_feedback");
        newWakeLock.acquire(10000L);
        synchronized (SAUApplication.lock) {
            final Response executeRequest = CommonUtil.executeRequest(RequestBuilder.buildZipUpgradeFeedback(this.context, this.fromVersion, this.toVersion, this.result, this.errorType, this.reason));
            if (executeRequest == null) {
                Logger.logInfoC("ResultFeedbackRunnable", "ResultFeedbackRunnable HttpResponse response is null");
            }
            else {
                final StringBuilder sb = new StringBuilder();
                sb.append("ResultFeedbackRunnable response state is ");
                sb.append(executeRequest.code());
                Logger.logInfoC("ResultFeedbackRunnable", sb.toString());
                // Only a 200 has its body checked for a result code; the listed 5xx and
                // 204/304/403/404 codes log errors, and other codes get just the state line above.
                switch (executeRequest.code()) {
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                    case 504: {
                        Logger.logErrorC("ResultFeedbackRunnable", "ResultFeedbackRunnable response return error.");
                        break;
                    }
                    case 200: {
                        this.logUpgradeResult(executeRequest);
                        break;
                    }
                    case 404:
                    case 403:
                    case 304:
                    case 204: {
                        Logger.logErrorC("ResultFeedbackRunnable", "ResultFeedbackRunnable response no content.");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Called whether or not executeRequest returned a response.
            CommonUtil.closeResponse(executeRequest);
        }
        // Releasing a lock the timeout has already dropped would throw, hence the check.
        if (newWakeLock.isHeld()) {
            newWakeLock.release();
        }
        // commit writes the value synchronously on this thread.
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putLong("last_add_protect_time", 0L);
        edit.commit();
    }
}
