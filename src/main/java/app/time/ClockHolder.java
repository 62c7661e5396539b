/*
 * Lazily created singleton: getInstance builds it once under a class lock, and the stored
 * application context backs savePlatform, while clearUpdateResult works on whatever context it is
 * given.
 */
package app.time;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.Executors;

/**
 * Process-wide holder used when the app starts to deal with the last system update's result: the
 * application context, a one-thread executor for the follow-up work and the update info read from
 * the package manager.
 */
public final class ClockHolder {
    /**
     * volatile makes the double-checked creation publish a fully built holder.
     */
    private static volatile ClockHolder instance;

    public final Object context;
    public final Object executor;
    public Object systemUpdateInfo;

    private ClockHolder(Context context) {
        this.context = context;
        // One worker thread, so tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static ClockHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (ClockHolder.class) {
                if (instance == null) {
                    // Only the first caller's context is used, reduced to the application context
                    // so no Activity or Service is kept by the process-wide instance.
                    instance = new ClockHolder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void savePlatform(String platform) {
        // apply writes asynchronously and returns at once.
        PreferenceManager.getDefaultSharedPreferences((Context) this.context).edit().putString("platform", platform).apply();
    }

    /** Forgets the stored zip update result and its fail reason. */
    public static void clearUpdateResult(Context context) {
        // Mode 0 is private; commit writes synchronously, so the removal is on disk when this
        // returns.
        context.getSharedPreferences("has_update", 0).edit()
                .remove("zip_report_result").remove("zip_report_fail_reason").commit();
    }
}
