/*
 * Builds and enqueues platform DownloadManager requests for app packages and data-resource
 * archives, and pauses, resumes or cancels them by id. startDownload first looks up a download id
 * stored per package in taskStore. It resumes that download when the platform reports one of two
 * statuses and cancels it otherwise. It then picks a URL, may rewrite it to https, and derives
 * notification and network rules from startType bits, mobile and force fields, or user and global
 * settings. startDataresDownload does the same for a ConfigInfo, using its flags bits or
 * allowMobile. The Object fields are cast to Context, DownloadManager or ConfigReader at each use,
 * so they must hold those types first.
 */
package app.datares;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.providers.downloads.DownloadManager;
import com.oplus.sau.R;

import java.io.File;

import app.keyframe.ShapeKeyframes;
import app.keyframe.TypedKeyframes;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.update.db.DbHelper;
import app.update.sau.AppUpdateInfo2;
import app.config.SauStrategy;
import datares.ConfigInfo;

public final class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    /**
     * Shared instance built lazily by getInstance with the no-argument constructor, which sets
     * none of the four fields below.
     */
    public static DownloadHelper instance;
    /**
     * Stored as Object and cast at every use: context to Context, downloadManager to
     * DownloadManager, taskStore and prefs to ConfigReader; a value of another type fails with
     * ClassCastException at that cast.
     */
    public Object context;
    public Object downloadManager;
    public Object taskStore;
    public Object prefs;

    /**
     * Synchronized so that two threads calling at once cannot both see null and create two
     * instances.
     */
    public static synchronized DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    public DownloadHelper() {
    }

    /**
     * Applies the global auto-download network setting to an existing request and returns whether
     * it may be enqueued. Every accepted value hides the notification and allows metered networks,
     * so only the network mask differs. A null context, value 3 or any unknown value returns false
     * without changing the request.
     */
    public static boolean configureRequest(Context context, DownloadManager.Request request) {
        if (context != null) {
            // A missing setting reads as 1, which means wifi only.
            int autoDownloadNetWorkType = Settings.Global.getInt(context.getContentResolver(),
                    "auto_download_network_type", 1);

            // 0: wifi and mobile, 1: wifi only, 2: mobile only, 3: automatic download switched off
            switch (autoDownloadNetWorkType) {
                case 3:
                    Logger.logErrorC(TAG, "ota is none download switch");
                    return false;
                case 1:
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    request.setAllowedOverMetered(true);

                    break;
                case 2:
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverMetered(true);
                    break;
                case 0:
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                            | DownloadManager.Request.NETWORK_WIFI);
                    request.setAllowedOverMetered(true);
                    break;
                default:
                    Logger.logErrorC(TAG, "not support this type: " + autoDownloadNetWorkType);
                    return false;
            }
        } else {
            Logger.logErrorC(TAG, "request:" + request + ", context=" + context);
            return false;
        }
        return true;
    }

    /**
     * Stores the four collaborators as given; the download methods later cast each to the type
     * they need.
     */
    public DownloadHelper(ShapeKeyframes context, ShapeKeyframes downloadManager, TypedKeyframes taskStore,
            TypedKeyframes prefs) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.taskStore = taskStore;
        this.prefs = prefs;
    }

    /**
     * Passes true to remove, matching the logged deleteFile=true, so the downloaded file goes
     * along with the entry.
     */
    public void cancelDownload(long downloadId) {
        Logger.logInfoC(TAG, "cancelDownload " + downloadId + "  deleteFile=true");
        ((DownloadManager) this.downloadManager).remove(true, downloadId);
    }

    public void pauseDownload2(long downloadId) {
        Logger.logInfoC(TAG, "pauseDownload " + downloadId);
        ((DownloadManager) this.downloadManager).pauseDownload(downloadId);
    }

    /**
     * With net false only the resume call is made and the download keeps the network types it
     * already had; startDownload resumes this way.
     */
    public void resumeDownload2(long downloadId, boolean net) {
        Logger.logInfoC(TAG, "resumeDownload " + downloadId);
        if (net) {
            ((DownloadManager) this.downloadManager).setAllowedNetworkTypes(7, new long[] {downloadId});
        }
        ((DownloadManager) this.downloadManager).resumeDownload(downloadId);
    }

    /**
     * setConfig false always applies the priority settings. setConfig true applies them only when
     * the apk_follow_user_max_priority preference is true; it defaults to false, so an unset
     * preference skips them.
     */
    public void setPriority(DownloadManager.Request request, boolean setConfig) {
        if (setConfig && !((ConfigReader) this.prefs).preferences.getBoolean("apk_follow_user_max_priority", false)) {
            Logger.logC(TAG, "not need priority.");
            return;
        }
        Logger.logC(TAG, "set priority");

        request.setVisibleInUi(2);
        request.setOplusPriority(10);
    }

    /**
     * Returns the new download id, or -1 for an empty or invalid URL. Notification and network
     * rules come from the flags bits when the high bit is set, otherwise from allowMobile.
     */
    public long startDataresDownload(ConfigInfo configInfo) {
        if (TextUtils.isEmpty(configInfo.downloadUrl)) {
            Logger.logErrorC(TAG, "DataResDownload can't start download null info.");
            return -1;
        }

        if (PreferenceManager.getDefaultSharedPreferences((Context) this.context)
                .getBoolean("datares_download_use_https", true)) {
            configInfo.downloadUrl = configInfo.downloadUrl == null ? null : configInfo.downloadUrl.replace("http:", "https:");
            Logger.logD(TAG, "datares download https url is : " + configInfo.downloadUrl);
        }

        if (!CommonUtil.isValidUrl(configInfo.downloadUrl)) {
            Logger.logErrorC(TAG, "can't download datares invalid url: " + configInfo.downloadUrl);
            return -1L;
        }

        Logger.logInfoD(TAG, "DownloadHelper startDataresDownload: " + configInfo.businessCode + " from " + configInfo.downloadUrl);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(configInfo.downloadUrl));
        File dataResDir = CommonUtil.getDataResDir((Context) this.context, configInfo.businessCode);
        // The target directory is created before enqueueing so the destination path exists when
        // the download writes to it.
        CommonUtil.ensureDir(dataResDir.getAbsolutePath(), false);
        request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(dataResDir), configInfo.fileName));
        request.setMimeType("application/zip");
        // Encodes the resource as ampersand-joined fields, e.g. businessCode "abc", fileName
        // "a.zip", flags 0 gives "datares&abc&a.zip&0".
        request.setExtra("datares&" + configInfo.businessCode + "&" + configInfo.fileName + "&" + configInfo.flags);
        // the high bit marks caller-supplied notification and network flags
        if ((configInfo.flags != -1) && ((configInfo.flags & 0x80000000) != 0)) {
            Logger.logC(TAG, "flag=" + configInfo.flags);
            if ((configInfo.flags != -1) && ((configInfo.flags & 0x40000000) != 0)) {
                Logger.logC(TAG, "notification on");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }

            request.setVisibleInDownloadsUi(false);

            // Without bit 0x10000000 the download is limited to wifi. Metered use is not set in
            // this branch.
            if ((configInfo.flags != -1) && ((configInfo.flags & 0x10000000) != 0)) {
                Logger.logC(TAG, "can use mobile");
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
        } else {
            // Without the high bit, the notification is always hidden and allowMobile alone
            // chooses the networks and metered permission.
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            if (configInfo.allowMobile) {
                request.setAllowedOverMetered(true);
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedOverMetered(false);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
        }

        return ((DownloadManager) this.downloadManager).enqueue(request);
    }

    /**
     * Rewrites every "http:" occurrence to "https:" and passes null through unchanged.
     */
    private String changeToHttps(String url) {
        return url == null ? null : url.replace("http:", "https:");
    }

    /**
     * Returns a download id, or -1 when no URL is usable or user or global settings forbid the
     * download. Every path that enqueues or resumes also updates the package's upgrade status to 2
     * through DbHelper.
     */
    public long startDownload(DownloadTask task) {
        String downloadUrl;
        if (TextUtils.isEmpty(task.url) && TextUtils.isEmpty(task.manualUrl)) {
            Logger.logErrorC(TAG, "can't start download null info.");
            return -1;
        }

        // taskStore maps package name to a previous download id, with -1 meaning none stored.
        long downloadId = ((ConfigReader) this.taskStore).getLong(task.pkgName, -1);

        if (downloadId != -1) {
            DownloadInfoData downloadInfo = DownloadManager.getDownloadManagerInstance((Context) this.context)
                    .getDownloadData(downloadId);
            // Only these two platform statuses are resumed, and the id is written back; a missing
            // record or any other status falls through to cancel and a fresh request.
            if (downloadInfo != null && (downloadInfo.mStatus == 4 || downloadInfo.mStatus == 2)) {
                resumeDownload2(downloadId, false);
                Logger.logC(TAG, "download id existed, resume download:" + downloadId);

                ((ConfigReader) this.taskStore).putLong(task.pkgName, downloadId);
                DbHelper.updateUpgradeStatus((Context) this.context, task.pkgName, 2);
                return downloadId;
            }

            Logger.logErrorC(TAG, "download id unexpected, cancel and restart download:" + downloadId
                    + " status: " + (downloadInfo == null ? null : Integer.valueOf(downloadInfo.mStatus)));
            cancelDownload(downloadId);
        }

        // The default startType -1 also has the high bit set, so manualUrl is preferred in that
        // case too; an empty manual URL falls back to task.url below.
        if ((task.startType & 0x80000000) != 0 || task.startType == 1) {
            Logger.logC(TAG, "use manual downloadUrl");
            downloadUrl = task.manualUrl;
        } else {
            downloadUrl = null;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.logC(TAG, "use auto downloadUrl");
            downloadUrl = task.url;
        }
        Logger.logA(TAG, "download http downloadUrl is : " + downloadUrl);

        // Same https rewrite as for data resources, controlled by its own preference, which is
        // also on by default.
        if (PreferenceManager.getDefaultSharedPreferences((Context) this.context)
                .getBoolean("app_download_use_https", true)) {
            downloadUrl = changeToHttps(downloadUrl);
            Logger.logA(TAG, "download https downloadUrl is : " + downloadUrl);
        }
        if (!CommonUtil.isValidUrl(downloadUrl)) {
            Logger.logErrorC(TAG, "cant download from : " + downloadUrl);
            return -1L;
        }

        Logger.logInfoA(TAG, "DownloadHelper startDownload: " + task.toString());

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        File downloadDir = CommonUtil.getDownloadDirForPkg((Context) this.context, task.pkgName, true);
        CommonUtil.ensureDir(downloadDir.getAbsolutePath(), false);
        request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(downloadDir), task.downloadFileName));
        request.setMimeType("application/zip");

        Context appContext = (Context) this.context;
        String displayName = CommonUtil.getAppLabel(appContext, task.pkgName);
        request.setTitle((TextUtils.isEmpty(displayName) ? task.pkgName : displayName)
                + appContext.getString(R.string.download_title));
        request.setExtra(task.extra);

        // startType 1 or 2 shows the notification and 0 hides it; other values keep the request
        // default unless the bit branch below overrides it.
        if ((task.startType == 1 ) || (task.startType == 2 )) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        } else if (task.startType == 0) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }

        request.setVisibleInDownloadsUi(false);

        // Flag-bit path: same bit meanings as in startDataresDownload, then priority is forced and
        // the request is enqueued immediately, skipping every rule below.
        if ((task.startType != -1) && ((task.startType & 0x80000000) != 0)) {
            if ((task.startType != -1) && ((task.startType & 0x40000000) != 0)) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }

            request.setVisibleInDownloadsUi(false);

            if ((task.startType != -1) && ((task.startType & 0x10000000) != 0)) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            // Passing false applies the priority without checking the preference.
            setPriority(request, false);
            downloadId = ((DownloadManager) this.downloadManager).enqueue(request);
            DbHelper.updateUpgradeStatus((Context) this.context, task.pkgName, 2);
            return downloadId;
        }

        // Any one of these conditions allows both wifi and mobile, with forced priority.
        if ((task.supportMobile == 1) || (task.forceDownload == 2) || task.startType == 1) {
            Logger.logC(TAG, "silent download with wifi or mobile");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                    DownloadManager.Request.NETWORK_MOBILE);
            setPriority(request, false);
        } else if (AppUpdateInfo2.isDownloadOnly(task.appType)) {
            // Only updateMode 0 and 1 add network rules; any other mode enqueues directly through
            // the default case with no network type set here.
            switch (task.updateMode) {
                case 0:
                    // A per-package toggle of -1 means none is configured and falls back to wifi
                    // only. Values 1 to 3 map to wifi, mobile or both, while 0 or an unknown value
                    // aborts with -1.
                    int toggle = CommonUtil.getAppUpdateToggle((Context) this.context, task.pkgName);
                    if (toggle != -1) {
                        switch (toggle) {
                            case 0:
                                Logger.logC(TAG, "this app must follow with user's config, and it has been configured to close!");
                                return -1;
                            case 1:
                                Logger.logC(TAG, "just use wifi to download apk");
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                break;
                            case 2:
                                Logger.logC(TAG, "just use mobile to download apk");
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
                                break;
                            case 3:
                                Logger.logC(TAG, "use both wifi and mobile to download apk");
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                        | DownloadManager.Request.NETWORK_WIFI);
                                break;
                            default:
                                Logger.logC(TAG, "the value of app update toggle is not recognized");
                                return -1;
                        }
                    } else {
                        Logger.logC(TAG, "just use wifi to download apk");
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    }
                    // Passing true ties the priority to the apk_follow_user_max_priority
                    // preference.
                    setPriority(request, true);
                    break;
                case 1:
                    // Mode 1 first requires SauStrategy to allow the package and then follows the
                    // global auto_download_network_type setting. Its value 3, or an unknown value,
                    // aborts with -1.
                    if (!SauStrategy.canInstallApex((Context) this.context, task.pkgName)) {
                        Logger.logC(TAG, "apex must follow with user's config, and it has been configured to close!");
                        return -1;
                    }
                    switch (Settings.Global.getInt(((Context) this.context).getContentResolver(),
                            "auto_download_network_type", 1)) {
                        case 0:
                            Logger.logC(TAG, "use both wifi and mobile to download apex");
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                    | DownloadManager.Request.NETWORK_WIFI);
                            break;
                        case 1:
                            Logger.logC(TAG, "just use wifi to download apex");
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            break;
                        case 2:
                            Logger.logC(TAG, "just use mobile to download apex");
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
                            break;
                        case 3:
                            Logger.logC(TAG, "apex must follow with user's config, and it has been configured to close!");
                            return -1;
                        default:
                            return -1;
                    }
                // Mode 1 has no break and falls through to here after setting the network type, so
                // it enqueues without setPriority. Mode 0 breaks out and enqueues at the end
                // instead.
                default:
                    downloadId = ((DownloadManager) this.downloadManager).enqueue(request);
                    DbHelper.updateUpgradeStatus((Context) this.context, task.pkgName, 2);
                    return downloadId;
            }
        } else {
            // Any task not matched above is limited to wifi and gets no priority change.
            Logger.logC(TAG, "silent download with wifi");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        downloadId = ((DownloadManager) this.downloadManager).enqueue(request);
        DbHelper.updateUpgradeStatus((Context) this.context, task.pkgName, 2);
        return downloadId;
    }
}
