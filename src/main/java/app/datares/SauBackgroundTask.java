/*
 * Runs one of several background jobs, chosen by the type code set at construction; the three
 * Object fields are cast differently for each type. Type 0 decides whether the pending zip update
 * stored in the database may download now, enqueues it with the download manager and saves the
 * returned id in preferences. Type 1 stores a feedback record under the reporter's lock, and type
 * 2 reports timing figures for a zip upgrade. Any other type applies a data-resource upgrade for
 * one business code and records the outcome in the database and preferences. On success it writes
 * a local XML config and notifies bound packages; an app-service intent follows either outcome,
 * then the service's running flag is cleared and its handler is signalled.
 */
package app.datares;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.datares.DataResService;
import com.valberen.sau.feedback.ApkFeedbackData;
import com.valberen.sau.feedback.FeedbackType;
import com.valberen.sau.service.SAUAppService;

import app.time.ClockHolder;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.ConfigReader;
import app.opex.common.Tracker;
import datares.ConfigInfo;
import datares.DataResUtil;
import app.update.db.DbHelper;
import app.feedback.FeedbackReporter;
import app.sau.binder.SauMessageHandler;
import ota.ab.AbUpdateUtils;
import app.update.patch.FeedbackRunnable;
import app.config.SauStrategy;
import app.crypto.util.SauUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Every field is final and set once by a constructor, and run casts each one according to type, so
 * a field holding the wrong class for its type fails with ClassCastException only when the task
 * runs.
 */
public final class SauBackgroundTask implements Runnable {

    public final int type;
    // type 0: instance of DownloadHelper
    // type 1: instance of FeedbackReporter
    // type 2: instance of ClockHolder
    // other types: instance of DataResService
    public final Object state;
    // type 0: instance of Context
    // type 1: instance of Context
    // type 2: instance of String
    // other types: instance of DataResService
    public final Object context;
    // type 0: instance of SauMessageHandler
    // type 1: instance of ApkFeedbackData
    // type 2: instance of String
    // other types: instance of String(buscode)
    public final Object data;


    /**
     * Since data is typed String here, this constructor fits type 2 and the data-resource types:
     * buscode becomes data, objs1 becomes state and objs2 becomes context. For the data-resource
     * types both objs1 and objs2 must be DataResService instances, and for type 2 objs1 must be a
     * ClockHolder and objs2 a String.
     */
    public SauBackgroundTask(int type, String buscode, Object objs1, Object objs2) {
        this.type = type;
        this.data = buscode;
        this.state = objs1;
        this.context = objs2;
    }

    /**
     * Builds a type-0 task whose state is the shared DownloadHelper instance; the handler receives
     * message 5002 when no zip record exists.
     */
    public SauBackgroundTask(Context context, SauMessageHandler handler) {
        this.type = 0;
        this.context = context;
        this.data = handler;
        this.state = DownloadHelper.getInstance();
    }

    /**
     * Builds a type-1 task whose state is the reporter obtained for this context.
     */
    public SauBackgroundTask(Context context, ApkFeedbackData data) {
        this.type = 1;
        this.context = context;
        this.data = data;
        this.state = FeedbackReporter.getInstance(context);
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                zipDownloadAllRunnable();
                break;
            case 1: {
                FeedbackReporter reporter = (FeedbackReporter) state;
                ApkFeedbackData feedback = (ApkFeedbackData) data;
                // Holding the reporter's static lock makes the read, append and save of the stored
                // list one step for every thread using that lock; without it, two tasks could read
                // the same list and the later save would drop the other's record.
                synchronized (FeedbackReporter.lock) {
                    // A true result from updateExisting skips the append entirely, so the stored
                    // list is read and rewritten only for feedback that call did not take.
                    if (!reporter.updateExisting(feedback)) {
                        FeedbackReporter store = (FeedbackReporter) reporter.jsonHelper;
                        // The list is parsed from the feedback_data preference, and a missing key
                        // is passed to the parser as an empty string.
                        ArrayList list = store.parseFeedbackList(((ConfigReader) store.storage).preferences.getString("feedback_data", ""));
                        // keep at most 30 stored feedback records, dropping the oldest
                        if (list.size() >= 30) {
                            // Removing index 0 before the add keeps the cap: with exactly 30
                            // entries the oldest goes, the new one is appended, and the list stays
                            // at 30.
                            list.remove(0);
                        }
                        list.add(feedback);
                        store.saveFeedbackList(list);
                    }
                }
                // Only RESULT feedback resets last_add_protect_time to 0; commit writes
                // synchronously, which is acceptable on this background thread.
                if (((ApkFeedbackData) data).getType() == FeedbackType.RESULT) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(((Context) context));
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putLong("last_add_protect_time", 0L);
                    editor.commit();
                }
                break;
            }
            case 2: {
                // Both clocks are read first so the figures below refer to the same moment:
                // elapsedRealtime counts from boot, currentTimeMillis is wall-clock time.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long currentTimeMillis = System.currentTimeMillis();
                boolean virtualAbSupported = AbUpdateUtils.isVirtualAbSupported();
                ClockHolder clockHolder = (ClockHolder) state;
                long startUpdateZipTime;
                // On virtual A/B devices the start time is taken as now, so the reported duration
                // is 0; otherwise the stored start time is read and the duration is now minus that
                // value.
                if (virtualAbSupported) {
                    startUpdateZipTime = currentTimeMillis;
                } else {
                    startUpdateZipTime = CommonUtil.getStartUpdateZipTime((Context) clockHolder.context);
                }
                // Each time is turned from milliseconds into whole seconds by integer division;
                // for example, a start 125,900 ms before now reports a duration of 125.
                SauUtils.reportZipUpgradeDetailed(((Context) clockHolder.context), (String) context, (String) data, 1, -1, "", String.valueOf(startUpdateZipTime / 1000L), String.valueOf(elapsedRealtime / 1000L), String.valueOf((currentTimeMillis - startUpdateZipTime) / 1000L));
                break;
            }
            default: {
                ((DataResService) state).running.set(true);
                Logger.logInfoD("DataResService", "start processUpgrade");
                DataResService source = (DataResService) context;
                String busCode = (String) data;
                // The config row for this business code is read from the database through the
                // DataResService passed as context.
                ConfigInfo info = DbHelper.getDataResItem(source, busCode);
                int upgradeResult;
                // When the record is not valid nothing is upgraded, no result intent is sent, and
                // only the running flag is reset.
                if (DataResUtil.isFileInfoValid(info)) {
                    // upgradeResult is 1 when applyResUpgrade succeeds and 0 otherwise; it picks
                    // the branch below and is sent to the app service at the end.
                    if (DataResService.applyResUpgrade((DataResService) state, info)) {
                        upgradeResult = 1;
                    } else {
                        upgradeResult = 0;
                    }

                    if (upgradeResult == 0) {
                        Logger.logErrorC("DataResService", androidx.activity.result.TextOutlines.builderOf(busCode, " upgrade fail for ").append(info.errorKey).toString());
                        Logger.logInfoD("DataResService", "processUpgradeFail " + info.businessCode + " error=" + info.errorType);
                        SharedPreferences failTimes = ((DataResService) state).context.getSharedPreferences("datares_upgrade_fail_times", 0);
                        // Failures are counted per business code and target version, with keys
                        // such as code&5 for version 5, so a different new version starts its own
                        // count at zero.
                        String failKey = info.businessCode + "&" + info.newVersion;
                        int failCount = failTimes.getInt(failKey, 0) + 1;
                        SharedPreferences.Editor failEditor = failTimes.edit();
                        failEditor.putInt(failKey, failCount);
                        failEditor.commit();
                        Logger.logInfoD("DataResUtil", "datares " + failKey + " fail time inc to " + failCount);
                        // Result 0 and status 9 are stored in the database before the temporary
                        // path is emptied.
                        info.upgradeResult = 0;
                        info.upgradeStatus = 9;
                        DbHelper.updateDataResUpgradeResult(((DataResService) state).context, info);
                        CommonUtil.deleteDirContents(info.tempPath, true);
                        // Error types -5 and -4 also empty the installed config directory and the
                        // work path, not just the temporary files.
                        if (info.errorType == -5 || info.errorType == -4) {
                            String configDir = "/data/oplus/common/sau_res/config" + File.separator + info.businessCode;
                            CommonUtil.deleteDirContents(configDir, false);
                            String resPath = info.workPath;
                            CommonUtil.deleteDirContents(resPath, false);
                            Logger.logWarnC("DataResService", "delete config=" + configDir + ", res=" + resPath + " for fail type=" + info.errorType);
                        }

                        // Error types -2, -3 and -4 set the patch-failed flag for the current
                        // version, so -4 triggers both this and the cleanup above.
                        if (info.errorType == -2 || info.errorType == -3 || info.errorType == -4) {
                            DataResUtil.setPatchFailed(((DataResService) state).context, info.businessCode, info.currentVersion, true);
                        }

                        // The report and the feedback runnable are issued after the database
                        // update; the feedback runs on the service's cached executor, so this
                        // thread does not wait for it.
                        SauUtils.reportDataResUpgrade(((DataResService) state).context, info);
                        FeedbackRunnable failFeedback = new FeedbackRunnable(((DataResService) state).context, info, 1);
                        ((DataResService) state).cachedExecutor.execute(failFeedback);
                    } else {
                        Logger.logWarnC("DataResService", busCode + " upgrade succ~~~");
                        // The success path writes 0 under the same code&newVersion key used for
                        // failure counts, so that version's counter reads 0 again.
                        String resetKey = info.businessCode + "&" + info.newVersion;
                        Logger.logInfoD("DataResUtil", "resetDataResFailTime for " + resetKey);
                        SharedPreferences.Editor resetEditor = ((DataResService) state).context.getSharedPreferences("datares_upgrade_fail_times", 0).edit();
                        resetEditor.putInt(resetKey, 0);
                        resetEditor.commit();
                        // The patch-failed flag and the error fields are cleared before the row is
                        // stored with status 8 and result 1.
                        DataResUtil.setPatchFailed(((DataResService) state).context, info.businessCode, info.currentVersion, false);
                        info.errorType = 0;
                        info.errorKey = "";
                        info.upgradeStatus = 8;
                        info.upgradeResult = 1;
                        DbHelper.updateDataResUpgradeResult(((DataResService) state).context, info);

                        // write the local config xml for this resource
                        String separator = File.separator;
                        // The XML sits at a fixed per-business-code path; for example, code abc
                        // gives .../sau_res/config/abc/local_config.xml, and each successful
                        // upgrade overwrites it.
                        String configPath = "/data/oplus/common/sau_res/config" + separator + info.businessCode + separator + "local_config.xml";
                        String code = info.businessCode;
                        int version = info.newVersion;
                        String path = info.expectPath;
                        String perm = info.expectPerm;
                        String bindPkgs = info.bindPkgs;
                        long currentTimeMillis = System.currentTimeMillis();
                        // updateTime uses the pattern yy/MM/dd HH:mm:ss with the device's default
                        // locale.
                        String updateTime = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(currentTimeMillis));
                        // An empty business code skips only the XML write; the cleanup, report and
                        // broadcasts below still run.
                        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(configPath)) {
                            // The log text treats a missing parent directory here as a failed
                            // directory creation; the write is then skipped, and the upgrade still
                            // counts as a success.
                            if (!DataResUtil.getFileWithParentDirs(configPath).getParentFile().exists()) {
                                Logger.logInfoD("DataResUtil", "updateResXmlConfigInfo fail to create dir " + configPath);
                            } else {
                                File configFile = new File(configPath);
                                FileOutputStream stream = null;
                                try {
                                    // Opening a FileOutputStream truncates any existing file, so
                                    // the config holds only this upgrade's values.
                                    stream = new FileOutputStream(configFile);
                                    XmlSerializer serializer = Xml.newSerializer();
                                    serializer.setOutput(stream, "utf-8");
                                    // The document is declared UTF-8 and standalone, with one
                                    // config root holding six child elements.
                                    serializer.startDocument(null, Boolean.TRUE);
                                    serializer.startTag(null, "config");
                                    serializer.startTag(null, "businessCode");
                                    serializer.text(code);
                                    serializer.endTag(null, "businessCode");
                                    serializer.startTag(null, "version");
                                    serializer.text(String.valueOf(version));
                                    serializer.endTag(null, "version");
                                    serializer.startTag(null, "path");
                                    // A null path, perm or bindPkgs is written as an empty element
                                    // rather than the text null.
                                    serializer.text(path != null ? path : "");
                                    serializer.endTag(null, "path");
                                    serializer.startTag(null, "perm");
                                    serializer.text(perm != null ? perm : "");
                                    serializer.endTag(null, "perm");
                                    serializer.startTag(null, "bindPkgs");
                                    serializer.text(bindPkgs != null ? bindPkgs : "");
                                    serializer.endTag(null, "bindPkgs");
                                    serializer.startTag(null, "updateTime");
                                    serializer.text(updateTime);
                                    serializer.endTag(null, "updateTime");
                                    serializer.endTag(null, "config");
                                    serializer.endDocument();
                                } catch (FileNotFoundException e) {
                                    Logger.logInfoD("DataResUtil", "FileNotFoundException: " + e);
                                } catch (IOException e) {
                                    Logger.logInfoD("DataResUtil", "Failed to write state: " + e);
                                } finally {
                                    // The stream is closed in finally whether or not serialization
                                    // finished; on the normal path endDocument has already flushed
                                    // the serializer output into it.
                                    if (stream != null) {
                                        try {
                                            stream.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                        }

                        CommonUtil.deleteDirContents(info.tempPath, true);
                        SauUtils.reportDataResUpgrade(((DataResService) state).context, info);
                        FeedbackRunnable successFeedback = new FeedbackRunnable(((DataResService) state).context, info, 1);
                        ((DataResService) state).cachedExecutor.execute(successFeedback);
                        // Bound packages form a comma-separated list; for example, "a.b, c.d" is
                        // split and trimmed to a.b and c.d, and empty segments are skipped.
                        if (!TextUtils.isEmpty(info.bindPkgs)) {
                            String bindPkgList = info.bindPkgs;
                            // only installed bound packages are notified
                            ArrayList<String> installedPkgs = new ArrayList<>();
                            if (!TextUtils.isEmpty(bindPkgList)) {
                                PackageManager packageManager = ((DataResService) state).context.getPackageManager();
                                // A list without a comma is treated as one package name after
                                // trimming.
                                if (bindPkgList.contains(",")) {
                                    String[] pkgs = bindPkgList.split(",");
                                    if (pkgs != null) {
                                        for (String pkg : pkgs) {
                                            if (!TextUtils.isEmpty(pkg)) {
                                                String pkgName = pkg.trim();
                                                ApplicationInfo appInfo = null;
                                                try {
                                                    // Only whether the lookup succeeds matters;
                                                    // NameNotFoundException means the package is not
                                                    // installed.
                                                    appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                }
                                                if (appInfo != null) {
                                                    installedPkgs.add(pkgName);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    String pkgName = bindPkgList.trim();
                                    ApplicationInfo appInfo = null;
                                    try {
                                        appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                                    } catch (PackageManager.NameNotFoundException e) {
                                    }
                                    if (appInfo != null) {
                                        installedPkgs.add(pkgName);
                                    }
                                }
                            }
                            // Each installed package gets its own broadcast, addressed with
                            // setPackage, limited to receivers holding the named permission, and
                            // carrying the business code and new version.
                            for (String pkgName : installedPkgs) {
                                Logger.logInfoD("DataResService", androidx.activity.result.TextOutlines.builderOf("send res update bro to ", pkgName, " for ").append(info.businessCode).toString());
                                Intent updateIntent = new Intent("com.valberen.sau.DATARES_UPDATE");
                                updateIntent.setPackage(pkgName);
                                updateIntent.putExtra("code", info.businessCode);
                                updateIntent.putExtra("version", info.newVersion);
                                ((DataResService) state).context.sendBroadcast(updateIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                            }
                        }
                    }

                    // This intent is sent for both outcomes, explicitly addressed to
                    // SAUAppService, carrying the business code and upgradeResult 1 or 0.
                    String installBusCode = info.businessCode;
                    Intent resultIntent = new Intent((DataResService) state, SAUAppService.class);
                    resultIntent.setAction("com.valberen.sau.DATARES_INSTALL_RESULT");
                    resultIntent.putExtra("extra_datares_install_buscode", installBusCode);
                    resultIntent.putExtra("extra_datares_install_result", upgradeResult);

                    ((DataResService) state).context.startService(resultIntent);
                }

                ((DataResService) state).running.set(false);
                ((DataResService) state).handler.sendEmptyMessage(1002);
            }
        }

    }

    private void zipDownloadAllRunnable() {
        Context context = (Context) this.context;
        // A wake lock with a 10-second timeout keeps the CPU awake while the decision and enqueue
        // run; each exit releases it if it is still held, and the timeout releases it otherwise.
        PowerManager pm = (PowerManager) context.getSystemService("power");
        PowerManager.WakeLock wakeLock = pm.newWakeLock(1, "sau:sau_download_all");
        wakeLock.acquire(10*1000L /*10 seconds*/);
        DownloadRecord record = DbHelper.getZipUpdateInfo(context);
        // With no stored zip record the handler gets message 5002 and nothing is downloaded.
        if(record==null){
            Logger.logErrorC("ZipDownloadAllRunnable","ZipDownloadAllRunnable start but get nothing to download from database!! ");
            ((SauMessageHandler)data).sendEmptyMessage(5002);
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            return;
        }
        boolean canDownload = false;
        // The quick-query path allows download right away when the network strategy also agrees;
        // otherwise the stricter checks below decide.
        if(SauUtils.isQuickQueryAllowed(context, record)){
            boolean shouldDownload = false;
            shouldDownload = SauStrategy.shouldDownloadOta(context, record);
            if (shouldDownload) {
                Logger.logZ("PushUtil", "push allow zip quick download");
            } else {
                Logger.logZ("PushUtil", "push not allowed because network strategy");
            }
            if(shouldDownload){
                canDownload = true;
            }else{
                canDownload = false;
            }
        }
        // Checks run in order: a current version newer than the zip deletes the record; the debug
        // switch allows download; low power or screen on refuses; three or more recorded downloads
        // of this zip refuse; otherwise the network strategy decides.
        if(!canDownload){
            int curVersion = SauStrategy.parseVersionSegment(CommonUtil.getOtaVersionWithoutTest());
            int updateVersion = SauStrategy.parseVersionSegment(record.newVersionZip);
            // Only a strictly newer current version deletes the record; for example, current 12
            // and update 11 removes it, while equal versions fall through to the later checks.
            if (curVersion > updateVersion) {
                Logger.logInfoZ("SAUStrategy", "curVer = " + curVersion + " updateVer= " + updateVersion);
                DbHelper.deleteZipUpdateInfo(context, record.zipName);
                canDownload = false;
            } else if (SauStrategy.isZipDebugEnabled()) {
                canDownload = true;
            } else if (SauStrategy.isLowPower(context)) {
                Logger.logInfoZ("SAUStrategy", "zip low power, skip download");
                canDownload = false;
            } else if (SauStrategy.isScreenOn(context)) {
                Logger.logInfoZ("SAUStrategy", "zip screen on, skip download");
                canDownload = false;
            } else {
                String name = record.zipName;
                // The has_update preferences hold a per-zip count keyed by zip name, and a missing
                // key counts as 0.
                int downloadCount = context.getSharedPreferences("has_update", 0).getInt(name, 0);
                if (downloadCount >= 3) {
                    Logger.logInfoZ("SAUStrategy", "zip download count is over!");
                    canDownload = false;
                } else {
                    canDownload = SauStrategy.shouldDownloadOta(context, record);
                }
            }
            if(!canDownload){
                Logger.logInfoZ("ZipDownloadAllRunnable", "zip not allow download: " +record.zipName);
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }
                return;
            }
        }
        Tracker.track("sau_zip_download");

        //clear zip file download dir
        File zipFileDir = CommonUtil.getZipDir(context);
        // The zip directory is removed before the enqueue so an earlier download does not stay
        // beside the new one.
        CommonUtil.deleteRecursively(zipFileDir);
        // downloadId stays -1 when the URL is null or invalid or when configureRequest fails, and
        // that value is still stored below.
        long downloadId=-1;
        DownloadHelper downloadHelper = ((DownloadHelper) state);
        if(record.urlZip == null){
            Logger.logErrorC("DownloadHelper", "ZipDownload can't start download null info.");
        }else{
            Logger.logZ("DownloadHelper", "zip download http url is : " + record.urlZip);
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences((Context) downloadHelper.context);
            // Unless zip_download_use_https is set to false, each occurrence of http: in the URL
            // is replaced with https: before validation.
            if (defaultSharedPreferences.getBoolean("zip_download_use_https", true)) {
                String str = record.urlZip;
                record.urlZip = str != null ? str.replace("http:", "https:") : null;
                Logger.logZ("DownloadHelper", "zip download https url is : " + record.urlZip);
            }
            if(!CommonUtil.isValidUrl(record.urlZip)){
                Logger.logErrorC("DownloadHelper", "can't download zip invalid url: "+record.urlZip);
            }else{
                Logger.logInfoZ("DownloadHelper", "Zip DownloadHelper startZipDownload: "+record.toString());
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(record.urlZip));
                File zipDir = CommonUtil.getZipDir((Context) downloadHelper.context);
                CommonUtil.deleteDirContents(zipDir.getAbsolutePath(), false);
                // The destination is the zip directory with the record's zip name appended.
                request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(zipDir), record.zipName));
                request.setMimeType("application/zip");
                request.setExtra(record.descriptor);
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(2);
                // The user-setting configuration is used only when bits 8 and 256 of updateType
                // are both set; if configureRequest then fails, nothing is enqueued.
                boolean needCheck = (record.updateType & 8) == 8;
                boolean followUserSetting = (record.updateType & 256) == 256;
                if (needCheck && followUserSetting) {
                    boolean configured = DownloadHelper.configureRequest((Context) downloadHelper.context, request);
                    if (!configured) {
                        Logger.logZ("DownloadHelper", "set download type failed by follow user setting");
                    } else {
                        Logger.logZ("DownloadHelper", "download with FOLLOW_USER_SETTING");
                        downloadId = ((DownloadManager) downloadHelper.downloadManager).enqueue(request);
                    }
                }else {
                    // Otherwise a forceDownload of 2 allows metered networks with network-type
                    // mask 3, and any other value forbids metered networks and uses mask 2.
                    if(record.forceDownload == 2) {
                        request.setAllowedOverMetered(true);
                        request.setAllowedNetworkTypes(3);
                    }else{
                        request.setAllowedOverMetered(false);
                        request.setAllowedNetworkTypes(2);
                    }
                    downloadId = ((DownloadManager) downloadHelper.downloadManager).enqueue(request);
                }
            }
        }
        Logger.logC("ZipDownloadAllRunnable"," downloadId = "+downloadId);
        // The id, or -1, is kept on the record and stored under the zip name in pkgs_download_id,
        // and commit writes it synchronously.
        record.downloadId = downloadId;
        SharedPreferences prefDownloads = context.getSharedPreferences("pkgs_download_id", 0);
        SharedPreferences.Editor edit = prefDownloads.edit();
        edit.putLong(record.zipName, record.downloadId);
        edit.commit();
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }
}
