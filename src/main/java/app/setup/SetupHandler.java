/*
 * Drives a data-zip or system-patch install as a chain of Handler messages, where each step sends
 * the next code through the service's handler. Message 5010 checks the stored setup info against
 * policy, pin, time window, user, attempt count and root state, then sends 5011 when bit 4 of
 * updateType is clear and 5016 otherwise. 5011 extracts the data zip and checks the digests it
 * lists, 5012 runs its setup script and waits for it to finish, and 5013 checks and records the
 * new data version. 5016 copies the patch package and hands it to the update engine or to
 * recovery. patchPath, dataPath and extractDir are set by 5010 and 5011 and read by 5011, 5012 and
 * 5016, so those messages must follow the steps that set them.
 */
package app.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import com.oplus.ota.OplusRecoverySystem;
import com.valberen.sau.db.SetupZipProvider;
import com.valberen.sau.patch.PatchUtil;
import com.valberen.sau.zip.SetupZipService;

import java.io.File;
import java.util.ArrayList;

import app.config.SauStrategy;
import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.apex.ApexUtils;
import app.update.sau.TaskRunnable;
import ota.ab.AbUpdateUtils;

/**
 * Runs on the looper passed in, so every step executes on that looper's thread, including the
 * blocking wait in 5012.
 */
public final class SetupHandler extends Handler {
    public final SetupZipService service;
    /**
     * Set in 5010 from the setup info's zipPatchPath and read by 5016. It is null until then.
     */
    public String patchPath = null;
    /**
     * The zip directory joined with zipDataName. It is set in 5010 on the data path and extracted
     * by 5011.
     */
    public String dataPath = null;
    /**
     * The extraction folder, ending in a separator. It is set in 5011, and 5012 builds the script
     * path from it.
     */
    public String extractDir = null;

    public SetupHandler(SetupZipService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    /**
     * @noinspection BusyWait
     */
    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        // Stays null unless message 5016 accepts the patch file. 5016 treats null or empty as a
        // missing patch.
        ArrayList<File> listFile = null;
        super.handleMessage(message);
        int code = message.what;
        // Starts at 1, meaning failure. Only the 5012 wait loop sets it to 0, when it sees the
        // completion property.
        int setupResultCode = 1;
        SetupZipService service = this.service;
        switch (code) {
            // Each check below ends the run with requestShutdown or onSetupFailed and returns.
            // Only a run that passes all of them sends 5011 or 5016.
            case 5010:
                SetupZipService.setSetupRunning(service, true);
                // The acquire is timed, so the lock lapses after 30 seconds even if no step
                // releases it.
                service.wakeLock.acquire(30000);
                // Reloads the setup info each time this case runs, so the checks below see the
                // currently stored values.
                SetupZipService.setSetupInfo(service, ZipQueryInfo.querySetupInfo(SetupZipService.getContext(service)));
                if (SetupZipService.getSetupInfo(service).zipName == null) {
                    Logger.logErrorC
                            ("SetupZipService", "get zip setup info error!!!");
                    SetupZipService.requestShutdown
                            (service, true, "querry database", true);
                    return;
                }
                // A pending push-clear flag is reset to false here before stopping, so it cancels
                // only one run.
                if (CommonUtil.isPushClearZip
                        (SetupZipService.getContext(service))) {
                    Logger.logInfoZ("SetupZipService", "found push clear zip msg at the enter SetupZipService");
                    CommonUtil.setPushClearZip(
                            SetupZipService.getContext(service), false);
                    SetupZipService.requestShutdown
                            (service, true, "push clear", true);
                    return;
                }
                boolean inDataUpdate =
                        (SetupZipService.getSetupInfo(service).updateType & 8) == 8;
                boolean inNight =
                        (SetupZipService.getSetupInfo(service).updateType & 0x100) == 256;
                // updateType is a bit field. This stop needs both bit 8 and bit 0x100 set and the
                // auto night update setting equal to 0.
                if (inDataUpdate && inNight
                        && CommonUtil.getOtaAutoNightUpdateSetting(SetupZipService.getContext(service)) == 0) {
                    Logger.logZ("SetupZipService", SetupZipService.getSetupInfo(service).zipName + ": ota not allow install, can't install, return");
                    SetupZipService.requestShutdown
                            (service, true, "ota night update close", true);
                    return;
                }

                boolean normalInstallDelay;
                // Only updateTime 1 turns on the reschedule path below and the maintenance-window
                // check further down.
                if (1 == SetupZipService.getSetupInfo(service).updateTime) {
                    normalInstallDelay = true;
                } else {
                    normalInstallDelay = false;
                }
                Logger.logInfoZ("SetupZipService", "zip mSetupInfo.updateTime = " + SetupZipService.getSetupInfo(service).updateTime + " normalInstallDelay = " + normalInstallDelay);

                // The status from SauStrategy depends on the zip data size. A status of 1 lets
                // setup go on; any other value stops it unless quick update is allowed for newVer.
                int setupAllow = SauStrategy.getZipSetupStatus
                        (SetupZipService.getSetupInfo
                                (service).zipDataSize, SetupZipService.getContext(service));
                if (!SauUtils.isQuickUpdateAllowed(SetupZipService.getContext(service), SetupZipService.getSetupInfo(service).newVer) && 1 != setupAllow) {
                    if (normalInstallDelay) {
                        long delay;
                        // Status 4 with the service alive and the screen off for under 600000 ms
                        // (10 minutes) marks the service stopped and retries in 300000 ms (5
                        // minutes). Every other case retries in 1800000 ms (30 minutes). Example:
                        // status 4 with the screen off for 3 minutes gives the 5-minute delay.
                        if (4 == setupAllow && SetupZipService.isAlive() && 600000L > CommonUtil.getTimeSinceScreenOff
                                (SetupZipService.getContext(service))) {
                            SetupZipService.markStopped();
                            delay = 300000L;
                        } else {
                            delay = 1800000L;
                        }
                        Logger.logErrorC
                                ("SetupZipService", "so we Delay setup zip :" + delay);
                        ApexUpgrader.scheduleDelayedSetup(SetupZipService.getContext(service), delay);
                    }
                    // The reschedule happens only for updateTime 1. The shutdown, running-flag
                    // reset and wake-lock release run in either case.
                    SetupZipService.requestShutdown
                            (service, false, "not allow setup,".concat(SauStrategy.getStatusDescription(setupAllow)), true);
                    SetupZipService.setSetupRunning(service, false);
                    if (service.wakeLock.isHeld()) {
                        service.wakeLock.release();
                        return;
                    }
                    return;
                }
                // The pin-lock cancel is skipped when bit 2 of updateType is set.
                if ((SetupZipService.getSetupInfo(service).updateType & 2) == 0 && CommonUtil.hasPinLock(SetupZipService.getContext(service))) {
                    Logger.logWarnC
                            ("SetupZipService", "cancel setup for pin locked.");
                    SetupZipService.requestShutdown
                            (service, true, "set pin", true);
                    SetupZipService.setSetupRunning(service, false);
                    if (service.wakeLock.isHeld()) {
                        service.wakeLock.release();
                        return;
                    }
                    return;
                }
                // With updateTime 1, setup stops outside SauStrategy's maintenance window. Other
                // updateTime values skip this check.
                if (normalInstallDelay && !SauStrategy.isInMaintenanceWindow()) {
                    Logger.logErrorC
                            ("SetupZipService", "zip setup time is not at 1:55 to 5:55!");
                    SetupZipService.requestShutdown
                            (service, false, "over update time", true);
                    return;
                }
                if (CommonUtil.isSecondaryUser()) {
                    Logger.logErrorC
                            ("SetupZipService", "zip setup skip due to secondary user");
                    SetupZipService.requestShutdown
                            (service, false, "in secondary user", true);
                    return;
                }
                // The same bundle, with type 2 and sp_code 2, is reused for the read here and for
                // the write below.
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putInt("sp_code", 2);
                // read_sp returns the stored attempt count under the zip name. A null result
                // counts as 0 attempts.
                Bundle sp = SetupZipService.getContext(service).getContentResolver().call(SetupZipProvider.CONTENT_URI, "read_sp", SetupZipService.getSetupInfo(service).zipName, bundle);
                int setupCount = 0;
                if (sp != null) {
                    setupCount = sp.getInt(SetupZipService.getSetupInfo(service).zipName, 0);
                }
                Logger.logC("SetupZipService", "setupCount = " + setupCount);
                // The count is written back one higher before each setup. Reads of 0, 1, 2 and 3
                // proceed, giving four attempts, and a read of 4 or more stops here.
                if (setupCount > 3) {
                    Logger.logErrorC("SetupZipService", "zip set up failed too many times: " + SetupZipService.getSetupInfo(service).zipName);
                    // With bit 4 clear and bit 8 set, the run goes through onSetupFailed. Any
                    // other type only shuts down.
                    if (0 == (SetupZipService.getSetupInfo(service).updateType & 4) && 0 != (SetupZipService.getSetupInfo(service).updateType & 8)) {
                        Logger.logErrorC("SetupZipService", "zip set up data failed too many times!!!");
                        SetupZipService.onSetupFailed(service, "setup too many times");
                        return;
                    }
                    SetupZipService.requestShutdown
                            (service, true, "setup too many times", true);
                    return;
                }
                // The attempt is counted before the root and file checks below, so runs that stop
                // at those checks still use up an attempt.
                bundle.putInt(SetupZipService.getSetupInfo(service).zipName, setupCount + 1);
                bundle.putInt("sp_code", 2);
                SetupZipService.getContext(service).getContentResolver().call(SetupZipProvider.CONTENT_URI, "write_sp", SetupZipService.getSetupInfo(service).zipName, bundle);
                if (CommonUtil.isSetupBlockedByRoot()) {
                    Logger.logInfoZ("SetupZipService", "zip rooted, skip setup");
                    SetupZipService.requestShutdown
                            (service, true, "why root me", true);
                    return;
                }
                // Bit 4 clear selects the data-zip path that ends in 5011. Bit 4 set falls through
                // to the system-patch path that ends in 5016.
                if ((SetupZipService.getSetupInfo(service).updateType & 4) == 0) {
                    Logger.logInfoZ("SetupZipService", "zip update data");
                    // queryZipDown is asked with the current OTA version and newDataVer. A true
                    // result drops this setup.
                    if (SetupZipService.queryZipDown(service, SetupZipService.getContext(service), CommonUtil.getOtaVersionWithoutTest(), SetupZipService.getSetupInfo(service).newDataVer)) {
                        Logger.logInfoZ("SetupZipService", "zip setup  discard, newDataVer=" + SetupZipService.getSetupInfo(service).newDataVer);
                        SetupZipService.requestShutdown
                                (service, true, "zip setup discard", true);
                        return;
                    }
                    // The data file must sit in the zip directory under zipDataName.
                    this.dataPath = CommonUtil.getZipDir(SetupZipService.getContext(service)) + File.separator + SetupZipService.getSetupInfo(service).zipDataName;
                    File f = new File(this.dataPath);
                    if (!f.exists()) {
                        Logger.logErrorC
                                ("SetupZipService", "zip zipDataFile not exist!!!");
                        SetupZipService.requestShutdown
                                (service, true, "zip file not exist", true);
                        return;
                    }
                    // Extraction is gated three ways: a digest must be computable, it must match
                    // the stored zipDataMd5, and the package must pass verifyZipPackage. An
                    // uncomputable digest shuts down, while a mismatch or a bad certificate goes
                    // through onSetupFailed.
                    String zipDataMd5 = SauFileUtil
                            .getInstance().md5Of(f);
                    if (zipDataMd5 == null) {
                        Logger.logErrorC
                                ("SetupZipService", "zipDataMd5 is null!!!");
                        SetupZipService.requestShutdown
                                (service, false, "zip file md5 error", true);
                        return;
                    } else if (!zipDataMd5.equals(SetupZipService.getSetupInfo(service).zipDataMd5)) {
                        Logger.logErrorC
                                ("SetupZipService", androidx.activity.result.TextOutlines.builderOf("check zipDataMd5 is change,  zipDataMd5 = ", zipDataMd5,
                                        " , mSetupInfo.zipDataMd5 = ").append(SetupZipService.getSetupInfo(service).zipDataMd5).toString());
                        SetupZipService.onSetupFailed(service, "zip file md5 error");
                        return;
                    } else if (!CommonUtil.verifyZipPackage(f)) {
                        Logger.logErrorC
                                ("SetupZipService", "check zip data cert fail before setup");
                        SetupZipService.onSetupFailed(service, "zip file cert error");
                        return;
                    } else {
                        SetupZipService.getHandler(service).sendEmptyMessage(5011);
                        return;
                    }
                }
                Logger.logInfoZ("SetupZipService", "zip update system");
                // The system path asks queryZipDown with newVer and the fixed data version "000".
                if (SetupZipService.queryZipDown(service, SetupZipService.getContext(service), SetupZipService.getSetupInfo(service).newVer, "000")) {
                    Logger.logInfoZ("SetupZipService", "zip setup  discard, newVer=" + SetupZipService.getSetupInfo(service).newVer);
                    SetupZipService.requestShutdown(service, true, "zip setup discard", true);
                    return;
                }
                String baseVer = SetupZipService.getSetupInfo(service).fromVer;
                String otaVersionWithoutTest = CommonUtil.getOtaVersionWithoutTest();
                Logger.logInfoZ("SetupZipService", "baseUpdateVer = " + baseVer + " curVer: " + otaVersionWithoutTest);
                // The installed OTA version must equal fromVer, unless fromVer is empty, in which
                // case any version passes.
                if (!"".equals(baseVer) && !baseVer.equals(otaVersionWithoutTest)) {
                    Logger.logInfoZ("SetupZipService", "zip ota version not match!");
                    SetupZipService.requestShutdown
                            (service, true, "ota version is exception", true);
                    return;
                } else if (SetupZipService.getSetupInfo(service).zipPatchPath == null) {
                    Logger.logErrorC
                            ("SetupZipService", "zip zipPatch Failed!");
                    SetupZipService.requestShutdown
                            (service, true, "patch file not exist", true);
                    return;
                } else {
                    this.patchPath = SetupZipService.getSetupInfo(service).zipPatchPath;
                    if (!new File(this.patchPath).exists()) {
                        Logger.logErrorC
                                ("SetupZipService", "zip zipPatchFile not exist!!!");
                        SetupZipService.requestShutdown
                                (service, true, "patch file not exist", true);
                        return;
                    }
                    // 5016 reads the patchPath set just above.
                    SetupZipService.getHandler(service).sendEmptyMessage(5016);
                    return;
                }
            // Needs dataPath from 5010. The state listener receives 8001 before extraction and
            // 8002 after it succeeds.
            case 5011:
                SetupZipService.getStateListener(service).sendEmptyMessage(8001);
                Settings.System.putInt(SetupZipService.getContext(service).getContentResolver(), "com.oplus.sau.setup_running", 1);
                long setupStartTime = SystemClock.uptimeMillis();
                // The folder name is zipDataName cut at its last dot, so name.v1.zip gives name.v1
                // and extractDir becomes the zip directory plus name.v1 and a separator.
                String fileName = SetupZipService.getSetupInfo(service).zipDataName.substring(0, SetupZipService.getSetupInfo(service).zipDataName.lastIndexOf("."));
                this.extractDir = CommonUtil.getZipDir(SetupZipService.getContext(service)) + File.separator + fileName + File.separator;
                // Re-acquires the lock with a 120-second timeout to cover extraction and the
                // digest checks.
                service.wakeLock.acquire(120000L);
                if (!ZipQueryInfo.extractZip(this.dataPath, this.extractDir)) {
                    Logger.logErrorC
                            ("SetupZipService", "zip process ectract error!!!");
                    SetupZipService.requestShutdown
                            (service, false, "ectract file not found", true);
                    return;
                } else {
                    SetupZipService.getStateListener(service).sendEmptyMessage(8002);
                    Logger.logInfoZ("SetupZipService",
                            "zip time to ectract zip : " + (SystemClock.uptimeMillis() - setupStartTime) / 1000 + " seconds");
                    // data_md5.xml inside the extracted folder fills service.setupConfig with
                    // path-to-md5 entries. checkFileMd5 then checks each extracted file against
                    // them, and either failure goes through onSetupFailed.
                    if (!ZipUtils.parseDescription(androidx.activity.result.TextOutlines.appendToString(new StringBuilder(), this.extractDir, "data_md5.xml"), service.setupConfig)) {
                        Logger.logErrorC
                                ("SetupZipService", "zip parse description file error!!!");
                        SetupZipService.onSetupFailed(service, "desc file not found");
                        return;
                    } else if (!ZipUtils.checkFileMd5(this.extractDir, service.setupConfig)) {
                        Logger.logErrorC
                                ("SetupZipService", "zip checkFileMD5 failed!!!");
                        SetupZipService.onSetupFailed(service, "setup check md5 filed");
                        return;
                    } else {
                        SetupZipService.getHandler(service).sendEmptyMessage(5012);
                        return;
                    }
                }
            // Needs extractDir from 5011. The script path is extractDir followed by cache, a
            // separator and setup.sh.
            case 5012:
                long startSetupTime = System.currentTimeMillis();
                // The wall-clock start time is stored before the script is run.
                CommonUtil.writeStartUpdateZipTime(SetupZipService.getContext(service), String.valueOf(startSetupTime));
                String string = androidx.activity.result.TextOutlines.appendToString(new StringBuilder().append(this.extractDir).append("cache"),
                        File.separator, "setup.sh");
                long setupStart = SystemClock.uptimeMillis();
                // A false return stops here. Whether the script finished is read from the
                // oplus.sau.install.zip property polled below.
                if (!SetupZipService.execSetupFile(service, string)) {
                    Logger.logErrorC
                            ("SetupZipService", "zip Setup error!!!");
                    SetupZipService.requestShutdown
                            (service, false, "copy setup or shutdown failed", true);
                    return;
                }
                // The deadline uses elapsedRealtime, which keeps counting in deep sleep, and lies
                // 120 seconds ahead. The 150-second lock outlasts it.
                long runStopTime = SystemClock.elapsedRealtime() + 120000L;
                service.wakeLock.acquire(150000L);
                // Wait for the setup script to report completion through the system property
                while (true) {
                    // Polls about once a second and blocks this handler's thread until the
                    // property reads 1 or the deadline passes. An interrupted sleep is printed and
                    // polling goes on.
                    if (SystemClock.elapsedRealtime() > runStopTime) {
                        Logger.logErrorC
                                ("SetupZipService", "zip set up too long time!!!");
                        break;
                    } else if (1 == SystemProperties.getInt("oplus.sau.install.zip", 0)) {
                        Logger.logInfoZ("SetupZipService", "zip set up successfull!!!");
                        setupResultCode = 0;
                        break;
                    } else {
                        try {
                            java.lang.Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Logger.logInfoZ("SetupZipService",
                        "zip time to set up : " + (SystemClock.uptimeMillis() - setupStart) / 1000 + " seconds");
                // On timeout, bit 4 set or a newVer of "000" goes through onSetupFailed, and any
                // other type shuts down with its last argument false. The setup script is deleted
                // in both cases.
                if (setupResultCode != 0) {
                    if ((SetupZipService.getSetupInfo(service).updateType & 4) != 0 ||
                            SetupZipService.getSetupInfo(service).newVer.equals("000")) {
                        SetupZipService.onSetupFailed(service, "setup time out failed");
                    } else {
                        SetupZipService.requestShutdown
                                (service, false, "setup time out failed", false);
                    }
                    CommonUtil.deleteSetupScript();
                    return;
                }
                SetupZipService.getHandler(service).sendEmptyMessage(5013);
                return;
            case 5013:
                // The script is removed first, whatever the version check below decides.
                CommonUtil.deleteSetupScript();
                String zipDataVerId = CommonUtil.getDataVersionId(SetupZipService.getContext(service));
                // A null data version id skips the comparison. A non-null id that differs from
                // newDataVer fails the setup.
                if (zipDataVerId != null &&
                        !SetupZipService.getSetupInfo(service).newDataVer.equals(zipDataVerId)) {
                    SetupZipService.onSetupFailed(service, "check data id result failed");
                    return;
                }
                // Uses type 1, unlike the type 2 attempt counter, and stores newDataVer under
                // zip_data_version_id before success is reported.
                Bundle newdataverInfo = new Bundle();
                newdataverInfo.putInt("type", 1);
                newdataverInfo.putInt("sp_code", 2);
                newdataverInfo.putString("zip_data_version_id", SetupZipService.getSetupInfo(service).newDataVer);
                SetupZipService.getContext(service).getContentResolver().call(SetupZipProvider.CONTENT_URI, "write_sp", "zip_data_version_id", newdataverInfo);
                SetupZipService.onSetupSuccess(service);
                return;
            // Posts a TaskRunnable with code 9 and this handler to the main thread instead of
            // running it here.
            case 5015:
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(9, this));
                return;
            case 5016:
                Logger.logInfoZ("SetupZipService", "zip start update system!");
                // A path containing sau_system_repack.zip must pass verifyRepackedPackage to be
                // accepted, and any other path is accepted as is. A rejected repack leaves
                // listFile null and ends with the patch-not-exist shutdown below.
                boolean patchResult = this.patchPath.contains("sau_system_repack.zip");
                Logger.logInfoZ("SetupZipService", "patchResult = " + patchResult);
                if (patchResult) {
                    if (PatchUtil.verifyRepackedPackage(this.patchPath)) {
                        listFile = new ArrayList();
                        listFile.add(new File(this.patchPath));
                    }
                } else {
                    listFile = new ArrayList();
                    listFile.add(new File(this.patchPath));
                }
                if (listFile != null && !listFile.isEmpty()) {
                    try {
                        SetupZipService.getContext(service).getPackageManager();
                        Logger.logInfoZ("SetupZipService", "we install through silence way!");
                        File sauPatchPackage = new File(this.patchPath);
                        // The AB check is made on the original file, before it is copied.
                        boolean isABPackage = AbUpdateUtils.isAbPackage(sauPatchPackage);
                        // A null target directory ends the step here with only a log line.
                        if (CommonUtil.getZipTargetDir() == null) {
                            Logger.logC("SetupZipService", "forbidden Dir");
                            return;
                        }
                        // The copy keeps the source file name inside the target directory. An
                        // existing file of that name is deleted first.
                        File destFile = new File(CommonUtil.getZipTargetDir(), sauPatchPackage.getName());
                        Logger.logInfoZ("SetupZipService", "real path=" + destFile.getAbsolutePath());
                        if (destFile.exists()) {
                            boolean deleted = destFile.delete();
                            Logger.logC("SetupZipService", destFile.getAbsolutePath() + " delete " + deleted);
                        }
                        boolean copySuccess = CommonUtil.copyFile(sauPatchPackage.getAbsolutePath(), destFile.getAbsolutePath());
                        Logger.logInfoC("SetupZipService", sauPatchPackage.getAbsolutePath() + " ,ABUpdateUtils.isABPackage = " + isABPackage);
                        // After a good copy there are four outcomes. An AB package goes to the
                        // update engine on a virtual AB device and is only logged elsewhere. A
                        // non-AB package is refused on a virtual AB device and is installed
                        // through recovery on other devices.
                        if (copySuccess) {
                            if (isABPackage) {
                                if (AbUpdateUtils.isVirtualAbSupported()) {
                                    // The four permission calls stop at the first false, and their
                                    // result is only logged. applyUpdate runs either way.
                                    Logger.logErrorC("SetupZipService", "chmodResult = " + (AbUpdateUtils.setFullPermissions(new File("/data/ota_package/SAU")) &&
                                            AbUpdateUtils.setFullPermissions(new File("/data/ota_package/SAU" + File.separator + ".SAU")) &&
                                            AbUpdateUtils.setFullPermissions(CommonUtil.getZipTargetDir()) &&
                                            AbUpdateUtils.setFullPermissions(destFile)));
                                    SetupZipService.getUpdateEngine(service).applyUpdate(destFile.getAbsolutePath());
                                    return;
                                }
                                Logger.logInfoC("SetupZipService", "device do not support AB Update");
                                return;
                            } else if (AbUpdateUtils.isVirtualAbSupported()) {
                                Logger.logInfoC("SetupZipService", "AB device do not support non-AB Update");
                                return;
                            } else {
                                // The recovery install gets the copied file, not the original
                                // patchPath.
                                listFile = new ArrayList();
                                listFile.add(destFile);
                                AbUpdateUtils.cancelCheckABRebootAlarm(SetupZipService.getContext(service));
                                // After the AB reboot alarm is cancelled, the current
                                // elapsedRealtime is stored under silent_reboot in the global
                                // settings, ahead of the recovery install.
                                Settings.Global.putLong(SetupZipService.getContext(service).getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
                                Logger.logInfoZ("SetupZipService", "sau not mt6755 series platform, two key pair");
                                long update_time = System.currentTimeMillis();
                                CommonUtil.writeStartUpdateZipTime(SetupZipService.getContext(service), String.valueOf(update_time));
                                OplusRecoverySystem.installOplusSauPackageSpecial(SetupZipService.getContext(service), listFile);
                                return;
                            }
                        }
                        Logger.logErrorC
                                ("SetupZipService", "system copy to silent error");
                        return;
                    } catch (Exception e) {
                        Logger.logInfoZ("SetupZipService", "SetupZipService  exception:" + e.toString());
                        e.printStackTrace();
                        SetupZipService.requestShutdown
                                (service, true, "install exception", true);
                        return;
                    }
                }
                // Reached when listFile is null, that is, when a repack package failed
                // verification.
                Logger.logInfoZ("SetupZipService", "zip patch file has been deleted");
                SetupZipService.requestShutdown
                        (service, true, "patch file not exist", true);
                return;
            // 5017 and 5018 only forward to the reboot-condition checks of AbUpdateUtils and
            // ApexUtils.
            case 5017:
                AbUpdateUtils.checkRebootCondition(SetupZipService.getContext(service));
                return;
            case 5018:
                ApexUtils.checkRebootCondition(SetupZipService.getContext(service));
                return;
            default:
        }
    }
}
