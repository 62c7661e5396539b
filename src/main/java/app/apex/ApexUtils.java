/*
 * Stages APEX module installs through PackageInstaller and decides when the device may silently
 * reboot to apply them. checkRebootCondition runs a chain of checks that ends in one decision
 * code; code 1 cancels the pending check alarm and may reboot, while other codes reschedule the
 * check through setCheckRebootAlarm, which fires an exact alarm at SetupZipService with the
 * SAU_APEX_CHECK_REBOOT action. stageApexInstall configures the session parameters and clears an
 * older staged session for the same package.
 */
package app.apex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.valberen.sau.zip.SetupZipService;

import java.util.ArrayList;

import app.config.SauStrategy;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;

public abstract class ApexUtils {
    /**
     * Only the first active staged session for the package is handled: the alarm built from its
     * saved request code is cancelled, the session is abandoned and the method returns.
     */
    public static void abandonOlderStagedSession(Context context, PackageInstaller packageInstaller, String packageName) {
        for (PackageInstaller.SessionInfo info : packageInstaller.getActiveStagedSessions()) {
            if (packageName.equals(info.getAppPackageName())) {
                Intent intent = new Intent("com.valberen.sau.APP_INSTALL_RESULT");
                intent.setPackage(context.getPackageName());
                // A stored -1 means no request code was saved for this package, so no alarm is
                // cancelled but the session is still abandoned.
                int oldRequestCode = PreferenceManager.getDefaultSharedPreferences(context).getInt(packageName + "sp_install_request_code", -1);
                if (oldRequestCode != -1) {
                    PendingIntent oldReceiver = PendingIntent.getBroadcast(context, oldRequestCode, intent, 167772160);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
                    if (alarmManager != null) {
                        alarmManager.cancel(oldReceiver);
                        Logger.logInfoA("ApexUtils", "cancel receiver oldRequestCode =  " + oldRequestCode);
                    }
                }
                packageInstaller.abandonSession(info.getSessionId());
                Logger.logInfoA("ApexUtils", "abandon staged apex session for newer version of " + packageName);
                return;
            }
        }
    }

    /**
     * Each branch sets i to a code paired with its log message, and only code 1 leads to a reboot.
     * Debug mode forces 1, otherwise secondary users get 10, and after that install permission,
     * maintenance window, staging progress and phone, screen and audio state are tested in that
     * order.
     */
    public static void checkRebootCondition(Context context) {
        Logger.logC("ApexUtils", "Check reboot condition");
        int i;
        if (SauStrategy.isZipDebugEnabled()) {
            Logger.logInfoZ("ApexUtils", "APEX debug mode   allow AB setup");
            i = 1;
        } else if (CommonUtil.isSecondaryUser()) {
            Logger.logErrorC("ApexUtils", "APEX setup skip due to secondary user");
            i = 10;
        } else {
            String[] pkgColumns = DbHelper.PKG_COLUMNS_FULL;
            boolean isSilentUpgradeApex = false;
            String selection = "module_type = ? AND force_download <> ? AND force_install = ?";
            String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(1)};
            // Any APEX row that is force-installed with a non-zero force_download marks a silent
            // upgrade, which permits setup even when the automatic night update setting is 0.
            Cursor c = context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.PKG_POP_COLUMNS, selection, selectionArgs, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        isSilentUpgradeApex = true;
                    }
                } catch (Throwable th) {
                    // The cursor is closed on the failing path before rethrowing, and on the
                    // normal path just below.
                    c.close();
                    throw th;
                }
            }
            if (c != null) {
                c.close();
            }
            Logger.logC("DbHelper", "isSilentApexExist = " + isSilentUpgradeApex);
            if (!isSilentUpgradeApex && CommonUtil.getOtaAutoNightUpdateSetting(context) == 0) {
                Logger.logInfoZ("ApexUtils", "APEX not allow install, skip setup");
                i = 9;
            } else if (!SauStrategy.isInMaintenanceWindow()) {
                Logger.logInfoZ("ApexUtils", "APEX not in time, skip setup");
                i = 7;
            } else if (DbHelper.countModuleUpgradingItems(context) > 0) {
                ArrayList<String> nonStagedPkgs = new ArrayList<>();
                String status_selection = "module_type= ? AND upgrade_status!= ? AND upgrade_status!= ? ";
                String[] query_column = {String.valueOf(1), String.valueOf(12), String.valueOf(0)};
                Cursor cursor2 = context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.PKG_STATUS_COLUMNS, status_selection, query_column, null);
                if (cursor2 != null) {
                    try {
                        while (cursor2.moveToNext()) {
                            String pkg = cursor2.getString(0);
                            if (!nonStagedPkgs.contains(pkg)) {
                                nonStagedPkgs.add(pkg);
                            }
                        }
                    } catch (Throwable th3) {
                        cursor2.close();
                        throw th3;
                    }
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
                if (nonStagedPkgs.size() != 0) {
                    Logger.logInfoA("ApexUtils", "wait for other apex installation");
                    i = 8;
                } else {
                    Logger.logInfoA("ApexUtils", "all apex staged");
                    if (SauStrategy.isInPhoneCall(context)) {
                        Logger.logInfoZ("ApexUtils", "APEX phone in call, skip setup");
                        i = 6;
                    } else if (SauStrategy.shouldWaitScreenOff(context)) {
                        Logger.logInfoZ("ApexUtils", "APEX screen on, skip setup");
                        i = 4;
                    } else if (SauStrategy.isAudioActive(context)) {
                        Logger.logInfoZ("ApexUtils", "APEX audio active, skip setup");
                        i = 5;
                    } else if (SauStrategy.isInPhoneCall(context)) {
                        Logger.logInfoZ("ApexUtils", "APEX phone in call, skip setup");
                        i = 6;
                    } else if (SauStrategy.shouldWaitScreenOff(context)) {
                        Logger.logInfoZ("ApexUtils", "APEX screen on, skip setup");
                        i = 4;
                    } else {
                        i = 1;
                    }
                }
            } else {
                Logger.logInfoA("ApexUtils", "wait for other apex installation");
                i = 8;
            }
        }
        if (i == 1) {
            Logger.logC("ApexUtils", "APEX Reboot");
            Logger.logC("ApexUtils", "cancelCheckApexRebootAlarm");
            // This PendingIntent matches the one in setCheckRebootAlarm by component, action,
            // request code 201 and flags, so the cancel removes the scheduled check.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            Intent intent = new Intent(context, SetupZipService.class);
            intent.setAction("oplus.intent.action.SAU_APEX_CHECK_REBOOT");
            alarmManager.cancel(PendingIntent.getService(context, 201, intent, 201326592));
            // A last status from 3 to 5 returns without rebooting or rescheduling; any other
            // value, including the default 0, continues.
            int lastStatus = context.getSharedPreferences("vab_update", 0).getInt("vab_last_status", 0);
            if (lastStatus < 3 || lastStatus > 5) {
                CommonUtil.writeStartUpdateZipTime(context, String.valueOf(System.currentTimeMillis()));
                // The silent reboot happens only without a PIN lock, after the current
                // elapsedRealtime is written to the global silent_reboot setting. With a PIN the
                // method logs and returns without setting a new alarm.
                if (!CommonUtil.hasPinLock(context)) {
                    try {
                        Logger.logC("ApexUtils", "rebootToUpdate");
                        Settings.Global.putLong(context.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
                        ((PowerManager) context.getSystemService("power")).reboot("silence");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                Logger.logErrorC("ApexUtils", "With a PIN set, a silent reboot will no longer be performed");
                return;
            }
            return;
        }
        // Code 7 waits until the next maintenance window; 9 sets no alarm, so checking stops until
        // something else schedules it; every other code, 10 included, retries after 1800000 ms,
        // which is 30 minutes.
        if (i == 7) {
            setCheckRebootAlarm(context, SauStrategy.getMillisToNextCheck());
        } else if (i != 9) {
            setCheckRebootAlarm(context, 1800000L);
        }
    }

    /**
     * The trigger is wall-clock time, now plus delayTime, and reusing the same PendingIntent
     * replaces any earlier alarm for it. A SecurityException from setExact is logged and the new
     * alarm is not set.
     */
    public static void setCheckRebootAlarm(Context activity, long delayTime) {
        Logger.logC("ApexUtils", "setCheckApexRebootAlarm after " + delayTime);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService("alarm");
        Intent intent = new Intent(activity, SetupZipService.class);
        intent.setAction("oplus.intent.action.SAU_APEX_CHECK_REBOOT");
        PendingIntent pending = PendingIntent.getService(activity, 201, intent, 201326592);
        long trigger = System.currentTimeMillis() + delayTime;
        Logger.logC("ApexUtils", "CheckApexRebootAlarm will trigger at " + CommonUtil.formatTime(trigger));
        try {
            alarmManager.setExact(0, trigger, pending);
        } catch (SecurityException e) {
            Logger.logErrorC("ApexUtils", "alarm set error! " + e.getMessage());
        }
    }

    /**
     * Marks the session parameters as a staged APEX install that may downgrade, then abandons any
     * older staged session for the package; the session itself is not created here.
     */
    public static void stageApexInstall(Context context, PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams, String packageName) {
        sessionParams.setInstallAsApex();
        sessionParams.setRequestDowngrade(true);
        sessionParams.setStaged();
        abandonOlderStagedSession(context, packageInstaller, packageName);
    }
}
