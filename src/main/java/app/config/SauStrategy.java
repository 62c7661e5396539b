/*
 * Decides whether update work may run right now, using network type, battery, screen, calls,
 * audio, free storage, clock windows and user or system switches. The update work covers app
 * packages, zip and OTA packages, apex modules, resources and opex entries. The class holds only
 * constants, and every check reads fresh state from system services, Settings or the default
 * SharedPreferences on each call. Keys such as first_right_time and app_download_delay_time carry
 * state between calls. getNetworkState's codes (0 none, 1 mobile, 2 Wi-Fi) drive the app, OTA,
 * apex and dialog checks. recordFirstRightTime must store a time before isFirstDayDownloadAllowed
 * can lift its small-file limit, and getZipSetupStatus returns a numeric code that
 * getStatusDescription turns into text.
 */
package app.config;

import app.datares.DownloadRecord;
import app.datares.DownloadTask;
import datares.ConfigInfo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepCluster;
import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepPredictResult;
import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.PredictResultType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.deepsleep.DeepThinkerBridge;
import client.ClientLogger;
import client.DeepSleepClient;
import client.DeepThinkerFallback;
import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.data.OpexInfo;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;
import app.update.sau.AppUpdateInfo2;

/**
 * SAU 策略类，包含和具体策略相关的方法.
 * 此处的 SAU，包括 SAU/Zip/OTA 更新.
 */
public abstract class SauStrategy {

    private static final String TAG = "SAUStrategy";

    /** SystemProperty 属性名，值为 1 时开启 zip 调试模式 */
    private static final String KEY_DEBUG_ZIP_UPDATE_FLAG = "oplus.sau.debug.zip";

    /** App 下载延时范围的默认值（小时）. 延时时间的随机值取值为 [0, delayTime] */
    private static final int LIMIT_APP_DOWNLOAD_DELAY_TIME = 8;

    /** 低电量门限的默认值，电量低于该值且未充电时视为低电量 */
    private static final int LOW_POWER_THRESHOLD = 20;

    /** 首次正确时间之后视为第一天的时长门限，26 小时 */
    private static final long FIRST_DAY_THRESHOLD = 26L * 60 * 60 * 1000;

    /**
     * The property must read exactly 1; when it is absent the default 0 applies and this returns
     * false. A true result lets getZipSetupStatus and canZipNow skip their battery, screen and
     * space checks.
     */
    public static boolean isZipDebugEnabled() {
        return 1 == SystemProperties.getInt(KEY_DEBUG_ZIP_UPDATE_FLAG, 0);
    }

    /**
     * 首次正确时间后的第一天，只允许下载小于阈值（默认 100KB）的更新文件.
     */
    public static boolean isFirstDayDownloadAllowed(Context context, long size) {
        // When this debug property is 1, the first-day rule is bypassed before any preference or
        // alarm work is done.
        boolean skipFirstDayLimit = SystemProperties.getInt("debug.sau.skip.firstday", 0) == 1;
        if (skipFirstDayLimit) {
            return true;
        }

        // A stored first right time of 0 means none has been recorded yet, so the else branch
        // schedules a retry alarm instead of comparing times.
        long firstRightTime = getFirstRightTime(context);
        if (firstRightTime != 0) {
            long thresholdTime = FIRST_DAY_THRESHOLD;
            long ourTime = System.currentTimeMillis();
            // The limit lifts only when strictly more than 26 hours have passed. For example, a
            // time recorded at 10:00 on day one allows large files only after 12:00 on day two.
            // Until then control falls through to the size check below.
            if (ourTime - firstRightTime > thresholdTime) return true;
        } else {
            // No first right time exists yet, so a one-shot broadcast to this package is scheduled
            // two minutes ahead. The size check below still runs.
            Logger.logInfoC("SAUStrategy", "set correct time alarm");
            Intent intent = new Intent("com.valberen.sau.CORRECT_TIME");
            intent.setPackage(context.getPackageName());
            int flag = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent uses the same action, package and request code 0 on every call, so
            // cancelling it first means repeated calls replace one pending alarm rather than
            // adding more.
            alarmManager.cancel(pendingIntent);

            int min = 2;
            // 2 minutes is 2 × 60 × 1000 = 120000 ms after now.
            long startTime = System.currentTimeMillis() + min * 60 * 1000;
            // A SecurityException from setExact is only logged, so the caller still gets a
            // size-based answer even when no alarm could be set.
            try {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
            } catch (SecurityException e) {
                Logger.logErrorC(TAG, "alarm set error! " + e.getMessage());
            }
        }

        // 升级时间为第一天时, 当前更新文件小于阈值的默认允许下载
        ConfigReader configReader = new ConfigReader(context, 0);
        // The limit comes from the config key thresh_firstday_mobile and defaults to 100 × 1024 =
        // 102400 bytes. The test is strict, so a file of exactly 102400 bytes is refused and one
        // of 102399 bytes is allowed.
        long configThreadhold = configReader.getLong("thresh_firstday_mobile", 100L * 1024);
        if (size < configThreadhold) {
            Logger.logInfoC(TAG, "size " + size + " allow download in first day");
            return true;
        }

        Logger.logInfoC(TAG, "size " + size + " do not allow download in first day");
        return false;
    }

    /**
     * Reports PowerManager's screen-on state at the moment of the call. canDownloadNow and
     * canZipNow refuse to work while it is true.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        return isScreenOn;
    }

    /**
     * 屏幕点亮或灭屏不足 10 分钟时返回 true.
     */
    public static boolean shouldWaitScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A lit screen always means wait, even when the skip-wait debug property is set.
        if (powerManager.isScreenOn()) return true;

        // When this debug property is 1 the idle period is skipped, but only after the screen is
        // already known to be off.
        int zipSkipFlag = SystemProperties.getInt("oplus.sau.skip.wait", 0);
        if (1 == zipSkipFlag) {
            Logger.logInfoZ(TAG, "skip wait 5 minutes!!!");
            return false;
        }

        // The value from getTimeSinceScreenOff is compared with 10 × 60 × 1000 = 600000. Anything
        // below that keeps the caller waiting.
        long secondsScreenOff = CommonUtil.getTimeSinceScreenOff(context);
        long timeDiff = 10L * 60 * 1000; // 10 minutes
        if (secondsScreenOff < timeDiff) { // less than 10 minutes
            Logger.logInfoZ(TAG, "zip screen off time less than 10 minutes!!!");
            return true;
        }

        return false;
    }

    /**
     * enable or disable book_bookmark property
     */
    public static void setBookmarkToggle(Context context, boolean enable) {
        // commit writes synchronously, so isBookmarkToggleOn sees the new value immediately; that
        // reader defaults to false when the key was never written.
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putBoolean("toggle_book_bookmark", enable);
        sharedPreferencesEditor.commit();
    }



    /**
     * 设置杀死自己的 Alarm.
     *
     * @param type  本次设置的标志
     * @param delay kill delay
     */
    public static void setKillSelfAlarm(Context context, int type, int delay) {
        // The previous flag is read before the new one is saved. A missing key reads as -1, so the
        // very first call always proceeds.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 上次标志为 0 且本次为 1 时，不重新设置
        int alarm = sharedPreferences.getInt("last_set_kill_alarm_flag", -1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The new type is stored even when the call returns early. Calls with types 0, 1, 1
        // therefore start the service on the first call, skip the second (0 then 1) and start it
        // again on the third (1 then 1).
        editor.putInt("last_set_kill_alarm_flag", type);
        editor.apply();
        if (alarm == 0 && type == 1) return;

        long nowInMillis = System.currentTimeMillis();
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The time of this request is saved before the service starts.
        sharedPreferencesEditor.putLong(" last_set_kill_alarm_time", nowInMillis);
        sharedPreferencesEditor.apply();

        // The service intent is limited to this app's own package, and the requested delay travels
        // as the delay extra.
        Intent intent = new Intent("com.valberen.sau.KILL_SELF_WHEN_IDLE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("delay", delay);
        context.startService(intent);
    }

    /**
     * 自动时间开启且有网络时，记录第一次正确的时间，作为后续对比依据
     */
    public static void recordFirstRightTime(Context context, String where) {
        boolean autoTimeEnabled;
        ContentResolver contentResolver = context.getContentResolver();
        // Automatic time counts as on only when the global setting string is exactly "1"; a null
        // or any other value counts as off.
        String setting = Settings.Global.getString(contentResolver, Settings.Global.AUTO_TIME);
        if (setting != null && setting.equals("1")) {
            autoTimeEnabled = true;
        } else {
            autoTimeEnabled = false;
        }

        long firstRightTime = getFirstRightTime(context);
        int netType = getNetworkState(context);
        Logger.logInfoC(TAG, "autoTimeEnabled=" + autoTimeEnabled + ", firstRightTime=" + firstRightTime + ", type="
                + where + ", networkState=" + netType);
        // A time is stored only once: auto time must be on, nothing may be stored yet, and some
        // network must be up (state not 0). Once written it is never overwritten here, and commit
        // makes it visible to getFirstRightTime at once.
        if (autoTimeEnabled) {
            if (firstRightTime == 0 && netType != 0) {
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putLong("first_right_time", currentTimeMillis);
                sharedPreferencesEditor.commit();
                Logger.logInfoC(TAG, "setFirstRightTime " + currentTimeMillis);
            }
        }
    }

    /**
     * 需要时设置 Settings 中的 sau_screen_off_has_work 标识位.
     */
    public static void setScreenOffHasWorkFlag(Context context) {
        // A null context returns without touching Settings.
        if (context == null) return;

        ContentResolver contentResolver = context.getContentResolver();
        String flagName = "sau_screen_off_has_work";
        // 已设置时不再重复设置
        if (Settings.System.getInt(contentResolver, flagName, 0) == 1) {
            Logger.logC(TAG, "flag already set, not need set again.");
            return;
        }

        // The flag is raised only when at least one kind of pending update work exists.
        if (!SauStrategy.canSetHasWorkSettingFlag(context)) return;

        Logger.logC(TAG, "set screen off has work setting flag");
        Settings.System.putInt(contentResolver, flagName, 1);
    }

    /**
     * 获取底座插件的更新条件状态.
     */
    public static int getZipSetupStatus(int dataSize, Context context) {
        // In debug mode code 1 is returned before any other test, including the free-space test.
        if (SauStrategy.isZipDebugEnabled()) {
            Logger.logInfoZ(TAG, "zip debug mode   allow zip setup");
            return 1;
        }

        // Tests run in a fixed order and the first failure decides the code: 2 space, 3 battery, 6
        // call, 4 screen, 5 audio. Code 1 means every test passed.
        if (!hasEnoughDataSpace(dataSize)) {
            return 2;
        }

        boolean isLowPower = isLowPower(context);
        if (isLowPower) {
            Logger.logInfoZ(TAG, "zip low power, skip setup");
            return 3;
        }

        if (isInPhoneCall(context)) {
            Logger.logInfoZ(TAG, "zip phone in call, skip setup");
            return 6;
        }

        if (shouldWaitScreenOff(context)) {
            Logger.logInfoZ(TAG, "zip screen on, skip setup");
            return 4;
        }

        // isAudioActive blocks for about 15 seconds when audio stays silent, so the call and
        // screen checks are repeated after it.
        if (isAudioActive(context)) {
            Logger.logInfoZ(TAG, "zip audio active, skip setup");
            return 5;
        }

        // 音频检测期间状态可能变化，再次检查
        if (isInPhoneCall(context)) {
            Logger.logInfoZ(TAG, "zip phone in call, skip setup");
            return 6;
        }

        if (shouldWaitScreenOff(context)) {
            Logger.logInfoZ(TAG, "zip screen on, skip setup");
            return 4;
        }

        // Every condition passed twice where it was rechecked, so the zip setup may go ahead.
        return 1;
    }

    /**
     * 判断是否需要设置 sau_screen_off_has_work. 需要设置的情况:
     * 有强制更新的应用或允许自动更新的仅下载应用、已下载完成的 apex、待升级的资源、未最新的 opex 或 zip 更新.
     */
    public static boolean canSetHasWorkSettingFlag(Context context) {

        if (null == context) {
            return false;
        }

        boolean isNeedSetting = false;

        // Each unfinished package is examined in list order. Forced packages (forceDownload 1 or
        // 2) answer true at once.
        ArrayList<DownloadTask> appList = DbHelper.getUnfinishedPkgList(context);
        if (!appList.isEmpty()) {
            for (DownloadTask pkg : appList) {
                if (pkg.forceDownload == 1 || pkg.forceDownload == 2) {
                    isNeedSetting = true;
                    break;
                }
                // The first download-only package ends the loop with shouldAutoUpdateApp's answer,
                // which depends on the current network. For a list [download-only with auto update
                // off, forced], the app stage yields false and the checks below continue.
                if (AppUpdateInfo2.isDownloadOnly(pkg.appType)) {
                    // 第一个仅下载的应用决定结果
                    isNeedSetting = SauStrategy.shouldAutoUpdateApp(context, pkg.pkgName);
                    break;
                }
            }
        }

        if (isNeedSetting) {
            Logger.logC(TAG, "canSetHasWorkSettingFlag: app need");
            return true;
        }

        // Counts UpdateInfo rows where module_type is 1 and download_finished is 1; the log calls
        // these apex. Only the row count is used, and the cursor is closed in finally even if
        // getCount throws.
        ContentResolver contentResolver = context.getContentResolver();
        int apexCount = 0;
        Uri uri = UpdateInfo.contentUri;
        String[] strs = new String[2];
        strs[0] = String.valueOf(1);
        strs[1] = String.valueOf(1);
        Cursor cursor = contentResolver.query(uri, DbHelper.PKG_STATUS_COLUMNS,
                "module_type= ? AND download_finished= ?", strs, null);
        try {
            if (cursor != null) {
                apexCount = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (apexCount > 0) {
            Logger.logC(TAG, "canSetHasWorkSettingFlag: apex need");
            return true;
        }

        // Any resource still being upgraded is enough to need the flag.
        ArrayList<ConfigInfo> unfinishedRes = DbHelper.getUpgradingDataResList(context);
        if (!unfinishedRes.isEmpty()) {
            Logger.logC(TAG, "canSetHasWorkSettingFlag: res need");
            return true;
        }

        // Any opex entry whose status is not 0 needs the flag; an empty list or all-zero statuses
        // fall through to the zip check.
        List<OpexInfo> opexList = OpexHelper.queryAllOpexInfos(context);
        if (!opexList.isEmpty()) {
            for (OpexInfo opexInfo : opexList) {
                if (opexInfo.status != 0) {
                    Logger.logC(TAG, "canSetHasWorkSettingFlag: opex need");
                    return true;
                }
            }
        }

        // A stored zip update record of any kind needs the flag. With no apps, apex, resources,
        // opex or zip pending, the result is false.
        if (DbHelper.getZipUpdateInfo(context) != null) {
            Logger.logC(TAG, "canSetHasWorkSettingFlag: zip need");
            return true;
        }

        Logger.logC(TAG, "canSetHasWorkSettingFlag: not need");
        return false;
    }

    /**
     * 获取底座插件更新条件状态的描述.
     */
    public static String getStatusDescription(int status) {
        // Turns the codes returned by getZipSetupStatus into log text; any other value gets the
        // unknown-status text.
        switch (status) {
            case 1:
                return "allow zip setup";
            case 2:
                return "data size limit";
            case 3:
                return  "low power";
            case 4:
                return  "screen on";
            case 5:
                return  "audio active";
            case 6:
                return  "phone in call";
            default:
                return "unkonwn status";
        }
    }

    /**
     * 获取当前电池容量.
     */
    public static int getBatteryLevel(Context context) {
        Context appContext = context.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery broadcast without keeping a
        // registration.
        Intent intent = appContext.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
        if (intent != null) {
            // The raw EXTRA_LEVEL is returned without scaling by EXTRA_SCALE. When the extra or
            // the sticky intent is missing the result is 0, which isLowPower treats as low unless
            // the device is charging.
            return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return 0;
    }

    /**
     * get book_bookmark toggle from sharedPreferences.
     */
    public static boolean isBookmarkToggleOn(Context context) {
        // Defaults to false when setBookmarkToggle has never been called.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isToggleOn = sharedPreferences.getBoolean("toggle_book_bookmark", false);
        return isToggleOn;
    }

    /**
     * 获取' 配置是否开启 CTA升级功能设置开关 ' 值.
     *
     * @return 是否开启 CTA升级功能设置开关 .
     */
    public static boolean isCtaUpdateServiceEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String setting = "oplus_customize_cta_update_service";
        boolean enable = true;
        try {
            // Only an explicit value of -1 disables the feature. A missing setting throws
            // SettingNotFoundException, which is caught, so the result stays true.
            if (Settings.System.getInt(resolver, setting) == -1) {
                enable = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return enable;
    }

    /**
     * 获取预测的深度休眠时长和唤醒时长 {休眠时长, 唤醒时长}，预测失败时返回默认值 {2, 5}.
     */
    public static double[] getDeepSleepThresholds(Context context) {
        // The shared SleepTimeHelper instance is created lazily under a lock on its class. Its
        // items, source and results fields are cast below when the client is built.
        if (SleepTimeHelper.instance == null) {
            synchronized (SleepTimeHelper.class) {
                if (SleepTimeHelper.instance == null) {
                    SleepTimeHelper.instance = new SleepTimeHelper(context);
                }
            }
        }
        SleepTimeHelper manager = SleepTimeHelper.instance;

        // The result starts as {2, 5}. maxSleep and minWake start at -1 to mark that no cluster
        // has supplied a value yet.
        double wakeTimeDefault = -1;
        double sleepTimeDefault = 2;
        double sleepTimeLimit = 5;

        double maxSleep = wakeTimeDefault;
        double minWake = -1;

        double[] times = new double[2];
        times[0] = sleepTimeDefault;
        times[1] = sleepTimeLimit;

        DeepSleepClient client = null;

        try {
            // A new client is built on every call from the helper's fields and is closed in
            // finally.
            client = new DeepSleepClient((Context) manager.items, (ExecutorService) manager.source,
                    new Handler(((HandlerThread) manager.results).getLooper()));
            DeepSleepPredictResult deepSleepPredictResult = null;
            DeepThinkerBridge deepThinker = client.getBridge();
            try {
                // When the client has no bridge, the default fallback bridge answers the
                // prediction instead.
                if (deepThinker == null) {
                    ClientLogger.debug("ServiceHolder", "getRemote: call default!");
                    deepThinker = DeepThinkerFallback.defaultBridge;
                }
                deepSleepPredictResult = deepThinker.predictDeepSleep();
            } catch (RemoteException e) {
                ClientLogger.error("UserDomainManager", "getDeepSleepPredictResult", e);
            }

            PredictResultType predictResultType = null;
            if (deepSleepPredictResult != null) {
                predictResultType = deepSleepPredictResult.getResultType();
            }

            // With no result or a non-OK type the defaults are returned. finally still runs, but
            // maxSleep and minWake are still -1, so it changes nothing and only closes the client.
            if (deepSleepPredictResult == null
                    || predictResultType != PredictResultType.PREDICT_RESULT_TYPE_OK) {
                Logger.logC("DeepSleepManager", "predict fail, return default value");
                return times;
            }

            // Null clusters are skipped. maxSleep ends as the largest sleep period strictly inside
            // (2, 5), and minWake ends as the smallest wake period.
            for (int i = 0; i < deepSleepPredictResult.getDeepSleepClusterList().size(); i++) {
                DeepSleepCluster deepSleepCluster = deepSleepPredictResult.getDeepSleepClusterList().get(i);
                if (deepSleepCluster == null) continue;

                Logger.logC("DeepSleepManager", "DeepSleep cluster data:" + deepSleepCluster);
                // 取 (2, 5) 范围内最大的休眠时长
                if (deepSleepCluster.getSleepTimePeriod() > sleepTimeDefault
                        && deepSleepCluster.getSleepTimePeriod() < sleepTimeLimit
                        && deepSleepCluster.getSleepTimePeriod() > maxSleep) {
                    maxSleep = deepSleepCluster.getSleepTimePeriod();
                }
                // While minWake is still -1 the first cluster seeds it whatever its value. For
                // clusters (sleep 3, wake 4), (4.5, 1.5) and (6, 0.5), the loop ends with maxSleep
                // 4.5 and minWake 0.5.
                if (deepSleepCluster.getWakeTimePeriod() < minWake || minWake < 0) {
                    minWake = deepSleepCluster.getWakeTimePeriod();
                }
            }
        } catch (Exception e) {
            // An exception part way through only logs, so finally still applies whatever values
            // the loop collected before it.
            e.printStackTrace();
        } finally {
            // 休眠时长取 (默认值, 5) 范围内的值，唤醒时长取 (0, 默认值) 范围内的值
            if (maxSleep < sleepTimeLimit && maxSleep > times[0]) times[0] = maxSleep;
            if (minWake < times[1] && minWake > 0) times[1] = minWake;

            if (client != null) client.close();
        }

        return times;
    }

    /**
     * 获取第一次进行网络时间校验的时间，为 0 时表示没有进行过网络时间校验.
     */
    public static long getFirstRightTime(Context context) {
        // getLong throws ClassCastException when the key holds another type. The catch removes the
        // key and returns 0, the same as never recorded.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Long firstRightTime = 0L;
        try {
            firstRightTime = sharedPreferences.getLong("first_right_time", 0);
        } catch (Exception e) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.remove("first_right_time");
            sharedPreferencesEditor.commit();
            Logger.logErrorC("SharedPrefManager", e.getMessage());
        }
        return firstRightTime;
    }

    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not available, returns 0 before the per-type lookups.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return 0;
        }
        NetworkInfo.State wifiState = null;
        NetworkInfo.State mobileState = null;
        // A missing per-type NetworkInfo is treated as UNKNOWN, which counts as neither connected
        // nor connecting.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) {
            wifiState = NetworkInfo.State.UNKNOWN;
        } else {
            wifiState = networkInfo.getState();
        }
        NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo2 == null) {
            mobileState = NetworkInfo.State.UNKNOWN;
        } else {
            mobileState = networkInfo2.getState();
        }
        // Wi-Fi is checked first, so with Wi-Fi and mobile both up the result is 2. An active
        // network of another type, with neither Wi-Fi nor mobile up, returns 0.
        if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
            return 2;
        } else if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
            return 1;
        }
        return 0;
    }

    /**
     * 距下次凌晨 1:55 的毫秒数.
     */
    public static long getMillisToNextCheck() {
        // 获取当前系统时间对应的毫秒数
        long currentTimeMillis = System.currentTimeMillis();
        // 获取日历实例
        Calendar calendar = Calendar.getInstance();
        // 设置当前的时间为日历对象
        calendar.setTimeInMillis(currentTimeMillis);

        // The target is 01:55:00.000 today in the default time zone.
        int hour = 1;
        int minute = 55;
        // 设置下次的时间为凌晨1点55分
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long nextTimeMillis = calendar.getTimeInMillis();
        // If today's 01:55 has passed, a fixed 24 hours is added. At 23:00 the result is 2 h 55
        // min = 10500000 ms, at 01:00 it is 3300000 ms, and at exactly 01:55:00.000 it is 0.
        if (nextTimeMillis < currentTimeMillis) {
            // 当前时间已经过了预设时间，则加一天
            nextTimeMillis += 24L * 60 * 60 * 1000;
        }

        long millisToNextCheck = nextTimeMillis - currentTimeMillis;

        return millisToNextCheck;
    }

    /**
     * 解析以 "_" 分隔的版本字符串中倒数第二段的数字，失败时返回 -1.
     */
    public static int parseVersionSegment(String version) {
        if (version != null) {
            // For example, "a_b_12_c" splits into four parts and the part before the last, "12",
            // gives 12. "v_3" has only two parts and gives -1.
            String[] temps = version.split("_");
            try {
                int length = temps.length;
                if (length > 2 && temps[length - 2] != null && !"".equals(temps[length - 2])) {
                    return Integer.parseInt(temps[length - 2]);
                }
            } catch (Exception e) {
                Logger.logInfoC("SAUStrategy", "Exception Version: " + version);
            }
        }
        return -1;
    }

    /**
     * Battery and screen are checked before network rules. shouldDownloadApp is called with
     * forceDownload false, so the first-day size limit applies on mobile.
     */
    public static boolean canDownloadNow(Context context, DownloadTask pkg) {
        if (SauStrategy.isLowPower(context)) {
            Logger.logA(TAG, "low power, skip download");
            return false;
        }

        if (SauStrategy.isScreenOn(context)) {
            Logger.logA(TAG, "screen on, skip download");
            return false;
        }

        return SauStrategy.shouldDownloadApp(context, pkg, false);
    }

    public static boolean canZipNow(Context context) {
        // The CTA switch is checked before the debug bypass, so debug mode cannot override a
        // disabled switch.
        if (!SauStrategy.isCtaUpdateServiceEnabled(context)) {
            Logger.logC(TAG, "CTA switch is off");
            return false;
        }

        if (SauStrategy.isZipDebugEnabled()) return true;

        boolean isLowPower = SauStrategy.isLowPower(context);
        boolean isScreenOn = SauStrategy.isScreenOn(context);

        if (isLowPower || isScreenOn) return false;
        return true;
    }

    /**
     * Conditions to judge the app download.
     */
    public static boolean shouldDownloadApp(Context context, DownloadTask pkg, boolean forceDownload) {
        // The network must be up. The task's forceDownload field then picks the rule: 0 allows
        // only download-only apps whose auto update is on, 1 needs Wi-Fi, and 2 allows Wi-Fi or
        // mobile. Any other value returns false.
        boolean canDownload = false;
        int curNetwork = SauStrategy.getNetworkState(context);
        if (curNetwork == 0) {
            return canDownload;
        }

        if (pkg.forceDownload == 0) {
            if (AppUpdateInfo2.isDownloadOnly(pkg.appType)) {
                // 当应用设置为自动更新后才允许下载
                return SauStrategy.shouldAutoUpdateApp(context, pkg.pkgName);
            }
            Logger.logC(TAG, "no silent apk not download");
            return canDownload;
        } else if (pkg.forceDownload == 1) {
            // 仅在wifi条件下进行强制更新
            if (curNetwork == 2) {
                canDownload = true;
            }

            return canDownload;
        } else if (pkg.forceDownload == 2) {
            // With field 2 on mobile, the forceDownload parameter true allows the download
            // outright. Otherwise a 50 KB package within the first day passes the 102400-byte
            // limit, while a 5 MB one is refused.
            if (curNetwork == 2) { // Wifi
                canDownload = true;
            } else if (curNetwork == 1) { // mobile
                // 升级时间为第一天,判断是否允许下载
                if (forceDownload) {
                    canDownload = true;
                } else {
                    canDownload = SauStrategy.isFirstDayDownloadAllowed(context, pkg.size);
                }
            }
        }
        return canDownload;
    }

    /**
     * 判断本次应用是否应该自动更新.
     */
    public static boolean shouldAutoUpdateApp(Context context, String pkgName) {
        boolean shouldUpdate = false;
        // An empty or null package name never auto-updates.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        int networkType = SauStrategy.getNetworkState(context);
        int toggle = CommonUtil.getAppUpdateToggle(context, pkgName);

        // 优先使用应用的更新开关设置，小于 0 或无法识别时，使用应用商店或 SAU 的开关
        if (toggle >= 0) {
            boolean shouldMarketFlags = false;
            if (toggle == 0) {
                return shouldMarketFlags;
            } else if (toggle == 1) {
                shouldMarketFlags = networkType == 2;
                return shouldMarketFlags;
            } else if (toggle == 2) { //打开流量自动更新
                shouldMarketFlags = networkType == 1;
                return shouldMarketFlags;
            } else if (toggle == 3) {
                shouldMarketFlags = networkType == 2 || networkType == 1;
                return shouldMarketFlags;
            } else {
                Logger.logC("SAUStrategy", "the value of toggle is not be recognized."
                        + "use app market toggle");
            }
        }

        Logger.logC("SAUStrategy", "the value of switch : " + toggle + " is not be recognized."
                + "use app market toggle or sau switch toggle");

        // 国内区域：根据 market_wlan_setting 判断应用自动更新开关；
        // 非国内区域：使用 sau 的应用自动更新开关
        if (CommonUtil.isDomesticArea()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean switchState2 = sharedPreferences.getBoolean("market_wlan_setting", false);
            // 应用开关打开并且已经连接到Wifi网络
            Logger.logA(TAG, "the switch of auto-update in APP market  =" + switchState2 + ", networkState="
                    + networkType);
            if (switchState2 && networkType == 2) {
                shouldUpdate = true;
            }
        } else { // non-domestic apks
            boolean switchState2 = SauStrategy.isSauAutoUpdateEnabled(context);
            Logger.logA(TAG, "use sau auto update switch ; switch state is " + switchState2 + ", networkState="
                    + networkType);
            if (switchState2 && networkType == 2) { //开关打开并且已经连接到Wifi网络
                shouldUpdate = true;
            }
        }

        return shouldUpdate;
    }

    /**
     * OTA 检测下载条件
     */
    public static boolean shouldDownloadOta(Context context, DownloadRecord downloadRecord) {
        boolean shouldDownload = false;
        int curNetwork = SauStrategy.getNetworkState(context);
        // Without a network the OTA download is refused before any flag or setting is read.
        if (curNetwork == 0) { // 无网络情况
            Logger.logC(TAG, downloadRecord.zipName + ": no network, return");
            return shouldDownload;
        }
        // 同时带有 0x8 和 0x100 标志时，按系统的自动下载开关判断
        if ((downloadRecord.updateType & 8) == 8 &&
                ((downloadRecord.updateType & 0x100) == 0x100)) {
            // A night-update setting of 0 refuses the download before the network-type switch is
            // read.
            if (CommonUtil.getOtaAutoNightUpdateSetting(context) == 0) {
                Logger.logC(TAG, downloadRecord.zipName + ": ota not allow install, can't download, return");
                return shouldDownload;
            }
            // 读取系统的自动下载标志，获得开关状态：0 不限网络，1 仅 wifi，2 仅 mobile，3 不自动下载
            int autoDownloadSetting = Settings.Global.getInt(context.getContentResolver(),
                    "auto_download_network_type", 1);
            switch (autoDownloadSetting) {
                case 3:
                    Logger.logC(TAG, downloadRecord.zipName + ": ota is none download switch, can't download, return");
                    break;
                case 0:
                    shouldDownload = true;
                    break;
                case 1:
                    if (curNetwork != 2) {
                        // wifi only 开，当前网络不为 wifi
                        Logger.logC(TAG, downloadRecord.zipName + ": ota is wifi limit, but cur network is "
                                + curNetwork + ", can't download, return");
                        break;
                    }
                    shouldDownload = true;
                    break;
                case 2:
                    if (curNetwork != 1) {
                        // mobile only 开，当前网络不为 mobile
                        Logger.logC(TAG, downloadRecord.zipName + ": ota is mobile limit, but cur network is "
                                + curNetwork + ", can't download, return");
                        break;
                    }
                    shouldDownload = true;
                    break;
            }
            return shouldDownload;
        } else if (downloadRecord.forceDownload == 1) {
            if (curNetwork == 2) {
                shouldDownload = true;
            }
        } else if (downloadRecord.forceDownload == 2) {
            if (curNetwork == 2) {
                shouldDownload = true;
            } else if (curNetwork == 1) {
                // 在升级时间为第一天,判断是否允许下载
                shouldDownload = SauUtils.isQuickQueryAllowed(context, downloadRecord)
                        || SauStrategy.isFirstDayDownloadAllowed(context, downloadRecord.sizeZip);
            }
        }
        return shouldDownload;
    }

    /**
     * 根据界面、网络状态和电池容量,判断弹窗弹出的条件.
     */
    public static boolean canPopDialog(Context context) {
        boolean canPopDialog = true;

        // Battery comes first, then network, then the foreground app. The first failing check
        // returns false.
        if (SauStrategy.isLowPower(context)) { // low power no popuwindow
            canPopDialog = false;
            Logger.logC("SAUStrategy", "low power ,not allow pop dialog !");
            return canPopDialog;
        }

        if (SauStrategy.getNetworkState(context) == 0) { // no network no popuwindow
            canPopDialog = false;
            Logger.logC("SAUStrategy", "no network,not allow pop dialog !");
            return canPopDialog;
        }

        // 判断前台包名是否为当前 Launcher
        String packageName = CommonUtil.getFrontPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // When the home activity cannot be resolved, or its package is null, the name falls back
        // to this fixed launcher package.
        String nowLauncherName = "com.android.launcher";
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            nowLauncherName = resolveInfo.activityInfo.packageName;
        }
        if (nowLauncherName == null) {
            nowLauncherName = "com.android.launcher";
        }

        // An empty or null foreground package never matches, so no dialog is shown.
        if (TextUtils.isEmpty(packageName) || !packageName.equals(nowLauncherName)) {
            // 前台运行不是 Launcher, 不弹出对框
            canPopDialog = false;
            Logger.logC("SAUStrategy", "is not ScreenHome,not allow pop dialog !");
            return canPopDialog;
        }

        return canPopDialog;
    }

    /**
     * 检测音频是否处于活动状态，每 5 秒检查一次，共 3 次；任意一次不是静音则返回 true.
     */
    public static boolean isAudioActive(Context context) {
        // Checks up to three times, sleeping 5000 ms after each check, including the last. A run
        // where audio stays silent therefore blocks for about 15 seconds before returning false.
        int waitSec2Check = 5000;
        int totalCheckCount = 3;
        int audioInActiveCount = 0;
        boolean result = false;
        while (audioInActiveCount < totalCheckCount) {
            Logger.logC("SAUStrategy", "checking audio active in 5s.");
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager counts as active, so the zip setup is held back rather than
            // run blind.
            if (audioManager == null) {
                result = true;
                break;
            } else {
                String ret = audioManager.getParameters("get_silence");
                // The code treats a reply of exactly "0" from get_silence as not silent, which
                // ends the loop with true. Any other reply, including null, counts as silent.
                boolean retVal = "0".equals(ret);
                if (retVal) {
                    result = true;
                    break;
                }
            }
            audioInActiveCount++;

            try {
                Thread.sleep(waitSec2Check);
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 检测设备是否正在充电.
     */
    public static boolean isCharging(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context applicationContext = context.getApplicationContext();
        Intent intent = applicationContext.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
        // Without a sticky battery intent, the status stays unknown and the result is false.
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (intent != null) {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        }

        // 充电中或已充满
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * 在 1:55 ~ 5:55 之间返回 true.
     */
    public static boolean isInMaintenanceWindow() {
        // Both bounds are built from today's date in the default time zone, and the test is strict
        // at both ends. 01:55:00.000 and 05:55:00.000 give false, while 03:00 gives true.
        long currentTimeMillis = System.currentTimeMillis();

        Calendar fromCalendar = Calendar.getInstance();
        // 设置当前的时间为日历对象
        fromCalendar.setTimeInMillis(currentTimeMillis);
        int fromHour = 1;
        int fromMinute = 55;
        // 设置时间为凌晨1点55分
        fromCalendar.set(Calendar.HOUR_OF_DAY, fromHour);
        fromCalendar.set(Calendar.MINUTE, fromMinute);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        long fromTimeMillis = fromCalendar.getTimeInMillis();

        Calendar toCalendar = Calendar.getInstance();
        // 设置当前的时间为日历对象
        toCalendar.setTimeInMillis(currentTimeMillis);
        int toHour = 5;
        int toMinute = 55;
        // 设置时间为凌晨5点55分
        toCalendar.set(Calendar.HOUR_OF_DAY, toHour);
        toCalendar.set(Calendar.MINUTE, toMinute);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);
        long toTimeMillis = toCalendar.getTimeInMillis();

        return fromTimeMillis < currentTimeMillis && currentTimeMillis < toTimeMillis;
    }

    public static boolean isLowPower(Context context) {
        // 电量低于阈值（默认 20%）且未充电时视为低电量
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The threshold comes from low_power_thresh, default 20, and the test is strict. Level 19
        // without charging is low, level 20 is not, and level 5 while charging or full is not low
        // either.
        return getBatteryLevel(context) < sharedPreferences.getInt("low_power_thresh", LOW_POWER_THRESHOLD) && !isCharging(context);
    }

    /**
     * 判断 /data 分区是否有足够的空间.
     *
     * @param remoteZipSize zip 包大小（字节）.
     */
    public static boolean hasEnoughDataSpace(int remoteZipSize) {
        // Free space on /data, truncated to whole MB, must be at least 100 MB plus twice the
        // package size. A 300 MB package (314572800 bytes) needs 700 MB free. Integer division
        // truncates each step, so a 1.5 MB package counts as 1 MB and needs 102 MB.
        int dataMinThresh = 100; // MB

        // 需要包大小 2 倍再加 100MB 的可用空间
        String dataPath = "/data";
        StatFs statFs = new StatFs(dataPath);
        long availableBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        int availableSize = (int) (availableBytes / 1048576); // MB
        int availableSize2 = remoteZipSize / 1024 / 1024 * 2;
        if (availableSize < dataMinThresh + availableSize2) {
            Logger.logInfoZ(TAG, "zip data size is low, skip setup!");
            return false;
        }

        return true;
    }

    public static boolean isInPhoneCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Any state other than idle, such as ringing or off-hook, counts as in a call.
        return telecomManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Return true if apex is allowed to download now.
     *
     * @param module         Name of the apex to download.
     * @param currentNetType current network state.
     */
    public static boolean shouldDownloadApex(Context context, String module, int currentNetType) {
        // 系统的自动下载开关：0 不限网络，1 仅 wifi，2 仅 mobile，3 不自动下载
        int autoDownloadSetting = Settings.Global.getInt(context.getContentResolver(),
                "auto_download_network_type", 1);
        // Uses the same switch values as the OTA check, with the same default of 1. Setting 0
        // returns true for any currentNetType, even 0, and a value outside 0 to 3 returns false.
        boolean canDownload = false;
        switch (autoDownloadSetting) {
            case 3:
                Logger.logC(TAG, module + ": apex is none download switch, can't download, return");
                canDownload = false;
                break;
            case 0:
                canDownload = true;
                break;
            case 1:
                if (currentNetType != 2) {
                    // wifi only 开，当前网络不为 wifi
                    Logger.logC(TAG, module + ": apex is wifi limit, but cur network is " + currentNetType
                            + ", can't download, return");
                    return false;
                }
                canDownload = true;
                break;
            case 2:
                if (currentNetType != 1) {
                    // mobile only 开，当前网络不为 mobile
                    Logger.logC(TAG, module + ": apex is mobile limit, but cur network is " + currentNetType
                            + ", can't download, return");
                    return false;
                }
                canDownload = true;
                break;
        }
        return canDownload;
    }

    public static boolean canInstallApex(Context context, String module) {
        // Only the night-update setting is checked here; the module name appears only in the log.
        if (CommonUtil.getOtaAutoNightUpdateSetting(context) == 0) {
            Logger.logC(TAG, module + ": apex not allow install, can't download, return");
            return false;
        }

        return true;
    }

    /**
     * 判断应用更新是否可以在当前时间进行下载
     * <p>
     * Return true if download window is not specified.
     *
     * @return true means app can download now.
     */
    public static boolean canDownloadAppNow(Context context) {

        // app_download_delay_time holds an absolute time in ms before which apps may not download.
        // A stored value of the wrong type is removed and treated as 0.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Long appCanDownloadTime = 0L;
        try {
            appCanDownloadTime = sharedPreferences.getLong("app_download_delay_time", 0L);
        } catch (Exception e) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.remove("app_download_delay_time");
            sharedPreferencesEditor.commit();
            Logger.logErrorC("SharedPrefManager", e.getMessage());
        }

        // A stored value of 0 means no delay is set, so downloads are allowed. This method never
        // stores a first delay itself.
        if (appCanDownloadTime == 0) return true;

        long currentTime = System.currentTimeMillis();
        // The range comes from limit_app_download_delay_time, default 8 hours = 28800000 ms.
        int appCanDownloadTimeRangeHour = sharedPreferences.getInt("limit_app_download_delay_time", LIMIT_APP_DOWNLOAD_DELAY_TIME);
        long hour = 1000L * 60 * 60;
        long millisFromNow = appCanDownloadTimeRangeHour * hour;
        String curTime = "appCanDownloadTime=" + appCanDownloadTime + ", currentTime=" + currentTime;
        Logger.logD(TAG, curTime + ", diff = "
                + Long.toString(appCanDownloadTime - currentTime) + ", " + millisFromNow);
        //如果相差距离大于预设的延时范围，则重新获取一个下载时间
        if (appCanDownloadTime - currentTime > millisFromNow) {
            long newCurrentTime = System.currentTimeMillis();
            long newAppCanDownLoadTime = newCurrentTime + (long) (Math.random() * millisFromNow);
            String newCurTime = "newAppCanDownLoadTime=" + newAppCanDownLoadTime + ", currentTime="
                    + currentTime;
            Logger.logD(TAG, newCurTime);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putLong("app_download_delay_time", newAppCanDownLoadTime);
            sharedPreferencesEditor.commit();
            return false;
        }
        //如果还在预设时间范围内，则不允许下载
        if (appCanDownloadTime - currentTime > 0) return false;
        //如果大于当前预设时间，则允许下载
        return true;
    }

    /**
     * 获取普通应用自动更新开关的状态.
     */
    public static boolean isSauAutoUpdateEnabled(Context context) {
        boolean autoUpdate = false;
        ContentResolver resolver = context.getContentResolver();
        // Only a stored value of 1 turns auto update on. A missing setting reads as 0, which
        // leaves it off.
        int updateFlag = Settings.System.getInt(resolver, "can_sau_app_auto_update", 0);
        Logger.logC("SAUStrategy", "updateFlag is: " + updateFlag);
        if (updateFlag == 1) {
            // 应用自动更新开关打开
            autoUpdate = true;
        }
        return autoUpdate;
    }
}
