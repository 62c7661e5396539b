/*
 * Reports the outcome of one package download to the server and logs the reply. Callers set the
 * public fields and then run the task; nothing is sent when pkgName is null. run() holds a partial
 * wake lock while the request, built from those fields, is sent under SAUApplication.lock, so it
 * never overlaps other code synchronized on that object. A 200 reply goes to logDownloadResult,
 * which reads the result code from the body.
 */
package app.feedback;

import android.content.Context;
import android.os.PowerManager;

import com.valberen.sau.SAUApplication;

import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.update.patch.RequestBuilder;

import okhttp3.Response;

public final class DownloadFeedbackTask implements Runnable {
    public Context context;
    public String fromVersion;
    public String pkgName;
    public int patchType;
    public String reason;
    public long size;
    public boolean success;
    public String time;
    public String toVersion;

    /**
     * Result codes from the body: -1 and 0 log errors (the -1 line adds this app's own package
     * name), 1 logs success, and any other value logs nothing.
     */
    public final void logDownloadResult(final Response response) {
        final int resultCode = SauUtils.getResultCode(response);
        final String pkgName = this.pkgName;
        if (resultCode == -1) {
            final StringBuilder sb = new StringBuilder();
            sb.append("download result feedback fail, return null! pkg=");
            sb.append(pkgName);
            sb.append(", from ");
            sb.append(this.context.getPackageName());
            Logger.logErrorC("DownloadFeedbackRunnable", sb.toString());
        }
        else if (resultCode != 0) {
            if (resultCode == 1) {
                final StringBuilder sb2 = new StringBuilder();
                sb2.append("download result feedback success! pkg=");
                sb2.append(pkgName);
                Logger.logInfoC("DownloadFeedbackRunnable", sb2.toString());
            }
        }
        else {
            final StringBuilder sb3 = new StringBuilder();
            sb3.append("download result feedback fail! pkg=");
            sb3.append(pkgName);
            Logger.logErrorC("DownloadFeedbackRunnable", sb3.toString());
        }
    }

    @Override
    public final void run() {
        if (this.pkgName == null) {
            return;
        }
        // Level 1 is PARTIAL_WAKE_LOCK, keeping the CPU on with the screen off; the 10000 ms
        // timeout frees it even if release is never reached.
        final PowerManager.WakeLock newWakeLock = ((PowerManager)this.context.getSystemService("power")).newWakeLock(1, "sau:sau_download_feedback");
        newWakeLock.acquire(10000L);
        synchronized (SAUApplication.lock) {
            final Response executeRequest = CommonUtil.executeRequest(RequestBuilder.buildZipDownloadFeedback(this.context, this.fromVersion, this.toVersion, this.size, this.patchType, this.time, this.reason, this.success));
            if (executeRequest == null) {
                Logger.logInfoC("DownloadFeedbackRunnable", "DownloadFeedback HttpResponse response is null");
            }
            else {
                final StringBuilder sb = new StringBuilder();
                sb.append("DownloadFeedback response state is ");
                sb.append(executeRequest.code());
                Logger.logInfoC("DownloadFeedbackRunnable", sb.toString());
                // Only a 200 has its body checked; the listed 5xx and 204/304/403/404 codes log
                // errors, and other codes get just the state line above.
                switch (executeRequest.code()) {
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                    case 504: {
                        Logger.logErrorC("DownloadFeedbackRunnable", "DownloadFeedbackRunnable response return error.");
                        break;
                    }
                    case 200: {
                        this.logDownloadResult(executeRequest);
                        break;
                    }
                    case 404:
                    case 403:
                    case 304:
                    case 204: {
                        Logger.logErrorC("DownloadFeedbackRunnable", "DownloadFeedbackRunnable response no content.");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Called on every path out of the block, including when executeRequest returned null.
            CommonUtil.closeResponse(executeRequest);
        }
        // Releasing a lock the timeout has already dropped would throw, hence the check.
        if (newWakeLock.isHeld()) {
            newWakeLock.release();
        }
    }
}
