/*
 * Parses an opex quick-push JSON message into power, screen-on and first-day download
 * restrictions, stores them in the opex_push_quick_query preferences, and uses canDownload to
 * decide whether a download may start now. parse writes an on/off flag under the current OTA
 * version string. Unless the message carries the values 20, 2 and 2, it also writes the three
 * restrictions under busCode, '&', expectVersion and '&'. load and isEnabled read that flag for
 * the current OTA version, so a flag saved under an earlier OTA version no longer counts.
 * canDownload checks its stored values first, then battery, screen state and the first-day rule.
 */
package push.quick;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valberen.sau.push.SauPushService;

import org.json.JSONObject;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.config.SauStrategy;

public final class OpexQuickConfig {
    public static final String KEY_BUSCODE = "businessCode";
    public static final String KEY_EXPECT_VERSION = "expectVersion";
    public static final String KEY_QUERY = "opex_push_quick_query";
    public static final String KEY_SCREEN_ON_RESTRICT = "screenOnRestrict";
    public static final String KEY_WORD_POWER_RESTRICT = "powerRestrict";
    public final Context context;
    public final int downloadFirstdayRestrict;
    public final int powerRestrict;
    public final int screenOnRestrict;

    public OpexQuickConfig(Context context, String busCode, int expectVersion, int downloadPowerRestrict, int downloadScreenOnRestrict, int downloadFirstdayRestrict) {
        this.context = context;
        this.powerRestrict = downloadPowerRestrict;
        this.screenOnRestrict = downloadScreenOnRestrict;
        this.downloadFirstdayRestrict = downloadFirstdayRestrict;
    }

    public static OpexQuickConfig parse(SauPushService service, JSONObject object) {
        String busCode = object.optString(KEY_BUSCODE);
        int expectVersion = object.optInt(KEY_EXPECT_VERSION, 0);
        // An empty or missing businessCode, or an expectVersion that is 0 or absent, rejects the
        // message with null before anything is stored.
        if (TextUtils.isEmpty(busCode) || expectVersion == 0) {
            Logger.logC("SauQuickPush", "busCode = null or expectVersion = 0 ,return null");
            return null;
        }
        int downloadPowerRestrict = object.optInt(KEY_WORD_POWER_RESTRICT);
        int downloadScreenOnRestrict = object.optInt(KEY_SCREEN_ON_RESTRICT);
        int downloadFirstdayRestrict = object.optInt("downloadFirstdayRestrict");
        OpexQuickConfig info = new OpexQuickConfig(service, busCode, expectVersion, downloadPowerRestrict, downloadScreenOnRestrict, downloadFirstdayRestrict);
        SharedPreferences preheat = service.getSharedPreferences(KEY_QUERY, Context.MODE_PRIVATE);
        String key = busCode + "&" + expectVersion + "&";
        // The quick query flag is stored under the current OTA version.
        if (downloadPowerRestrict == 20 && downloadScreenOnRestrict == 2 && downloadFirstdayRestrict == 2) {
            String otaVersion = CommonUtil.getOtaVersionWithoutTest();
            SharedPreferences.Editor editor = preheat.edit();
            editor.putBoolean(otaVersion, false);
            editor.commit();
            Logger.logC("SauQuickPush", "default push quick query");
        } else {
            String otaVersion = CommonUtil.getOtaVersionWithoutTest();
            SharedPreferences.Editor editor = preheat.edit();
            editor.putBoolean(otaVersion, true);
            editor.commit();
            String key1 = key + KEY_WORD_POWER_RESTRICT;
            SharedPreferences.Editor editor1 = preheat.edit();
            editor1.putInt(key1, downloadPowerRestrict);
            editor1.commit();
            String key2 = key + KEY_SCREEN_ON_RESTRICT;
            SharedPreferences.Editor editor2 = preheat.edit();
            editor2.putInt(key2, downloadScreenOnRestrict);
            editor2.commit();
            String key3 = key + "downloadFirstdayRestrict";
            SharedPreferences.Editor editor3 = preheat.edit();
            editor3.putInt(key3, downloadFirstdayRestrict);
            editor3.commit();
            Logger.logC("SauQuickPush", "quick push, save skip conditions");
        }
        return info;
    }

    public static OpexQuickConfig load(Context context, String busCode, int versionCode) {
        SharedPreferences preheat = context.getSharedPreferences(KEY_QUERY, Context.MODE_PRIVATE);
        Logger.logC("SauQuickPush", "busCode = " + busCode + ", expectVersion = " + versionCode);
        // The flag is kept per OTA version, not per business code, while the restrictions are read
        // per busCode and version and default to -1 when absent.
        if (!preheat.getBoolean(CommonUtil.getOtaVersionWithoutTest(), false)) {
            return null;
        }
        String key = busCode + "&" + versionCode + "&";
        return new OpexQuickConfig(context, busCode, versionCode, preheat.getInt(key + KEY_WORD_POWER_RESTRICT, -1), preheat.getInt(key + KEY_SCREEN_ON_RESTRICT, -1), preheat.getInt(key + "downloadFirstdayRestrict", -1));
    }

    public static boolean isEnabled(Context context) {
        // A null context reads as disabled rather than throwing.
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(KEY_QUERY, Context.MODE_PRIVATE).getBoolean(CommonUtil.getOtaVersionWithoutTest(), false);
    }

    public final boolean canDownload(long size) {
        int i = this.powerRestrict;
        // Values outside the accepted ranges refuse the download, including the -1 that load
        // returns for a missing entry. Power must be 1 to 100, and the other two restrictions must
        // be 1 or 2.
        boolean isPowerValid = i > 0 && i <= 100;
        if (!isPowerValid) {
            Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
            return false;
        } else if (this.screenOnRestrict != 1 && this.screenOnRestrict != 2) {
            Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
            return false;
        } else if (this.downloadFirstdayRestrict != 1 && this.downloadFirstdayRestrict != 2) {
            Logger.logC("SauQuickPush", "DownloadRestrict error ,don't allow download");
            return false;
        } else if (isPowerBlocked() || isScreenOnBlocked()) {
            return false;
        } else {
            Context context = this.context;
            boolean isFirstDayMobileDownload = SauStrategy.isFirstDayDownloadAllowed(context, size);
            int networkType = CommonUtil.getNetworkType(context);
            Logger.logC("SauQuickPush", "isSauSizeAllowMobileDownload = " + isFirstDayMobileDownload + ",mDownloadFirstdayRestrict = " + this.downloadFirstdayRestrict);
            int i2 = this.downloadFirstdayRestrict;
            // Example: with first-day restriction 2, a size not allowed on the first day and
            // network type 1, the download is refused; changing any one of these three lets it
            // through.
            if (i2 == 1 || isFirstDayMobileDownload || networkType != 1) {
                return true;
            }
            Logger.logInfoC("SauQuickPush", "quick push first day restrict mismatch");
            return false;
        }
    }

    public final boolean isPowerBlocked() {
        Context context = this.context;
        // Charging counts as a full 100 percent, so with powerRestrict at most 100 a charging
        // device is never blocked. Unplugged at 25 percent with powerRestrict 30, it is blocked.
        int powerLevel = SauStrategy.isCharging(context) ? 100 : SauStrategy.getBatteryLevel(context);
        StringBuilder builder = androidx.activity.result.TextOutlines.builderOf(powerLevel, "powerLevel = ", ",mDownloadPowerRestrict = ");
        Logger.logC("SauQuickPush", builder.append(this.powerRestrict).toString());
        if (powerLevel < this.powerRestrict) {
            Logger.logInfoC("SauQuickPush", "opex quick push power restrict mismatch");
            return true;
        }
        return false;
    }

    public final boolean isScreenOnBlocked() {
        boolean isScreenOn = SauStrategy.isScreenOn(this.context);
        Logger.logC("SauQuickPush", "isScreenOn = " + isScreenOn + ",mDownloadScreenOnRestrict =" + this.screenOnRestrict);
        int i = this.screenOnRestrict;
        // Only the restriction value 2 blocks, and only while the screen is on; the value 1 never
        // blocks here.
        if (i == 2 && isScreenOn) {
            Logger.logInfoC("SauQuickPush", "opex quick push screen on restrict mismatch");
            return true;
        }
        return false;
    }
}
