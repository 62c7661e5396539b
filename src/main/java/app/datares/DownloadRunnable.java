/*
 * Starts app package downloads or reports a zip upgrade timing event, depending on which
 * constructor built the instance. The type 0 constructor stores a Context, a SauMessageHandler,
 * the DownloadHelper singleton and a package code. Its run holds a 10-second wake lock and takes
 * one of two paths: with an empty code it walks every unfinished package from DbHelper, and with a
 * code it handles that one package. Each task that passes the checks is started through
 * DownloadHelper and posted to the handler as message 2005. The type 1 constructor stores a
 * ClockHolder and three strings, which run passes to SauUtils.reportZipUpgradeDetailed.
 */
package app.datares;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.config.SauStrategy;
import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import app.opex.common.Tracker;
import app.sau.binder.SauMessageHandler;
import app.time.ClockHolder;
import app.update.db.DbHelper;
import app.update.sau.AppUpdateInfo2;
import ota.ab.AbUpdateUtils;

public final class DownloadRunnable implements Runnable {
    private static final String TAG = "DownloadAllRunnable";
    /**
     * Set only by the constructors, to 0 or 1; run does nothing for any other value.
     */
    public final int type;
    /**
     * A Context for type 0; for type 1 a string passed as the third argument of the zip report.
     */
    public final Object context;
    /**
     * The SauMessageHandler that receives results for type 0; for type 1 a string passed as the
     * zip report's sixth argument.
     */
    public final Object arg;
    /**
     * The DownloadHelper that starts downloads for type 0; for type 1 the ClockHolder whose
     * context the zip report uses.
     */
    public final Object helper;
    /**
     * For type 0, an empty value means every unfinished package and anything else names one
     * package; for type 1 it is passed straight to the zip report.
     */
    public final String code;

    public DownloadRunnable(Context con, SauMessageHandler handler, String s) {
        this.type = 0;
        this.context = con;
        this.arg = handler;
        this.helper = DownloadHelper.getInstance();
        this.code = s;
    }

    public DownloadRunnable(ClockHolder holder, String s, String s1, String s2) {
        this.type = 1;
        this.helper = holder;
        this.code = s;
        this.context = s1;
        this.arg = s2;
    }

    /**
     * Only usable on a type 0 instance, because it casts context to Context. Returns true when
     * silent download is forbidden, the task needs consent (forceDownload 1 or 2, or a
     * download-only app set to auto update), and the stored confirmation is not 1. The
     * confirmation key is pkgName + "_" + flags, so package "x" with flags 7 reads "x_7". A
     * missing key defaults to 2, which counts as not confirmed.
     */
    public boolean isConsentBlocked(DownloadTask task) {
        return SauConfigKeys.forbidSilent
                && (task.forceDownload == 1
                || task.forceDownload == 2 || (AppUpdateInfo2.isDownloadOnly(task.appType)
                && SauStrategy.shouldAutoUpdateApp((Context) context, task.pkgName)))
                && 1 != ((Context) this.context).getSharedPreferences("app_pop_dialog_confirm_info", 0).getInt(task.pkgName + "_" + task.flags, 2);
    }

    @Override
    public void run() {
        Object obj3 = this.arg;
        Object obj4 = this.helper;
        Object obj2 = this.context;
        int action = this.type;
        if (action != 0) {
            if (action == 1) {
                // Boot-relative time gives the "now" field, and wall-clock time is used to measure
                // how long the update has been running.
                long nows = SystemClock.elapsedRealtime();
                long nowMillis = System.currentTimeMillis();
                long startUpdateZipTime;
                // On virtual A/B devices the start time is taken as now, so the reported duration
                // is always 0.
                if (AbUpdateUtils.isVirtualAbSupported()) {
                    startUpdateZipTime = nowMillis;
                } else {
                    startUpdateZipTime = CommonUtil.getStartUpdateZipTime((Context) ((ClockHolder) obj4).context);
                }
                // All times are sent in whole seconds. For example, a start time of 1,000,000 ms
                // and a wall clock of 1,090,000 ms report "1000" as the start and "90" as the
                // duration.
                SauUtils.reportZipUpgradeDetailed((Context) ((ClockHolder) obj4).context, this.code, (String) obj2,
                        0, 2, (String) obj3, String.valueOf(startUpdateZipTime / 1000), String.valueOf(nows / 1000),
                        String.valueOf((nowMillis - startUpdateZipTime) / 1000));
                return;
            }
            return;
        }
        Context context = (Context) obj2;
        // Flag value 1 is PowerManager.PARTIAL_WAKE_LOCK. The 10000 ms timeout frees the lock even
        // if a path below exits early or throws.
        PowerManager.WakeLock newWakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(1, "sau:sau_download_all");
        newWakeLock.acquire(10000);
        String str = this.code;
        if (TextUtils.isEmpty(str)) {
            ArrayList unfinishedPkgList = DbHelper.getUnfinishedPkgList(context);
            if (unfinishedPkgList.isEmpty()) {
                Logger.logErrorC(TAG, "DownloadAllRunnable start but get nothing to download from database!! ");
                ((SauMessageHandler) obj3).sendEmptyMessage(2004);
                if (newWakeLock.isHeld()) {
                    newWakeLock.release();
                    return;
                }
                return;
            }
            int size = unfinishedPkgList.size();
            boolean canDownloadAppNow = SauStrategy.canDownloadAppNow(context);
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored value of 1 means an app with an installer package was already found, so the
            // scan below is skipped. While the value is still 0, every batch run rescans.
            int popState = defaultSharedPreferences.getInt("has_pop_play_dialog", 0);
            if (popState == 0) {
                String str2 = CommonUtil.fileSeparator;
                List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(0);
                if (installedApplications != null) {
                    // the flag is set once any installed app reports an installer package
                    Iterator<ApplicationInfo> it = installedApplications.iterator();
                    while (it.hasNext()) {
                        String str3 = it.next().packageName;
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(str3);
                        if (installerPackageName != null && !"".equals(installerPackageName)) {
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            edit.putInt("has_pop_play_dialog", 1);
                            edit.commit();
                            popState = 1;
                            break;
                        }
                    }
                }
            }
            // When true, the play-dialog gate further down never blocks a task.
            boolean z = popState == 1;
            // The bookmark toggle is cleared once before the loop, whatever the outcome for each
            // task.
            SauStrategy.setBookmarkToggle(context, false);
            for (int i = 0; i < size; i++) {
                DownloadTask downloadTask2 = (DownloadTask) unfinishedPkgList.get(i);
                if (downloadTask2 != null) {
                    // The SOTA state is checked again for each task, so it can change partway
                    // through the batch.
                    boolean isSotaRunning = CommonUtil.isSotaRunning();
                    int i2 = downloadTask2.updateMode;
                    boolean z3 = i2 == 1;
                    if (isSotaRunning && z3) {
                        Logger.logC(TAG, "SOTA is running, skip apex download!");
                        continue;
                    }
                    // startType is reset before any check, so a skipped task still has it set to
                    // 0.
                    downloadTask2.startType = 0;
                    // Mode 0 checks run in a fixed order: consent, package removed, delay window
                    // for app-type bit 8, canDownloadNow, then the play-dialog gate. The first
                    // check that fails skips the task.
                    if (i2 == 0) {
                        if (isConsentBlocked(downloadTask2)) {
                            Logger.logC(TAG, "DownloadAllRunnable: user don't grant to download pkg=" + downloadTask2.pkgName + ", version=" + downloadTask2.flags + " in Europe.");
                            continue;
                        }
                        if (SauUtils.isPackageRemoved(context, downloadTask2.pkgName)) {
                            Logger.logInfoA(TAG, downloadTask2.pkgName + " used to be uninstalled, do not update!");
                            // A package that was uninstalled has its files and its update record
                            // deleted, so later runs no longer see it.
                            DbHelper.deleteDownloadFiles(context, downloadTask2.pkgName);
                            DbHelper.deletePkgUpdateInfo(context, downloadTask2.pkgName);
                            continue;
                        }
                        if ((downloadTask2.appType & 8) != 0 && !canDownloadAppNow) {
                            Logger.logInfoA(TAG, "not allow download: " + downloadTask2.pkgName + ", due to downloading delay time limit");
                            // Marks the package as not updating, so its status reflects the
                            // refusal.
                            DbHelper.updateStatusUpdating(context, downloadTask2.pkgName, false);
                            continue;
                        }
                        if (!SauStrategy.canDownloadNow(context, downloadTask2)) {
                            Logger.logInfoA(TAG, "not allow download: " + downloadTask2.pkgName);
                            DbHelper.updateStatusUpdating(context, downloadTask2.pkgName, false);
                            continue;
                        }
                        boolean shouldAutoUpdateApp = AppUpdateInfo2.isDownloadOnly(downloadTask2.appType) ? SauStrategy.shouldAutoUpdateApp((Context) obj2, downloadTask2.pkgName) : false;
                        // Priority 1, or a download-only app set to auto update, makes the task
                        // subject to the dialog gate.
                        boolean z4 = downloadTask2.priority == 1 || shouldAutoUpdateApp;
                        // The task is blocked only when the dialog config is on, the force-install
                        // switch is off, and no installer package was found.
                        if (SauConfigKeys.downloadByDialog && (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_install_switch", false) && z4 && !z)) {
                            Logger.logInfoC(TAG, "not allow download by play dialog: " + downloadTask2.pkgName);
                            DbHelper.updateStatusUpdating(context, downloadTask2.pkgName, false);
                            HashMap map = new HashMap<>();
                            map.put("pkg", downloadTask2.pkgName);
                            map.put("md5", downloadTask2.md5All);
                            SauUtils.reportDcsEvent(context, "sau_not_download_by_play_dialog", map);
                            continue;
                        }
                    } else if (i2 == 1) {
                        boolean allowed;
                        if (SauStrategy.isLowPower(context)) {
                            Logger.logInfoA("SAUStrategy", "low power, skip download");
                            allowed = false;
                        } else if (SauStrategy.isScreenOn(context)) {
                            Logger.logInfoA("SAUStrategy", "screen on, skip download");
                            allowed = false;
                        } else {
                            int networkState = SauStrategy.getNetworkState(context);
                            if (networkState == 0) {
                                Logger.logC("SAUStrategy", downloadTask2.pkgName + ": no network, return");
                                allowed = false;
                            } else {
                                int forceDownload = downloadTask2.forceDownload;
                                if (forceDownload == 0) {
                                    allowed = AppUpdateInfo2.isDownloadOnly(downloadTask2.appType)
                                            && SauStrategy.shouldAutoUpdateApp(context, downloadTask2.pkgName);
                                } else if (forceDownload == 1) {
                                    allowed = networkState == 2;
                                } else if (forceDownload == 2) {
                                    allowed = networkState == 2
                                            || networkState == 1 && SauStrategy.isFirstDayDownloadAllowed(context, downloadTask2.size);
                                } else {
                                    allowed = false;
                                }
                            }
                        }
                        if (!allowed) {
                            Logger.logInfoC(TAG, "not allow download apex: " + downloadTask2.pkgName);
                            DbHelper.updateStatusUpdating(context, downloadTask2.pkgName, false);
                            continue;
                        }
                    }
                    // Tasks without a URL or package name are dropped without any status update.
                    // Tasks whose mode is neither 0 nor 1 reach this point without any of the
                    // checks above.
                    if (downloadTask2.url != null && downloadTask2.pkgName != null) {
                        Tracker.track("sau_app_download");
                        // The value returned by startDownload is stored as the task's timestamp
                        // before the task is handed to the handler.
                        downloadTask2.timestamp = ((DownloadHelper) obj4).startDownload(downloadTask2);
                        Message obtainMessage = ((SauMessageHandler) obj3).obtainMessage(2005);
                        obtainMessage.obj = downloadTask2;
                        ((SauMessageHandler) obj3).sendMessage(obtainMessage);
                    }
                }
            }
        } else {
            DownloadTask unfinishedPkgInfo = DbHelper.getUnfinishedPkgInfo(context, str);
            // z6 tracks whether the single task is still eligible. A consent block is logged here,
            // but the task is only rejected at the combined check below.
            boolean z6 = !isConsentBlocked(unfinishedPkgInfo);
            if (!z6) {
                Logger.logC(TAG, "DownloadAllRunnable(single): user don't grant to download pkg=" + unfinishedPkgInfo.pkgName + ", version=" + unfinishedPkgInfo.flags + " in Europe.");
            }
            unfinishedPkgInfo.startType = 0;
            if (unfinishedPkgInfo.url == null) {
                z6 = false;
            }
            if (z6) {
                if (unfinishedPkgInfo.pkgName == null) {
                    z6 = false;
                }
            }
            // The task is rejected if it is not eligible. If quick download is allowed, it is
            // rejected when shouldDownloadApp(..., true) is false; otherwise it is rejected when
            // canDownloadNow is false.
            if (z6 ? SauUtils.isQuickDownloadAllowed(context, unfinishedPkgInfo.pkgName, unfinishedPkgInfo.flags, unfinishedPkgInfo.size) ? !SauStrategy.shouldDownloadApp(context, unfinishedPkgInfo, true) : !SauStrategy.canDownloadNow(context, unfinishedPkgInfo) : true) {
                // In single mode the bookmark toggle is cleared only when the task is rejected.
                SauStrategy.setBookmarkToggle(context, false);
                Logger.logInfoA(TAG, "not allow download: " + unfinishedPkgInfo.pkgName);
                DbHelper.updateStatusUpdating(context, unfinishedPkgInfo.pkgName, false);
            } else {
                Tracker.track("sau_app_download");
                unfinishedPkgInfo.timestamp = ((DownloadHelper) obj4).startDownload(unfinishedPkgInfo);
                Message obtainMessage2 = ((SauMessageHandler) obj3).obtainMessage(2005);
                obtainMessage2.obj = unfinishedPkgInfo;
                ((SauMessageHandler) obj3).sendMessage(obtainMessage2);
            }
        }
        // Both modes end here. The empty-batch path released the lock itself before returning.
        if (newWakeLock.isHeld()) {
            newWakeLock.release();
        }
    }
}
