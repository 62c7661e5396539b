package app.opex.common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.valberen.sau.service.JobUpdateService;

public abstract class UpdateJobScheduler {
    public static boolean isQuickCheckEnabled(Context context) {
        return SystemProperties.getBoolean("oplus.sau.quick.check", false)
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("test_quick_check", false);
    }

    public static void scheduleUpdateJob(Context context) {
        int checkTimes = 3;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int savedCheckTimes = defaultSharedPreferences.getInt("check_update_time_for_job", 3);
        // Only 0 to 24 checks per day are accepted; any other stored value falls back to 3, and 0
        // cancels the job instead of scheduling it.
        if (savedCheckTimes >= 0 && savedCheckTimes <= 24) {
            checkTimes = savedCheckTimes;
        }
        if (checkTimes == 0) {
            ((JobScheduler) context.getSystemService("jobscheduler")).cancel(20191010);
        } else {
            // Whole hours between checks by integer division: 3 gives 8 h (28,800,000 ms), 5 gives
            // 4 h because 24/5 is 4, and 24 gives 1 h.
            long latency = 24 / checkTimes * 3600 * 1000L;
            if (CommonUtil.isSellMode()) {
                latency = 14400000;
            }
            // Quick check is applied last, so its 10-minute delay overrides sell mode's 4 hours.
            if (isQuickCheckEnabled(context)) {
                latency = 600000;
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
            jobScheduler.cancel(20191010);
            JobInfo.Builder builder = new JobInfo.Builder(20191010, new ComponentName(context.getPackageName(), JobUpdateService.class.getName()));
            // The job becomes eligible only after this delay and only with a network connection.
            builder.setMinimumLatency(latency);
            builder.setRequiredNetworkType(1);
            JobInfo build = builder.build();
            Logger.logC("JobUtil", "schedule job 20191010");
            jobScheduler.schedule(build);
        }
        ((JobScheduler) context.getSystemService("jobscheduler")).cancel(2013601);
    }
}
