/*
 * Caches the preference value in a process-wide instance: getInstance reads the preferences once,
 * and refresh replaces the instance so later readers see new values.
 */
package app.setup;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Zip setup settings kept in the default preferences. timeWindowMode 1 makes every A/B reboot
 * wait for the maintenance window; any other value lets user types 0 and 20 skip it.
 */
public final class UpdateConfig {
    /**
     * volatile, so a config published by refresh is seen fully built by other threads; two racing
     * first calls both read the same preferences, and the last write wins.
     */
    private static volatile UpdateConfig sInstance;
    public int timeWindowMode;

    public static UpdateConfig getInstance(Context context) {
        if (sInstance == null) {
            refresh(context);
        }
        return sInstance;
    }

    /**
     * Reads the settings again, so later getInstance calls see the stored values.
     */
    public static void refresh(Context context) {
        UpdateConfig config = new UpdateConfig();
        // A missing key reads as 0.
        config.timeWindowMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("time_window_mode", 0);
        sInstance = config;
    }
}
