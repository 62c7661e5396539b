/*
 * Static helpers for an update service. They read system properties and settings, pick storage
 * directories and compare a package's installed version with finished but uninstalled rows from
 * the update content provider. They also copy, unzip, delete and signature-check files, and read
 * and write the forbid-uninstall XML file. Several methods chain together: getMaxVersion and
 * getEffectiveVersionName combine getInstalledVersionCode with provider queries, and
 * addForbidUninstallPackage reads the XML through readForbidUninstallConfig, appends an entry and
 * rewrites it through buildForbidUninstallXml. Shared mutable state is limited to the static
 * fields: sotaRunning is read under a lock, and appUpdateToggleMap is a lazily filled cache used
 * by getAppUpdateToggle. Most directory getters build on getSauDir, which also removes a legacy
 * directory whenever it yields a path.
 */
package app.opex.common;

import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.OplusOSTelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.ContextThemeWrapper;

import com.android.internal.util.XmlUtils;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.ota.shelf.SauShelfService;
import com.oplus.sau.R;
import com.valberen.sau.SAUApplication;
import com.valberen.sau.aidl.AppUpdateInfo;
import com.valberen.sau.datares.DataResService;
import app.config.SauStrategy;
import theme.ThemeHelper;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import libcore.io.IoUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Declared abstract and given only static members, so it is used through the class name and cannot
 * be instantiated itself.
 */
public abstract class CommonUtil {

    public static final String fileSeparator = File.separator;
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException, so the contents are effectively fixed here.
     */
    public static final List ignoredPackages = Arrays.asList(new String[]{"com.sohu.inputmethod.sogouoem"});
    public static boolean sotaPaused = false;
    /**
     * isSotaRunning reads this flag while holding SauShelfService.RUNNING_SOTA_LOCK, so writes
     * made under the same lock are seen consistently by that reader.
     */
    public static boolean sotaRunning = false;
    /**
     * Raw map from package name to an Integer toggle, parsed from the "app_update_toggle"
     * shared-preferences file by getAppUpdateToggle. It stays null until that parse runs and finds
     * the file, and later calls then answer from it without rereading the file.
     */
    public static HashMap appUpdateToggleMap = null;

    public static String getVendorMarketName() {
        return SystemProperties.get("ro.vendor.oplus.market.name", "");
    }

    /**
     * Returns 0 for no usable network, 1 when only the mobile network is connected or connecting,
     * and 2 when Wi-Fi is connected or connecting. Wi-Fi wins when both are up: Wi-Fi CONNECTING
     * with mobile CONNECTED gives 2. An active network that is neither type, such as Ethernet,
     * also gives 0.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        int networkType = 0;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing or unavailable active network short-circuits before the per-type lookups, so 0
        // here means nothing is usable at all.
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return 0;
        }
        boolean networkWorkConnected = false;
        boolean network3gConnected = false;
        // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE. Either lookup can
        // return null, which the null-guarded state reads below treat as not connected.
        NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(1);
        NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(0);
        NetworkInfo.State stateWifi = networkInfoWifi != null ? networkInfoWifi.getState() : null;
        NetworkInfo.State stateMobile = networkInfoMobile != null ? networkInfoMobile.getState() : null;
        if (stateWifi == NetworkInfo.State.CONNECTED || stateWifi == NetworkInfo.State.CONNECTING) {
            networkWorkConnected = true;
        }
        if (stateMobile == NetworkInfo.State.CONNECTED || stateMobile == NetworkInfo.State.CONNECTING) {
            network3gConnected = true;
        }
        if (networkWorkConnected) {
            networkType = 2;
        } else if (network3gConnected) {
            networkType = 1;
        }
        return networkType;
    }

    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public static String getNvId() {
        return SystemProperties.get("ro.build.oplus_nv_id", "");
    }

    public static int getOtaAutoNightUpdateSetting(Context context) {
        // The global setting defaults to 0 when it has never been written, so an absent value
        // reads the same as the feature being off.
        int state = Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0);
        Logger.logC("CommonUtil", "getOTAAutoNightUpdateSettings = " + state);
        return state;
    }

    public static String getPipelineCarrier() {
        String carrier = SystemProperties.get("ro.oplus.pipeline.carrier") != null ? SystemProperties.get("ro.oplus.pipeline.carrier") : "";
        // An empty carrier property falls back to the fixed carrier code "AAAA", so callers always
        // get a non-empty string.
        return TextUtils.isEmpty(carrier) ? "AAAA" : carrier;
    }

    /**
     * Returns the text before the first underscore of the OTA version, for example "ABC_11.A.20"
     * gives "ABC". A value with no underscore is returned whole. A value made only of underscores,
     * such as "_", splits to an empty array and gives "".
     */
    public static String getOtaVersionPrefix() {
        String buildVersionOta = SystemProperties.get("ro.build.version.ota");
        if (buildVersionOta == null) {
            return "";
        }
        String[] ver = buildVersionOta.split("_");
        if (ver != null && ver.length >= 1) {
            return ver[0];
        }
        return "";
    }

    public static String getOtaVersionWithoutTest() {
        String version = SystemProperties.get("ro.build.version.ota");
        // All three conditions must hold: the debug boot property equals 1, the version is
        // non-empty, and it contains the test marker. Every occurrence of the marker is then
        // removed, so "X_PDTTest1" becomes "X_1". Otherwise the property is returned untouched,
        // which may be null or empty.
        if (SystemProperties.getInt("oplus.sau.debug.boot", 0) == 1 && !TextUtils.isEmpty(version) && version.contains("PDTTest")) {
            return version.replace("PDTTest", "");
        }
        return version;
    }

    public static File getPatchDir(Context context, String pkgName, boolean mkdirIfNeeded) {
        // The base is either the public Downloads directory plus "/update" or the app's SAU
        // directory, chosen by the same flag as getDownloadDirForPkg, so patches and downloads
        // always sit side by side under one base.
        String sauDirPathStr = SauConfigKeys.displayInDownloadDir ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/update" : getSauDir(context);
        File fPatchPath = new File(sauDirPathStr + fileSeparator + "patch" + fileSeparator + pkgName);
        // With mkdirIfNeeded false the returned File may not exist, so callers that only check for
        // existing patches do not create empty directories.
        if (!fPatchPath.exists() && mkdirIfNeeded) {
            Logger.logInfoDebugC("CommonUtil", "getPatchDir mkdirs " + fPatchPath.mkdirs());
        }
        return fPatchPath;
    }

    /**
     * Returns the version code of the first provider row for the package that finished downloading
     * and patching but is not yet installed, or 0 when there is no such row. The value is read
     * from column 1 of DbHelper.VERSION_COLUMNS.
     */
    public static int getDatabaseVersion(Context context, String pkgName) {
        int databaseVersion = 0;
        String strCondition = "pkg_name='" + pkgName + "' and " + "download_finished=1 and patch_finished=1 and install_finished=0";
        Cursor cursor = context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.VERSION_COLUMNS, strCondition, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    databaseVersion = cursor.getInt(1);
                }
            } catch (Throwable th) {
                cursor.close();
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return databaseVersion;
    }

    public static String getProductName() {
        return SystemProperties.get("ro.product.name", "");
    }

    public static boolean isPushClearZip(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_clear_zip", false);
    }

    /**
     * Picks the larger of the installed version code and the pending database version. For
     * example, installed 120 with database 130 gives 130. A package that is neither installed nor
     * pending gives 0.
     */
    public static int getMaxVersion(Context context, String pkgName) {
        int versionInstalled = getInstalledVersionCode(context, pkgName);
        int versionDatabase = getDatabaseVersion(context, pkgName);
        Logger.logInfoA("CommonUtil", pkgName + ", installed ver=" + versionInstalled + ", database ver=" + versionDatabase);
        return versionDatabase < versionInstalled ? versionInstalled : versionDatabase;
    }

    /**
     * Uses the same comparison as getMaxVersion but returns a version name. The installed name is
     * chosen only when the installed code is strictly greater, so on a tie the database name
     * (column 2) wins. For example, installed 130 "1.3" against database 130 "1.3.0" gives
     * "1.3.0". With neither present, both names keep their default "0".
     */
    public static String getEffectiveVersionName(Context context, String pkgName) {
        String nameInstalled = "0";
        int versionInstalled = getInstalledVersionCode(context, pkgName);
        int versionDatabase = getDatabaseVersion(context, pkgName);
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 1073758208);
            if (pkgInfo != null) {
                nameInstalled = pkgInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException exMessage) {
            // A package that is not installed is logged and leaves nameInstalled at "0".
            // versionInstalled is then 0 as well, so the database name is chosen.
            Logger.logA("CommonUtil", exMessage + "");
        }
        String nameDatabase = "0";
        String strCondition = "pkg_name='" + pkgName + "' and " + "download_finished=1 and patch_finished=1 and install_finished=0";
        Cursor cursor = context.getContentResolver().query(UpdateInfo.contentUri, DbHelper.VERSION_COLUMNS, strCondition, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    nameDatabase = cursor.getString(2);
                }
            } catch (Throwable th) {
                cursor.close();
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Logger.logInfoA("CommonUtil", pkgName + ", installed ver=" + versionInstalled + ", database ver=" + versionDatabase);
        return versionDatabase < versionInstalled ? nameInstalled : nameDatabase;
    }

    public static String getPipelineRegion() {
        String region = SystemProperties.get("ro.oplus.pipeline.region", "");
        return region;
    }

    /**
     * Returns the absolute path of the app-specific external ".SAU" directory, or "" when the
     * context is null or external storage is unavailable. Because the other directory getters call
     * this on every use, the legacy-directory cleanup below runs repeatedly, but it only acts
     * while that directory still exists.
     */
    public static String getSauDir(Context context) {
        String sauPath = context != null && context.getExternalFilesDir(".SAU") != null ? context.getExternalFilesDir(".SAU").getAbsolutePath() : "";
        if (!TextUtils.isEmpty(sauPath)) {
            // remove the legacy directory in the root of external storage
            File legacyDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + fileSeparator + ".SAU");
            if (legacyDir.exists()) {
                // Passing true removes the legacy directory itself along with its contents, so the
                // exists check above fails on later calls.
                deleteDirContents(legacyDir.getAbsolutePath(), true);
            }
        }
        return sauPath;
    }

    public static long getTimeSinceScreenOff(Context context) {
        // The stored value is the last screen-off time in milliseconds. Defaulting to the current
        // time makes a missing value read as roughly 0 elapsed, rather than as a huge interval.
        long lastScreenOff = Settings.System.getLong(context.getContentResolver(), "com.oplus.appmanager.last_screenoff", System.currentTimeMillis());
        return System.currentTimeMillis() - lastScreenOff;
    }

    /**
     * Hashes the string's bytes in the platform default charset and renders each byte as two
     * lowercase hex digits, giving 64 characters. It returns null for an empty input or when the
     * digest cannot be computed.
     */
    public static String getSha256(String str) {
        if (TextUtils.isEmpty(str)) {
            Logger.logC("CommonUtil", "version is empty ,return null");
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA256").digest(str.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte element : hash) {
                // Masking with 255 turns a signed byte into 0..255. Values below 16 get a leading
                // zero, so 0x0a becomes "0a" instead of "a", and byte -1 becomes 255, which gives
                // "ff".
                if ((element & 255) < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(element & 255).toLowerCase(Locale.US));
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getOtaTestMode() {
        String propOTATestMode = SystemProperties.get("sys.ota.test", "0");
        if (TextUtils.isEmpty(propOTATestMode)) {
            return 0;
        }
        // Only the exact value "1" turns test mode on. Any other value, including "true" or "2",
        // returns 0.
        if (propOTATestMode.equals("1")) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds the forbid-uninstall document: a config root, an optional ForbidUninstallSwitch
     * element when the switch is non-null, and one ForbidUninstallAppVer element per list entry,
     * with newline text between them. For switch "1" and list ["a"] the body is
     * <config><ForbidUninstallSwitch>1</ForbidUninstallSwitch>, a newline,
     * <ForbidUninstallAppVer>a</ForbidUninstallAppVer>, a newline, </config>.
     */
    public static String buildForbidUninstallXml(String switchBySettings, ArrayList<String> pkgVerList) {
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", true);
            serializer.text("\n");
            serializer.startTag(null, "config");
            if (switchBySettings != null) {
                serializer.startTag(null, "ForbidUninstallSwitch");
                serializer.text(switchBySettings);
                serializer.endTag(null, "ForbidUninstallSwitch");
            }
            if (pkgVerList != null && !pkgVerList.isEmpty()) {
                Iterator i = pkgVerList.iterator();
                while (i.hasNext()) {
                    serializer.text("\n");
                    serializer.startTag(null, "ForbidUninstallAppVer");
                    String pkgVer = (String) i.next();
                    serializer.text(pkgVer);
                    serializer.endTag(null, "ForbidUninstallAppVer");
                }
            }
            serializer.text("\n");
            serializer.endTag(null, "config");
            serializer.endDocument();
        } catch (Exception e) {
            // When serialization fails, the text written so far is still returned, so the result
            // may be a partial document rather than an empty one.
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * The zip directory is "<SAU dir>/zip" and is created on demand. recordUpdateAttempt calls
     * this and then deletes the whole tree, so a fresh directory appears on the next call.
     */
    public static File getZipDir(Context context) {
        String sauDir = getSauDir(context);
        File zipDir = new File(sauDir + fileSeparator + "zip");
        if (!zipDir.exists()) {
            Logger.logInfoDebug("Z", "CommonUtil", "getZipDir mkdirs " + zipDir.mkdirs());
        }
        return zipDir;
    }

    /**
     * Returns null when the GOTA switch is on, so callers must handle null. Otherwise it returns a
     * fixed zip directory under /data/ota_package, creating it if needed.
     */
    public static File getZipTargetDir() {
        if (isGotaSwitchOn()) {
            return null;
        }
        File otaTargetZipDir = new File("/data/ota_package/SAU" + fileSeparator + ".SAU" + fileSeparator + "zip");
        if (!otaTargetZipDir.exists()) {
            Logger.logInfoDebug("Z", "CommonUtil", "getZipTargetDir mkdirs " + otaTargetZipDir.mkdirs());
        }
        return otaTargetZipDir;
    }

    public static boolean isSetupBlockedByRoot() {
        // When zip debugging is enabled, setup is never blocked. Otherwise the verity and boot
        // state checked by isVerityUnlocked decides.
        if (SauStrategy.isZipDebugEnabled()) {
            return false;
        }
        return isVerityUnlocked();
    }

    public static boolean isDomesticArea() {
        return "domestic".equalsIgnoreCase(SystemProperties.get("ro.oplus.image.system_ext.area", ""));
    }

    public static boolean isGotaSwitchOn() {
        boolean gotaSwitch = SystemProperties.getBoolean("ro.oplus.gota.switch", false);
        Logger.logC("CommonUtil", "the gota switch value is : " + gotaSwitch);
        // The result is true when either the read-only system property or the
        // SauConfigKeys.useGota flag is set. The property value is logged on every call.
        return gotaSwitch || SauConfigKeys.useGota;
    }

    /**
     * Reports whether the current foreground user is not user 0. If getCurrentUser throws, userId
     * stays 0 and the method reports false.
     */
    public static boolean isSecondaryUser() {
        int userId = 0;
        try {
            userId = ActivityManager.getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logC("CommonUtil", "isPhoneInSecondaryUser = " + (userId != 0));
        return userId != 0;
    }

    /**
     * Decides whether a caller may trigger an update check. A caller listed in the forbid list is
     * always refused. Otherwise the call is allowed when the time since the last request for
     * authority+types+pkgName exceeds the interval (one hour, 3600000 ms, by default) or is
     * negative. Inside the interval, only one fixed authority and package pair may pass, and only
     * when both its installed and remote versions are 0. The method only reads the stored request
     * time and never records a new one.
     */
    public static boolean shouldRequestCheck(Context context, String pkgAuthority, String pkgName, long curTime, String types) {
        SharedPreferences spDefault = PreferenceManager.getDefaultSharedPreferences(context);
        // The list is matched with '&' on both sides, so a stored value such as "&a&b&" matches
        // authority "a" and "b" but not "ab". The list therefore needs a leading and a trailing
        // '&'.
        if (spDefault.getString("forbid_request_check_list", "").contains("&" + pkgAuthority + "&")) {
            Logger.logWarnC("CommonUtil", pkgAuthority + " forbid to request check");
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("binder_last_request_check_time", 0);
        String key = pkgAuthority + types + pkgName;
        long lastRequestTime;
        try {
            lastRequestTime = sp.getLong(key, 0L);
        } catch (Exception e) {
            // a value of the wrong type is dropped
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.commit();
            lastRequestTime = 0L;
            Logger.logErrorC("SharedPrefManager", e.getMessage());
        }
        Logger.logC("CommonUtil", "last request time: " + lastRequestTime);
        long interval;
        try {
            interval = spDefault.getLong("request_check_interval", 3600000L);
        } catch (Exception e) {
            // The same recovery as above for the interval: a value of the wrong type is removed
            // and the one-hour default is used.
            SharedPreferences.Editor editor = spDefault.edit();
            editor.remove("request_check_interval");
            editor.commit();
            interval = 3600000L;
            Logger.logErrorC("SharedPrefManager", e.getMessage());
        }
        // For example, a last request at 1000 with curTime 3601000 gives an elapsed time of
        // 3600000. That is not greater than the default interval, so the check falls through. A
        // negative value means the stored time is ahead of curTime, for example after a clock
        // change, and is treated as expired.
        long curInterval = curTime - lastRequestTime;
        if (curInterval > interval || curInterval < 0) {
            return true;
        }
        // Inside the interval every request is refused except this one authority and package pair.
        if (!"com.oplus.aod".equals(pkgAuthority) || !"com.oplus.portrait".equals(pkgName)) {
            return false;
        }
        AppUpdateInfo aup = DbHelper.getAppUpdateInfo(context, pkgName);
        Logger.logC("CommonUtil", "appUpdateInfo=" + aup);
        int localVer = getInstalledVersionCode(context, pkgName);
        int remoteVer = aup == null ? 0 : aup.newVersionCode;
        // The pair is allowed only when the package is not installed and no remote version is
        // known. Any non-zero local or remote version keeps the interval in force.
        if (localVer != 0 || remoteVer != 0) {
            return false;
        }
        Logger.logC("CommonUtil", "allow to check it.");
        return true;
    }

    /**
     * Returns true when the named package has an activity that resolves the clear action, and
     * false for a null context.
     */
    public static boolean hasClearMainActivity(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setPackage("com.coloros.phonemanager");
        intent.setAction("oplus.intent.action.CLEAR_MAIN_ACTIVITY");
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * When isFolder is true, the whole path is created as directories. Otherwise only the parent
     * chain is created and the path is left for the caller to create as a file. Mkdir failures are
     * logged but never thrown, so callers get a File even when creation failed. mkdirs also
     * returns false when the directory already exists, so the folder warning also appears in that
     * case.
     */
    public static File ensureDir(String filePath, boolean isFolder) {
        File file = new File(filePath);
        if (isFolder) {
            if (!file.mkdirs()) {
                Logger.logWarnC("CommonUtil", filePath + " mkdirs failed!");
            }
        } else if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                Logger.logWarnC("CommonUtil", file.getParentFile().getName() + " mkdirs failed!");
            }
            // The File is rebuilt as an absolute path only when the parent had to be created. A
            // relative input whose parent already existed comes back unchanged.
            file = new File(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Checks the ICC lock on card slots 0 and 1 and returns TRUE if either is locked. An exception
     * on slot 0 skips the slot 1 check, and any exception gives FALSE.
     */
    public static Boolean hasPinLock(Context context) {
        boolean hasChina = false;
        boolean hasLock2 = false;
        OplusOSTelephonyManager mTelMgr = OplusOSTelephonyManager.getDefault(context);
        try {
            hasChina = mTelMgr.oplusGetIccLockEnabled(0);
            hasLock2 = mTelMgr.oplusGetIccLockEnabled(1);
            if (hasChina || hasLock2) {
                Logger.logInfoZ("CommonUtil", "zip phone set pin");
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            Logger.logZ("CommonUtil", "get pin Exception!!");
        }
        Logger.logZ("CommonUtil", "no pin !!");
        return Boolean.FALSE;
    }

    /**
     * Sets the POSIX group and owner of an existing path. An empty group or owner is skipped, and
     * an empty or missing path returns without doing anything. Lookup and permission failures are
     * logged rather than thrown. The group is applied before the owner, so a failed owner lookup
     * still leaves the new group in place.
     */
    public static void changeOwnerAndGroup(String pathStr, String owner, String group) {
        if (TextUtils.isEmpty(pathStr)) {
            Logger.logC("CommonUtil", "pathStr is empty!");
            return;
        } else if (!new File(pathStr).exists()) {
            Logger.logC("CommonUtil", "file " + pathStr + " not exists");
            return;
        } else {
            FileSystem fileSystem = null;
            try {
                try {
                    Path fileSystemPath = Paths.get(pathStr, new String[0]);
                    fileSystem = FileSystems.getDefault();
                    if (fileSystem != null) {
                        UserPrincipalLookupService userPrincipalLookupService = fileSystem.getUserPrincipalLookupService();
                        PosixFileAttributeView fileAttributes = Files.getFileAttributeView(fileSystemPath, PosixFileAttributeView.class);
                        if (!TextUtils.isEmpty(group)) {
                            fileAttributes.setGroup(userPrincipalLookupService.lookupPrincipalByGroupName(group));
                        }
                        if (!TextUtils.isEmpty(owner)) {
                            fileAttributes.setOwner(userPrincipalLookupService.lookupPrincipalByName(owner));
                        }
                    }
                    if (fileSystem == null) {
                        return;
                    }
                } catch (Exception e) {
                    // UserPrincipalNotFoundException means the group or owner name does not exist
                    // on the device. Every other failure is logged with its message.
                    if (e instanceof UserPrincipalNotFoundException) {
                        Logger.logC("CommonUtil", "group " + group + "or owner " + owner + "not exists!");
                    } else {
                        Logger.logC("CommonUtil", "change owner and group failed ,exception is " + e.getMessage());
                    }
                    if (fileSystem == null) {
                        return;
                    }
                }
                // Both the success path and the caught-failure path reach this close. Any
                // exception it raises is caught and logged, so it never escapes the method.
                try {
                    fileSystem.close();
                } catch (Exception e2) {
                    Logger.logC("CommonUtil", "filesystem close error,message: " + e2.getMessage());
                }
            } catch (Throwable th) {
                if (fileSystem != null) {
                    try {
                        fileSystem.close();
                    } catch (Exception e3) {
                        Logger.logC("CommonUtil", "filesystem close error,message: " + e3.getMessage());
                    }
                }
                throw th;
            }
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        return pm.isScreenOn();
    }

    /**
     * Replaces the path's entire permission set with exactly the ones passed. For example,
     * OWNER_READ with OWNER_WRITE gives mode 600, and an empty argument list gives 000. Only
     * IOException is caught and logged; other runtime exceptions from the file system propagate to
     * the caller.
     */
    public static void setPermissions(String dir, PosixFilePermission... permissions) {
        if (TextUtils.isEmpty(dir)) {
            Logger.logC("CommonUtil", "dir is empty!");
        } else if (!new File(dir).exists()) {
            Logger.logC("CommonUtil", "file " + dir + " not exists");
        } else {
            try {
                HashSet<PosixFilePermission> perms = new HashSet<>();
                Path path = Paths.get(dir, new String[0]);
                for (PosixFilePermission permission : permissions) {
                    perms.add(permission);
                }
                Files.setPosixFilePermissions(path, perms);
            } catch (IOException exp) {
                Logger.logC("CommonUtil", "change permission failed !");
                exp.printStackTrace();
            }
        }
    }

    public static boolean isSellMode() {
        return OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pms_sellmode");
    }

    /**
     * Null-safe close, so callers can pass the result of executeRequest directly, including its
     * null results.
     */
    public static void closeResponse(Response response) {
        if (response == null) {
            return;
        }
        response.close();
    }

    /**
     * Returns false when veritymode is "enforcing", or when it is "eio" and the device state is
     * "locked". Every other combination returns true. For example, ("eio", "unlocked") gives true,
     * and two empty properties also give true.
     */
    public static boolean isVerityUnlocked() {
        String verityState = SystemProperties.get("ro.boot.veritymode", "");
        String vbStatus = SystemProperties.get("ro.boot.vbmeta.device_state", "");
        Logger.logC("CommonUtil", "verity state=" + verityState + " device state=" + vbStatus);
        return !"enforcing".equals(verityState) && (!"eio".equals(verityState) || !"locked".equals(vbStatus));
    }

    /**
     * Copies the source byte for byte in 1 KB chunks, truncating or creating the target. It
     * returns true only when the whole copy finishes, and false for an empty path or any
     * exception. A failure partway can leave a partial target file behind.
     */
    public static boolean copyFile(String srcDatabase, String targetDatabase) {
        FileOutputStream fileOutputStream = null;
        if (TextUtils.isEmpty(srcDatabase) || TextUtils.isEmpty(targetDatabase)) {
            return false;
        }
        FileInputStream fileInputStream = null;
        boolean result = false;
        try {
            fileInputStream = new FileInputStream(srcDatabase);
            fileOutputStream = new FileOutputStream(targetDatabase);
            byte[] buffer = new byte[1024];
            while (true) {
                int byteRead = fileInputStream.read(buffer);
                if (byteRead == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, byteRead);
            }
            result = true;
        } catch (Exception e) {
            Logger.logErrorC("CommonUtil", "copy file to cache error, " + e.getMessage());
        } catch (Throwable th) {
            IoUtils.closeQuietly(fileInputStream);
            IoUtils.closeQuietly(fileOutputStream);
            throw th;
        }
        IoUtils.closeQuietly(fileInputStream);
        IoUtils.closeQuietly(fileOutputStream);
        return result;
    }

    public static boolean isValidUrl(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                String host = uri.getHost();
                if (host != null) {
                    return true;
                }
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes a file, or a directory tree depth first, because a directory can only be removed
     * once it is empty. Failures are logged but not thrown, and a path that does not exist is
     * silently ignored. Unlike deleteDirContents, it does not remove MediaStore entries.
     */
    public static void deleteRecursively(File path) {
        if (path.isFile()) {
            if (!path.delete()) {
                Logger.logWarnC("CommonUtil", path.getName() + " delete failed!");
                return;
            }
            return;
        }
        if (path.isDirectory()) {
            File[] childFiles = path.listFiles();
            if (childFiles != null && childFiles.length != 0) {
                for (File f : childFiles) {
                    deleteRecursively(f);
                }
                if (!path.delete()) {
                    Logger.logWarnC("CommonUtil", path.getName() + " delete failed!");
                    return;
                }
                return;
            }
            if (!path.delete()) {
                Logger.logWarnC("CommonUtil", path.getName() + " delete failed!");
            }
        }
    }

    /**
     * Asks another package's service to clear the named app by starting it with an explicit
     * package and extras. Any exception from startService is caught and printed, so the caller
     * gets no signal that the request failed.
     */
    public static void requestClearSpecApp(Context context, String appName) {
        try {
            Intent intent = new Intent("oplus.intent.action.REQUEST_CLEAR_SPEC_APP");
            intent.setPackage("com.oplus.athena");
            intent.putExtra("pid", -1);
            intent.putExtra("p_name", appName);
            intent.putExtra("caller_package", context.getPackageName());
            intent.putExtra("type", 12);
            context.startService(intent);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Empties a directory tree and, when deleteSelf is true, removes the directory itself. It
     * returns true whenever the path is an existing directory, even if some deletes failed. It
     * returns false for an empty path or a non-directory, and a plain file passed in is left in
     * place.
     */
    public static boolean deleteDirContents(String filePath, boolean deleteSelf) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File path = new File(filePath);
        if (path.exists() && path.isDirectory()) {
            File[] listFiles = path.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i] != null) {
                        if (listFiles[i].isDirectory()) {
                            // Subdirectories always use deleteSelf true, so only the top-level
                            // directory can survive a call with deleteSelf false.
                            deleteDirContents(listFiles[i].getAbsolutePath(), true);
                        } else {
                            boolean delete = listFiles[i].delete();
                            Logger.logInfoDebugC("CommonUtil", listFiles[i].getName() + " delete " + delete);
                            // Each deleted file is also removed from the MediaStore through the
                            // application context, so media listings do not keep entries for files
                            // that no longer exist.
                            DbHelper.deleteMediaStoreFile(SAUApplication.appContext, listFiles[i].getAbsolutePath());
                        }
                    }
                }
            }
            if (deleteSelf) {
                boolean delete2 = path.delete();
                Logger.logInfoDebugC("CommonUtil", path.getName() + " delete " + delete2);
            }
            return true;
        }
        return false;
    }

    public static ContextThemeWrapper createThemedContext(Context context) {
        // The overlay is applied only when the theme resource flag is true. Otherwise the plain
        // AppTheme wrapper is returned.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        if (themedContext.getResources().getBoolean(R.bool.support_theme_overlay)) {
            ThemeHelper.INSTANCE.apply(themedContext);
        }
        return themedContext;
    }

    public static void deleteSetupScript() {
        File file = new File("/cache/setup.sh");
        if (new File("/cache/setup.sh").exists()) {
            deleteRecursively(file);
        } else {
            Logger.logInfoZ("CommonUtil", "zip set up file is not exist!");
        }
    }

    /**
     * Increments the per-package attempt counter in the "has_update" preferences, so the first
     * call stores 1. It then deletes the package's zip update rows and the whole zip directory.
     * commit writes synchronously, so the new count is on disk before the deletes run.
     */
    public static void recordUpdateAttempt(Context context, String pkgName) {
        SharedPreferences hasUpdateSP = context.getSharedPreferences("has_update", 0);
        int updateCount = hasUpdateSP.getInt(pkgName, 0) + 1;
        SharedPreferences.Editor updateEditor = hasUpdateSP.edit();
        updateEditor.putInt(pkgName, updateCount);
        updateEditor.commit();
        DbHelper.deleteZipUpdateInfo(context, pkgName);
        deleteRecursively(getZipDir(context));
    }

    /**
     * Maps result codes to log text. Code 0 gives an empty string. Codes -1 and anything outside
     * -3..18 fall to the default "business logic exception".
     */
    public static String getErrorMessage(int messageCode) {
        switch (messageCode) {
            case -3:
                return "messageCode is null";
            case -2:
                return "no need to query";
            case 0:
                return "";
            case 1:
                return "contentInfo is null";
            case 2:
                return "pkgName is not match";
            case 3:
                return "imei is not match";
            case 4:
                return "operator is not match";
            case 5:
                return "oses is not match";
            case 6:
                return "android version is not match";
            case 7:
                return "ota prefix is not match";
            case 8:
                return "product name is not match";
            case 9:
                return "expect version is not match";
            case 10:
                return "old version code is not match";
            case 11:
                return "task id is not match";
            case 12:
                return "event id is empty";
            case 13:
                return "action is null";
            case 14:
                return "clear failed with installed apk";
            case 15:
                return "decrypt content error";
            case 16:
                return "opex local clear failed";
            case 17:
                return "clear failed with opex has mounted";
            case 18:
                return "some of argument for opex clear is illegal";
            default:
                return "business logic exception";
        }
    }

    /**
     * Reads the first line of the time file in internal storage and parses it as a long. It
     * returns 0 when the file is missing, the line is absent or the text is not a number, because
     * the parse error is caught with everything else. writeStartUpdateZipTime writes the value
     * this reads.
     */
    public static long getStartUpdateZipTime(Context context) {
        long startTime = 0;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(context.getFilesDir(), "start_update_zip_time")));
            String readString = bufferedReader.readLine();
            if (readString != null) {
                startTime = Long.parseLong(readString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return startTime;
    }

    public static String getAndroidVersionString() {
        // Concatenated without a space, so release "14" gives "Android14".
        return "Android" + Build.VERSION.RELEASE;
    }

    /**
     * Parses the forbid-uninstall file and returns null only when the file is missing or cannot be
     * opened. A parse error partway still returns a result, holding the entries read before the
     * error. switchValue stays null when no switch element is present.
     */
    public static OpexEventReporter readForbidUninstallConfig() {
        File file = new File("/data/oplus/os/config/sys_pms_forbiduninstall_data_pkg_list.xml");
        if (!file.exists()) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        Reader bufferedReader = null;
        Object switchValue = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            try {
                bufferedReader = new FileReader(file);
            } catch (FileNotFoundException e) {
                Logger.logA("CommonUtil", "Couldn't find or open forbid uninstall file " + file);
                return null;
            }
            parser.setInput(bufferedReader);
            int eventType = parser.getEventType();
            // nextText consumes the element body, so parsing resumes after its end tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("ForbidUninstallAppVer")) {
                        String verifyValue = parser.nextText();
                        if (verifyValue != null) {
                            list.add(verifyValue);
                        }
                    } else if (parser.getName().equals("ForbidUninstallSwitch")) {
                        switchValue = parser.nextText();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e2) {
            Logger.logA("CommonUtil", "Got exception parsing xml" + e2);
            e2.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e3) {
                    Logger.logA("CommonUtil", "Got exception close xml." + e3);
                    e3.printStackTrace();
                }
            }
        }
        // The result always carries the collected list, possibly empty, so
        // addForbidUninstallPackage can append to it directly.
        OpexEventReporter ret = new OpexEventReporter(4);
        ret.packages = list;
        ret.switchValue = switchValue;
        return ret;
    }

    public static String getAppLabel(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            // A package that is not installed gives a null appInfo, and the method then returns an
            // empty label rather than throwing.
            appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfoA("CommonUtil", "failed getAppLabel " + e);
            appInfo = null;
        }
        return appInfo != null ? pm.getApplicationLabel(appInfo).toString() : "";
    }

    public static void rebootNormally(Context context) {
        Logger.logC("CommonUtil", "normal reboot");
        // Records the elapsed realtime before rebooting. That clock restarts at boot, so the
        // stored value is the uptime at which the normal reboot was requested.
        Settings.Global.putLong(context.getContentResolver(), "normal_reboot", SystemClock.elapsedRealtime());
        PowerManager pm = (PowerManager) context.getSystemService("power");
        pm.reboot("");
    }

    /**
     * Returns the package's update toggle, or -1 when unknown. Once SauStrategy reports the
     * bookmark on, only the in-memory map is used, which gives -1 while it is null. Before that,
     * the preferences file is parsed directly and cached, and the bookmark is set, even when the
     * file does not exist. A parse failure throws before the bookmark is set, so the next call
     * retries the parse.
     */
    public static int getAppUpdateToggle(Context context, String pkgName) {
        int toggle = -1;
        if (SauStrategy.isBookmarkToggleOn(context)) {
            Map map = appUpdateToggleMap;
            if (map != null) {
                toggle = (Integer) map.getOrDefault(pkgName, new Integer(-1));
            }
        } else {
            FileInputStream in = null;
            try {
                File f = context.getSharedPreferencesPath("app_update_toggle");
                if (f.exists()) {
                    in = new FileInputStream(f);
                    // Reading the XML file directly bypasses SharedPreferences. The whole map is
                    // kept in appUpdateToggleMap for later lookups, and its values must be
                    // Integers for the casts here to work.
                    appUpdateToggleMap = XmlUtils.readMapXml(in);
                    toggle = (Integer) appUpdateToggleMap.getOrDefault(pkgName, new Integer(-1));
                }
                SauStrategy.setBookmarkToggle(context, true);
            } catch (Exception exp) {
                Logger.logC("CommonUtil", "something error when parse the share preference file !!!  : " + exp.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return toggle;
    }

    public static void rebootSilently(Context context) {
        Logger.logC("CommonUtil", "reboot with silent");
        // Same bookkeeping as rebootNormally, but under the silent-reboot key and with the
        // "silence" reboot reason.
        Settings.Global.putLong(context.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
        PowerManager pm = (PowerManager) context.getSystemService("power");
        pm.reboot("silence");
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Runs the request synchronously on the shared client, but only after device setup is
     * complete. It returns null for a null request, incomplete setup or an IO error. Callers
     * should release a non-null result with closeResponse.
     */
    public static Response executeRequest(Request request) {
        if (request == null) {
            return null;
        }
        Response response = null;
        try {
            if (Settings.Secure.getInt(SAUApplication.appContext.getContentResolver(), "user_setup_complete", 0) == 1) {
                response = SAUApplication.httpClient.newCall(request).execute();
            }
        } catch (IOException e) {
            Logger.logC("CommonUtil", "OkHttp request error, " + request.toString() + ", error=" + e.toString().replaceAll("[0-9]+", "*"));
        }
        return response;
    }

    public static String getDisplayId() {
        String displayId = SystemProperties.get("ro.build.display.id");
        // A null property is normalized to "", so callers can concatenate the result without a
        // null check.
        return displayId == null ? "" : displayId;
    }

    /** The text with every target replaced; a null text gives "". */
    public static String replace(String text, String target, String replacement) {
        return text == null ? "" : text.replace(target, replacement);
    }

    /** A version for reports: never null. */
    public static String formatVersion(String version) {
        return version == null ? "" : version;
    }

    public static String getRomVersion() {
        return SystemProperties.get("ro.build.version.oplusrom", "");
    }

    public static void setPushClearZip(Context context, boolean value) {
        // commit writes synchronously, so isPushClearZip sees the new value as soon as this
        // returns.
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spEditor.putBoolean("push_clear_zip", value);
        spEditor.commit();
    }

    /**
     * Returns the data version from the data.prop file. When the file is missing, it falls back to
     * the value stored in the "cur_ver" preferences and then to "001". In the file, the first line
     * containing the key wins, and the text after its last '=' is returned. For example,
     * "ro.build.version.data=002" gives "002". No matching line, or an IO error, gives "001".
     */
    public static String getDataVersionId(Context context) {
        File dataProp = new File("data/oplus/os/data.prop");
        if (!dataProp.exists()) {
            Logger.logZ("CommonUtil", "/data/oplus/os/data.prop not exist!!");
            String curDataID = context.getSharedPreferences("cur_ver", 0).getString("zip_data_version_id", "");
            if (!"".equals(curDataID)) {
                Logger.logInfoZ("CommonUtil", "curDataID = " + curDataID);
                return curDataID;
            }
            return "001";
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(dataProp));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    bufferedReader.close();
                    break;
                }
                if (line.contains("ro.build.version.data")) {
                    // Matching uses contains, so a longer key that includes this name also
                    // matches, and everything after its last '=' is returned.
                    String dataID = line.substring(line.lastIndexOf("=") + 1);
                    Logger.logInfoZ("CommonUtil", "dataID = " + dataID);
                    return dataID;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                }
            }
        }
        return "001";
    }

    /**
     * Removes each substring in the given order, one replace pass each. For example, "aabb" with
     * "ab" gives "ab", because the pair formed by the removal is not removed again. An empty or
     * null input, or no substrings, returns the input unchanged.
     */
    public static String removeSubstrings(String str, String... substrings) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        if (substrings.length == 0) {
            return str;
        }
        for (String substring : substrings) {
            str = str.replace(substring, "");
        }
        return str;
    }

    /**
     * Unlike the patch and download getters, this always uses the SAU directory and always creates
     * "<SAU dir>/datares/<pkg>" when it is missing.
     */
    public static File getDataResDir(Context context, String pkgName) {
        String exclusDir = getSauDir(context);
        File fExclusPath = new File(exclusDir + fileSeparator + "datares" + fileSeparator + pkgName);
        if (!fExclusPath.exists()) {
            boolean res = fExclusPath.mkdirs();
            Logger.logInfoDebug("D", "CommonUtil", fExclusPath.getName() + " mkdir " + res);
        }
        return fExclusPath;
    }

    /**
     * Extracts every entry of the archive under destPath. Names containing "../" and directory
     * entries are skipped, and entries with a positive size are written as files, with their
     * parent directories created first. The first IOException stops the whole extraction, and
     * files already written are left in place.
     */
    public static void unzip(String zipPath, String destPath) {
        OutputStream ou = null;
        InputStream is = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            Enumeration<?> entryEnum = zipFile.entries();
            if (entryEnum != null) {
                while (entryEnum.hasMoreElements()) {
                    ZipEntry zipEn = (ZipEntry) entryEnum.nextElement();
                    if (zipEn.getName().contains("../")) {
                        Logger.logErrorC("CommonUtil", "zip path cross error! skip.");
                        continue;
                    }
                    if (zipEn.isDirectory()) {
                        continue;
                    }
                    if (zipEn.getSize() > 0) {
                        File targetFile = ensureDir(destPath + File.separator + zipEn.getName(), false);
                        Logger.logInfoZ("CommonUtil", "zip extract targetFile = " + targetFile);
                        ou = new BufferedOutputStream(new FileOutputStream(targetFile));
                        is = zipFile.getInputStream(zipEn);
                        if (is != null) {
                            byte[] buf1 = new byte[4096];
                            while (true) {
                                int readCount = is.read(buf1, 0, 4096);
                                if (readCount < 0) {
                                    // Each completed entry closes its own streams here. The
                                    // finally block only closes the last streams opened, which
                                    // matters when an error interrupts an entry.
                                    is.close();
                                    ou.flush();
                                    ou.close();
                                    break;
                                }
                                ou.write(buf1, 0, readCount);
                            }
                        }
                        continue;
                    }
                    // entries without content are created as directories
                    ensureDir(destPath + File.separator + zipEn.getName(), true);
                }
            }
        } catch (IOException e) {
            Logger.logErrorC("CommonUtil", "unzip error : " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e5) {
                }
            }
            if (ou != null) {
                try {
                    ou.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
            }
        }
    }

    /**
     * Same base choice as getPatchDir, but under "downloads". Pass mkdirIfNeeded false to look up
     * the path without creating it.
     */
    public static File getDownloadDirForPkg(Context context, String pkgName, boolean mkdirIfNeeded) {
        String checkHistoryDir;
        if (SauConfigKeys.displayInDownloadDir) {
            checkHistoryDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/update";
        } else {
            checkHistoryDir = getSauDir(context);
        }
        File fCheckHistoryPath = new File(checkHistoryDir + fileSeparator + "downloads" + fileSeparator + pkgName);
        if (!fCheckHistoryPath.exists() && mkdirIfNeeded) {
            Logger.logInfoDebugC("CommonUtil", "getDownloadDirForPkg mkdirs " + fCheckHistoryPath.mkdirs());
        }
        return fCheckHistoryPath;
    }

    /**
     * First makes sure the certificate archive in internal storage matches the expected digest,
     * copying it from the assets when it is missing or different. It then checks the file's
     * signature against that archive. It returns true only when verification raises no exception,
     * and false for a missing file.
     */
    public static boolean verifyDataRes(DataResService service, File file) {
        File certsZipFile = new File(service.getFilesDir(), "orescerts.zip");
        // copy the certificates from the assets when missing or changed
        if (!certsZipFile.exists() || !"67b7d07da755dccf98513e3b0b025ec0".equalsIgnoreCase(SauFileUtil.md5Of(certsZipFile))) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = service.getAssets().open("orescerts.zip");
                out = new FileOutputStream(certsZipFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int i = in.read(buffer);
                    if (i == -1) {
                        break;
                    }
                    out.write(buffer, 0, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (!file.exists()) {
            Logger.logWarnC("CommonUtil", "verifyDataRes file fail for non-exist file " + file);
            return false;
        }
        boolean res = true;
        try {
            // A null progress listener is passed, so the check runs synchronously without progress
            // reports. Both IO and signature errors map to false.
            RecoverySystem.verifyPackage(file, null, certsZipFile);
        } catch (IOException e3) {
            e3.printStackTrace();
            res = false;
        } catch (GeneralSecurityException e4) {
            e4.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Turns an implicit service intent into an explicit one only when exactly one service matches.
     * Zero or several matches give null. The original intent is copied, so the caller's intent is
     * not modified.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
            String packageName = serviceInfo.packageName;
            String className = serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        }
        Logger.logWarnC("CommonUtil", "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
        return null;
    }

    /**
     * Checks the package against a fixed certificate archive on a system partition. A missing
     * package file or a missing certificate file gives false, so verification cannot pass without
     * both.
     */
    public static boolean verifyZipPackage(File file) {
        if (!file.exists()) {
            Logger.logWarnC("CommonUtil", "verifyZipPacakge fail for non-exist file " + file);
            return false;
        }
        File certsZipFile = new File("/my_engineering/etc/security/specialcerts.zip");
        if (certsZipFile.exists()) {
            boolean res = true;
            try {
                RecoverySystem.verifyPackage(file, null, certsZipFile);
            } catch (IOException e) {
                e.printStackTrace();
                res = false;
            } catch (GeneralSecurityException e2) {
                e2.printStackTrace();
                res = false;
            }
            return res;
        }
        Logger.logC("CommonUtil", "cert verify file not exist!");
        return false;
    }

    public static int getFoldingMode(Context context) {
        // Returns -1 for a null context, an unset setting or a read failure. The finally block
        // logs the state on every call that has a context, including the error path.
        int state = -1;
        if (context == null) {
            return -1;
        }
        try {
            state = Settings.Global.getInt(context.getContentResolver(), "oplus_system_folding_mode", -1);
            return state;
        } catch (Exception e) {
            Logger.logErrorC("CommonUtil", "get folder state failed:" + e.getMessage());
            return state;
        } finally {
            Logger.logC("CommonUtil", "folders state:" + state);
        }
    }

    /**
     * Stores result 0, 1 or 2 under "zip_report_result". Codes 0 and 2 also store the reason text.
     * Code 1 leaves any earlier reason in place, and any other code writes nothing at all.
     */
    public static void saveZipReportResult(Context context, String reasonDesc, int result) {
        SharedPreferences hasUpdateSp = context.getSharedPreferences("has_update", 0);
        if (1 == result) {
            SharedPreferences.Editor editor = hasUpdateSp.edit();
            editor.putInt("zip_report_result", 1);
            editor.commit();
        }
        if (result == 0) {
            SharedPreferences.Editor editor = hasUpdateSp.edit();
            editor.putInt("zip_report_result", 0);
            editor.commit();
            SharedPreferences.Editor reasonEditor = hasUpdateSp.edit();
            reasonEditor.putString("zip_report_fail_reason", reasonDesc);
            reasonEditor.commit();
        }
        if (2 == result) {
            SharedPreferences.Editor editor = hasUpdateSp.edit();
            editor.putInt("zip_report_result", 2);
            editor.commit();
            SharedPreferences.Editor reasonEditor = hasUpdateSp.edit();
            reasonEditor.putString("zip_report_fail_reason", reasonDesc);
            reasonEditor.commit();
        }
    }

    public static String formatTime(long time) {
        String res = "";
        try {
            // The pattern gives a two-digit year, month and day followed by a 24-hour time,
            // formatted in the default locale and time zone.
            res = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Does a read-modify-write of the forbid-uninstall file and keeps the existing switch value.
     * Duplicates are not checked, so adding the same name twice stores two entries. When the file
     * is missing or unreadable, a new file is written holding only this entry and no switch
     * element.
     */
    public static void addForbidUninstallPackage(String pkgVerName) {
        OpexEventReporter config = readForbidUninstallConfig();
        if (config != null) {
            if (config.packages != null) {
                ((ArrayList) config.packages).add(pkgVerName);
            }
            writeForbidUninstallConfig((String) config.switchValue, (ArrayList) config.packages);
        } else {
            ArrayList<String> pkgVerList = new ArrayList<>();
            pkgVerList.add(pkgVerName);
            writeForbidUninstallConfig(null, pkgVerList);
        }
    }

    /**
     * Returns the package of the top activity, or "" when the lookup fails or yields no component.
     */
    public static String getFrontPackageName() {
        String frontPackageName = "";
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        ComponentName componentName = null;
        try {
            componentName = oplusActivityManager.getTopActivityComponentName();
        } catch (Exception e) {
            Logger.logInfoA("CommonUtil", "failed getFrontPackageName " + e);
        }
        if (componentName != null) {
            frontPackageName = componentName.getPackageName();
        }
        if (frontPackageName == null) {
            return "";
        }
        return frontPackageName;
    }

    /**
     * Overwrites the file with exactly the given text and no newline. getStartUpdateZipTime parses
     * it as a long, so text that is not a decimal number reads back as 0.
     */
    public static void writeStartUpdateZipTime(Context context, String startTime) {
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(new File(context.getFilesDir(), "start_update_zip_time")));
            bufferedWriter.write(startTime);
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the device identifier, or the fifteen-zero placeholder when the identifier is empty
     * or equals that placeholder. The masking is for the log only. It keeps the first and last
     * quarter around six asterisks, so a 16-character id logs as chars 0..3, "******" and chars
     * 12..15, while the full id is still returned.
     */
    public static String getDeviceImei(Context context) {
        String deviceId = OpenIdHelper.getGuid(context);
        if (TextUtils.isEmpty(deviceId) || deviceId.equals("000000000000000")) {
            Logger.logInfoC("CommonUtil", "can't get correct imei!");
            return "000000000000000";
        }
        try {
            String maskedId = deviceId.substring(0, deviceId.length() / 4) + "******" + deviceId.substring((deviceId.length() * 3) / 4);
            Logger.logC("CommonUtil", "the device is " + maskedId);
        } catch (Exception ex) {
            Logger.logC("CommonUtil", "get subString error ,the exception is " + ex.getMessage());
        }
        return deviceId;
    }

    /**
     * Replaces the whole file with the newly built document, so callers must pass the complete
     * switch value and list. IO errors are printed, not thrown.
     */
    public static void writeForbidUninstallConfig(String switchBySettings, ArrayList<String> pkgVerList) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream("/data/oplus/os/config/sys_pms_forbiduninstall_data_pkg_list.xml");
            fos.write(buildForbidUninstallXml(switchBySettings, pkgVerList).getBytes());
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the installed version code, or 0 when the package is not installed, so 0 also serves
     * as the "absent" value in the version comparisons above.
     */
    public static int getInstalledVersionCode(Context context, String pkgName) {
        int verCodeInstalled = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 1073758208);
            if (pkgInfo != null) {
                verCodeInstalled = pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException exMessage) {
            Logger.logA("CommonUtil", exMessage + "");
        }
        return verCodeInstalled;
    }

    public static boolean isSotaRunning() {
        boolean z;
        // Holding the same lock as the writers makes the read see their latest value.
        synchronized (SauShelfService.RUNNING_SOTA_LOCK) {
            z = sotaRunning;
        }
        return z;
    }

    public static String getLocalizedLanguageTag(Context context) {
        if (context == null) {
            return Locale.getDefault().toLanguageTag();
        }
        // Looks up a string resource by name in another package. If it exists, its value replaces
        // the default locale tag. A missing resource gives identifier 0 and falls back to the
        // default tag.
        int localizationAvailable = context.getResources().getIdentifier("language_values_exam", "string", "oplus");
        if (localizationAvailable > 0) {
            return context.getResources().getString(localizationAvailable);
        }
        return Locale.getDefault().toLanguageTag();
    }
}
