/*
 * Handles the report-result broadcast for a zip update. It reads the stored result code, the
 * failure reason, and the from and to version pairs from shared preferences, fills in missing
 * versions from the device, and runs an UpgradeFeedbackTask on a thread pool. A partial wake lock
 * is held for at most five seconds while the task is queued.
 */
package com.valberen.sau.zip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.activity.result.TextOutlines;

import app.feedback.UpgradeFeedbackTask;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateResultReceiver extends BroadcastReceiver {
    public ExecutorService executor;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Logger.logInfoC("UpdateResultReceiver", "zip intent is null!");
            return;
        }
        Logger.logC("UpdateResultReceiver", "zip UpdateResultReceiver action = " + intent.getAction());
        ((PowerManager) context.getSystemService("power")).newWakeLock(1, "sau:sau_update_result").acquire(5000L);
        // Each received broadcast assigns a new cached thread pool, which runs the feedback task.
        this.executor = Executors.newCachedThreadPool();
        if (intent.getAction().equals("oplus.intent.action.OPLUS_SAU_REPORT_RESULT")) {
            Logger.logInfoC("UpdateResultReceiver", "zip report result to server");
            SharedPreferences sharedPreferences = context.getSharedPreferences("has_update", 0);
            // The default of -1 means no result is stored, and then nothing is reported.
            int i = sharedPreferences.getInt("zip_report_result", -1);
            String string = sharedPreferences.getString("zip_report_fail_reason", "");
            if (-1 != i) {
                SharedPreferences sharedPreferences2 = context.getSharedPreferences("cur_ver", 0);
                SharedPreferences sharedPreferences3 = context.getSharedPreferences("new_ver", 0);
                String string2 = sharedPreferences2.getString("zip_from_version", "");
                String string3 = sharedPreferences3.getString("zip_to_ver", "");
                String string4 = sharedPreferences2.getString("zip_from_data_version", "");
                String string5 = sharedPreferences3.getString("zip_to_data_version", "");
                // If either stored source value is empty, both are replaced by the device's
                // current OTA version and data version, so the pair stays consistent.
                if ("".equals(string2) || "".equals(string4)) {
                    string2 = CommonUtil.getOtaVersionWithoutTest();
                    string4 = CommonUtil.getDataVersionId(context);
                }
                // Missing target values fall back to the source values, so an unchanged device
                // reports the same version on both sides.
                if ("".equals(string3)) {
                    string3 = string2;
                }
                if ("".equals(string5)) {
                    string5 = string4;
                }
                // The version and data version are passed to TextOutlines.concat with "_" to form
                // the from and to identifiers for the task.
                String str = TextOutlines.concat(string2, "_", string4);
                String str2 = TextOutlines.concat(string3, "_", string5);
                // Code 0 reports a failure with the stored reason and 2, code 1 reports a success
                // with an empty reason, and any other code reports -1 with the stored reason.
                if (i == 0) {
                    Logger.logInfoC("UpdateResultReceiver", "zip network is connect update fail result to server");
                    this.executor.execute(new UpgradeFeedbackTask(context, str, str2, 0, 2, string));
                    return;
                } else if (1 == i) {
                    Logger.logInfoC("UpdateResultReceiver", "zip network is connect update success result to server");
                    this.executor.execute(new UpgradeFeedbackTask(context, str, str2, 1, -1, ""));
                    return;
                } else {
                    Logger.logInfoC("UpdateResultReceiver", "zip network is connect not update result to server");
                    this.executor.execute(new UpgradeFeedbackTask(context, str, str2, -1, -1, string));
                    return;
                }
            }
            return;
        }
    }
}
