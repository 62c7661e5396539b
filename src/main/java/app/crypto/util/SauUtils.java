/*
 * Static helpers called from across the app. Statistics reports each build a map of string values
 * and go through reportDcsEvent. Push configs are tested by getAppInfoMatchResult, whose checks
 * all treat an empty limit as no limit. Quick gates load a stored push config and compare its
 * limits with battery, screen, audio and network state. The rest convert JSON, read server result
 * codes after decryption, apply bsdiff patches and read theme colours.
 */
package app.crypto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.config.SauStrategy;
import app.sau.support.InstanceHolder;
import app.track.TrackEvent;
import app.update.db.DbHelper;
import app.update.patch.RequestBuilder;
import app.upgrade.FullUpgradeConfig;
import app.datares.DownloadRecord;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import crypto.CryptoException;
import crypto.CryptoSession;
import crypto.CryptoUtil;

import datares.ConfigInfo;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.compress.compressors.CompressorException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import push.quick.PkgQuickConfig;
import push.quick.ZipQuickConfig;

/**
 * Helpers the whole app shares: statistics (DCS) events, package state, push matching and quick
 * (push-granted) gates, JSON lists, server result codes, bsdiff patching and theme colours.
 */
public abstract class SauUtils {
    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "SauUtils";

    /** Sends one event to the statistics provider; every parameter goes along. */
    public static void reportDcsEvent(Context context, String eventId, Map params) {
        // Without a context, nothing is built, sent or logged.
        if (context == null) {
            return;
        }
        TrackEvent event = new TrackEvent(context);
        event.category = "sau";
        event.logTag = "sau";
        event.eventId = eventId;
        // The log tag and event id are also carried as fields of the event, beside the category.
        event.addField("logTag", event.logTag);
        event.addField("eventID", eventId);
        // A null map becomes empty for the event, while the log line below still prints null.
        event.setParams(params == null ? new HashMap() : params);
        Logger.logC(TAG, "report " + eventId + " " + params);
        // Delivery is left to InstanceHolder.instance; no result comes back to the caller.
        InstanceHolder.instance.onResult(context, event);
    }

    public static void reportWlanSwitch(Context context, boolean wlanOnly) {
        HashMap<String, String> params = new HashMap<>();
        // String.valueOf turns the flag into "true" or "false", as in the other reports.
        params.put("wlan_switch", String.valueOf(wlanOnly));
        reportDcsEvent(context, "sau_wlan_switch", params);
    }

    public static void reportAutoUpdateSwitch(Context context, boolean autoUpdate, boolean byUser) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auto_update_switch", String.valueOf(autoUpdate));
        params.put("by_user", String.valueOf(byUser));
        reportDcsEvent(context, "sau_auto_update_switch", params);
    }

    public static void reportToggleValue(Context context, String callingPackage) {
        HashMap<String, String> params = new HashMap<>();
        params.put("caller", callingPackage);
        // The switch is read at report time rather than passed in by the caller.
        params.put("auto_update_switch", String.valueOf(SauStrategy.isSauAutoUpdateEnabled(context)));
        reportDcsEvent(context, "sau_toggle_value", params);
    }

    public static void reportPushEvent(Context context, String action, int status) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("status", String.valueOf(status));
        reportDcsEvent(context, "sau_push", params);
    }

    public static void reportZipUpgrade(Context context, String from, String to, int result, int errorType, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        params.put("to", to);
        params.put("result", String.valueOf(result));
        params.put("error_type", String.valueOf(errorType));
        params.put("reason", reason);
        reportDcsEvent(context, "sau_zip_upgrade", params);
    }

    /** As reportZipUpgrade, with the start and end time and the duration, in seconds. */
    public static void reportZipUpgradeDetailed(Context context, String from, String to, int result, int errorType, String reason,
                                                String startTime, String endTime, String duration) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        params.put("to", to);
        params.put("result", String.valueOf(result));
        params.put("error_type", String.valueOf(errorType));
        params.put("reason", reason);
        params.put("start_time", startTime);
        params.put("end_time", endTime);
        params.put("duration", duration);
        reportDcsEvent(context, "sau_zip_upgrade", params);
    }

    public static void reportDataResUpgrade(Context context, ConfigInfo info) {
        HashMap<String, String> params = new HashMap<>();
        params.put("business_code", info.businessCode);
        params.put("error_code", String.valueOf(info.errorType));
        params.put("error_msg", info.errorKey);
        // This is the time of the report, not of the upgrade, in the device's local time zone.
        params.put("time", getCurrentTimeString());
        reportDcsEvent(context, "sau_datares_upgrade", params);
    }

    public static void reportApexInstall(Context context, String pkg, int moduleType, int curVersion, int newVersion, int result,
                                         int errorType, String errorKey, int patchType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", pkg);
        params.put("moduleType", String.valueOf(moduleType));
        params.put("cur_version", String.valueOf(curVersion));
        params.put("new_version", String.valueOf(newVersion));
        params.put("result", String.valueOf(result));
        params.put("error_type", String.valueOf(errorType));
        params.put("error_key", errorKey);
        // patchType 0 is sent as "PATCH"; every other value is sent as "ALL".
        params.put("patchType", patchType == 0 ? "PATCH" : "ALL");
        reportDcsEvent(context, "sau_apex_install", params);
    }

    /**
     * True when the key was stored less than interval ms ago. Otherwise the current time is stored
     * and false is returned, so the caller's work runs at most once per interval.
     */
    public static boolean isRecentlyRecorded(Context context, long interval, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // 0, the default, means the key was never stored.
        long last = prefs.getLong(key, 0L);
        // A stored time in the future, as after the clock is set back, fails now - last >= 0, so
        // it is treated as stale and overwritten. With interval 3600000, a time 10 minutes old
        // returns true; one 2 hours old is replaced and false is returned.
        if (last > 0L && now - last >= 0L && now - last < interval) {
            return true;
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate second call already sees the new time.
        prefs.edit().putLong(key, now).apply();
        return false;
    }

    public static String getCurrentTimeString() {
        // A new formatter on each call means no SimpleDateFormat is shared across threads;
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---- package state

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            // The package must resolve for this user and carry FLAG_INSTALLED; an unknown name
            // lands in the catch.
            return (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A package that is not (or no longer) installed for this user. */
    public static boolean isPackageRemoved(Context context, String pkg) {
        return !isPackageInstalled(context, pkg);
    }

    /**
     * Asks the server (Query_Down) whether the pending update of pkgName was taken down. Read like
     * SetupZipService.queryZipDown: down when resultCode is non-zero and result is 0; a missing
     * result, a failed request or an unreadable body keeps the update. A taken-down update loses
     * its downloaded files and its record, and true is returned.
     */
    public static boolean queryAppDown(Context context, String pkgName) {
        Response response = CommonUtil.executeRequest(RequestBuilder.buildAppDownQuery(context, pkgName));
        if (response == null) {
            Logger.logInfoA(TAG, "app query down response is null, pkg=" + pkgName);
            return false;
        }
        // 1 means keep; only a readable 200 body can change it.
        int result = 1;
        try {
            if (response.code() == 200 && response.body() != null) {
                JSONObject json = CryptoUtil.decrypt(new JSONObject(response.body().string()));
                Logger.logRequestA("app query down response = " + json);
                // For example, {"resultCode": 1, "result": 0} gives 0 and the update is cleaned,
                // while {"resultCode": 0, "result": 0} gives 1 because a zero resultCode ignores
                // result.
                result = json.optInt("resultCode") != 0 ? json.optInt("result", 1) : 1;
            } else {
                Logger.logInfoA(TAG, "code = " + response.code() + ", not 200!");
            }
        } catch (Exception e) {
            Logger.logErrorC(TAG, "queryAppDown: " + e);
            result = 1;
        } finally {
            // Closing in finally frees the connection on every path, including a non-200 code and
            // a decrypt failure.
            response.close();
        }
        if (result != 0) {
            return false;
        }
        Logger.logInfoA(TAG, "app has been down, clean pkg=" + pkgName);
        // Both the downloaded files and the stored update record are removed, so neither is left
        // for the package.
        DbHelper.deleteDownloadFiles(context, pkgName);
        DbHelper.deletePkgUpdateInfo(context, pkgName);
        return true;
    }

    /** Installed and enabled. */
    public static boolean isPackageActive(Context context, String pkg) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            // enabled is the application's own enabled flag; a name that does not resolve counts
            // as inactive.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageVersionMatch(Context context, String pkg, long versionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            // getLongVersionCode includes the major version in its high 32 bits, so the whole long
            // must match.
            return info.getLongVersionCode() == versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasFoldFeature(Context context) {
        // A hinge-angle sensor is taken as the sign of a foldable device.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    // ---- push matching

    /** An empty or missing list sets no limit. */
    public static boolean isStringInList(String value, List list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        // With a non-empty list, a null value matches only if the list holds null.
        return list.contains(value);
    }

    public static boolean isAndroidVersionInList(List list) {
        // The device's Android version string must appear in the list, or the list must be empty.
        return isStringInList(CommonUtil.getAndroidVersionString(), list);
    }

    /** Type 1 lists the operators that may match; any other type lists those that may not. */
    public static boolean isOperatorMatch(List operators, int limitType) {
        if (operators == null || operators.isEmpty()) {
            return true;
        }
        // With operators [X, Y] and carrier X, type 1 gives true and type 2 gives false; carrier Z
        // gives the reverse.
        boolean listed = operators.contains(CommonUtil.getPipelineCarrier());
        return limitType == 1 ? listed : !listed;
    }

    /** An empty limit matches every device; otherwise it lists device ids, comma separated. */
    public static boolean isDeviceIdMatch(Context context, String imeiLimit) {
        if (TextUtils.isEmpty(imeiLimit)) {
            return true;
        }
        String deviceId = CommonUtil.getDeviceImei(context);
        // Entries are trimmed, so "111, 222" matches device 222; a null device id matches no
        // entry.
        for (String id : imeiLimit.split(",")) {
            if (id.trim().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 when the push targets this device, else the first failed check: 3 device id, 4 operator,
     * 5 OS version, 6 Android version, 7 OTA prefix, 8 product name.
     */
    public static int getAppInfoMatchResult(Context context, FullUpgradeConfig info) {
        // Checks run in a fixed order and stop at the first failure, so a device that fails both
        // the operator and OS limits gets 4.
        if (!isDeviceIdMatch(context, info.imeiLimit)) {
            return 3;
        }
        if (!isOperatorMatch(info.operators, info.operatorLimitType)) {
            return 4;
        }
        if (!isStringInList(app.opex.common.OsVersionInfo.getOsVersionTag(context), info.OSes)) {
            return 5;
        }
        if (!isAndroidVersionInList(info.androids)) {
            return 6;
        }
        if (!isStringInList(CommonUtil.getOtaVersionPrefix(), info.otaPrefixes)) {
            return 7;
        }
        if (!isStringInList(CommonUtil.getProductName(), info.productNames)) {
            return 8;
        }
        return 0;
    }

    /**
     * Zip and data-resource pushes use the same device checks.
     */
    public static boolean isZipBasicInfoMatch(Context context, FullUpgradeConfig info) {
        return getAppInfoMatchResult(context, info) == 0;
    }

    public static boolean isDataResInfoMatch(Context context, FullUpgradeConfig info) {
        return getAppInfoMatchResult(context, info) == 0;
    }

    // ---- quick (push-granted) gates

    /** A quick-query push for the stored zip allows downloading now when power and screen agree. */
    public static boolean isQuickQueryAllowed(Context context, DownloadRecord record) {
        // With no stored zip record, no quick push can apply.
        if (record == null) {
            return false;
        }
        ZipQuickConfig config = ZipQuickConfig.load(context, record.newVersionZip);
        if (config == null) {
            return false;
        }
        // Both limits come from the quick config itself; either one blocking forbids the download.
        return !config.isPowerBlocked(config.powerRestrict) && !config.isScreenOnBlocked(config.screenOnRestrict);
    }

    public static boolean isDownloadAllowed(Context context) {
        // The zip record is read from the database on each call.
        return isQuickQueryAllowed(context, DbHelper.getZipUpdateInfo(context));
    }

    /** A quick-update push for this zip version allows installing now when every update limit agrees. */
    public static boolean isQuickUpdateAllowed(Context context, String newVersion) {
        ZipQuickConfig config = ZipQuickConfig.load(context, newVersion);
        if (config == null) {
            return false;
        }
        // Audio restrict 2 blocks while audio is active; other values leave audio out of the
        // check.
        if (config.updateAudioRestrict == 2 && SauStrategy.isAudioActive(context)) {
            return false;
        }
        // Every remaining limit must pass; the first blocking one ends the check.
        return !config.isPowerBlocked(config.updatePowerRestrict) && !config.isScreenOnBlocked(config.updateScreenOnRestrict)
                && !config.isScreenOffBlocked() && !config.isInCallBlocked();
    }

    /** A quick-download push for this package version allows downloading now when the limits agree. */
    public static boolean isQuickDownloadAllowed(Context context, String pkgName, int versionCode, long size) {
        PkgQuickConfig config = PkgQuickConfig.load(context, pkgName, versionCode);
        if (config == null) {
            return false;
        }
        // Charging counts as 100, so the power limit never blocks while charging: restrict 30 with
        // a battery at 20 percent blocks only when unplugged.
        int power = SauStrategy.isCharging(context) ? 100 : SauStrategy.getBatteryLevel(context);
        if (power < config.downloadPowerRestrict) {
            return false;
        }
        // Screen-on restrict 2 forbids downloading while the screen is on.
        if (config.downloadScreenOnRestrict == 2 && SauStrategy.isScreenOn(context)) {
            return false;
        }
        // Any one of three lets the download go: first-day restrict 1, a network type other than
        // 1, or a first-day allowance that admits size. The allowance is consulted only when the
        // first two fail.
        return config.downloadFirstdayRestrict == 1 || CommonUtil.getNetworkType(context) != 1
                || SauStrategy.isFirstDayDownloadAllowed(context, size);
    }

    // ---- JSON

    public static ArrayList<String> jsonArrayToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // A null array gives an empty list, never null; optString and optInt never throw, so an
        // entry of the wrong kind becomes a default value.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static ArrayList<Integer> jsonArrayToIntList(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not a number becomes 0.
                list.add(array.optInt(i));
            }
        }
        return list;
    }

    public static JsonElement parseJson(String json) {
        // Malformed text makes Gson throw a JsonParseException, which is not caught here.
        return JsonParser.parseString(json);
    }

    /**
     * The server's "resultCode" of a (decrypted) response: 1 success, 0 failure, -1 when the body
     * is missing or unreadable or has no result code.
     */
    public static int getResultCode(Response response) {
        if (response == null) {
            return -1;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return -1;
        }
        try {
            // string() reads the whole body once, so the body cannot be read again afterwards; a
            // decrypt or JSON failure returns -1.
            JSONObject json = CryptoUtil.decrypt(new JSONObject(body.string()));
            return json.optInt("resultCode", -1);
        } catch (Exception e) {
            Logger.logErrorC(TAG, "getResultCode: " + e);
            return -1;
        }
    }

    public static String encryptString(CryptoSession session, String body) throws CryptoException {
        return session.encrypt(body, "opex");
    }

    // ---- bsdiff

    /**
     * Writes old + patch (bsdiff) to out. A missing file or a bad patch throws IOException and
     * leaves no out file (callers take a missing file as the patch error).
     */
    public static void applyBsdiffPatch(String oldPath, String outPath, String patchPath) throws IOException {
        // Both inputs are read fully into memory before the output file is opened, so a failed
        // read throws before any output exists.
        byte[] old = Files.readAllBytes(new File(oldPath).toPath());
        byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
        try (OutputStream out = new FileOutputStream(outPath)) {
            // jbsdiff's Patch.patch writes the new file straight into out.
            Patch.patch(old, patch, out);
        } catch (CompressorException | InvalidHeaderException | IOException e) {
            // A failed patch can leave partial output, so the file is deleted before the error is
            // rethrown as an IOException with its cause kept.
            new File(outPath).delete();
            throw new IOException("bsdiff patch failed: " + e.getMessage(), e);
        }
    }

    // ---- theme

    public static int getThemeColor(int attr, Context context) {
        // The array has one entry, so index 0 is the requested attribute.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0, a fully transparent colour, comes back when the theme does not set the attribute.
            return array.getColor(0, 0);
        } finally {
            // recycle in finally returns the TypedArray even when getColor throws.
            array.recycle();
        }
    }

    public static void addRoundRect(Path path, RectF rect, float radius) {
        // The same radius is used on both axes, and the contour runs clockwise.
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }
}
