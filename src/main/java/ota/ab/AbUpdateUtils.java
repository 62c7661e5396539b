/*
 * Decides whether a device with a pending A/B (virtual A/B) update may reboot into it now, and
 * supplies the file, zip and permission helpers around that decision. checkRebootCondition either
 * reboots or re-arms itself through an exact alarm to SetupZipService, which setCheckRebootAlarm
 * and cancelCheckABRebootAlarm build from the same intent. The global setting vab_update_user_type
 * is shared state: writeLastInstall sets it to 20 or 80, and isAbUserType tests it against
 * userTypes. readZipEntryLines feeds parseKeyValueLines, and isAbPackage uses both to read a
 * package's metadata entry. resumeVabUpdate restarts the zip upgrade service when a stored
 * listening flag and last status call for it.
 */
package ota.ab;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.valberen.sau.zip.SetupZipService;

import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.config.SauStrategy;
import app.update.db.DbHelper;
import app.setup.UpdateConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Declared abstract and holds only static members, so callers use it as a set of static helpers
 * rather than creating instances.
 */
public abstract class AbUpdateUtils {
    private static final String TAG = "ABUpdateUtils";
    /**
     * Written by writeLastInstall, which deletes and recreates this file on each call before
     * setting its owner, group and permissions.
     */
    private static final String last_install_path = "/data/cache/recovery/last_install";
    /**
     * Values of vab_update_user_type for which isAbUserType returns true; the boxed Integers match
     * the Integer.valueOf lookup there, and neither 20 nor 80 written by writeLastInstall is in
     * this list.
     */
    public static final ArrayList userTypes = new ArrayList();

    static {
        userTypes.add(40);
        userTypes.add(60);
        userTypes.add(100);
        userTypes.add(120);
        userTypes.add(140);
        userTypes.add(160);

        ArrayList finishTypes = new ArrayList();
        finishTypes.add(40);
        finishTypes.add(60);
        ArrayList updateStart = new ArrayList();
        updateStart.add(20);
        updateStart.add(80);
    }

    /**
     * Reads the system property with a default of false, so a device that does not set it counts
     * as unsupported.
     */
    public static boolean isVirtualAbSupported() {
        boolean support = SystemProperties.getBoolean("ro.virtual_ab.enabled", false);
        Logger.logC(TAG, "isSupportABUpdate support = " + support);
        return support;
    }

    /**
     * When the push-clear flag is set and the user type is not in userTypes, the flag is cleared;
     * if a zip_pkg name is stored in "new_ver" preferences, its database record and preference are
     * removed, the update engine is reset, the alarm is cancelled and no reboot check runs. An
     * empty zip_pkg still clears the flag but lets the check below proceed.
     */
    public static void checkRebootCondition(Context context) {
        boolean needStartZipUpgrade = true;
        if (CommonUtil.isPushClearZip(context) && !isAbUserType(context)) {
            SharedPreferences sp2 = context.getSharedPreferences("new_ver", 0);
            String zipPkg = sp2.getString("zip_pkg", "");
            Logger.logInfoZ(TAG, "found zip push clear msg at the end of install");
            CommonUtil.setPushClearZip(context, false);
            if (!TextUtils.isEmpty(zipPkg)) {
                DbHelper.deleteZipUpdateInfo(context, zipPkg);
                SharedPreferences.Editor editor = sp2.edit();
                editor.remove("zip_pkg");
                // commit writes synchronously, so the stored package name is gone before the
                // engine reset and alarm cancel that follow.
                editor.commit();
                needStartZipUpgrade = false;
                UpdateEngine.getInstance().reset();
                cancelCheckABRebootAlarm(context);
            }
        }
        if (needStartZipUpgrade) {
            Logger.logC(TAG, "Check reboot condition");
            // 1: reboot now, 7: outside the allowed time window, anything else: retry later
            int timeCode = 6;
            if (!SauStrategy.isZipDebugEnabled()) {
                boolean checkTime = true;
                // Unless timeWindowMode is 1, a user type of 0 (setting absent) or 20 (the zip
                // path written by writeLastInstall) skips the maintenance-window test; with mode 1
                // the window is checked for every user type.
                if (1 != UpdateConfig.getInstance(context).timeWindowMode) {
                    int currentUserType = Settings.Global.getInt(context.getContentResolver(), "vab_update_user_type", 0);
                    if (0 == currentUserType || 20 == currentUserType) {
                        checkTime = false;
                    }
                }
                // The window test runs first, so an out-of-window device gets code 7 and its next
                // check is timed to the window rather than the fixed retry.
                if (checkTime && !SauStrategy.isInMaintenanceWindow()) {
                    Logger.logInfoZ(TAG, "AB not in time, skip setup");
                    timeCode = 7;
                } else if (SauStrategy.isInPhoneCall(context)) {
                    Logger.logInfoZ(TAG, "AB phone in call, skip setup");
                } else if (SauStrategy.shouldWaitScreenOff(context)) {
                    Logger.logInfoZ(TAG, "AB screen on, skip setup");
                    timeCode = 4;
                } else if (SauStrategy.isAudioActive(context)) {
                    Logger.logInfoZ(TAG, "AB audio active, skip setup");
                    timeCode = 5;
                } else if (SauStrategy.isInPhoneCall(context)) {
                    Logger.logInfoZ(TAG, "AB phone in call, skip setup");
                } else if (SauStrategy.shouldWaitScreenOff(context)) {
                    Logger.logInfoZ(TAG, "AB screen on, skip setup");
                    timeCode = 4;
                } else {
                    timeCode = 1;
                }
            } else {
                Logger.logInfoZ(TAG, "AB debug mode   allow AB setup");
                timeCode = 1;
            }
            boolean reboot = 1 == timeCode;
            if (reboot) {
                Logger.logC(TAG, "AB Reboot");
                // The pending check is cancelled before any reboot attempt, so no stale alarm
                // fires afterwards; for user types in userTypes this cancel is the only action
                // taken.
                cancelCheckABRebootAlarm(context);
                if (!isAbUserType(context)) {
                    // Stores the start time as a decimal string of wall-clock milliseconds.
                    CommonUtil.writeStartUpdateZipTime(context, System.currentTimeMillis() + "");
                    try {
                        Logger.logC(TAG, "rebootToUpdate");
                        // Records elapsedRealtime in silent_reboot just before requesting a reboot
                        // with reason "silence"; any exception is printed and the method returns
                        // with the alarm already cancelled.
                        Settings.Global.putLong(context.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
                        ((PowerManager) context.getSystemService("power")).reboot("silence");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (timeCode == 7) {
                // Code 7 waits the interval SauStrategy reports until its next check.
                setCheckRebootAlarm(context, SauStrategy.getMillisToNextCheck());
            } else {
                // Codes 4, 5 and 6 retry after 1800000 ms, which is 30 minutes.
                setCheckRebootAlarm(context, (long) 1800000);
            }
        }
    }

    /**
     * Type 0 is AlarmManager.RTC, so milis is an offset from wall-clock time, matching
     * System.currentTimeMillis below. Because the PendingIntent is the same each time, a new call
     * replaces a pending alarm instead of adding one; a SecurityException is logged and leaves no
     * alarm set.
     */
    public static void setCheckRebootAlarm(Context context, long milis) {
        Logger.logC(TAG, "setCheckABRebootAlarm after " + milis);
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, SetupZipService.class);
        intent.setAction("oplus.intent.action.SAU_AB_CHECK_REBOOT");
        PendingIntent pendingIntent = PendingIntent.getService(context, 101, intent, 201326592);
        long triggerAtMillis = System.currentTimeMillis() + milis;
        Logger.logC(TAG, "CheckABRebootAlarm will trigger at " + CommonUtil.formatTime(triggerAtMillis));
        try {
            am.setExact(0, triggerAtMillis, pendingIntent);
        } catch (SecurityException e) {
            Logger.logErrorC(TAG, "alarm set error! " + e.getMessage());
        }
    }

    /**
     * Builds the same component, action, request code 101 and flags as setCheckRebootAlarm; if
     * either side changes alone, this cancel no longer matches the scheduled alarm.
     */
    public static void cancelCheckABRebootAlarm(Context context) {
        Logger.logC(TAG, "cancelCheckABRebootAlarm");
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, SetupZipService.class);
        intent.setAction("oplus.intent.action.SAU_AB_CHECK_REBOOT");
        am.cancel(PendingIntent.getService(context, 101, intent, 201326592));
    }


    public static boolean isAbUserType(Context context) {
        // An absent setting reads as 0, which is not in userTypes, so the result is false.
        return userTypes.contains(Integer.valueOf(Settings.Global.getInt(context.getContentResolver(), "vab_update_user_type", 0)));
    }

    /**
     * Null or empty data returns before anything is written. Otherwise the path is stored in a
     * system property, the user type is set from it (for example "/sdcard/.SAU/zip/a.zip" gives
     * 20, any path without "/.SAU/zip/" gives 80), and the same text is written to
     * last_install_path.
     */
    public static void writeLastInstall(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            Logger.logC(TAG, "install path empty");
            return;
        }
        FileWriter fileWriter = null;
        try {
            SystemProperties.set("oplus.vab.update.type", data);
            ContentResolver cr = context.getContentResolver();
            if (data.contains("/.SAU/zip/")) {
                Settings.Global.putInt(cr, "vab_update_user_type", 20);
            } else {
                Settings.Global.putInt(cr, "vab_update_user_type", 80);
            }
            Logger.logC(TAG, "writeLastInstall");
            File log = new File(last_install_path);
            if (log.exists()) {
                log.delete();
            }
            // Recreating the file lets the owner, group and permission changes below apply to a
            // fresh file before any content is written.
            log.createNewFile();
            CommonUtil.changeOwnerAndGroup(log.getAbsolutePath(), "system", "cache");
            // Gives read, write and execute to owner and group only; failure there is logged, not
            // thrown, and writing goes on.
            setOwnerGroupPermissions(log);
            fileWriter = new FileWriter(log);
            fileWriter.append(data);
            fileWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty list gives a new zero-length array; otherwise toArray fills and returns the
     * correctly sized array passed in, and a non-String element causes ArrayStoreException.
     */
    public static String[] toStringArray(ArrayList raw) {
        if (raw.size() < 1) {
            return new String[0];
        }
        String[] output = new String[raw.size()];
        return (String[]) raw.toArray(output);
    }

    /**
     * Returns the text lines of the entry named key: null if the file is missing or a non-zip
     * IOException occurs, an empty list if no entry matches. A ZipException, caught before its
     * superclass IOException, falls through to a second pass that reads the file as a
     * ZipInputStream.
     */
    public static ArrayList readZipEntryLines(File file, String key) {
        ArrayList<String> content = null;
        ZipFile zipFile = null;
        ZipInputStream zis = null;
        Logger.logC(TAG, "getZipFileContent enter");
        if (file.exists()) {
            ZipEntry zipEntry;
            try {
                zipFile = new ZipFile(file);
                Enumeration enu = zipFile.entries();
                content = new ArrayList();
                while (enu.hasMoreElements()) {
                    zipEntry = (ZipEntry) enu.nextElement();
                    String zipEntryName = zipEntry.getName();
                    // Only an exact name match counts, and the break stops at the first matching
                    // entry.
                    if (zipEntryName.equals(key)) {
                        InputStream is = zipFile.getInputStream(zipEntry);
                        Scanner in = new Scanner(is);
                        while (in.hasNextLine()) {
                            String line = in.nextLine();
                            Logger.logC(TAG, "getZipFileContent line = " + line);
                            content.add(line);
                        }
                        // Closing the Scanner also closes the entry's input stream.
                        in.close();
                        break;
                    }
                }
                zipFile.close();
                Logger.logC(TAG, "getZipFileContent end ");
                return content;
            } catch (ZipException e2) {
                // not readable as a zip file, fall back to reading it as a stream below
                e2.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
                return null;
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.logC(TAG, "File not exists");
            return null;
        }
        Logger.logC(TAG, "getZipFileContent2 start ");
        // The stream pass never returns null: an IOException here returns whatever lines were read
        // before it.
        ArrayList<String> content2 = new ArrayList();
        try {
            zis = new ZipInputStream(new FileInputStream(file));
            while (true) {
                ZipEntry zipEntry2 = zis.getNextEntry();
                if (zipEntry2 == null) {
                    break;
                }
                if (key.equals(zipEntry2.getName())) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this Scanner reads only the matched entry's lines.
                    Scanner in2 = new Scanner(zis);
                    while (in2.hasNextLine()) {
                        String line2 = in2.nextLine();
                        Logger.logC(TAG, "getZipFileContent2 line = " + line2);
                        content2.add(line2);
                    }
                    in2.close();
                    break;
                }
            }
        } catch (IOException e7) {
            e7.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e8) {
                    e8.printStackTrace();
                }
            }
        }
        Logger.logC(TAG, "getZipFileContent2 end ");
        return content2;
    }

    /**
     * Each line splits at its first '=': "ota-type=AB" gives key "ota-type" and value "AB",
     * "a=b=c" gives "a" and "b=c". Lines without '=' are skipped, a repeated key keeps its last
     * value, null input gives null, and an empty list gives an empty map.
     */
    public static HashMap parseKeyValueLines(ArrayList lines) {
        if (lines == null) {
            return null;
        }
        HashMap res = new HashMap();
        Iterator it = lines.iterator();
        while (true) {
            String line;
            if (!it.hasNext()) {
                return res;
            }
            line = (String) it.next();
            if (line.contains("=")) {
                int pos = line.indexOf("=");
                res.put(line.substring(0, pos), line.substring(pos + 1));
            }
        }
    }

    public static boolean isAbPackage(File file) {
        // A missing file gives null here, while a zip lacking the metadata entry gives an empty
        // map and reaches the "not AB package" branch.
        HashMap metaData = parseKeyValueLines(readZipEntryLines(file, "META-INF/com/android/metadata"));
        if (metaData == null) {
            Logger.logC(TAG, "META-INF/com/android/metadata not exist");
            return false;
        } else if (!metaData.containsKey("ota-type") || !((String) metaData.get("ota-type")).equalsIgnoreCase("AB")) {
            Logger.logC(TAG, "file is not AB package");
            return false;
        } else {
            Logger.logC(TAG, "file is AB package");
            return true;
        }
    }

    /**
     * Replaces the path's whole permission set with exactly the given flags, not adding to the
     * existing ones. Only IOException is caught; other exceptions from
     * Files.setPosixFilePermissions reach the caller.
     */
    public static boolean setPermissions(String dir, PosixFilePermission... perms) {
        if (TextUtils.isEmpty(dir)) {
            Logger.logC(TAG, "dir is empty!");
            return false;
        } else if (new File(dir).exists()) {
            try {
                Set permissions = new HashSet();
                // An empty "more" array makes the Path just dir itself.
                Path fileDir = Paths.get(dir, new String[0]);
                for (PosixFilePermission perm : perms) {
                    permissions.add(perm);
                }
                Files.setPosixFilePermissions(fileDir, permissions);
                Logger.logC(TAG, "change permission success :" + dir);
                return true;
            } catch (IOException e) {
                Logger.logC(TAG, "change permission failed !");
                e.printStackTrace();
                return false;
            }
        } else {
            Logger.logC(TAG, "file " + dir + " not exists");
            return false;
        }
    }

    /**
     * Owner and group get rwx, others get nothing, which is mode 0770; the boolean from
     * setPermissions is ignored.
     */
    public static void setOwnerGroupPermissions(File file) {
        PosixFilePermission[] perms = new PosixFilePermission[]{PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE};
        if (file.exists()) {
            setPermissions(file.getAbsolutePath(), perms);
            return;
        }
        Logger.logC(TAG, "file " + file.getName() + " not exists");
    }

    /**
     * Grants rwx to owner, group and others, mode 0777, and returns false if the file is missing
     * or the change fails.
     */
    public static boolean setFullPermissions(File file) {
        PosixFilePermission[] perms = new PosixFilePermission[]{PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE};
        if (file.exists()) {
            return setPermissions(file.getAbsolutePath(), perms);
        }
        Logger.logC(TAG, "file " + file.getName() + " not exists");
        return false;
    }

    /**
     * Clears the dialog property only when it holds "sau". On virtual A/B devices the engine is
     * initialised; a user type in userTypes forces vab_listening to false, so no resume follows.
     * Otherwise a true listening flag with a last status other than 0 or 6 starts the zip upgrade
     * service, and nothing starts when no explicit intent resolves.
     */
    public static void resumeVabUpdate(Context context) {
        Logger.logC(TAG, "getVABDialogProp = " + SystemProperties.get("oplus.vab.update.dialog", ""));
        if (SystemProperties.get("oplus.vab.update.dialog", "").equals("sau")) {
            Logger.logC(TAG, "setVABDialogProp = ");
            SystemProperties.set("oplus.vab.update.dialog", "");
        }
        if (isVirtualAbSupported()) {
            UpdateEngine.getInstance().init();
            ConfigReader cr = new ConfigReader(context, 22);
            if (isAbUserType(context)) {
                cr.putBoolean("vab_listening", false);
                SystemProperties.set("oplus.vab.update.dialog.reboot", "");
            }
            if (cr.getBoolean("vab_listening", false)) {
                int lastStatus = cr.getInt("vab_last_status");
                if (!(lastStatus == 0 || lastStatus == 6)) {
                    Logger.logC(TAG, "resume VAB update");
                    Intent intent = new Intent();
                    intent.setAction("oplus.intent.action.SAU_ZIP_UPGRADE_SERVICE");
                    Intent explicitIntent = CommonUtil.getExplicitIntent(context, intent);
                    if (explicitIntent != null) {
                        context.startService(explicitIntent);
                    }
                }
            }
        }
    }
}
