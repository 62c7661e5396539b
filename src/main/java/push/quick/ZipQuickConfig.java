/*
 * Parses a zip quick-push JSON message into download restrictions (power, screen on, first day)
 * and update restrictions (screen on, screen-off time, audio, in call, power). It also offers
 * checks that report whether the current device state blocks a step. parse stores every value
 * through a ConfigReader under the expected version string followed by '&'. load rebuilds a config
 * from the zip_push_quick_query preferences under newestVersion and '&'. The blocking checks read
 * live device state on each call and keep none of it.
 */
package push.quick;

import android.content.Context;
import android.content.SharedPreferences;

import com.valberen.sau.push.SauPushService;

import org.json.JSONObject;

import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.config.SauStrategy;

public final class ZipQuickConfig {
    private static final String PREFIX_QUERY = "zip_push_quick_query";
    public final Context context;
    public final int powerRestrict;
    public final int screenOnRestrict;
    public final int updateAudioRestrict;
    public final int updateInCallRestrict;
    public final int updatePowerRestrict;
    public final int updateScreenOffTime;
    public final int updateScreenOnRestrict;
    public final int firstdayRestrict;
    public final String version;

    /**
     * The first three arguments are stored as powerRestrict, screenOnRestrict and
     * firstdayRestrict, without their download prefix; the update values keep their names.
     */
    public ZipQuickConfig(Context context, String version, int downloadPowerRestrict, int downloadScreenOnRestrict, int downloadFirstdayRestrict, int updateScreenOnRestrict, int updateScreenOffTime, int updateAudioRestrict, int updateInCallRestrict, int updatePowerRestrict) {
        this.context = context;
        this.version = version;
        this.powerRestrict = downloadPowerRestrict;
        this.screenOnRestrict = downloadScreenOnRestrict;
        this.firstdayRestrict = downloadFirstdayRestrict;
        this.updateScreenOnRestrict = updateScreenOnRestrict;
        this.updateScreenOffTime = updateScreenOffTime;
        this.updateAudioRestrict = updateAudioRestrict;
        this.updateInCallRestrict = updateInCallRestrict;
        this.updatePowerRestrict = updatePowerRestrict;
    }

    public static ZipQuickConfig parse(SauPushService service, JSONObject json) {
        ZipQuickConfig config;
        // A missing expectVersion becomes an empty string, giving the key "&", and each missing
        // number becomes 0.
        String version = json.optString("expectVersion");
        if (version == null) {
            Logger.logC("SauQuickPush", "expectVersion = null");
            config = null;
        } else {
            int downloadPowerRestrict = json.optInt("downloadPowerRestrict");
            int downloadScreenOnRestrict = json.optInt("downloadScreenOnRestrict");
            int downloadFirstdayRestrict = json.optInt("downloadFirstdayRestrict");
            int updateScreenOnRestrict = json.optInt("updateScreenOnRestrict");
            int updateScreenOffTime = json.optInt("updateScreenOffTime");
            int updateAudioRestrict = json.optInt("updateAudioRestrict");
            int updateInCallRestrict = json.optInt("updateInCallRestrict");
            int updatePowerRestrict = json.optInt("updatePowerRestrict");
            ZipQuickConfig info = new ZipQuickConfig(service, version, downloadPowerRestrict, downloadScreenOnRestrict, downloadFirstdayRestrict, updateScreenOnRestrict, updateScreenOffTime, updateAudioRestrict, updateInCallRestrict, updatePowerRestrict);
            ConfigReader configReader = new ConfigReader(service, 18);
            // For expectVersion "2.1" the flag key is "2.1&" and the power restriction key is
            // "2.1&downloadPowerRestrict".
            String key = version + "&";
            configReader.putBoolean(key, true);
            configReader.putInt(downloadPowerRestrict, key + "downloadPowerRestrict");
            configReader.putInt(downloadScreenOnRestrict, key + "downloadScreenOnRestrict");
            configReader.putInt(downloadFirstdayRestrict, key + "downloadFirstdayRestrict");
            configReader.putInt(updateScreenOnRestrict, key + "updateScreenOnRestrict");
            configReader.putInt(updateScreenOffTime, key + "updateScreenOffTime");
            configReader.putInt(updateAudioRestrict, key + "updateAudioRestrict");
            configReader.putInt(updateInCallRestrict, key + "updateInCallRestrict");
            configReader.putInt(updatePowerRestrict, key + "updatePowerRestrict");
            config = info;
        }
        return config;
    }

    public static ZipQuickConfig load(Context context, String newestVersion) {
        SharedPreferences preheat = context.getSharedPreferences(PREFIX_QUERY, Context.MODE_PRIVATE);
        String key = androidx.activity.result.TextOutlines.concat(newestVersion, "&");
        Logger.logC("SauQuickPush", "newVersion = " + newestVersion);
        // Without the flag for this version no config exists, and each restriction missing from
        // storage comes back as -1.
        if (!preheat.getBoolean(key, false)) {
            return null;
        }
        return new ZipQuickConfig(context, newestVersion, preheat.getInt(key + "downloadPowerRestrict", -1), preheat.getInt(key + "downloadScreenOnRestrict", -1), preheat.getInt(key + "downloadFirstdayRestrict", -1), preheat.getInt(key + "updateScreenOnRestrict", -1), preheat.getInt(key + "updateScreenOffTime", -1), preheat.getInt(key + "updateAudioRestrict", -1), preheat.getInt(key + "updateInCallRestrict", -1), preheat.getInt(key + "updatePowerRestrict", -1));
    }

    /**
     * The threshold is a parameter, so a caller can pass either powerRestrict or
     * updatePowerRestrict. Charging counts as 100 percent; at 40 percent with a threshold of 50,
     * the step is blocked.
     */
    public final boolean isPowerBlocked(int powerRestrict) {
        int powerLevel = SauStrategy.isCharging(this.context) ? 100 : SauStrategy.getBatteryLevel(this.context);
        Logger.logC("SauQuickPush", "powerLevel = " + powerLevel + ",powerRestrict = " + powerRestrict);
        if (powerLevel < powerRestrict) {
            Logger.logInfoC("SauQuickPush", "zip power restrict mismatch");
            return true;
        }
        return false;
    }

    public final boolean isScreenOnBlocked(int screenOnRestrict) {
        boolean isScreenOn = SauStrategy.isScreenOn(this.context);
        Logger.logC("SauQuickPush", "isScreenOn = " + isScreenOn + ",screenOnRestrict =" + screenOnRestrict);
        // Only the value 2 blocks, and only while the screen is on.
        if (screenOnRestrict == 2 && isScreenOn) {
            Logger.logInfoC("SauQuickPush", "zip screen on restrict mismatch");
            return true;
        }
        return false;
    }

    public final boolean isScreenOffBlocked() {
        long screenOffTime = CommonUtil.getTimeSinceScreenOff(this.context);
        StringBuilder builder = androidx.activity.result.TextOutlines.builderOf("screenOffTime = ", screenOffTime, " ,mUpdateScreenOffTime = ");
        Logger.logC("SauQuickPush", builder.append(this.updateScreenOffTime).toString());
        // updateScreenOffTime is in minutes, so 5 becomes 300000 ms. With updateScreenOnRestrict
        // 2, a screen that has been off for 120000 ms blocks and one off for 300000 ms does not.
        // Any other updateScreenOnRestrict never blocks.
        if (this.updateScreenOnRestrict != 2 || screenOffTime >= this.updateScreenOffTime * 60 * 1000L) {
            return false;
        }
        Logger.logWarnC("SauQuickPush", "zip screen off time restrict mismatch");
        return true;
    }

    public final boolean isInCallBlocked() {
        boolean inCall = SauStrategy.isInPhoneCall(this.context);
        Logger.logC("SauQuickPush", "phoneIncall = " + inCall + " ,mUpdateInCallRestrict = " + this.updateInCallRestrict);
        // Blocks only when updateInCallRestrict is 2 and a phone call is active.
        if (this.updateInCallRestrict != 2 || !inCall) {
            return false;
        }
        Logger.logWarnC("SauQuickPush", "zip phone in call restrict mismatch");
        return true;
    }
}
