/*
 * Filters app packages against what is installed and installs them group by group, one group at a
 * time. performFilterShelfApp checks copies of the received list before download and returns them.
 * performInstallApp stores the list in mInfoList and builds mGroupMap from colon-separated
 * installGroup names, plus a single-entry group for each other package. It marks every entry -1000
 * and starts the chain. processStartOneInstall re-checks the first pending group and either
 * submits one install runnable or marks the whole group failed and moves on.
 * processFinishOneInstall stores the finished group and continues until no group is pending, then
 * success is reported.
 */
package com.oplus.ota.shelf;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.crypto.util.SauUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;

public class ApkShelfHandler extends ShelfHandlerBase {

    private static final String TAG = "ApkShelfHandler";
    /**
     * Assigned only in the constructor; feedback and the executor both come from it.
     */
    private SauShelfService mService;

    public ApkShelfHandler(SauShelfService sauShelfService, Handler handler) {
        super(sauShelfService, handler);
        mService = sauShelfService;
        mGroupMap = new HashMap<>();
        mNeedAbandonSessionListResult = new HashMap<>();
    }

    public void clearAbandonSessionList() {
        if (mNeedAbandonSessionListResult != null) {
            mNeedAbandonSessionListResult.clear();
        }
    }

    public void clearGroupMap() {
        if (mGroupMap != null) {
            mGroupMap.clear();
        }
    }

    @Override
    public void feedbackExeResult(String action, int result, Bundle bundle) {
        mService.feedbackExeResult(action, result, bundle);
    }

    /**
     * Adds bits to the existing filterResult: 2 when not installed, 4 when installed but not
     * active, and 0x40 when the package version is not new enough. A null name assigns 128 and
     * returns. A value still 0 at the end becomes 1, which processStartOneInstall treats as a
     * pass. afterDownload allows an equal version: with installed 10 and package 10, the
     * before-download check sets 0x40 while the after-download check passes.
     */
    public void filterOneApp(ShelfInfo shelfInfo, boolean afterDownload) {
        if (shelfInfo == null) {
            Logger.logErrorC(TAG, "filterOneApp, appInfo is null");
            return;
        }
        final String packageName = shelfInfo.packageName;
        if (packageName == null) {
            Logger.logErrorC(TAG, "filterOneApp, packageName is null");
            shelfInfo.filterResult = 128;
            return;
        }
        if (!SauUtils.isPackageInstalled(mContext, packageName)) {
            shelfInfo.filterResult |= 2;
        } else if (!SauUtils.isPackageActive(mContext, packageName)) {
            shelfInfo.filterResult |= 4;
        }
        int installedVersionCode = CommonUtil.getInstalledVersionCode(mContext,
                packageName);
        if (afterDownload) {
            // 下载完后，原包版本号可以等于包版本号
            // single use:install version < APP version ,not install
            if (shelfInfo.versionCode < installedVersionCode) {
                shelfInfo.filterResult |= 0x40;
            }
        } else {
            // 下载前，原包版本号不可以等于包版本号，已更新，不需要重复更新
            // single use:install version <= APP version ,not install
            if (shelfInfo.versionCode <= installedVersionCode) {
                shelfInfo.filterResult |= 0x40;
            }
        }
        // Because bits are OR-ed in, this only turns 0 into 1; any earlier nonzero value is kept.
        if (shelfInfo.filterResult == 0) {
            shelfInfo.filterResult = 1;
        }
        Logger.logC(TAG, "filterOneApp result --> " + shelfInfo);
    }

    @Override
    public String getAbandonMethodName() {
        return "abandonStageApp";
    }

    @Override
    public ExecutorService getExecutor() {
        return mService.getExecutor();
    }

    @Override
    public int getFinishInstallMessageType() {
        return 5;
    }

    @Override
    public String getInstallMethodName() {
        return "installStageAppList";
    }

    @Override
    public String getListKey() {
        return "appList";
    }

    @Override
    public String getSotaType() {
        return "apk";
    }

    @Override
    public String getUpdateSotaFlag() {
        return "sota_app-";
    }

    /**
     * Filters copies so the received list stays unchanged. Once the list is non-empty it always
     * reports result 1 with the copies, and each package's outcome lives in its copy's
     * filterResult.
     */
    public void performFilterShelfApp(Bundle runParams) {
        if (runParams == null) {
            Logger.logC(TAG, "performFilterShelfApp bundle is null");
            feedbackExeResult("filterAppList",
                    -102, null);
            return;
        }
        List<ShelfInfo> appList = runParams.getParcelableArrayList("appList");
        
        if (appList == null || appList.isEmpty()) {
            Logger.logC(TAG, "performFilterShelfApp appInfoList is empty");
            feedbackExeResult("filterAppList",
                    -1003, runParams);
            return;
        }
        List<ShelfInfo> shelfInfoList = new ArrayList<>();
        for (ShelfInfo shelfInfo : appList) {
            ShelfInfo proxy = new ShelfInfo(shelfInfo);
            filterOneApp(proxy, false);
            shelfInfoList.add(proxy);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("appList", (ArrayList) shelfInfoList);
        feedbackExeResult("filterAppList",
                1, bundle);
    }

    /**
     * Rejects the whole request with -1003 when any entry is null or has an empty name, so no
     * groups are built for a partly bad list.
     */
    public void performInstallApp(Bundle runParams) {
        Logger.logC(TAG, "performInstallApp");
        if (runParams == null) {
            Logger.logC(TAG, "performInstallApp bundle is null");
            feedbackExeResult("installStageAppList",
                    -102, null);
            return;
        }
        mInfoList = runParams.getParcelableArrayList("appList");
        if (mInfoList == null || mInfoList.isEmpty()) {
            Logger.logC(TAG, "performInstallApp appInfoList is empty");
            feedbackExeResult("installStageAppList",
                    -1003, null);
            return;
        }
        for (ShelfInfo shelfInfo : mInfoList) {
            if (shelfInfo == null || TextUtils.isEmpty(shelfInfo.packageName)) {
                Logger.logC(TAG, "performInstallApp appInfo OR packageName is empty");
                feedbackExeResult("installStageAppList",
                        -1003, runParams);
                return;
            }
        }

        // Collects every package placed in an explicit group, so the pass below gives only the
        // remaining packages single-entry groups.
        ArrayList<String> packageNameList = new ArrayList<>();
        ArrayList<String> installGroup =
                runParams.getStringArrayList("installGroup");
        Logger.logC(TAG, "groupList = " + installGroup);

        if (installGroup != null && !installGroup.isEmpty()) {
            for (String groupName : installGroup) {
                if (TextUtils.isEmpty(groupName)) {
                    continue;
                }
                // Example: "a:b" yields a group keyed "a:b" holding copies of the entries for a
                // and b. Names without a matching entry are dropped, and a package listed in two
                // groups is copied into both.
                String[] packageNames = groupName.split(":");
                List<ShelfInfo> shelfInfoList = new ArrayList<>();
                for (String pkg : packageNames) {
                    for (ShelfInfo shelfInfo : mInfoList) {
                        if (pkg.equals(shelfInfo.packageName)) {
                            packageNameList.add(shelfInfo.packageName);
                            shelfInfoList.add(new ShelfInfo(shelfInfo));
                        }
                    }
                }
                // Group entries are copies, so states set on them do not reach the mInfoList
                // objects.
                mGroupMap.put(groupName, shelfInfoList);
            }
        }

        // 遍历不在同一组的单个包名
        for (ShelfInfo shelfInfo : mInfoList) {
            boolean isNotInSameGroup = true;
            for (String packageName : packageNameList) {
                if (packageName.equals(shelfInfo.packageName)) {
                    isNotInSameGroup = false;
                    break;
                }
            }
            if (isNotInSameGroup) {
                List<ShelfInfo> shelfInfoList = new ArrayList<>();
                ShelfInfo proxy = new ShelfInfo(shelfInfo);
                shelfInfoList.add(proxy);
                // Duplicate package names in mInfoList map to the same key, so the later entry's
                // group replaces the earlier one.
                mGroupMap.put(proxy.packageName, shelfInfoList);
            }
        }

        int groupPos = 1;
        // Every entry starts pending. The log numbers groups in HashMap iteration order, which is
        // also the order processStartOneInstall scans them.
        for (String name : mGroupMap.keySet()) {
            List<ShelfInfo> shelfInfoList = mGroupMap.getOrDefault(name, new ArrayList<>());
            Logger.logC(TAG, "ShelfInfoGroup" + groupPos + " = " + name);
            groupPos++;
            for (ShelfInfo shelfInfo : shelfInfoList) {
                // 状态初始化
                shelfInfo.installState = -1000;
                shelfInfo.installStateMsg = ShelfConstants.RESULT_MAP
                        .get(-1000);
                Logger.logC(TAG, shelfInfo.toString());
            }
        }

        processStartOneInstall();
    }

    @Override
    public void processFinishOneInstall(Bundle installParams) {
        Logger.logWarnC(TAG, "processFinishOneInstall");
        String groupName = installParams.getString("EXTRA_PACKAGE_NAME");
        List<ShelfInfo> shelfInfoList = installParams.getParcelableArrayList(getListKey());
        if (groupName != null && shelfInfoList != null) {
            mGroupMap.put(groupName, shelfInfoList);
            updateInstallProcess();
        } else {
            Logger.logErrorC(TAG,
                    "processFinishOneInstall: groupName or shelfInfoList is null");
        }
        processStartOneInstall();
    }

    @Override
    public void processStartOneInstall() {
        Logger.logC(TAG, "processStartOneInstall");
        String targetPkg = "";
        for (String pkg : mGroupMap.keySet()) {
            // 找出接下来要安装的组
            List<ShelfInfo> shelfInfoList = mGroupMap.getOrDefault(pkg, new ArrayList<>());
            for (ShelfInfo shelfInfo : shelfInfoList) {
                if (shelfInfo.installState == -1000) {
                    targetPkg = pkg;
                    break;
                }
            }
            // The inner break only leaves the entry loop; this check ends the group scan.
            if (!TextUtils.isEmpty(targetPkg)) {
                break;
            }
        }
        if (!TextUtils.isEmpty(targetPkg)) {
            List<ShelfInfo> oneShelfInfoGroup = mGroupMap.getOrDefault(targetPkg, new ArrayList<>());
            // With these defaults an empty group passes and is submitted as is.
            boolean lastFilterResult = true;
            int lastFilterResultCode = 1;
            ShelfInfo lastFilterFailItem = null;
            for (ShelfInfo shelfInfo : oneShelfInfoGroup) {
                // 安装前再检查版本号等信息是否符合要求
                filterOneApp(shelfInfo, true);

                lastFilterResultCode = shelfInfo.filterResult;
                if (lastFilterResultCode != 1) {
                    lastFilterFailItem = shelfInfo;
                    lastFilterResult = false;
                    break;
                }
            }
            if (lastFilterResult) {
                // 直接安装runnable
                Runnable installRunnable = new RebootInstallMultiSotaAppRunnable(mContext, mHandler,
                        targetPkg, oneShelfInfoGroup, getSotaType(), mInfoList.size());
                getExecutor().execute(installRunnable);
            } else {
                Logger.logC(TAG,
                        "filter failed ,record and start next .Same group items have same failed reason");
                // lastFilterFailItem is set whenever lastFilterResult is false, so it is non-null
                // here.
                int installState = changeToInstallState(lastFilterResultCode);
                String stateMsg = ShelfConstants.RESULT_MAP.get(installState)
                        + ":" + lastFilterFailItem.packageName;

                for (ShelfInfo shelfInfo : oneShelfInfoGroup) {
                    shelfInfo.filterResult = lastFilterResultCode;
                    shelfInfo.installState = installState;
                    shelfInfo.installStateMsg = stateMsg;
                }
                // start next
                processStartOneInstall();
            }
        } else {
            feedbackInstallSuccess();
        }
    }
}
