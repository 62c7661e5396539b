/*
 * Schedules one wake-up alarm that starts SAUAppService with the system app update check action,
 * delayMs after the current wall-clock time.
 */
package schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valberen.sau.service.SAUAppService;

import app.opex.common.Logger;

/**
 * Starts the app update check some time after a system update, once the data update has settled.
 */
public final class PackageChecker {
    private PackageChecker() {
    }

    public static void checkPackages(Context context, long delayMs) {
        Intent intent = new Intent(context, SAUAppService.class);
        intent.setAction("com.valberen.sau.CHECK_SYS_APP_UPDATE");
        // Every call uses the same intent and request code 1, so a new call replaces the pending
        // alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A delay of zero or less puts the trigger time in the past, so the alarm fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
        Logger.logC("PackageChecker", "app check in " + delayMs + " ms");
    }
}
