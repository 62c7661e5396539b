/*
 * Turns a quick-push JSON message for a bus code into a BusQuickConfig holding four download
 * restriction values. It also saves those values in the datares_push_quick_query preferences so
 * that load can rebuild the object later. parse accepts a message only when the bus code resolves
 * inside the config directory and the expected version is newer than the version in that
 * directory's local_config.xml. Entries are keyed by busCode, '&', expectVersion and '&', so load
 * must be called with the same bus code and version that parse saw.
 */
package push.quick;

import android.content.Context;
import android.content.SharedPreferences;

import com.valberen.sau.push.SauPushService;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import app.opex.common.Logger;
import datares.DataResUtil;

public final class BusQuickConfig {
    public final Context context;
    public final String busCode;
    public final int downloadFirstdayRestrict;
    public final int downloadNetRestrict;
    public final int downloadPowerRestrict;
    public final int downloadScreenOnRestrict;
    public final int expectVersion;

    public BusQuickConfig(Context context, String busCode, int expectVersion, int downloadNetRestrict, int downloadPowerRestrict, int downloadScreenOnRestrict, int downloadFirstdayRestrict) {
        this.context = context;
        this.busCode = busCode;
        this.expectVersion = expectVersion;
        this.downloadNetRestrict = downloadNetRestrict;
        this.downloadPowerRestrict = downloadPowerRestrict;
        this.downloadScreenOnRestrict = downloadScreenOnRestrict;
        this.downloadFirstdayRestrict = downloadFirstdayRestrict;
    }

    public static BusQuickConfig parse(SauPushService service, JSONObject object) {
        String busCode = object.optString("busCode");
        int expectVersion = object.optInt("expectVersion");
        int defaultFlag = DataResUtil.STATE_NONE;
        // The local config path is built from busCode, so a value with '..' parts could resolve to
        // another directory; isInside checks the resolved path before the file is read.
        File local = new File(androidx.activity.result.TextOutlines.appendToString(new StringBuilder("/data/oplus/common/sau_res/config"),
                File.separator, busCode), "local_config.xml");
        if (!isInside(new File("/data/oplus/common/sau_res/config"), local)) {
            Logger.logC("SauQuickPush", "busCode does not name a config directory, return null");
            return null;
        }
        int localVersion = 0;
        // With no local file the local version stays 0, so any positive expectVersion counts as
        // newer.
        if (local.exists()) {
            localVersion = DataResUtil.parseLocalConfig(local).version;
        }
        if (busCode == null || expectVersion == 0) {
            Logger.logC("SauQuickPush", "pkgName = null or expectVersion = 0 ,return null");
            return null;
        }
        // Example: local version 4 and expectVersion 5 store and return a config; local version 5
        // and expectVersion 5 log a mismatch and return null.
        if (localVersion < expectVersion) {
            int downloadNetRestrict = object.optInt("downloadNetRestrict");
            int downloadPowerRestrict = object.optInt("downloadPowerRestrict");
            int downloadScreenOnRestrict = object.optInt("downloadScreenOnRestrict");
            int downloadFirstdayRestrict = object.optInt("downloadFirstdayRestrict");
            BusQuickConfig info = new BusQuickConfig(service, busCode, expectVersion, downloadNetRestrict, downloadPowerRestrict, downloadScreenOnRestrict, downloadFirstdayRestrict);
            SharedPreferences preheat = service.getSharedPreferences("datares_push_quick_query", Context.MODE_PRIVATE);
            // For busCode "abc" and expectVersion 5, the flag sits under "abc&5&" and the net
            // restriction under "abc&5&downloadNetRestrict".
            String key = busCode + "&" + expectVersion + "&";
            SharedPreferences.Editor editor = preheat.edit();
            editor.putBoolean(key, true);
            editor.commit();
            String key1 = key + "downloadNetRestrict";
            SharedPreferences.Editor editor1 = preheat.edit();
            editor1.putInt(key1, downloadNetRestrict);
            editor1.commit();
            String key2 = key + "downloadPowerRestrict";
            SharedPreferences.Editor editor2 = preheat.edit();
            editor2.putInt(key2, downloadPowerRestrict);
            editor2.commit();
            String key3 = key + "downloadScreenOnRestrict";
            SharedPreferences.Editor editor3 = preheat.edit();
            editor3.putInt(key3, downloadScreenOnRestrict);
            editor3.commit();
            String key4 = key + "downloadFirstdayRestrict";
            SharedPreferences.Editor editor4 = preheat.edit();
            editor4.putInt(key4, downloadFirstdayRestrict);
            editor4.commit();
            return info;
        }
        Logger.logC("SauQuickPush", "quick push busCode version=" + expectVersion + ", current=" + localVersion + ", not match");
        return null;
    }

    private static boolean isInside(File base, File file) {
        try {
            // Appending the separator stops a sibling such as config_old from passing the prefix
            // test. Canonical paths resolve '..' and links before the comparison, and any
            // IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public static BusQuickConfig load(Context context, String busCode, int versionCode) {
        SharedPreferences preheat = context.getSharedPreferences("datares_push_quick_query", Context.MODE_PRIVATE);
        String key = busCode + "&" + versionCode + "&";
        Logger.logC("SauQuickPush", "busCode = " + busCode + ",versionCode = " + versionCode);
        // Without the flag that parse wrote for this exact key there is no config; restriction
        // values missing from storage come back as -1.
        if (!preheat.getBoolean(key, false)) {
            return null;
        }
        return new BusQuickConfig(context, busCode, versionCode, preheat.getInt(key + "downloadNetRestrict", -1), preheat.getInt(key + "downloadPowerRestrict", -1), preheat.getInt(key + "downloadScreenOnRestrict", -1), preheat.getInt(key + "downloadFirstdayRestrict", -1));
    }
}
