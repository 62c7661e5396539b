/*
 * Opens one SharedPreferences file picked by an int code and wraps typed reads and writes on it.
 * The file is chosen once, in the constructor. Every write opens its own editor and calls apply,
 * so the value is visible in memory at once and reaches disk later.
 */
package app.opex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One SharedPreferences file picked by a code, with the same code table as SetupZipProvider's
 * sp_code (0 and unknown codes: the default preferences). putInt takes the value before the key.
 */
public class ConfigReader {

    /**
     * The array index is the code. Slot 0 is null and is never opened, because the constructor
     * only takes codes from 1 up.
     */
    private static final String[] FILES = {
        null, "has_update", "cur_ver", "new_ver", "removed_data_app", "pkgs_download_id",
        "download_fail_times", "force_update_pkg", "patch_fail_pkgs", "install_fail_times",
        "forbid_pkg_version", "app_pop_dialog_confirm_info", "datares_upgrade_fail_times",
        "datares_patch_fail", "datares_download_fail_times", "datares_push_clear",
        "binder_last_request_check_time", "app_push_quick_query", "zip_push_quick_query",
        "datares_push_quick_query", "download_status", "nv_carrier", "vab_update", "app_feature",
        "added_data_app", "opex_pref", "app_update_toggle", "apk_feedback_cache",
        "opex_push_quick_query"
    };

    public final SharedPreferences preferences;

    public ConfigReader(Context context, int code) {
        // With 29 entries, codes 1 to 28 pick a named file, so code 5 opens "pkgs_download_id".
        // Code 0, negative codes and 29 or more fall back to the default preferences. Mode 0 is
        // the private mode.
        if (code > 0 && code < FILES.length) {
            this.preferences = context.getSharedPreferences(FILES[code], 0);
        } else {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public long getLong(String key, long defValue) {
        return this.preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        this.preferences.edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as 0, so a stored 0 cannot be told apart from no value.
     */
    public int getInt(String key) {
        return this.preferences.getInt(key, 0);
    }

    /**
     * The int comes before the key, the reverse of the other put methods, so a swapped call will
     * not compile rather than silently writing the wrong thing.
     */
    public void putInt(int value, String key) {
        this.preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        this.preferences.edit().remove(key).apply();
    }
}
