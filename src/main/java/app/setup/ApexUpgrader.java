/*
 * Decides when the zip setup service runs: startUpgrade starts it directly inside the maintenance
 * window and otherwise defers it through setSetupAlarm, which the two schedule methods also use
 * with their own trigger times. Every path builds the same service intent, so an alarm and a
 * direct start reach SetupZipService the same way.
 */
package app.setup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valberen.sau.zip.SetupZipService;

import app.config.SauStrategy;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;

/**
 * Starts the zip setup service (action SAU_ZIP_UPGRADE_SERVICE) now, after a delay, or at the
 * next 1:55 maintenance window, through one exact wall-clock alarm (request code 100).
 */
public final class ApexUpgrader {
    private static final String TAG = "ApexUpgrader";
    private static final String ACTION_ZIP_UPGRADE = "oplus.intent.action.SAU_ZIP_UPGRADE_SERVICE";
    /**
     * A fixed request code with the same intent yields the same PendingIntent, so each new alarm
     * replaces the earlier one instead of adding a second.
     */
    private static final int REQUEST_CODE = 100;

    public static void scheduleDelayedSetup(Context context, long delayMillis) {
        setSetupAlarm(context, System.currentTimeMillis() + delayMillis);
    }

    public static void scheduleMorningAlarm(Context context) {
        // The trigger is now plus SauStrategy's gap to the next check; a gap of 3,600,000 ms
        // requested at 12:00 fires at 13:00.
        setSetupAlarm(context, System.currentTimeMillis() + SauStrategy.getMillisToNextCheck());
    }

    /**
     * A setup that must run in the maintenance window starts now when inside it, otherwise at
     * the next window.
     */
    public static void startUpgrade(Context context) {
        if (SauStrategy.isInMaintenanceWindow()) {
            Intent intent = new Intent(context, SetupZipService.class);
            intent.setAction(ACTION_ZIP_UPGRADE);
            context.startService(intent);
        } else {
            scheduleMorningAlarm(context);
        }
    }

    /**
     * After a boot the alarm is gone, so a pending window setup is started or scheduled again.
     */
    public static void handleApexUpgrade(Context context) {
        Logger.logInfoZ(TAG, "restore zip setup after boot");
        startUpgrade(context);
    }

    private static void setSetupAlarm(Context context, long triggerAtMillis) {
        Intent intent = new Intent(context, SetupZipService.class);
        intent.setAction(ACTION_ZIP_UPGRADE);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent and refreshes its extras;
        // FLAG_IMMUTABLE keeps its intent from being changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Logger.logInfoZ(TAG, "zip setup alarm at " + CommonUtil.formatTime(triggerAtMillis));
        // RTC_WAKEUP uses wall-clock time and wakes the device; setExact can throw
        // SecurityException when exact alarms are not permitted, and then no alarm is set and the
        // failure is only logged.
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } catch (SecurityException e) {
            Logger.logErrorC(TAG, "alarm set error! " + e.getMessage());
        }
    }
}
