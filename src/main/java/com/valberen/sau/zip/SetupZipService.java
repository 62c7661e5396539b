/*
 * Drives a zip-based setup as a started service: onStartCommand turns each recognised action into
 * a message for the SetupHandler looping on a dedicated worker thread. Static helpers take the
 * service as an argument, so code holding the instance can read its fields and run the setup
 * steps. queryZipDown asks the server whether the download is allowed, and execSetupFile hands the
 * setup script to a HephaestusClient. onSetupSuccess, onSetupFailed and shutdownService close the
 * run: they clear the running flag and setting, report through SetupZipProvider and a feedback
 * task on the executor (shutdownService only when asked), and may then reboot or kill the process.
 */
package com.valberen.sau.zip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import crypto.CryptoUtil;
import app.crypto.util.SauUtils;
import app.feedback.UpgradeFeedbackTask;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.HephaestusClient;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;
import app.opex.common.Tracker;
import app.opex2.OpexNotificationHelper;
import app.setup.SetupHandler;
import app.setup.SetupInfo;
import app.update.db.DbHelper;
import app.update.patch.RequestBuilder;
import cache.EventCache;
import com.valberen.sau.db.SetupZipProvider;
import ota.ab.AbUpdateUtils;
import ota.ab.UpdateEngine;
import sau.worker.SauMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupZipService extends Service {
    /**
     * Starts true and is set false only by markStopped, and nothing in this class sets it back. It
     * is volatile so a write on one thread is seen by isAlive callers on other threads.
     */
    public static volatile boolean alive = true;
    public OpexNotificationHelper zipInstaller;
    public Context context;
    public SetupHandler handler;
    public ExecutorService executor;
    public UpdateEngine updateEngine;
    /**
     * Named worker thread whose looper backs handler, so handler messages run one at a time off
     * the main thread.
     */
    public final HandlerThread workerThread = new HandlerThread("SetupZipService", 10);
    public final SauMessageHandler stateListener = new SauMessageHandler(this);
    /**
     * Created in onCreate. Its version field, together with a system property, decides whether
     * onSetupSuccess reboots.
     */
    public EventCache setupConfig;
    public PowerManager powerManager = null;
    /**
     * Every release below is guarded by isHeld, because releasing a reference-counted wake lock
     * that isn't held throws a RuntimeException.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Null until setSetupInfo runs. onSetupSuccess and onSetupFailed dereference it without a
     * check, while shutdownService skips reporting when it is null.
     */
    public SetupInfo setupInfo = null;
    /**
     * In-memory guard against a second upgrade start. All three closing paths clear it, and within
     * this class only setSetupRunning can set it true.
     */
    public boolean setupRunning = false;

    /**
     * getUpdateEngine returns null on devices without virtual A/B, because onCreate assigns
     * updateEngine only when that is supported.
     */
    public static UpdateEngine getUpdateEngine(SetupZipService setupZipService) {
        return setupZipService.updateEngine;
    }

    public static Context getContext(SetupZipService setupZipService) {
        return setupZipService.context;
    }

    public static SauMessageHandler getStateListener(SetupZipService setupZipService) {
        return setupZipService.stateListener;
    }

    public static SetupInfo getSetupInfo(SetupZipService setupZipService) {
        return setupZipService.setupInfo;
    }

    public static SetupHandler getHandler(SetupZipService setupZipService) {
        return setupZipService.handler;
    }

    public static void setSetupRunning(SetupZipService setupZipService, boolean running) {
        setupZipService.setupRunning = running;
    }

    public static void setSetupInfo(SetupZipService setupZipService, SetupInfo setupInfo) {
        setupZipService.setupInfo = setupInfo;
    }

    /**
     * The argument order differs from shutdownService: deleteZip comes before reason here.
     */
    public static void requestShutdown(SetupZipService setupZipService, boolean deleteZip, String reason, boolean report) {
        setupZipService.shutdownService(reason, deleteZip, report);
    }

    /**
     * Posts a version-3 request to SauConfigKeys.url plus Zip_Query_Down and returns true only
     * when the derived result is 0. A null response, a status other than 200, or any failure
     * reading, decrypting or parsing the body yields false.
     */
    public static boolean queryZipDown(SetupZipService setupZipService, Context context, String otaVersion, String dataVersion) {
        URI uri = URI.create(SauConfigKeys.url + "Zip_Query_Down");
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("version", 3);
            requestJson.put("dataVersion", dataVersion);
            requestJson.put("mode", CommonUtil.getOtaTestMode());
            requestJson.put("productName", CommonUtil.getProductName());
            requestJson.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder", "RequestBuilderqueryAppList JSONException: " + e.getMessage());
        }
        // These logs run before carrier, region, NV id, IMEI and otaVersion are added, so none of
        // those values appears in the logged JSON.
        Logger.logRequestZ("zipQuery url=" + uri.toString());
        Logger.logRequestZ("queryZipUpdate json string = " + requestJson.toString());
        try {
            requestJson.put("operator", CommonUtil.getPipelineCarrier());
            requestJson.put("trackRegion", CommonUtil.getPipelineRegion());
            requestJson.put("nvCarrier", CommonUtil.getNvId());
            requestJson.put("imei", CommonUtil.getDeviceImei(context));
            requestJson.put("otaVersion", otaVersion);
            // The raw otaVersion is logged only when printLog is set; the getSha256 value is
            // logged every time.
            if (SauConfigKeys.printLog) {
                Logger.logC("RequestBuilder", "version : " + otaVersion);
            }
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(otaVersion));
        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        // A null Response counts as a failed query. Every path that reaches the status code closes
        // the response before returning.
        Response response = CommonUtil.executeRequest(RequestBuilder.buildRequest(context, uri, requestJson));
        boolean downAllowed = false;
        int result = 1;
        if (response == null) {
            Logger.logInfoZ("SetupZipService", "zip query down response is null");
            return false;
        }
        int code = response.code();
        if (code != 200) {
            Logger.logInfoZ("SetupZipService", "code = " + code + ", not 200!");
            response.close();
            return false;
        }
        try {
            String body = response.body().string();
            // The body is parsed as JSON and passed through CryptoUtil.decrypt before any field is
            // read. An exception anywhere in this block resets result to 1, which denies the
            // download.
            JSONObject responseJson = CryptoUtil.decrypt(new JSONObject(body));
            Logger.logZ("ResponseParser", "zip query down response = " + responseJson.toString());
            // Only a nonzero resultCode lets the response's result field through; with resultCode
            // 0, result stays 1 and the method returns false.
            result = responseJson.getInt("resultCode") != 0 ? responseJson.optInt("result") : 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 1;
        }
        response.close();
        if (result == 0) {
            downAllowed = true;
        }
        return downAllowed;
    }

    /**
     * Closes a successful run. It clears the running state, deletes the zip directory, writes
     * report code 1, sends upgrade feedback twice, drops the package's update record, and then
     * reboots, asks the handler for a dialog, or kills the process. setupInfo must already be set.
     */
    public static void onSetupSuccess(SetupZipService setupZipService) {
        setupZipService.setupRunning = false;
        deleteRecursively(CommonUtil.getZipDir(setupZipService.context));
        Settings.System.putInt(setupZipService.context.getContentResolver(), "com.oplus.sau.setup_running", 0);
        // The stale report result and fail reason are removed before saveZipReportResult writes
        // the new outcome.
        Bundle removeExtras = new Bundle();
        removeExtras.putInt("sp_code", 1);
        setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_result", removeExtras);
        setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_fail_reason", removeExtras);
        Logger.logInfoZ("SetupZipService", "zip setup success, write to report result!!!");
        CommonUtil.saveZipReportResult(setupZipService.context, "", 1);
        SetupInfo setupInfo = setupZipService.setupInfo;
        String fromVersion = setupInfo.fromVer;
        String toVersion = setupInfo.newVer;
        String toDataVersion = setupInfo.newDataVer;
        // An empty or single-space target version falls back to the source version. For example,
        // fromVer "A" with newVer " " builds the target key from "A" and newDataVer.
        if ("".equals(toVersion) || " ".equals(toVersion)) {
            toVersion = fromVersion;
        }
        Bundle readExtras = new Bundle();
        readExtras.putInt("type", 1);
        readExtras.putInt("sp_code", 2);
        String empty = "";
        // The source data version is read from the provider. When the reply is null, missing,
        // empty or a single space, the current getDataVersionId value is used instead.
        Bundle fromDataResult = setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_from_data_version", readExtras);
        String fromDataVersion = fromDataResult != null ? fromDataResult.getString("zip_from_data_version", empty) : empty;
        String fromKey;
        if (empty.equals(fromDataVersion) || " ".equals(fromDataVersion)) {
            fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", CommonUtil.getDataVersionId(setupZipService.context));
        } else {
            fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", fromDataVersion);
        }
        String toKey = androidx.activity.result.TextOutlines.concat(toVersion, "_", toDataVersion);
        // Feedback goes out twice with the same keys and arguments: queued as an
        // UpgradeFeedbackTask on the executor, and passed to SauUtils.reportZipUpgrade.
        UpgradeFeedbackTask upgradeFeedbackTask = new UpgradeFeedbackTask(setupZipService.context, fromKey, toKey, 1, -1, "");
        setupZipService.executor.execute(upgradeFeedbackTask);
        SauUtils.reportZipUpgrade(setupZipService.context, fromKey, toKey, 1, -1, "");
        Bundle pkgExtras = new Bundle();
        pkgExtras.putInt("type", 1);
        pkgExtras.putInt("sp_code", 3);
        // A null provider reply leaves zipPkg empty, and that empty name is still passed to
        // deleteZipUpdateInfo.
        Bundle pkgResult = setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_pkg", pkgExtras);
        String zipPkg = pkgResult != null ? pkgResult.getString("zip_pkg") : empty;
        DbHelper.deleteZipUpdateInfo(setupZipService.context, zipPkg);
        try {
            // The queued feedback task runs on an executor thread inside this process, so a reboot
            // or killProcess would cut it off; this 2 s pause leaves it time to run.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A reboot follows when setupConfig.version is 1 or the property oplus.sau.install.reboot
        // is 1. With neither, no reboot happens.
        int rebootMode = setupZipService.setupConfig.version;
        int scriptReboot;
        if (1 == SystemProperties.getInt("oplus.sau.install.reboot", 0)) {
            Logger.logInfoZ("SetupZipService", "sh set reboot");
            scriptReboot = 1;
        } else {
            scriptReboot = 0;
        }
        if (rebootMode != 1 && scriptReboot == 0) {
            Logger.logInfoZ("SetupZipService", "zip setup finish, no reboot!!");
        } else if (!CommonUtil.isScreenOn(setupZipService.context)) {
            Logger.logInfoZ("SetupZipService", "zip setup finish, reboot!!");
            Logger.logInfoZ("SetupZipService", "other way, so we just reboot silence way!");
            Settings.Global.putLong(setupZipService.context.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
            setupZipService.powerManager.reboot("silence");
        } else {
            Logger.logZ("SetupZipService", "zip screen is on, so show reboot dialog!!!");
            setupZipService.handler.sendEmptyMessage(5015);
        }
        PowerManager.WakeLock wakeLock = setupZipService.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            setupZipService.wakeLock.release();
        }
        // The reboot test is repeated with a fresh read of the property. With neither condition
        // the process is killed; otherwise last_add_protect_time is reset to 0 through
        // ConfigReader.
        int rebootProperty = SystemProperties.getInt("oplus.sau.install.reboot", 0);
        if (setupZipService.setupConfig.version != 1 && rebootProperty != 1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            new ConfigReader(setupZipService.context, 0).putLong("last_add_protect_time", 0L);
        }
    }

    /**
     * Mirrors onSetupSuccess for a failed run. The report is saved with code 0 and the given
     * reason, and both feedback calls carry 0, 3 and that reason. After a 500 ms pause the process
     * is always killed, with no reboot check, and setupInfo must already be set.
     */
    public static void onSetupFailed(SetupZipService setupZipService, String reason) {
        setupZipService.setupRunning = false;
        deleteRecursively(CommonUtil.getZipDir(setupZipService.context));
        Settings.System.putInt(setupZipService.context.getContentResolver(), "com.oplus.sau.setup_running", 0);
        Bundle removeExtras = new Bundle();
        removeExtras.putInt("sp_code", 1);
        setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_result", removeExtras);
        setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_fail_reason", removeExtras);
        Logger.logInfoZ("SetupZipService", "zip setup failed, write to report result!!!");
        CommonUtil.saveZipReportResult(setupZipService.context, reason, 0);
        SetupInfo setupInfo = setupZipService.setupInfo;
        String fromVersion = setupInfo.fromVer;
        String toVersion = setupInfo.newVer;
        String toDataVersion = setupInfo.newDataVer;
        if ("".equals(toVersion) || " ".equals(toVersion)) {
            toVersion = fromVersion;
        }
        Bundle readExtras = new Bundle();
        readExtras.putInt("type", 1);
        readExtras.putInt("sp_code", 2);
        String empty = "";
        Bundle fromDataResult = setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_from_data_version", readExtras);
        String fromDataVersion = fromDataResult != null ? fromDataResult.getString("zip_from_data_version", empty) : empty;
        String fromKey;
        if (empty.equals(fromDataVersion) || " ".equals(fromDataVersion)) {
            fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", CommonUtil.getDataVersionId(setupZipService.context));
        } else {
            fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", fromDataVersion);
        }
        String toKey = androidx.activity.result.TextOutlines.concat(toVersion, "_", toDataVersion);
        UpgradeFeedbackTask upgradeFeedbackTask = new UpgradeFeedbackTask(setupZipService.context, fromKey, toKey, 0, 3, reason);
        setupZipService.executor.execute(upgradeFeedbackTask);
        SauUtils.reportZipUpgrade(setupZipService.context, fromKey, toKey, 0, 3, reason);
        Bundle pkgExtras = new Bundle();
        pkgExtras.putInt("type", 1);
        pkgExtras.putInt("sp_code", 3);
        Bundle pkgResult = setupZipService.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_pkg", pkgExtras);
        String zipPkg = pkgResult != null ? pkgResult.getString("zip_pkg") : empty;
        DbHelper.deleteZipUpdateInfo(setupZipService.context, zipPkg);
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // killProcess ends every thread here, so the feedback task queued above only has the 500
        // ms pause to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        PowerManager.WakeLock wakeLock = setupZipService.wakeLock;
        if (wakeLock == null || !wakeLock.isHeld()) {
            return;
        }
        setupZipService.wakeLock.release();
    }

    /**
     * Returns false when the file is missing or a shutdown has been requested. Otherwise it sets
     * two system properties, reads the whole file and sends its text through a HephaestusClient,
     * returning true once past those two checks.
     */
    public static boolean execSetupFile(SetupZipService setupZipService, String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.logInfoZ("SetupZipService", "zip setupFile not exist: " + path);
            return false;
        }
        // The existing setup script is deleted before the new file is read and sent.
        CommonUtil.deleteSetupScript();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The property defaults to 2 here, so an unset value counts as no shutdown and lets the
        // setup continue.
        int shutDownValue = SystemProperties.getInt("sys.shutdown.requested", 2);
        Logger.logInfoZ("SetupZipService", "zip shutDownValue = " + shutDownValue);
        // a shutdown is already requested
        if (1 == shutDownValue || shutDownValue == 0) {
            return false;
        }
        // Both properties are written, followed by a 1 s pause, before the HephaestusClient is
        // created and sent anything.
        SystemProperties.set("oplus.sau.install.zip", "0");
        SystemProperties.set("oplus.sau.hephaestus", "1");
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        HephaestusClient hephaestusClient = new HephaestusClient();
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String setupContent = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Bytes are gathered in 1 KB chunks and decoded as UTF-8 only once read returns -1, so
            // a multi-byte character split across two chunks still decodes correctly. If an
            // exception comes first, setupContent stays null.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                } else {
                    setupContent = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logInfoZ("SetupZipService", "failed parsing setupFile");
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                Logger.logInfoZ("SetupZipService", "failed to close FileInputStream");
            }
        }
        Logger.logInfoZ("SetupZipService", "zip exec setup : " + setupContent);
        // The whole script text goes out in a single sendString call.
        hephaestusClient.sendString(setupContent);
        return true;
    }

    /**
     * Ends a run without a setup result. It clears the running state, optionally deletes the zip
     * directory and update record, and optionally reports code 2; then, after a 1 s pause, it
     * releases the wake lock and kills the process. Unlike the success and failure paths, it
     * queues only UpgradeFeedbackTask and does not call SauUtils.reportZipUpgrade.
     */
    public final void shutdownService(String reason, boolean deleteZip, boolean report) {
        this.setupRunning = false;
        Settings.System.putInt(this.context.getContentResolver(), "com.oplus.sau.setup_running", 0);
        if (deleteZip) {
            deleteRecursively(CommonUtil.getZipDir(this.context));
            Bundle pkgExtras = new Bundle();
            pkgExtras.putInt("type", 1);
            pkgExtras.putInt("sp_code", 3);
            Bundle pkgResult = this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_pkg", pkgExtras);
            String zipPkg = pkgResult != null ? pkgResult.getString("zip_pkg") : "";
            DbHelper.deleteZipUpdateInfo(this.context, zipPkg);
        }
        // Reporting is skipped when setupInfo is null, which is the case before setSetupInfo has
        // been called.
        if (report && this.setupInfo != null) {
            Bundle removeExtras = new Bundle();
            removeExtras.putInt("sp_code", 1);
            this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_result", removeExtras);
            this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "remove_sp", "zip_report_fail_reason", removeExtras);
            Logger.logInfoZ("SetupZipService", "zip not setup, write report result!!!");
            CommonUtil.saveZipReportResult(this.context, reason, 2);
            SetupInfo setupInfo = this.setupInfo;
            String fromVersion = setupInfo.fromVer;
            String toVersion = setupInfo.newVer;
            String toDataVersion = setupInfo.newDataVer;
            Bundle readExtras = new Bundle();
            readExtras.putInt("type", 1);
            // fall back to the stored versions when the setup info is incomplete
            if (fromVersion == null || toVersion == null || toDataVersion == null) {
                // All three values are re-read whenever any one is null. Each is replaced only
                // when the provider returns a bundle, so a null reply keeps the setupInfo value.
                readExtras.putInt("sp_code", 2);
                Bundle fromResult = this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_from_version", readExtras);
                if (fromResult != null) {
                    fromVersion = fromResult.getString("zip_from_version", "");
                }
                readExtras.putInt("sp_code", 3);
                Bundle toResult = this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_to_ver", readExtras);
                if (toResult != null) {
                    toVersion = toResult.getString("zip_to_ver", "");
                }
                readExtras.putInt("sp_code", 3);
                Bundle toDataResult = this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_to_data_version", readExtras);
                if (toDataResult != null) {
                    toDataVersion = toDataResult.getString("zip_to_data_version");
                }
            }
            // After the fallback, an empty or single-space target version is replaced by the
            // source version, as in onSetupSuccess.
            if ("".equals(toVersion) || " ".equals(toVersion)) {
                toVersion = fromVersion;
            }
            readExtras.putInt("sp_code", 2);
            Bundle fromDataResult = this.context.getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", "zip_from_data_version", readExtras);
            String fromDataVersion = "";
            if (fromDataResult != null) {
                fromDataVersion = fromDataResult.getString("zip_from_data_version", "");
            }
            String fromKey;
            if (fromDataVersion.equals("") || " ".equals(fromDataVersion)) {
                fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", CommonUtil.getDataVersionId(this.context));
            } else {
                fromKey = androidx.activity.result.TextOutlines.concat(fromVersion, "_", fromDataVersion);
            }
            String toKey = androidx.activity.result.TextOutlines.concat(toVersion, "_", toDataVersion);
            // The feedback carries -1, -1 and the reason, and it has only the 1 s pause below to
            // run before killProcess.
            UpgradeFeedbackTask upgradeFeedbackTask = new UpgradeFeedbackTask(this.context, fromKey, toKey, -1, -1, reason);
            this.executor.execute(upgradeFeedbackTask);
        }
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String separator = CommonUtil.fileSeparator;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        // Killing the process ends the service without onDestroy running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Deletes a file, or a directory after its contents, depth first. Failures are only logged and
     * don't stop the walk, and a path that is neither a file nor a directory, such as one that
     * doesn't exist, is left alone. A null listFiles result is treated like an empty directory and
     * gets one delete attempt.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            if (!file.delete()) {
                Logger.logWarnC("SetupZipService", file.getName() + " delete failed!");
            }
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int index = 0; index < files.length; index++) {
                    deleteRecursively(files[index]);
                }
                // The directory is deleted only after its children, because File.delete fails on a
                // non-empty directory.
                if (!file.delete()) {
                    Logger.logWarnC("SetupZipService", file.getName() + " delete failed!");
                }
            } else if (!file.delete()) {
                Logger.logWarnC("SetupZipService", file.getName() + " delete failed!");
            }
        }
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the objects that onStartCommand and the static helpers use, so these fields are set
     * before any start command is handled.
     */
    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that isn't alive.
        this.workerThread.start();
        this.handler = new SetupHandler(this, this.workerThread.getLooper());
        this.setupConfig = new EventCache(1);
        this.executor = Executors.newCachedThreadPool();
        PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
        this.powerManager = powerManager;
        this.zipInstaller = new OpexNotificationHelper(this.context, 1);
        // The wake lock is only created here, not acquired.
        this.wakeLock = powerManager.newWakeLock(1, "sau:sau_setup");
        Tracker.track("sau_setup");
        // Without virtual A/B support, updateEngine stays null.
        if (AbUpdateUtils.isVirtualAbSupported()) {
            this.updateEngine = UpdateEngine.getInstance();
        }
    }

    @Override // android.app.Service
    public final void onDestroy() {
        Logger.logInfoZ("SetupZipService", "ZipService.onDestroy");
        // quitSafely lets messages that are already due run and drops later ones. shutdown lets
        // queued executor tasks finish but refuses new ones.
        this.workerThread.quitSafely();
        ExecutorService executorService = this.executor;
        if (executorService != null) {
            executorService.shutdown();
        }
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Every start resets setup_running to 0. Returning START_NOT_STICKY means the system does
     * not recreate the service after it is killed.
     */
    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The setup_running setting is reset even when a setup is in progress, before the
        // setupRunning check below.
        Settings.System.putInt(this.context.getContentResolver(), "com.oplus.sau.setup_running", 0);
        // A null intent or null action calls shutdownService without deleting or reporting, which
        // still kills the process.
        if (intent == null) {
            Logger.logInfoZ("SetupZipService", "ZipService onStartCommand intent = null");
            shutdownService("intent is null", false, false);
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        Logger.logInfoZ("SetupZipService", "ZipService onStartCommand action = " + action);
        if (action == null) {
            shutdownService("action is null", false, false);
            return Service.START_NOT_STICKY;
        } else if (action.equals("oplus.intent.action.SAU_ZIP_UPGRADE_SERVICE")) {
            // An upgrade request is ignored while setupRunning is true; otherwise message 5010
            // goes to the worker thread.
            if (this.setupRunning) {
                Logger.logInfoZ("SetupZipService", "zip set up running, return!");
                return Service.START_NOT_STICKY;
            }
            this.handler.sendEmptyMessage(5010);
            return Service.START_NOT_STICKY;
        } else if (action.equals("oplus.intent.action.SAU_AB_CHECK_REBOOT")) {
            this.handler.sendEmptyMessage(5017);
            return Service.START_NOT_STICKY;
        } else if (action.equals("oplus.intent.action.SAU_APEX_CHECK_REBOOT")) {
            this.handler.sendEmptyMessage(5018);
            return Service.START_NOT_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Reads the static flag, which is shared by all instances and stays false after markStopped.
     */
    public static boolean isAlive() {
        return alive;
    }

    public static void markStopped() {
        alive = false;
    }
}
