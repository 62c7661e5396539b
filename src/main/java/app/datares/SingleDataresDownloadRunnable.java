/*
 * Runnable that starts one data-resource download under a partial wake lock. It loads the stored
 * ConfigInfo for resId and, when the constructor flags are not -1, replaces the stored flags with
 * them. It enqueues the download through the shared DownloadHelper only when both URL and business
 * code are present, then records the returned id.
 */
package app.datares;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import app.opex.common.Logger;
import app.opex.common.Tracker;
import datares.ConfigInfo;
import app.update.db.DbHelper;

public final class SingleDataresDownloadRunnable implements Runnable {
    public final Context context;
    public final DownloadHelper downloader;
    public final int flags;
    public final String resId;

    public SingleDataresDownloadRunnable(Context context, String resId, int argflags) {
        this.context = context;
        this.resId = resId;
        this.downloader = DownloadHelper.getInstance();
        this.flags = argflags;
    }

    @Override
    public final void run() {
        // The wake lock times out after 10000 ms, so it is released either here at the end or by
        // that timeout, whichever comes first.
        PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sau:sau_download_all");
        wl.acquire(10000);

        Tracker.track("sau_single_res_download");

        final ConfigInfo configInfo = DbHelper.getDataResItem(this.context, resId);
        if (this.flags != -1) {
            configInfo.flags = this.flags;
        }

        if (!TextUtils.isEmpty(configInfo.downloadUrl) && !TextUtils.isEmpty(configInfo.businessCode)) {
            // The returned id, which is -1 when startDataresDownload rejects the URL, is stored in
            // configInfo before it is marked as downloading.
            configInfo.downloadId = this.downloader.startDataresDownload(configInfo);
            DbHelper.markDataResDownloading(this.context, configInfo);
        } else {
            Logger.logC("SingleDataresDownloadRunnable", "url or buscode is null");
        }
        if (wl.isHeld()) {
            wl.release();
        }
    }
}
