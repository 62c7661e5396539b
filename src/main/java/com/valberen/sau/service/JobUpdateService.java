/*
 * Runs a background update task when the job scheduler starts one specific job id, as long as a
 * network is present and the device is neither in deep sleep nor just back from it. onCreate must
 * run first, since it sets the service and configReader fields that onStartJob uses. Each job is
 * finished without a retry, and the job is scheduled again whenever the service is destroyed.
 */
package com.valberen.sau.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import app.update.sau.TaskRunnable;

import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.UpdateJobScheduler;

public class JobUpdateService extends JobService {

    private static final String TAG = "JobUpdateService";
    public JobUpdateService service = null;
    public ConfigReader configReader = null;

    @Override
    public final void onCreate() {
        Logger.logC(TAG, "onCreate");
        super.onCreate();
        service = this;
        // Delay settings such as jobscheduler_deepsleep_delay_time are read through this reader.
        configReader = new ConfigReader(service, 0);
    }

    @Override
    public final void onDestroy() {
        Logger.logC(TAG, "onDestroy");
        // This runs on every teardown, so the update job is handed back to the scheduler after
        // each run.
        UpdateJobScheduler.scheduleUpdateJob(service);
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters == null) {
            return false;
        }
        final int jobId = jobParameters.getJobId();
        Logger.logInfoC(TAG, "onStartJob " + jobId);
        if (jobId == 20191010) {
            if (CommonUtil.getNetworkType(service) == 0) {
                Logger.logC(TAG, "no network");
                jobFinished(jobParameters, false);
                return true;
            }
            // If the property is unset, the value is 0, so the check below measures time since
            // boot.
            long deepSleepRestoreTime = SystemProperties.getLong("sys.deepsleep.restore.network", 0L);
            Logger.logC(TAG, "deepSleepRestoreTime: " + deepSleepRestoreTime + ", and current time: " + SystemClock.elapsedRealtime());
            long deepDelaytime = configReader.getLong("jobscheduler_deepsleep_delay_time", 300000L);
            // For example, with the default 300000 ms, a restore time of 1000000 and a current
            // time of 1200000 give 200000 < 300000, so the job ends.
            if (SystemClock.elapsedRealtime() - deepSleepRestoreTime < deepDelaytime) {
                Logger.logC(TAG, "connectivity change because of deep sleep restore");
                jobFinished(jobParameters, false);
                return true;
            }

            // 在深度睡眠模式下不要做联网更新
            int isInDeepSleepMode = 0;
            // If the setting is missing, the value stays 0 and the device counts as not in deep
            // sleep.
            try {
                isInDeepSleepMode = Settings.System.getInt(this.getContentResolver(), "oplus_deep_sleep_status");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            Logger.logC(TAG, "isInDeepSleepMode: " + isInDeepSleepMode);
            if (isInDeepSleepMode == 1) {
                Logger.logC(TAG, "connectivity change because of deep sleep restore");
                jobFinished(jobParameters, false);
                return true;
            }
            // The job ends when the update task has run.
            new Thread(() -> {
                // The task runs to completion on this thread, so jobFinished follows it and the
                // main thread is never blocked.
                new TaskRunnable(4, this).run();
                jobFinished(jobParameters, false);
            }).start();
            return true;
        }
        // Any other job id ends at once with no retry.
        jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }

}
