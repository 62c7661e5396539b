/*
 * Wraps the opex_pref preferences for one task type; each key gets the type's prefix, so the types
 * share one file without colliding. The failure helpers build keys from a name and a business
 * code. Writes use apply.
 */
package app.opex.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.TextOutlines;

/**
 * Per-type opex store in the opex_pref preferences: every key is prefixed with the type's prefix
 * (TextOutlines.opexTaskPrefix(type) + "_"), as OpexUtils and OpexTask read them. Types: 1 general, 2 download failures,
 * 3 patch, 4 install, 5 mount, 6 disuse, 7 local mount. For each business code the store keeps the
 * failure count, and once the limit is reached the failed version and hash.
 */
public class DownloadDbHelper {
    private final SharedPreferences preferences;
    private final String prefix;

    public DownloadDbHelper(Context context, int type) {
        this.preferences = context.getSharedPreferences("opex_pref", 0);
        // The prefix is fixed at construction, so one helper only ever sees its own type's keys.
        this.prefix = TextOutlines.opexTaskPrefix(type) + "_";
    }

    public long getLong(String key, long defValue) {
        return this.preferences.getLong(this.prefix + key, defValue);
    }

    public void putLong(String key, long value) {
        this.preferences.edit().putLong(this.prefix + key, value).apply();
    }

    /**
     * The value comes before the key, as in ConfigReader.putInt.
     */
    public void putInt(int value, String key) {
        this.preferences.edit().putInt(this.prefix + key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(this.prefix + key, value).apply();
    }

    public void remove(String key) {
        this.preferences.edit().remove(this.prefix + key).apply();
    }

    /**
     * Reads 0 when nothing is stored; setFailedTimes(3, "abc") followed by this call with "abc"
     * gives 3.
     */
    public int getFailedTimes(String businessCode) {
        return this.preferences.getInt(this.prefix + "failed_times_" + businessCode, 0);
    }

    public void setFailedTimes(int times, String businessCode) {
        putInt(times, "failed_times_" + businessCode);
    }

    /** Clears the failure count; the failed version and hash stay. */
    public void resetFailed(String businessCode) {
        // After setFailedTimes(3, "abc") and then resetFailed("abc"), getFailedTimes("abc") reads
        // 0 again, while getFailedVer("abc") still gives whatever version was stored.
        remove("failed_times_" + businessCode);
    }

    /** The version recorded as failed, -1 when none. */
    public int getFailedVer(String businessCode) {
        return this.preferences.getInt(this.prefix + "failed_ver_" + businessCode, -1);
    }

    public void setFailedVer(int version, String businessCode) {
        putInt(version, "failed_ver_" + businessCode);
    }

    /** The hash recorded as failed, "" when none. */
    public String getFailedHash(String businessCode) {
        return this.preferences.getString(this.prefix + "failed_hash_" + businessCode, "");
    }

    public void setFailedHash(String businessCode, String hash) {
        this.preferences.edit().putString(this.prefix + "failed_hash_" + businessCode, hash).apply();
    }
}
