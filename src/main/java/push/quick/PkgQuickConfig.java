/*
 * Parses an app quick-push JSON message for a package into power, screen-on and first-day download
 * restrictions and saves them in the app_push_quick_query preferences; load rebuilds the object
 * from those entries. Keys are pkgName, '&', expectVersion and '&', with the restriction name
 * appended, so a load for a different package or version finds nothing.
 */
package push.quick;

import android.content.Context;
import android.content.SharedPreferences;

import com.valberen.sau.push.SauPushService;

import org.json.JSONObject;

import app.opex.common.Logger;

public final class PkgQuickConfig {
    public final Context context;
    public final int downloadFirstdayRestrict;
    public final int downloadPowerRestrict;
    public final int downloadScreenOnRestrict;
    public final int expectVersion;
    public final String msgCode;
    public final String pkgName;

    public PkgQuickConfig(Context context, String pkgName, int expectVersion, int downloadPowerRestrict, int downloadScreenOnRestrict, int downloadFirstdayRestrict, String msgCode) {
        this.context = context;
        this.pkgName = pkgName;
        this.msgCode = msgCode;
        this.expectVersion = expectVersion;
        this.downloadPowerRestrict = downloadPowerRestrict;
        this.downloadScreenOnRestrict = downloadScreenOnRestrict;
        this.downloadFirstdayRestrict = downloadFirstdayRestrict;
    }

    public static PkgQuickConfig parse(SauPushService service, JSONObject object) {
        String pkgName = object.optString("pkgName");
        String msgCode = object.optString("msgCode", "");
        int expectVersion = object.optInt("expectVersion");
        int downloadPowerRestrict = object.optInt("downloadPowerRestrict");
        int downloadScreenOnRestrict = object.optInt("downloadScreenOnRestrict");
        int downloadFirstdayRestrict = object.optInt("downloadFirstdayRestrict");
        // Nothing in the message is validated: a missing pkgName becomes an empty string and
        // missing numbers become 0, and the result is stored and returned anyway.
        PkgQuickConfig config = new PkgQuickConfig(service, pkgName, expectVersion, downloadPowerRestrict, downloadScreenOnRestrict, downloadFirstdayRestrict, msgCode);
        SharedPreferences preheat = service.getSharedPreferences("app_push_quick_query", Context.MODE_PRIVATE);
        String key = pkgName + "&" + expectVersion + "&";
        // Each value is committed through its own editor, so the flag is on disk before the
        // restriction values are written.
        SharedPreferences.Editor editor = preheat.edit();
        editor.putBoolean(key, true);
        editor.commit();
        String key1 = key + "downloadPowerRestrict";
        SharedPreferences.Editor editor1 = preheat.edit();
        editor1.putInt(key1, downloadPowerRestrict);
        editor1.commit();
        String key2 = key + "downloadScreenOnRestrict";
        SharedPreferences.Editor editor2 = preheat.edit();
        editor2.putInt(key2, downloadScreenOnRestrict);
        editor2.commit();
        String key3 = key + "downloadFirstdayRestrict";
        SharedPreferences.Editor editor3 = preheat.edit();
        editor3.putInt(key3, downloadFirstdayRestrict);
        editor3.commit();
        return config;
    }

    public static PkgQuickConfig load(Context context, String pkgName, int versionCode) {
        SharedPreferences preheat = context.getSharedPreferences("app_push_quick_query", Context.MODE_PRIVATE);
        String key = pkgName + "&" + versionCode + "&";
        Logger.logC("SauQuickPush", "pkgName = " + pkgName + ",versionCode = " + versionCode);
        // Example: after parse with pkgName "com.a" and expectVersion 7, load(context, "com.a", 7)
        // finds the flag under "com.a&7&", while any other pair returns null.
        if (!preheat.getBoolean(key, false)) {
            return null;
        }
        int downloadPowerRestrict = preheat.getInt(key + "downloadPowerRestrict", -1);
        int downloadScreenOnRestrict = preheat.getInt(key + "downloadScreenOnRestrict", -1);
        int downloadFirstdayRestrict = preheat.getInt(key + "downloadFirstdayRestrict", -1);
        // msgCode is not saved, so a loaded config always has an empty msgCode, and a restriction
        // missing from storage comes back as -1.
        return new PkgQuickConfig(context, pkgName, versionCode, downloadPowerRestrict, downloadScreenOnRestrict, downloadFirstdayRestrict, "");
    }
}
