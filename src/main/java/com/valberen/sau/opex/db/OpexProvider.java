/*
 * Content provider whose call() lets only the package com.oplus.ota query and control opex
 * updates. Each control method checks its preconditions in order and returns a Bundle whose
 * taskStatus is a negative code for the first failed check, or 0 once the matching tasks are
 * queued on OpexWorkService. Methods it does not recognize go to SAUProvider. getOpexUpdateInfo
 * reads opex records, drops versions that hit a download or install failure limit, and sums up the
 * rest as a status plus JSON extra data.
 */
package com.valberen.sau.opex.db;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valberen.sau.db.SAUProvider;
import com.valberen.sau.opex.service.OpexWorkService;

import opexdata.DataResQueryInfo;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

import app.config.SauStrategy;
import app.opex2.OpexNotificationHelper;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpexProvider extends SAUProvider {

    static {
        // Reading this static field makes OpexInfo initialize when OpexProvider is loaded.
        Uri contentUri = OpexInfo.contentUri;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        String caller = getCallingPackage();
        Logger.logC("OpexProvider", "cmd=" + method + ", arg=" + arg + " from " + caller);
        // An empty caller or method gets null without reaching SAUProvider.
        if (TextUtils.isEmpty(caller) || TextUtils.isEmpty(method)) {
            return null;
        }
        // Any other caller gets null, even for methods SAUProvider would handle.
        if (!caller.equals("com.oplus.ota")) {
            return null;
        }
        switch (method) {
            // Checks run in order and the first failure wins: verity unlocked gives -100, network
            // type 0 gives -110, a disabled CTA update service gives -120; only if all pass is
            // task 10 queued.
            case "queryOpexUpdate":
                Bundle result = new Bundle();
                if (CommonUtil.isVerityUnlocked()) {
                    result.putInt("taskStatus", -100);
                    return result;
                }
                if (CommonUtil.getNetworkType(getContext()) == 0) {
                    result.putInt("taskStatus", -110);
                    return result;
                }
                if (!SauStrategy.isCtaUpdateServiceEnabled(getContext())) {
                    result.putInt("taskStatus", -120);
                    return result;
                }
                OpexWorkService.startTask(getContext(), 10, null, 0);
                result.putInt("taskStatus", 0);
                return result;
            case "getOpexUpdateInfo":
                return getOpexUpdateInfo(getContext());
            // Uses the same verity and network checks but no CTA check, then queues task 11 and
            // then task 92, both with no delay.
            case "downloadOpex":
                result = new Bundle();
                if (CommonUtil.isVerityUnlocked()) {
                    result.putInt("taskStatus", -100);
                    return result;
                }
                if (CommonUtil.getNetworkType(getContext()) == 0) {
                    result.putInt("taskStatus", -110);
                    return result;
                }
                OpexWorkService.startTask(getContext(), 11, null, 0);
                OpexWorkService.startTask(getContext(), 92, null, 0);
                result.putInt("taskStatus", 0);
                return result;
            // Pausing has no precondition and always reports 0.
            case "pauseDownloadOpex":
                result = new Bundle();
                OpexWorkService.startTask(getContext(), 93, null, 0);
                result.putInt("taskStatus", 0);
                return result;
            case "resumeDownloadOpex":
                result = new Bundle();
                if (CommonUtil.isVerityUnlocked()) {
                    result.putInt("taskStatus", -100);
                    return result;
                }
                if (CommonUtil.getNetworkType(getContext()) == 0) {
                    result.putInt("taskStatus", -110);
                    return result;
                }
                OpexWorkService.startTask(getContext(), 94, null, 0);
                result.putInt("taskStatus", 0);
                return result;
            // Installing checks verity (-100), low power (-130) and a phone call (-140) but not
            // the network, then queues task 11 and then task 95.
            case "installOpex":
                result = new Bundle();
                if (CommonUtil.isVerityUnlocked()) {
                    result.putInt("taskStatus", -100);
                    return result;
                }
                if (SauStrategy.isLowPower(getContext())) {
                    result.putInt("taskStatus", -130);
                    return result;
                }
                if (SauStrategy.isInPhoneCall(getContext())) {
                    result.putInt("taskStatus", -140);
                    return result;
                }
                OpexWorkService.startTask(getContext(), 11, null, 0);
                OpexWorkService.startTask(getContext(), 95, null, 0);
                result.putInt("taskStatus", 0);
                return result;
            default:
                break;
        }
        return super.call(method, arg, extras);
    }


    /**
     * The default status -1 and an empty JSON object are stored first, so an empty query or a
     * failure while building the JSON still returns them.
     */
    private Bundle getOpexUpdateInfo(Context context) {
        Bundle result = new Bundle();
        int opexStatus = -1;
        JSONObject jsonObject = new JSONObject();
        result.putInt("opexStatus", opexStatus);
        result.putString("opexExtraData", jsonObject.toString());

        ArrayList<OpexInfo> opexInfos = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION,
                "download_type ==? and install_type ==? and disuse_type ==?",
                new String[]{"3", "2", "0"});

        // drop versions that already hit the download or install failure limit
        List<OpexInfo> removeInfos = new ArrayList<>();
        // A record is dropped when the failed version stored for its businessCode equals its
        // versionCode and the stored hash equals its imgHash; each helper is checked on its own,
        // so a record may be added twice.
        for (OpexInfo info : opexInfos) {
            DownloadDbHelper downloadDbHelper = new DownloadDbHelper(context, 2);
            int failDfTimes = downloadDbHelper.getFailedVer(info.businessCode);
            String failDfVer = downloadDbHelper.getFailedHash(info.businessCode);
            if (failDfTimes == info.versionCode && failDfVer.equals(info.imgHash)) {
                androidx.activity.result.TextOutlines.appendAndLogDebug(new StringBuilder("remove download failed times limit opex: ")
                        .append(info.businessCode).append(", version:"), info.versionCode, "O", "OpexProvider");
                removeInfos.add(info);
            }

            DownloadDbHelper installDbHelper = new DownloadDbHelper(context, 4);
            int failInstallTimes = installDbHelper.getFailedVer(info.businessCode);
            String failInstallVer = installDbHelper.getFailedHash(info.businessCode);
            if (failInstallTimes == info.versionCode && failInstallVer.equals(info.imgHash)) {
                androidx.activity.result.TextOutlines.appendAndLogDebug(new StringBuilder("remove install failed times limit opex: ")
                        .append(info.businessCode).append(", version:"), info.versionCode, "O", "OpexProvider");
                removeInfos.add(info);
            }
        }
        // removeAll removes every matching element, so a record listed twice is still removed
        // cleanly.
        opexInfos.removeAll(removeInfos);

        try {
            if (!opexInfos.isEmpty()) {
                // After sorting with DataResQueryInfo(0), the first record's status becomes the
                // fallback overall status.
                Collections.sort(opexInfos, new DataResQueryInfo(0));
                JSONArray arr = new JSONArray();
                long totalSize = 0;
                long downloadSize = 0;
                int status = opexInfos.get(0).status;
                // Any record with status 1 makes the overall status 1; for example, sorted
                // statuses 0, 1, 50 give 1, while 0, 50 give 0.
                boolean hasDownloadStatus = false;
                for (OpexInfo info : opexInfos) {
                    if (info.status == 1) {
                        hasDownloadStatus = true;
                    }
                    // Total and downloaded sizes are summed over the remaining records, and each
                    // record adds its businessCode and versionCode to opexList.
                    totalSize += info.zipSize;
                    downloadSize += info.downloadSize;
                    JSONObject extraJSONObject = new JSONObject();
                    extraJSONObject.put("businessCode", info.businessCode);
                    extraJSONObject.put("versionCode", info.versionCode);
                    arr.put(extraJSONObject);
                }
                int status2 = hasDownloadStatus ? 1 : status;
                jsonObject.put("opexNum", opexInfos.size());
                jsonObject.put("opexDownloadSize", downloadSize);
                jsonObject.put("opexTotalSize", totalSize);
                jsonObject.put("opexList", arr);
                // The result is only overwritten once every JSON field has been put, so a failure
                // before this keeps the defaults.
                result.putInt("opexStatus", status2);
                result.putString("opexExtraData", jsonObject.toString());
                // Status -1, 0 or 50 also cancels the opex notification.
                if (status2 == -1 || status2 == 0 || status2 == 50) {
                    OpexNotificationHelper.getInstance(context).cancelNotification(true);
                }
            }
        } catch (Exception e) {
            Logger.logErrorC("OpexProvider", "opexUpdateInfo format failed!" + e.getMessage());
        }
        return result;
    }
}
