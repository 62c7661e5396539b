/*
 * Runs process-start setup for the update app. It first disables the app and kills the process
 * when it runs outside the system user or when either of two carrier features is present.
 * Otherwise it loads feature settings from a content provider into the static SauConfigKeys
 * fields, falling back to saved preferences when the URL is empty and saving them when it is not.
 * Those keys then feed the two crypto scenes, so the config step must come before crypto init.
 * Tracking and A/B setup run in any process whose name is found, while downloads, files,
 * update-result handling, push, services and the config receiver run only in the one process whose
 * name matches the literal checked below.
 */
package com.valberen.sau;

import android.app.ActivityManager;
import android.app.Application;
import android.app.OplusWhiteListManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.OplusPackageManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.ota.OplusSystemUpdateInfo;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.aidl.SauBinderUpdateService;
import com.valberen.sau.opex.service.OpexWorkService;
import com.valberen.sau.service.SAUAppService;

import app.feature.AppFeatureCache;
import app.feature.AppFeatureData;
import app.feature.AppFeatureQuery;
import app.opex.common.SauConfigKeys;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.LogSwitchObserver;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.opex.common.SauResourceInitTask;
import app.opex.common.Tracker;
import app.config.ConfigReceiver;
import crypto.CryptoManager;
import app.index.ObjectIndex;
import app.crypto.model.KeyedItem;
import app.update.db.DbHelper;
import app.update.db.ZipInfo;
import app.datares.DownloadHelper;
import app.datares.SauBackgroundTask;
import app.feedback.UpgradeFeedbackTask;
import app.sau.support.DefaultSettings;
import lifecycle.LifecycleCallbacks;
import push.quick.ZipQuickConfig;
import pushhelper.PushHelper;
import schedule.PackageChecker;
import app.update.sau.TaskRunnable;
import cache.LruCacheStore;
import app.track.TrackContext;
import app.track.TrackSettings;
import trackhelper.TrackHelper;
import app.time.ClockHolder;
import ota.ab.AbUpdateUtils;
import ota.ab.UpdateEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

public class SAUApplication extends Application {

    private static final String TAG = "SAUApplication";

    /**
     * One client instance shared by everything that reads this static field.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();
    public static final Object lock = new Object();
    /**
     * Set at the start of onCreate; code that reads it before onCreate has run gets null.
     */
    public static Context appContext;

    @Override
    public final void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Set when the app must not run in this process: either a non-system user, or one of the
        // two device features checked below.
        boolean disable = false;
        UserManager um = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
        if (um != null && !um.isSystemUser()) {
            // if we are in other user or the work profile, disable ourself
            disable = true;
            Logger.logC(TAG, "we are not system user or in the work profile, will disable self");
        } else {
            OplusFeatureConfigManager configManager = OplusFeatureConfigManager.getInstance();
            if (configManager.hasFeature("oplus.software.carrier.ust_unify_device") || configManager.hasFeature("oplus.software.carrier.ust_usku_device")) {
                disable = true;
            }
            if (disable) {
                Logger.logC(TAG, "we are tmo device, will disable self");
            }
        }

        // Passing flag 0 lets the platform stop the app when it is disabled. The process is then
        // killed explicitly, and the return keeps any later init from running in a process that is
        // being torn down.
        if (disable) {
            appContext.getPackageManager().setApplicationEnabledSetting(appContext.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // log switch init
        Context logContext = appContext;
        Log.i(TAG, "log switch=" + Logger.enabled);
        Uri logSwitchUri = Settings.System.getUriFor("log_switch_type");
        if (logSwitchUri != null) {
            // Passing true also reports changes to descendant URIs. The observer stays registered
            // for the life of the process.
            logContext.getContentResolver().registerContentObserver(logSwitchUri, true, new LogSwitchObserver(logContext));
        }

        // app feature init
        Context featureContext = appContext;
        Logger.logC("AppFeature", "getFeatureFromProvider");
        long startTime = System.currentTimeMillis();
        Logger.logC("AppFeature", "getFeatureFromProvider currentTimeMillis start: " + startTime);
        ContentResolver contentResolver = featureContext.getContentResolver();
        List featureNames = SauConfigKeys.CONFIG_KEYS;
        Log.i("AppFeatureCache", "enableAppFeatureCache");
        // Empties the shared cache under the class lock, so that afterwards it holds only the rows
        // from this query.
        synchronized (AppFeatureCache.class) {
            Log.i("AppFeatureCache", "clearCursorInCache");
            AppFeatureCache.cursorCache.clear();
        }
        Log.i("AppFeatureCache", "invalidateAppFeatureCache run in");
        Cursor cursor;
        // A non-empty key list limits the query to those feature names. For example, ["a","b"]
        // gives the selection featurename in('a','b'). A null or empty list queries every row.
        if (featureNames != null && featureNames.size() != 0) {
            cursor = contentResolver.query(AppFeatureCache.uri, null, "featurename in('" + TextUtils.join("','", featureNames) + "')", null, null);
        } else {
            cursor = contentResolver.query(AppFeatureCache.uri, null, null, null, null);
        }
        // moveToFirst returns false on an empty result, so an empty cursor adds nothing. Each row
        // becomes one AppFeatureData, added under the same class lock that the clear used.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String featureName = cursor.getString(cursor.getColumnIndex("featurename"));
                String parameters = cursor.getString(cursor.getColumnIndex("parameters"));
                String lists = cursor.getString(cursor.getColumnIndex("lists"));
                synchronized (AppFeatureCache.class) {
                    ArrayList cache = AppFeatureCache.cursorCache;
                    AppFeatureData data = new AppFeatureData();
                    data.rowId = id;
                    data.featureName = featureName;
                    data.parameters = parameters;
                    data.jsonStr = lists;
                    cache.add(data);
                }
            } while (cursor.moveToNext());
        }
        // Closed on both paths, including when moveToFirst found no rows.
        if (cursor != null) {
            cursor.close();
        }
        Log.i("AppFeatureCache", "invalidateAppFeatureCache size: " + AppFeatureCache.cursorCache.size());
        // The flags are set only after the cache has been filled. Every getString and getBoolean
        // below runs after that point.
        AppFeatureCache.enabled = true;
        AppFeatureCache.mode = 2;
        SauConfigKeys.url = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.valberen.sau.url");
        SauConfigKeys.pubkey = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.oplus.sau.pubkey");
        SauConfigKeys.pubkeyVersion = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.oplus.sau.pubkey_ver");
        SauConfigKeys.downloadByDialog = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.downloadByDialog", false);
        SauConfigKeys.packageChange = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.packageChange", false);
        SauConfigKeys.forbidSilent = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.forbidSilent", false);
        SauConfigKeys.showToast = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.showToast", false);
        SauConfigKeys.popUpDialog = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.popUpDialog", false);
        SauConfigKeys.printLog = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.print_log", false);
        SauConfigKeys.useGota = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.oplus.ota.use_gota", false);
        // This is the only boolean here that defaults to true; it later picks the public Downloads
        // location for the download directory.
        SauConfigKeys.displayInDownloadDir = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.displayInDownloadDir", true);
        SauConfigKeys.hideAutoDownloadSwitch = AppFeatureQuery.getBoolean(featureContext.getContentResolver(), "com.valberen.sau.hide_auto_download_switch", false);
        SauConfigKeys.opexUrl = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.valberen.sau.opex.url");
        SauConfigKeys.opexPubkey = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.valberen.sau.opex.pubkey");
        SauConfigKeys.opexPubkeyVersion = AppFeatureQuery.getString(featureContext.getContentResolver(), "com.valberen.sau.opex.pubkey_ver");
        long endTime = System.currentTimeMillis();
        Logger.logInfoC("AppFeature", "getFeatureFromProvider currentTimeMillis end: " + endTime + " ,cost time(ms) :" + (endTime - startTime));
        // The fallback depends only on the URL being empty. When it is empty, all six string keys,
        // including the opex ones, are replaced from preferences, with "" as the default. The
        // booleans are neither saved nor restored, so they keep their provider defaults.
        if (TextUtils.isEmpty(SauConfigKeys.url)) {
            // provider gave nothing, fall back to the last saved values
            Logger.logC("AppFeature", "getFeatureFromSp");
            SharedPreferences sharedPreferences = featureContext.getSharedPreferences("app_feature", 0);
            SauConfigKeys.url = sharedPreferences.getString("com.valberen.sau.url", "");
            SauConfigKeys.pubkey = sharedPreferences.getString("com.oplus.sau.pubkey", "");
            SauConfigKeys.pubkeyVersion = sharedPreferences.getString("com.oplus.sau.pubkey_ver", "");
            SauConfigKeys.opexUrl = sharedPreferences.getString("com.valberen.sau.opex.url", "");
            SauConfigKeys.opexPubkey = sharedPreferences.getString("com.valberen.sau.opex.pubkey", "");
            SauConfigKeys.opexPubkeyVersion = sharedPreferences.getString("com.valberen.sau.opex.pubkey_ver", "");
        } else {
            // Saves all six string keys, even empty ones, each through its own editor and
            // asynchronous apply. A later start whose provider URL comes back empty reads these
            // values back.
            SharedPreferences sharedPreferences = featureContext.getSharedPreferences("app_feature", 0);
            SharedPreferences.Editor urlEditor = sharedPreferences.edit();
            urlEditor.putString("com.valberen.sau.url", SauConfigKeys.url);
            urlEditor.apply();
            SharedPreferences.Editor pubKeyEditor = sharedPreferences.edit();
            pubKeyEditor.putString("com.oplus.sau.pubkey", SauConfigKeys.pubkey);
            pubKeyEditor.apply();
            SharedPreferences.Editor pubKeyVerEditor = sharedPreferences.edit();
            pubKeyVerEditor.putString("com.oplus.sau.pubkey_ver", SauConfigKeys.pubkeyVersion);
            pubKeyVerEditor.apply();
            SharedPreferences.Editor opexUrlEditor = sharedPreferences.edit();
            opexUrlEditor.putString("com.valberen.sau.opex.url", SauConfigKeys.opexUrl);
            opexUrlEditor.apply();
            SharedPreferences.Editor opexPubKeyEditor = sharedPreferences.edit();
            opexPubKeyEditor.putString("com.valberen.sau.opex.pubkey", SauConfigKeys.opexPubkey);
            opexPubKeyEditor.apply();
            SharedPreferences.Editor opexPubKeyVerEditor = sharedPreferences.edit();
            opexPubKeyVerEditor.putString("com.valberen.sau.opex.pubkey_ver", SauConfigKeys.opexPubkeyVersion);
            opexPubKeyVerEditor.apply();
        }
        // The logged URL has "https" swapped for "http".
        Logger.logC("AppFeature", "com.valberen.sau.url : " + CommonUtil.replace(SauConfigKeys.url, "https", "http"));
        // These two read the provider again rather than SauConfigKeys. After a preferences fallback
        // they may differ from the key actually handed to the Cryptor.
        Logger.logC("AppFeature", "com.oplus.sau.pubkey : ".concat(AppFeatureQuery.getString(featureContext.getContentResolver(), "com.oplus.sau.pubkey")));
        Logger.logC("AppFeature", "com.oplus.sau.pubkey_ver : ".concat(AppFeatureQuery.getString(featureContext.getContentResolver(), "com.oplus.sau.pubkey_ver")));
        Logger.logC("AppFeature", "com.valberen.sau.downloadByDialog : " + SauConfigKeys.downloadByDialog);
        Logger.logC("AppFeature", "com.valberen.sau.packageChange : " + SauConfigKeys.packageChange);
        Logger.logC("AppFeature", "com.valberen.sau.forbidSilent : " + SauConfigKeys.forbidSilent);
        Logger.logC("AppFeature", "com.valberen.sau.showToast : " + SauConfigKeys.showToast);
        Logger.logC("AppFeature", "com.valberen.sau.popUpDialog : " + SauConfigKeys.popUpDialog);
        Logger.logC("AppFeature", "com.valberen.sau.print_log : " + SauConfigKeys.printLog);
        Logger.logC("AppFeature", "com.oplus.ota.use_gota : " + SauConfigKeys.useGota);
        Logger.logC("AppFeature", "com.valberen.sau.opex.url : " + CommonUtil.replace(SauConfigKeys.opexUrl, "https", "http"));
        Logger.logC("AppFeature", "com.valberen.sau.opex.pubkey : " + SauConfigKeys.opexPubkey);
        Logger.logC("AppFeature", "com.valberen.sau.opex.pubkey_ver : " + SauConfigKeys.opexPubkeyVersion);

        // crypto init
        ArrayList list = new ArrayList<>();
        KeyedItem sceneItem = new KeyedItem();
        sceneItem.symmetricAlgorithm = "AES";
        sceneItem.asymmetricAlgorithm = "RSA";
        sceneItem.negotiationVersion = SauConfigKeys.pubkeyVersion;
        sceneItem.publicKey = SauConfigKeys.pubkey;
        sceneItem.expireSeconds = 86400;
        sceneItem.enabled = true;
        sceneItem.sceneName = "CRYPTO_SCENE";
        Logger.logC("Cryptor", "setPublicK = " + sceneItem.publicKey);
        Logger.logC("Cryptor", "setNegotiationV = " + sceneItem.negotiationVersion);
        list.add(sceneItem);
        KeyedItem opexItem = new KeyedItem();
        opexItem.symmetricAlgorithm = "AES";
        opexItem.asymmetricAlgorithm = "RSA";
        opexItem.negotiationVersion = SauConfigKeys.opexPubkeyVersion;
        opexItem.publicKey = SauConfigKeys.opexPubkey;
        opexItem.expireSeconds = 86400;
        opexItem.enabled = true;
        opexItem.sceneName = "opex";
        list.add(opexItem);
        // getAndSet(true) lets only the first caller in the process install the cryptor; any later
        // call leaves the existing ObjectIndex in place.
        if (!CryptoManager.initialized.getAndSet(true)) {
            CryptoManager cryptoManager = CryptoManager.getInstance();
            cryptoManager.cryptor = new ObjectIndex(list);
        }

        Context context = appContext;
        OplusWhiteListManager whiteListManager = Tracker.whiteListManager;
        // The tracker keeps the application context and gets a new white-list manager built on it.
        Tracker.context = context.getApplicationContext();
        Tracker.whiteListManager = new OplusWhiteListManager(Tracker.context);

        // Finds this process's name by matching its pid in the running-process list. If the list
        // is null or has no match, processName stays null and all of the process-specific setup
        // below is skipped.
        int myPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) appContext.getSystemService("activity")).getRunningAppProcesses();
        String processName = null;
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (info.pid == myPid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        if (processName != null) {
            Logger.logInfoC(TAG, "process init = ".concat(processName));
            // Only in test mode 1 is the stored registration id logged, with "UNKNOWN" when none
            // has been saved.
            if (CommonUtil.getOtaTestMode() == 1) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                String id = pref.getString("regisid", "UNKNOWN");
                Logger.logInfoC(TAG, "id=" + id);
            }
            // track init start
            Context context1 = getApplicationContext();
            LruCacheStore config = TrackSettings.config;
            String appCode = TrackHelper.getAppCode(context1);
            Context context2 = context1.getApplicationContext();
            if (context2 != null) {
                LifecycleCallbacks config2 = DefaultSettings.defaults;
                Application application = (Application) context2;
                // The registered flag, checked under the defaults object's lock, makes sure the
                // lifecycle callbacks are registered at most once per process.
                synchronized (config2) {
                    if (!config2.registered) {
                        application.registerActivityLifecycleCallbacks(config2);
                        config2.registered = true;
                    }
                }
            }
            // An empty app code is only warned about. It is still used as the map and cache key
            // below.
            if (TextUtils.isEmpty(appCode)) {
                Log.w("OplusTrack-OplusTrack", "AppCode is empty.");
            }
            TrackHelper.appCodes.put((Application) context1.getApplicationContext(), appCode);
            // Gets or creates the TrackContext for this app code while holding the class lock. The
            // inner block takes the same lock again, which Java allows, so the lookup and the
            // insert happen without interruption by another thread using that lock.
            synchronized (TrackContext.class) {
                TrackContext trackContext;
                synchronized (TrackContext.class) {
                    trackContext = (TrackContext) TrackContext.CACHE.get(appCode);
                }
                if (trackContext == null) {
                    trackContext = new TrackContext(context1);
                    TrackContext.CACHE.put(appCode, trackContext);
                }
            }
            // track init end
            if (AbUpdateUtils.isVirtualAbSupported()) {
                UpdateEngine.getInstance().init(appContext);
            }
            // Everything from here to the matching brace runs only in the process with exactly
            // this name.
            if (processName.equals("com.oplus.sau")) {
                AbUpdateUtils.resumeVabUpdate(appContext);

                // The helper's context, download manager and two ConfigReader stores, built with
                // modes 5 and 0, are filled in here. Later download code relies on these fields
                // being set.
                DownloadHelper downloadHelper = DownloadHelper.getInstance();
                Context downloadContext = getApplicationContext();
                downloadHelper.context = downloadContext;
                downloadHelper.downloadManager = DownloadManager.getDownloadManagerInstance(downloadContext, downloadContext.getPackageName());
                downloadHelper.taskStore = new ConfigReader((Context) downloadHelper.context, 5);
                downloadHelper.prefs = new ConfigReader(downloadContext, 0);
                Logger.logInfoC("DownloadHelper", "mDownloadManager=" + (DownloadManager) downloadHelper.downloadManager);

                SauFileUtil instance = SauFileUtil.getInstance();
                Context context3 = getApplicationContext();
                // With displayInDownloadDir true the path is the public Downloads directory plus
                // "/update", the file separator and "downloads". Otherwise it is the app's own SAU
                // directory plus the separator and "downloads".
                String downloadDir = (SauConfigKeys.displayInDownloadDir ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/update" : CommonUtil.getSauDir(context3)) + CommonUtil.fileSeparator + "downloads";
                File file = new File(downloadDir);
                // Any mkdirs result is only logged. ensureDir then runs on the directory in both
                // cases.
                if (!file.exists()) {
                    Logger.logWarnC("CommonUtil", file.getName() + " mkdirs " + file.mkdirs());
                }
                SauFileUtil.ensureDir(file);
                instance.dirPath = context3.getFilesDir().getPath();
                SauFileUtil.ensureDir(new File(instance.dirPath));
                // Resource init runs on its own thread, started only after the download and files
                // directories have been prepared.
                new Thread(new SauResourceInitTask()).start();

                ClockHolder clockHolder = ClockHolder.getInstance(appContext);
                Logger.logC("UpdateResultHelper", "start deal with update result!");
                // The system feature acts as a handled marker. If it is already present, nothing
                // is done. Otherwise it is enabled first and the result is then processed, so a
                // failure partway through is not retried on a later start while the marker stays
                // set.
                if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.deal_sau_update_result")) {
                    Logger.logWarnC("UpdateResultHelper", "sau app already deal with update result,do nothing!");
                } else {
                    try {
                        OplusFeatureConfigManager configManager2 = OplusFeatureConfigManager.getInstance();
                        Logger.logC("UpdateResultHelper", "enableFeature FEATURE_OTA_UPDATE_RESULT result = " + configManager2.enableFeature("oplus.software.deal_sau_update_result"));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Context context4 = (Context) clockHolder.context;
                    Logger.logC("UpdateResultHelper", "really deal with update result!");
                    try {
                        // A RemoteException here only prints the stack trace and leaves
                        // systemUpdateInfo as it was. The null check below then skips processing.
                        clockHolder.systemUpdateInfo = OplusPackageManager.getOplusPackageManager(context4).getSystemUpdateInfo();
                        Logger.logC("UpdateResultHelper", "mOplusSystemUpdateinfo toString =" + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).toString());
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                    }
                    // Results are processed only when the info exists and reports an update.
                    if (clockHolder.systemUpdateInfo != null && ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).isUpdated()) {
                        PowerManager.WakeLock newWakeLock = ((PowerManager) context4.getSystemService("power")).newWakeLock(1, "sau:UpdateResultHelper");
                        // Level 1 is a partial wake lock. It is acquired with a 3000 ms timeout
                        // and releases itself when that time runs out.
                        newWakeLock.acquire(3000L);
                        int updateType = ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).getUpdateType();

                        switch (updateType) {
                            case 2:
                                Logger.logInfoC("UpdateResultHelper", "Update Type: " + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).getUpdateType() + " Update result: " + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).isUpdateSucc());
                                if (((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).isUpdateSucc()) {
                                    // n is a bit field. Bit 8 chooses between the two branches
                                    // below; for example, n = 9 takes the data-update branch and n
                                    // = 1 takes the system-only branch.
                                    int n = DbHelper.getZipUpdateType(context4);
                                    SharedPreferences preference = context4.getSharedPreferences("cur_ver", 0);
                                    SharedPreferences preference2 = context4.getSharedPreferences("new_ver", 0);

                                    // Removes any earlier report result and fail reason with
                                    // synchronous commits before a new result may be written.
                                    SharedPreferences preference3 = context4.getSharedPreferences("has_update", 0);
                                    SharedPreferences.Editor edit = preference3.edit();
                                    edit.remove("zip_report_result");
                                    edit.commit();
                                    SharedPreferences.Editor edit2 = preference3.edit();
                                    edit2.remove("zip_report_fail_reason");
                                    edit2.commit();
                                    if ((n & 8) == 0) {
                                        Logger.logInfoZ("UpdateResultHelper", "zip only update system, write update result!");
                                        // A system-only update records result 1 with an empty
                                        // string.
                                        CommonUtil.saveZipReportResult(context4, "", 1);
                                    }
                                    Logger.logInfoZ("UpdateResultHelper", "zip report result to server");

                                    String zipFromVersion = preference.getString("zip_from_version", "");
                                    String zipToVer = preference2.getString("zip_to_ver", "");
                                    String zipFromDataVersion = preference.getString("zip_from_data_version", "");
                                    String zipToDataVersion = preference2.getString("zip_to_data_version", "");

                                    // If either stored source value is missing, both are replaced
                                    // with the current values, and a missing target falls back to
                                    // the source. For example, from "A", data "X", with both
                                    // targets empty, gives l1 = l2 = "A_X".
                                    if ("".equals(zipFromVersion) || "".equals(zipFromDataVersion)) {
                                        zipFromVersion = CommonUtil.getOtaVersionWithoutTest();
                                        zipFromDataVersion = CommonUtil.getDataVersionId(context4);
                                    }
                                    if ("".equals(zipToVer)) {
                                        zipToVer = zipFromVersion;
                                    }
                                    if ("".equals(zipToDataVersion)) {
                                        zipToDataVersion = zipFromDataVersion;
                                    }
                                    String l1 = zipFromVersion + "_" + zipFromDataVersion;
                                    String l2 = zipToVer + "_" + zipToDataVersion;

                                    Context context5 = (Context) clockHolder.context;
                                    UpgradeFeedbackTask upgradeFeedbackTask = new UpgradeFeedbackTask(context5, l1, l2, 1, -1, "");
                                    ((ExecutorService) clockHolder.executor).execute(upgradeFeedbackTask);
                                    // If a quick config exists for the target version, its key,
                                    // the version plus "&" (for example "V2&"), is set to false.
                                    ZipQuickConfig zipQuickConfig = ZipQuickConfig.load(context4, zipToVer);
                                    if (zipQuickConfig != null) {
                                        Logger.logZ("PushUtil", "remove quick push info for zip " + zipToVer);
                                        SharedPreferences quickQuery = zipQuickConfig.context.getSharedPreferences("zip_push_quick_query", 0);
                                        String quickKey = zipQuickConfig.version + "&";
                                        SharedPreferences.Editor edit4 = quickQuery.edit();
                                        edit4.putBoolean(quickKey, false);
                                        edit4.commit();
                                    }
                                    ((ExecutorService) clockHolder.executor).execute(new SauBackgroundTask(2, l2, clockHolder, l1));
                                    // With bit 8 set, the push-clear flag is reset and every
                                    // finished download row gets update_time 0 and update_type 8.
                                    // A package check is then scheduled with the value 600000.
                                    if ((n & 8) != 0) {
                                        if (CommonUtil.isPushClearZip(context4)) {
                                            Logger.logInfoZ("UpdateResultHelper", "clear zip-push-clear flag before start update data");
                                            CommonUtil.setPushClearZip(context4, false);
                                        }
                                        Logger.logInfoZ("UpdateResultHelper", "zip update system success, now start update data!");
                                        Logger.logInfoZ("DbHelper", "zip update system success!");
                                        ContentValues values = new ContentValues();
                                        values.put("update_time", Integer.valueOf(0));
                                        values.put("update_type", Integer.valueOf(8));
                                        context4.getContentResolver().update(ZipInfo.contentUri, values, "download_finished=1", null);
                                        PackageChecker.checkPackages(context4, 600000L);
                                    } else {
                                        // With bit 8 clear, the zip record named by zip_pkg is
                                        // deleted only when that name is non-empty, and then the
                                        // stored result and app update info are cleared.
                                        Logger.logInfoZ("UpdateResultHelper", "zip update system success, delete data!");
                                        String string4 = preference2.getString("zip_pkg", "");
                                        if (!"".equals(string4)) {
                                            DbHelper.deleteZipUpdateInfo(context4, string4);
                                        }
                                        ClockHolder.clearUpdateResult(context4);
                                        DbHelper.clearAppUpdateInfo(context4);
                                    }
                                } else {
                                    // A failed type-2 update only saves an empty platform value.
                                    clockHolder.savePlatform("");
                                }
                                break;
                            case 1:
                            case 3:
                                // Types 1 and 3 hand the cleanup to a TaskRunnable with code 8 on
                                // a new thread, whether or not the update succeeded.
                                Logger.logInfoC("UpdateResultHelper", "Update Type: " + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).getUpdateType() + " Update result: " + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).isUpdateSucc() + " clear all data!");
                                TaskRunnable task = new TaskRunnable(8, context4);
                                new Thread(task).start();
                                break;
                            default:
                                Logger.logErrorC("UpdateResultHelper", "GetUpdateType error unexpected value: " + ((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).getUpdateType());
                                break;
                        }
                        // Checked after the switch, so event 11 goes out for any successful
                        // update, including types that reached the default branch.
                        if (((OplusSystemUpdateInfo) clockHolder.systemUpdateInfo).isUpdateSucc()) {
                            OpexWorkService.sendEvent(11, context4, null);
                        }
                    } else {
                        Logger.logWarnC("UpdateResultHelper", "mOplusSystemUpdateinfo is null or not updated! ");
                    }
                }
                PushHelper.tryRegisterPush(appContext, "proc start");
                // The service is told through the "type" extra that this start comes from app
                // init.
                Intent intent = new Intent(this, SAUAppService.class);
                intent.putExtra("type", "appInit");
                startService(intent);
                startService(new Intent(this, SauBinderUpdateService.class));
                ConfigReceiver instance2 = ConfigReceiver.getInstance(appContext);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
                // The receiver wraps the shared ConfigReceiver with code 1 and listens for the
                // config-success action. It is exported but limited by the permission argument.
                app.sau.binder.ConfigReceiver configReceiver = new app.sau.binder.ConfigReceiver(1, instance2);
                // Senders must hold "oplus.permission.OPLUS_COMPONENT_SAFE".
                instance2.context.registerReceiver(configReceiver, intentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null, Context.RECEIVER_EXPORTED);
                ConfigReceiver instance3 = ConfigReceiver.getInstance(appContext);
                Context context6 = instance3.context;
                // A second background thread is started with the same shared receiver and its
                // context, using code 2.
                new Thread(new com.garberex.appcompat.checkbox.CheckBoxRunnable(instance3, context6, 2)).start();
            }
        }
        // Runs in every process that got past the disable check, even when its name was not found,
        // so download_status starts empty on each process start.
        appContext.getSharedPreferences("download_status", 0).edit().clear().apply();
    }
}
