/*
 * Turns broadcast actions into update-strategy work. Test actions start an update check at once or
 * set and clear the "test_quick_check" preference. Boot completion starts cleanup, the self-kill
 * alarm, the APEX upgrade check and an OpexWorkService event, unless the last start was a force
 * stop. Time actions record the first correct time with a source label, and dialog actions are
 * passed on as OpexWorkService events 60 and 71. All of this runs on the receiver's thread, except
 * CleanupTask, which gets its own thread.
 */
package com.valberen.sau.strategy;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationStartInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.valberen.sau.opex.service.OpexWorkService;
import com.valberen.sau.service.SAUAppService;

import java.util.List;

import app.config.CleanupTask;
import app.config.SauStrategy;
import app.opex.common.ActivityManagerUtil;
import app.opex.common.Logger;
import app.setup.ApexUpgrader;
import app.update.db.DbHelper;

public class StrategyReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the two quick-check test actions use these default preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (action.equals("com.valberen.sau.broadcast.TEST_CHECK_UPDATE")) {
            Logger.logInfoC("StrategyReceiver", "SAU Brocast: ACTION_TEST_CHECK_UPDATE");
            Intent serviceIntent = new Intent(context, SAUAppService.class);
            serviceIntent.setAction("com.valberen.sau.CHECK_SYS_APP_UPDATE");
            // The PendingIntent is built before setPackage, so cancel removes only an alarm whose
            // PendingIntent matches request code 0 and this intent as built here.
            PendingIntent intervalPendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(intervalPendingIntent);
            serviceIntent.setPackage(context.getPackageName());
            context.startService(serviceIntent);
        } else if (action.equals("com.valberen.sau.broadcast.TEST_QUCIK_CHECK")) {
            Logger.logInfoC("StrategyReceiver", "SAU Brocast: ACTION_TEST_QUICK_CHECK");
            // commit writes the flag synchronously before onReceive returns.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("test_quick_check", true);
            editor.commit();
        } else if (action.equals("com.valberen.sau.broadcast.CANCEL_TEST_QUCIK_CHECK")) {
            Logger.logInfoC("StrategyReceiver", "SAU Brocast: ACTION_CANCEL_TEST_QUICK_CHECK");
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("test_quick_check", false);
            editor.commit();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            boolean killedByUser = false;
            // Start reasons are queried only on API level 35 and up; on older devices killedByUser
            // stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    try {
                        List<ApplicationStartInfo> list = ActivityManagerUtil.queryStartReasons(am);
                        if (list != null && !list.isEmpty()) {
                            // Only the first entry of the returned list decides whether the app
                            // was force-stopped.
                            killedByUser = list.get(0).wasForceStopped();
                        }
                    } catch (Exception e) {
                        // On failure killedByUser stays false, so the normal boot work still runs.
                        Logger.logErrorC("CommonUtil", "getHistoricalProcessStartReasons failed because of: " + e.getMessage());
                    }
                }
            }
            // After a force stop, all boot work is skipped.
            if (killedByUser) {
                Logger.logC("StrategyReceiver", "receive boot complete after force closed, do nothing");
            } else {
                Logger.logInfoC("StrategyReceiver", "receive boot complete");
                // Cleanup runs on its own thread; the steps after it run on the receiver's thread.
                new Thread(new CleanupTask(0)).start();
                SauStrategy.setKillSelfAlarm(context, 0, 120000);

                Intent upgradeIntent = new Intent("com.oplus.sau.CHECK_APEX_UPGRADE_RESULT");
                // The package is set because the system rejects startService with an implicit
                // intent.
                upgradeIntent.setPackage(context.getPackageName());
                context.startService(upgradeIntent);
                // The APEX upgrade is handled only when getZipUpdateTime returns exactly 1.
                if (DbHelper.getZipUpdateTime(context) == 1) {
                    ApexUpgrader.handleApexUpgrade(context);
                }
                //抛任务到OpexWorkService
                OpexWorkService.sendEvent(10, context, null);
            }
        } else if (action.equals("com.valberen.sau.CORRECT_TIME")) {
            // The alarm and time-change paths call the same recorder and differ only in the source
            // label.
            SauStrategy.recordFirstRightTime(context, "alarm");
        } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            Logger.logInfoC("StrategyReceiver", "ACTION_TIME_CHANGED receive");
            SauStrategy.recordFirstRightTime(context, "time-change");
        } else if ("oplus.intent.action.OPEX_SHOW_WARNING_DIALOG".equals(action)) {
            Logger.logInfoC("StrategyReceiver", "SERVICE_ACTION_OPEX_SHOW_WARNING_DIALOG receive");
            // Events 60 and 71 are forwarded with no extra data.
            OpexWorkService.sendEvent(60, context, null);
        } else if ("oplus.intent.action.OPEX_SHOW_DOWNLOAD_DIALOG".equals(action)) {
            Logger.logInfoC("StrategyReceiver", "SERVICE_ACTION_OPEX_SHOW_DOWNLOAD_DIALOG receive");
            OpexWorkService.sendEvent(71, context, null);
        }
    }
}
