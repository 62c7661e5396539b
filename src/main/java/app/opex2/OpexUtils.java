/*
 * Static helpers for the hot-update flow, sharing no fields. One group sets and reads system
 * properties that switch hot update, hot resources, merge and completion on or off. Another lays
 * out mount directories as root/bizCode/versionCode/ with the patch zip inside, and prunes them by
 * numeric version name. Patch files are checked by SHA-256 or by signing certificate. The last
 * group resolves which update activity a PendingIntent should open. The directory helpers depend
 * on one another's layout, so getBizDir, getVersionDir and getPatchFile must change together.
 */
package app.opex2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.text.TextUtils;

import androidx.activity.result.TextOutlines;

import com.valberen.sau.SAUApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.opex.MountResult;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

public abstract class OpexUtils {

    /**
     * Throws when the computed SHA-256 is empty or differs from hash. The check uses
     * case-sensitive String.equals, so hash must match the exact text form that sha256Of returns,
     * and a null hash always fails. Errors from sha256Of itself propagate unchanged.
     */
    public static void verifyFileHash(File file, String hash) {
        try {
            String sha256Of = SauFileUtil.sha256Of(file);
            if (TextUtils.isEmpty(sha256Of)) {
                throw new Exception("local hash is null." + file.getAbsolutePath());
            } else if (!sha256Of.equals(hash)) {
                throw new Exception("local hash is not match. local hash:" + sha256Of + ", expect hash:" + hash);
            }
        } catch (Throwable throwable) {
            // The checked Exception escapes without a throws clause or a wrapper, so callers catch
            // the original type.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns false without touching dstFile when srcFile is missing. Otherwise dstFile is
     * overwritten, and success means only that the two lengths match afterwards. I/O errors
     * propagate as IOException.
     */
    public static boolean copyFile(File srcFile, File dstFile) throws IOException {
        if (!srcFile.exists()) {
            Logger.logErrorC("OpexUtils", "srcFile is null or not exits, no op.");
            return false;
        }
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(srcFile)); BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dstFile))) {
            byte[] bArr = new byte[1024];
            while (true) {
                int read = bufferedInputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(bArr, 0, read);
            }
        }
        // This runs after try-with-resources has closed both streams, so buffered bytes are
        // flushed before dstFile.length() is read.
        return srcFile.length() == dstFile.length();
    }

    /**
     * A refused property write is reported as false instead of thrown. The same holds for the
     * other three setters below.
     */
    public static boolean enableHotUpdate() {
        try {
            SystemProperties.set("oplus.opex.hotupdate", "1");
            return true;
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
            return false;
        }
    }

    public static boolean disableHotUpdate() {
        try {
            SystemProperties.set("oplus.opex.hotupdate", "0");
            return true;
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
            return false;
        }
    }

    public static boolean disableHotRes() {
        try {
            SystemProperties.set("oplus.opex.hotres", "0");
            return true;
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
            return false;
        }
    }

    public static boolean resetDone() {
        try {
            SystemProperties.set("oplus.opex.done", "0");
            return true;
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
            return false;
        }
    }

    /**
     * Only the exact value "1" counts. An unset property reads as "0", and a failed read leaves
     * str empty, so both give false.
     */
    public static boolean isHotUpdateEnabled() {
        String str = "";
        try {
            str = SystemProperties.get("oplus.opex.hotupdate", "0");
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
        }
        return str.equals("1");
    }

    /**
     * Follows the same rule as isHotUpdateEnabled, for the hot resource property.
     */
    public static boolean isHotResEnabled() {
        String str = "";
        try {
            str = SystemProperties.get("oplus.opex.hotres", "0");
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
        }
        return str.equals("1");
    }

    /**
     * Follows the same rule again, for the completion flag that resetDone clears.
     */
    public static boolean isOpexDone() {
        String str = "";
        try {
            str = SystemProperties.get("oplus.opex.done", "0");
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
        }
        return str.equals("1");
    }

    /**
     * Unlike the getters above, this parses through SystemProperties.getBoolean, so several true
     * spellings such as "1" or "true" are accepted; a failure gives false.
     */
    public static boolean isMergeEnabled() {
        boolean z = false;
        try {
            z = SystemProperties.getBoolean("oplus.opex.merge", false);
        } catch (Exception e) {
            TextOutlines.logException(e, "O", "OpexUtils");
        }
        return z;
    }

    /**
     * Returns 0 when sys.ota.test is unset or "0". Otherwise it returns 2 if sys.opex.test is "1",
     * else 1; for example, sys.ota.test=1 with sys.opex.test unset gives 1. Reads are not guarded,
     * so a property exception propagates.
     */
    public static int getOtaTestMode() {
        if (SystemProperties.get("sys.ota.test", "0").equals("0")) {
            return 0;
        }
        return SystemProperties.get("sys.opex.test", "0").equals("1") ? 2 : 1;
    }

    /**
     * Recursively gives str and every descendant the cache group plus read, write and execute for
     * owner and group, with nothing for others. The root is changed only when listFiles returns
     * entries, so an empty directory or a non-directory path is left as it is.
     */
    public static void setDirPermissions(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        File[] listFiles = new File(str).listFiles();
        if (listFiles != null && listFiles.length != 0) {
            PosixFilePermission[] posixFilePermissionArr = {PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE};
            CommonUtil.changeOwnerAndGroup(str, "", "cache");
            CommonUtil.setPermissions(str, posixFilePermissionArr);
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    CommonUtil.changeOwnerAndGroup(file.getAbsolutePath(), "", "cache");
                    CommonUtil.setPermissions(file.getAbsolutePath(), posixFilePermissionArr);
                    // The recursive call changes the subdirectory again and then its children. An
                    // empty subdirectory keeps only the change made just above.
                    setDirPermissions(file.getAbsolutePath());
                } else {
                    CommonUtil.changeOwnerAndGroup(file.getAbsolutePath(), "", "cache");
                    CommonUtil.setPermissions(file.getAbsolutePath(), posixFilePermissionArr);
                }
            }
        }
    }

    /**
     * Deletes each version directory whose numeric name is below minVerCode. For example, with
     * minVerCode 5, directories 3 and 4 go while 5 and 6 stay. Plain files at this level are
     * ignored. A null context, an empty code, or a biz directory that is missing, not a directory,
     * or unlistable throws IllegalArgumentException.
     */
    public static void deleteOldVersions(Context context, String str, int minVerCode) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        } else if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("biz code is empty.");
        } else {
            File bizDir = getBizDir(str);
            if (!bizDir.exists()) {
                throw new IllegalArgumentException("biz dir is not exists.");
            } else if (!bizDir.isDirectory()) {
                throw new IllegalArgumentException("biz dir is not dir.");
            } else {
                File[] files = bizDir.listFiles();
                if (files == null) {
                    throw new IllegalArgumentException("biz dir not has child dir.");
                }
                for (File file : files) {
                    if (file.isDirectory()) {
                        // A non-numeric directory name throws NumberFormatException here. It is
                        // logged and that entry is skipped, so the remaining versions are still
                        // checked.
                        try {
                            if (Integer.parseInt(file.getName()) < minVerCode) {
                                CommonUtil.deleteDirContents(file.getAbsolutePath(), true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logErrorC("OpexUtils", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes version i of business str, then deletes the business directory too if nothing
     * remains in it. Returns the version deletion result, which is false when that version
     * directory did not exist; the outcome of the business-directory delete is only logged.
     */
    public static boolean deleteVersion(int i, String str) {
        File versionDir = getVersionDir(i, str);
        boolean deleteDirContents = versionDir.exists() ? CommonUtil.deleteDirContents(versionDir.getAbsolutePath(), true) : false;
        File bizDir = getBizDir(str);
        File[] files = bizDir.listFiles();
        // listFiles is also null when bizDir is absent. That case reaches delete as well, which
        // then returns false.
        if (files == null || files.length == 0) {
            Logger.logC("OpexUtils", "del bizDir: " + bizDir.delete());
        }
        return deleteDirContents;
    }

    /**
     * Creates the directory on first use. A failed mkdirs is only logged, so callers may receive a
     * File that does not exist.
     */
    public static File getOpexDownloadDir(Context context) {
        File file = new File(CommonUtil.getSauDir(context), "opex_download");
        if (!file.exists()) {
            Logger.logC("OpexUtils", "getOpexDownloadDir: mkdir:" + file.mkdirs());
        }
        return file;
    }

    /**
     * Works the same way as getOpexDownloadDir, for the patch working directory.
     */
    public static File getOpexPatchDir(Context context) {
        File file = new File(CommonUtil.getSauDir(context), "opex_patch");
        if (!file.exists()) {
            Logger.logC("OpexUtils", "getOpexPatchDir: mkdir:" + file.mkdirs());
        }
        return file;
    }

    /**
     * cfgVer 1, 2 or any negative value uses only verifyPackage. A value above 2 uses only the
     * bundled-certificate comparison. A value of 0 tries verifyPackage first and, if it throws,
     * falls through to the bundled-certificate comparison. Any failure surfaces as an exception; a
     * normal return means the file passed.
     */
    public static void verifySignature(int cfgVer, String str) throws IOException, GeneralSecurityException {
        Logger.logDebug("O", "OpexUtils", "cfgVer=" + cfgVer);
        if (cfgVer == 0) {
            try {
                verifyPackage(str);
                return;
            } catch (Exception e) {
                Logger.logErrorC("OpexUtils", "verifySignatureOrThrow: this cfg ver is not suit to use recovery system to verify");
            }
        }
        // For cfgVer 0 this point is reached only after verifyPackage failed, so the asset
        // comparison acts as its fallback.
        if (cfgVer == 0 || cfgVer > 2) {
            Context context = SAUApplication.appContext;
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            // The bundled cert archive is copied out of the assets into the cache directory on
            // every call, because PackageManager parses archives by file path.
            File file = new File(context.getCacheDir(), "cert.zip");
            InputStream open = context.getAssets().open("opex/ovl_update_sign_1.zip");
            // The asset stream is closed on both paths. On failure, a close error is attached as
            // suppressed before the original is rethrown, matching what try-with-resources would
            // do.
            try {
                SauFileUtil.copyStream(open, file);
            } catch (Throwable th) {
                if (open != null) {
                    try {
                        open.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            open.close();
            if (file.exists()) {
                String absolutePath = file.getAbsolutePath();
                if (!new File(str).exists()) {
                    throw new IllegalArgumentException("verify file is not exists.");
                } else if (!new File(absolutePath).exists()) {
                    throw new IllegalArgumentException("cert file is not exists.");
                } else {
                    // Both the candidate and the copied cert file are parsed as package archives.
                    // A null result means PackageManager could not read that file as one.
                    PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(str, PackageManager.GET_SIGNING_CERTIFICATES);
                    if (packageArchiveInfo == null) {
                        throw new NullPointerException("pkgInfo is null");
                    }
                    PackageInfo packageArchiveInfo2 = context.getPackageManager().getPackageArchiveInfo(absolutePath, PackageManager.GET_SIGNING_CERTIFICATES);
                    if (packageArchiveInfo2 == null) {
                        throw new NullPointerException("certPkgInfo is null");
                    } else if (!Signature.areExactMatch(packageArchiveInfo.signingInfo.getSigningDetails(), packageArchiveInfo2.signingInfo.getApkContentsSigners())) {
                        throw new SignatureException("signature not match.(pkg=" + packageArchiveInfo.packageName + ", cert=" + packageArchiveInfo2.packageName);
                    }
                }
            } else {
                throw new IOException("cert file create failed.");
            }
        } else {
            verifyPackage(str);
        }
    }

    /**
     * Checks the file's whole-package signature with RecoverySystem.verifyPackage against the
     * certificates in a system cert zip; a bad signature throws GeneralSecurityException. A
     * missing target file or a missing cert zip throws IllegalArgumentException. The null listener
     * means no progress callbacks.
     */
    public static void verifyPackage(String str) throws IOException, GeneralSecurityException {
        File file = new File(str);
        if (!file.exists()) {
            throw new IllegalArgumentException("verify file is not exists.");
        }
        File file2 = new File("/system_ext/etc/security/oplusappcerts.zip");
        if (file2.exists()) {
            RecoverySystem.verifyPackage(file, null, file2);
            return;
        }
        throw new IllegalArgumentException("cert file is not exists.");
    }

    /**
     * Reads the integer cfgVer from a JSON object string; for example, {"cfgVer":3} gives 3. Empty
     * input, malformed JSON, a missing key or a non-numeric value all give 0, which sends
     * verifySignature down its path that tries both checks.
     */
    public static int parseCfgVer(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return new JSONObject(str).getInt("cfgVer");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("O", "OpexUtils", "getCfgVerByBizExtra: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Prefers the first update activity and falls back to the second only when the first does not
     * resolve to exactly one activity. Returns null when neither resolves, so callers must handle
     * null. Both branches use identical flags and request code 0.
     */
    public static PendingIntent createOtaPendingIntent(Context context) {
        Intent explicitIntent = getExplicitIntent(context, new Intent().setComponent(new ComponentName("com.oplus.ota", "com.oplus.otaui.activity.OpexUpdateActivity")));
        Intent explicitIntent2 = getExplicitIntent(context, new Intent().setComponent(new ComponentName("com.google.android.gms", "com.google.android.gms.update.SystemUpdateActivity")));
        if (explicitIntent != null) {
            explicitIntent.setFlags(805306368);
            explicitIntent.setPackage("com.oplus.ota");
            return PendingIntent.getActivity(context, 0, explicitIntent, 335544320);
        } else if (explicitIntent2 != null) {
            Logger.logC("OpexUtils", "ota not exist, jump to gota");
            explicitIntent2.setFlags(805306368);
            explicitIntent2.setPackage("com.google.android.gms");
            return PendingIntent.getActivity(context, 0, explicitIntent2, 335544320);
        } else {
            Logger.logErrorC("OpexUtils", "ota and gota not exist, not jump");
            return null;
        }
    }

    /**
     * Returns a copy of intent pinned to the one activity that matches it; the caller's intent is
     * not modified. Zero matches or more than one give null, so an ambiguous target is never
     * chosen.
     */
    public static Intent getExplicitIntent(Context context, Intent intent) {
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (queryIntentActivities != null && queryIntentActivities.size() == 1) {
            ActivityInfo activityInfo = queryIntentActivities.get(0).activityInfo;
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            Intent intent2 = new Intent(intent);
            intent2.setComponent(componentName);
            return intent2;
        }
        Logger.logWarnC("OpexUtils", "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
        return null;
    }

    /**
     * Reads type 2 with the key suffix that setManuallyDownloaded writes for type 2; the prefix
     * comes from TextOutlines.opexTaskPrefix.
     */
    public static boolean hasManuallyDownloaded(Context context) {
        return context.getSharedPreferences("opex_pref", 0).getBoolean(TextOutlines.opexTaskPrefix(2).concat("_have_manually_download"), false);
    }

    /**
     * Reads the install flag under the prefix for type 4, the type setManuallyInstalled passes. A
     * missing key gives false.
     */
    public static boolean hasManuallyInstalled(Context context) {
        return context.getSharedPreferences("opex_pref", 0).getBoolean(TextOutlines.opexTaskPrefix(4).concat("_have_manually_install"), false);
    }

    public static void setManuallyDownloaded(Context context, boolean z) {
        new DownloadDbHelper(context, 2).putBoolean("have_manually_download", z);
    }

    public static void setManuallyInstalled(Context context, boolean z) {
        new DownloadDbHelper(context, 4).putBoolean("have_manually_install", z);
    }

    /**
     * For example, ver 7 and str "abc" give <mount root>/abc/7/abc_7.zip.
     */
    public static File getPatchFile(int ver, String str) {
        return new File(getVersionDir(ver, str), str + "_" + ver + ".zip");
    }

    /**
     * Chooses the percent sign for display. It returns the Arabic percent sign when the primary
     * language subtag is "ar", and "%" otherwise or when context is null. A platform string
     * resource, when present, replaces the default locale tag; a failed lookup keeps the locale
     * tag.
     */
    public static String getLanguageCode(Context context) {
        if (context == null) {
            return "%";
        } else {
            String languageTag = Locale.getDefault().toLanguageTag();
            try {
                int identifier = context.getResources().getIdentifier("language_values_exam", "string", "oplus");
                // getIdentifier returns 0 when the resource is absent. -1 is guarded as well, and
                // both keep the locale tag.
                if (identifier == -1 || identifier == 0) {
                    Logger.logErrorC("OpexUtils", "Do not support mapping-language interface");
                } else {
                    languageTag = context.getResources().getString(identifier);
                }
            } catch (Exception e) {
                Logger.logErrorC("OpexUtils", "get language tag: exception: " + e.toString());
            }
            Logger.logC("OpexUtils", "get language tag: " + languageTag);
            if (languageTag == null) {
                return "%";
            }
            // Only the part before the first hyphen is compared, so "ar-EG" and "ar" match but
            // "ara" does not.
            if (languageTag.contains("-")) {
                if (languageTag.split("-")[0].equals("ar")) {
                    return "٪";
                }
            } else if (languageTag.equals("ar")) {
                return "٪";
            }
            return "%";
        }
    }

    /**
     * Returns isSuccess of the first MountResult that matches both bizCode and verCode. No match,
     * an empty list or an empty str all give false, so a failed mount and a missing entry look the
     * same to callers.
     */
    public static boolean getEntryFlag(ArrayList<MountResult> x, String str, int i) {
        if (x.isEmpty()) {
            return false;
        }
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Iterator<MountResult> it = x.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            MountResult next = it.next();
            if (next.bizCode.equals(str) && next.verCode == i) {
                return next.isSuccess;
            }
        }
        return false;
    }

    /**
     * True when any OpexInfo has the same business code and version code. This reports presence
     * only, unlike getEntryFlag, which returns the stored success flag.
     */
    public static boolean hasTaskEntry(ArrayList<OpexInfo> arrayList, String str, int i) {
        boolean z;
        if (arrayList.isEmpty()) {
            return false;
        }
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Iterator<OpexInfo> it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            OpexInfo next = it.next();
            boolean equals = next.businessCode.equals(str);
            if (next.versionCode == i) {
                z = true;
            } else {
                z = false;
            }
            if (equals && z) {
                return true;
            }
        }
        return false;
    }

    /**
     * java.io.File drops a trailing separator, so the result is the plain directory path under the
     * fixed mount root.
     */
    public static File getBizDir(String str) {
        return new File("/data/oplus/os/opex/mount/", TextOutlines.concat(str, "/"));
    }

    /**
     * For example, x 3 and str "abc" give <mount root>/abc/3. deleteOldVersions relies on these
     * names being plain integers.
     */
    public static File getVersionDir(int x, String str) {
        return new File(getBizDir(str), x + "/");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
