/*
 * Installs one app when mode is 1. It loads the update record for pkgOrPath from the database and
 * checks the apk file's name, presence, installed version and MD5 before handing it to the
 * installer. Each failure before the install sets status 2, an error code and a message on the
 * record and posts it to installHandler as message 16001. After a successful start, a type-0
 * TaskRunnable is stored in the handler's pendingRequests under a fresh negative request code and
 * posted to run after 120 seconds. A partial wake lock covers the whole run.
 */
package app.update.sau;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.oplus.sau.R;

import java.io.File;

import app.sau.binder.SauMessageHandler;
import app.datares.MultiTaskRunnable;
import app.datares.SauTaskRunnable;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.opex.common.Tracker;
import app.update.db.DbHelper;

public final class SingleAppInstallRunnable implements Runnable {
    public Context context;
    /**
     * Receives 16001 result messages, owns the pendingRequests map of timeout tasks, and is the
     * target of the 4003 message built by the timeout task.
     */
    public SauMessageHandler installHandler;
    /**
     * Package name used to look up the record and to detect a self-update; when it is null, run
     * only logs.
     */
    public String pkgOrPath;
    /**
     * Overwritten in run with the next stored request code; the timeout task reads it to rebuild
     * the result PendingIntent and to tag its timeout message.
     */
    public int requestCode;
    /**
     * Only the value 1 does any work; any other value makes run return without touching the wake
     * lock or the database.
     */
    public int mode;

    /**
     * Hands the record to the handler as obj of a 16001 message; what is done with it is up to the
     * handler.
     */
    public final void postResult(AppUpdateInfo2 appUpdateInfo2) {
        Handler handler = this.installHandler;
        Message message = handler.obtainMessage(16001);
        message.obj = appUpdateInfo2;
        handler.sendMessage(message);
    }

    @Override
    public final void run() {
        String str = this.pkgOrPath;
        if (str != null) {
            if (this.mode == 1) {
                PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
                PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, "sau:sau_install");
                // The 10000 ms timeout bounds the hold; every exit below still releases the lock
                // explicitly if it is held.
                newWakeLock.acquire(10000L);
                Tracker.track("sau_app_single_install");
                AppUpdateInfo2 info = DbHelper.getPopDialogInfo(this.context, str);
                // Upgrade status 9 is written before any check, so it is already stored when a
                // check below fails.
                DbHelper.updateUpgradeStatus(this.context, info.pkgName, 9);
                String str2 = info.newApkFileName;
                // An empty file name is treated the same as null: status 2, code -1001.
                if (str2 == null || str2.isEmpty()) {
                    Logger.logInfoC("SingleAppInstallRunnable", "info.newApkFileName is null or empty!! ");
                    info.status = 2;
                    info.errorMessage = "newApkFileName is null";
                    info.errorCode = -1001;
                    postResult(info);
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                        return;
                    }
                    return;
                }
                File file = new File(info.newApkFileName);
                if (!file.exists()) {
                    Logger.logInfoA("SingleAppInstallRunnable", "apk file is not exist!!! maybe delete.. " + info.newApkFileName);
                    info.status = 2;
                    info.errorMessage = "can't find apk file " + info.newApkFileName;
                    info.errorCode = -1002;
                    postResult(info);
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                        return;
                    }
                    return;
                }
                int installedVersionCode = CommonUtil.getInstalledVersionCode(this.context, info.pkgName);
                int dbVerCode = info.verCode;
                // Equal versions count as already installed: installed 5 with database 5 deletes
                // the record and its downloaded files and reports -1004; only database 6 over
                // installed 5 goes on.
                if (installedVersionCode >= dbVerCode) {
                    Logger.logC("SingleAppInstallRunnable", "databaseVer is le installedVerCode, set appUpdateInfo to null, databaseVerCode=" + dbVerCode + ", installedVerCode=" + installedVersionCode);
                    DbHelper.deletePkgUpdateInfo(this.context, info.pkgName);
                    DbHelper.deleteDownloadFiles(this.context, info.pkgName);
                    info.status = 2;
                    info.errorMessage = "db ver is lower than installed";
                    info.errorCode = -1004;
                    postResult(info);
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                        return;
                    }
                    return;
                }
                SauFileUtil.getInstance();
                String md5Of = SauFileUtil.md5Of(file);
                // A null digest counts as a mismatch, and equals is case-sensitive, so the stored
                // checksum must match md5Of's output exactly; a mismatch reports -1003.
                if (md5Of == null || !md5Of.equals(info.md5Checksum)) {
                    String str3 = "apk file md5 mismatch the md5all,  file=" + info.newApkFileName + ", calcMd5=" + md5Of + ", md5All=" + info.md5Checksum;
                    Logger.logInfoA("SingleAppInstallRunnable", str3);
                    info.status = 2;
                    info.errorMessage = str3;
                    info.errorCode = -1003;
                    postResult(info);
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                    }
                } else {
                    Logger.logC("SingleAppInstallRunnable", "real to install ".concat(str));
                    // show an "installing" toast for the foreground app or the Sogou input method
                    if (CommonUtil.getFrontPackageName().equals(info.pkgName)
                            || (info.pkgName != null && info.pkgName.equals("com.sohu.inputmethod.sogouoem"))) {
                        String appLabel = CommonUtil.getAppLabel(this.context, info.pkgName);
                        if (appLabel != null && !appLabel.equals("")) {
                            new Handler(Looper.getMainLooper()).postDelayed(new MultiTaskRunnable(this, this.context.getApplicationContext().getString(R.string.toast_installing, appLabel), 2), 1000L);
                        }
                    }
                    if (str.equals("com.oplus.sau")) {
                        Logger.logInfoA("SingleAppInstallRunnable", "installing myself, delay to ensure download result uploaded successfully.");
                        try {
                            // The forbid-uninstall entry, written as package&verCode (for example
                            // com.oplus.sau&12), and the one-second sleep happen only when
                            // installFlags has bit 32 set.
                            if ((info.installFlags & 32) != 0) {
                                String str5 = str + "&" + info.verCode;
                                Logger.logA("SingleAppInstallRunnable", "write " + str5 + " to xml");
                                CommonUtil.addForbidUninstallPackage(str5);
                                Thread.sleep(1000L);
                            }
                        } catch (InterruptedException unused) {
                            Logger.logErrorC("SingleAppInstallRunnable", "installing myself delay interrupted");
                        }
                    }
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                    // Request codes count down and are persisted: a missing key reads -1 and gives
                    // -2, stored -5 gives -6, and stored -10000 wraps back to -1, so codes stay
                    // within -1 to -10000.
                    int lastRequestCode = sharedPreferences.getInt("sp_single_install_request_code", -1);
                    this.requestCode = lastRequestCode;
                    if (lastRequestCode == -10000) {
                        this.requestCode = -1;
                    } else {
                        this.requestCode = lastRequestCode - 1;
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("sp_single_install_request_code", this.requestCode);
                    // commit writes synchronously, so the new code is stored before installApk
                    // runs with it.
                    editor.commit();
                    if (!SauTaskRunnable.installApk(this.context, info, 2, this.requestCode)) {
                        // A status of 3 set during installApk is kept; any other status is forced
                        // to 2 before posting.
                        if (info.status != 3) {
                            info.status = 2;
                        }
                        postResult(info);
                        Logger.logWarnC("SingleAppInstallRunnable", "installApk fail for " + info.errorMessage);
                    } else {
                        SauMessageHandler handler = this.installHandler;
                        // The timeout task cancels the result alarm for this request code and
                        // sends a 4003 message with status 3.
                        TaskRunnable timeoutTask = new TaskRunnable(0, this);
                        try {
                            Integer key = this.requestCode;
                            // A failure to store the task is only logged; the timeout is still
                            // posted below.
                            handler.pendingRequests.put(key, timeoutTask);
                        } catch (Exception e1) {
                            Logger.logErrorC("SingleAppInstallRunnable", e1.getMessage() + ", error - type cast error!");
                        }
                        handler.postDelayed(timeoutTask, 120000L);
                    }
                    try {
                        // Keeps the wake lock 200 ms longer after installApk returns, on both the
                        // success and the failure path.
                        Thread.sleep(200L);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    if (newWakeLock.isHeld()) {
                        newWakeLock.release();
                    }
                }
            }
        } else {
            Logger.logC("SingleAppInstallRunnable", "path or pkg is null");
        }
    }
}
