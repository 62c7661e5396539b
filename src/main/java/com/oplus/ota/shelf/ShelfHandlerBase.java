/*
 * Base for handlers that install and abandon staged packages of one kind, named by getSotaType,
 * and report progress back to a caller. Install results arrive as bundles in processInstallResult,
 * which updates the ShelfInfo entries grouped under the package name in mGroupMap and posts a
 * finish message to mHandler. updateInstallProcess and feedbackInstallSuccess copy group state
 * onto mInfoList and hand it to feedbackExeResult. Abandoning runs one package at a time:
 * processStartOneAbandon picks a pending entry of mNeedAbandonSessionListResult, abandons its
 * staged sessions, and waits for the status-3 result, which marks it done and starts the next.
 */
package com.oplus.ota.shelf;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.opex.common.Logger;

public abstract class ShelfHandlerBase {
    protected static final String TAG = "ShelfHandlerBase";
    protected Context mContext;
    protected Handler mHandler;
    /**
     * Entries reported back to the caller; the feedback methods cast this list to ArrayList, so it
     * must be one at runtime.
     */
    protected List<ShelfInfo> mInfoList;
    /**
     * Install entries grouped by key; processInstallResult looks groups up by the package name
     * from the result bundle, and the feedback methods copy state from here onto mInfoList by
     * matching packageName.
     */
    protected Map<String, List<ShelfInfo>> mGroupMap;
    /**
     * Package name mapped to whether its staged sessions are abandoned, where false means still
     * pending; processStartOneAbandon works through the false entries and reports once none
     * remain.
     */
    protected Map<String, Boolean> mNeedAbandonSessionListResult;

    public ShelfHandlerBase(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    // 处理安装过程方法
    public abstract void processStartOneInstall();

    // 将当前各sota的安装状态反馈到调用者
    public void updateInstallProcess() {
        // An empty or missing list is only logged, and the caller then gets no progress feedback
        // at all.
        if (mInfoList == null || mInfoList.isEmpty()) {
            Logger.logErrorC(TAG, (getSotaType().equals("apex") ? "ApexInfoList" : "AppInfoList")
                    + " is null ,no sota " + getSotaType() + " need return");
            return;
        }

        // For each reported entry, every group is scanned and the filter result and install state
        // of each entry with the same packageName are copied; if several match, the last one
        // scanned wins.
        Iterator iterator1 = mInfoList.iterator();
        while (iterator1.hasNext()) {
            ShelfInfo shelfInfo = (ShelfInfo) iterator1.next();
            Iterator iterator2 = mGroupMap.keySet().iterator();
            while (iterator2.hasNext()) {
                String key = (String) iterator2.next();
                List<ShelfInfo> shelfInfoList = (List<ShelfInfo>) mGroupMap.getOrDefault(key, new ArrayList());
                Iterator iterator3 = shelfInfoList.iterator();
                while (iterator3.hasNext()) {
                    ShelfInfo groupInfo = (ShelfInfo) iterator3.next();
                    if (shelfInfo.packageName.equals(groupInfo.packageName)) {
                        shelfInfo.filterResult = groupInfo.filterResult;
                        shelfInfo.installState = groupInfo.installState;
                        shelfInfo.installStateMsg = groupInfo.installStateMsg;
                    }
                }
            }
            Logger.logC(TAG, "feedback result--> " + shelfInfo);
        }
        // Type 2 is passed here, while feedbackInstallSuccess sends the same bundle layout with
        // type 1.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(getListKey(), (ArrayList) mInfoList);
        feedbackExeResult(getInstallMethodName(), 2, bundle);
    }

    // 处理安装结果，不同handler处理逻辑不一样
    public abstract void processFinishOneInstall(Bundle bundle);

    // 处理所有sota安装完成,结果反馈到调用者
    public void feedbackInstallSuccess() {
        Logger.logC(TAG, "All sota " + getSotaType() + " have installed, prepare feedback to caller");

        if (mInfoList == null || mInfoList.isEmpty()) {
            Logger.logWarnC(TAG, (getSotaType().equals("apex") ? "ApexInfoList" : "AppInfoList")
                    + " is null ,no sota " + getSotaType() + " need return");
            return;
        }

        // Same merge as updateInstallProcess; the two differ only in the type handed to
        // feedbackExeResult.
        Iterator iterator1 = mInfoList.iterator();
        while (iterator1.hasNext()) {
            ShelfInfo shelfInfo = (ShelfInfo) iterator1.next();
            Iterator iterator2 = mGroupMap.keySet().iterator();
            while (iterator2.hasNext()) {
                String key = (String) iterator2.next();
                List<ShelfInfo> shelfInfoList = (List<ShelfInfo>) mGroupMap.getOrDefault(key, new ArrayList());
                Iterator iterator3 = shelfInfoList.iterator();
                while (iterator3.hasNext()) {
                    ShelfInfo groupInfo = (ShelfInfo) iterator3.next();
                    if (shelfInfo.packageName.equals(groupInfo.packageName)) {
                        shelfInfo.filterResult = groupInfo.filterResult;
                        shelfInfo.installState = groupInfo.installState;
                        shelfInfo.installStateMsg = groupInfo.installStateMsg;
                    }
                }
            }
            Logger.logC(TAG, "feedback result--> " + shelfInfo);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(getListKey(), (ArrayList) mInfoList);
        feedbackExeResult(getInstallMethodName(), 1, bundle);

    }

    // 返回sota list的key
    public abstract String getListKey();

    // 返回sota类型
    public abstract String getSotaType();

    public abstract String getAbandonMethodName();

    public abstract void feedbackExeResult(String methodName, int type, Bundle bundle);

    public abstract String getInstallMethodName();

    public abstract int getFinishInstallMessageType();

    public abstract ExecutorService getExecutor();

    public void processInstallResult(Bundle bundle, boolean forceInstallResult) {
        if (bundle == null) {
            Logger.logWarnC(TAG, "install result bundle is null");
            return;
        }
        // Request code 0 is used when the bundle has none; it names the install timeout to cancel,
        // which only a ShelfBinderHandler keeps.
        int requestCode = bundle.getInt("EXTRA_REQUEST_CODE", 0);
        Handler handler = this.mHandler;
        if (handler instanceof SauShelfService.ShelfBinderHandler) {
            ((SauShelfService.ShelfBinderHandler) handler).removeInstallTimeoutRunner(requestCode);
        }
        long currentTimeMillis = System.currentTimeMillis();
        int status = bundle.getInt("android.content.pm.extra.STATUS", 0);
        String statusMessage = bundle.getString("android.content.pm.extra.STATUS_MESSAGE");
        String packageName = bundle.getString("EXTRA_PACKAGE_NAME");
        // Defaulting to the current time makes the logged cost 0 ms when no start time was sent.
        long startTime = bundle.getLong("EXTRA_START_TIME", currentTimeMillis);
        int installType = bundle.getInt("EXTRA_INSTALL_TYPE", 0);
        // Status 3 is handled as the result of an abandon request unless forceInstallResult is
        // set: the named packages are marked done and the next abandon starts.
        if (3 == status && !forceInstallResult) {
            Logger.logC(TAG, "abandon session received " + packageName);
            if (mNeedAbandonSessionListResult.isEmpty()) {
                Logger.logErrorC(TAG, "mNeedAbandonSessionListResult is empty return");
                return;
            }
            if (packageName != null) {
                // A combined name lists several packages joined by ':' and each non-empty part is
                // marked, so "a:b" marks a and b, and "a::b" skips the empty middle part.
                if (packageName.contains(":")) {
                    String[] split = packageName.split(":");
                    if (split != null) {
                        for (int index = 0; index < split.length; index++) {
                            String pkg = split[index];
                            if (!TextUtils.isEmpty(pkg)) {
                                mNeedAbandonSessionListResult.put(pkg, true);
                            }
                        }
                    }
                } else {
                    mNeedAbandonSessionListResult.put(packageName, true);
                }
            }
            processStartOneAbandon();
            return;
        }
        // Results whose install type is not 3 are not recorded and the handler just moves on to
        // the next install; forceInstallResult bypasses this check as well.
        if (installType != 3 && !forceInstallResult) {
            Logger.logErrorC(TAG, "Refuse processing none sota app " + packageName);
            processStartOneInstall();
            return;
        }
        // The package name keys the group, so an unknown name yields an empty list and the result
        // is dropped without any finish message.
        List shelfInfoList = (List) mGroupMap.getOrDefault(packageName, new ArrayList());
        if (shelfInfoList.isEmpty()) {
            Logger.logErrorC(TAG, "shelfInfoList is empty " + packageName);
            return;
        }
        Logger.logC(TAG, packageName + " install cost " + (currentTimeMillis - startTime) + " ms, status = " + status);
        // Every entry in the group receives the same status, since one install result covers the
        // whole group.
        int i = 0;
        while (true) {
            String failedMsg = "install_failed";
            String successMsg = "success";
            if (i < shelfInfoList.size()) {
                ShelfInfo shelfInfo = (ShelfInfo) shelfInfoList.get(i);
                // Status 0 counts as success, with the message from RESULT_MAP or "success" if it
                // has none; any other status is stored as the install state with the installer's
                // message or "install_failed".
                if (status == 0) {
                    shelfInfo.installState = 0;
                    String resultMsg = (String) ShelfConstants.RESULT_MAP.get(0);
                    if (resultMsg != null) {
                        successMsg = resultMsg;
                    }
                    shelfInfo.installStateMsg = successMsg;
                    Logger.logErrorC(TAG, "install success, status = " + status + ", statusMessage = " + statusMessage);
                } else {
                    shelfInfo.installState = status;
                    if (statusMessage != null) {
                        failedMsg = statusMessage;
                    }
                    shelfInfo.installStateMsg = failedMsg;
                    Logger.logErrorC(TAG, "install failed, status = " + status + ", statusMessage = " + statusMessage);
                }
                i++;
            } else {
                // Once all entries are updated, the group is posted to mHandler under the
                // subclass's finish message type; the cast to ArrayList requires the group list to
                // be one.
                Message message = this.mHandler.obtainMessage(getFinishInstallMessageType());
                Bundle resultBundle = new Bundle();
                resultBundle.putString("EXTRA_PACKAGE_NAME", packageName);
                resultBundle.putParcelableArrayList(getListKey(), (ArrayList) shelfInfoList);
                message.setData(resultBundle);
                message.sendToTarget();
                return;
            }
        }
    }

    public void processStartOneAbandon() {
        Logger.logC(TAG, "processStartOneAbandon");
        if (mNeedAbandonSessionListResult.isEmpty()) {
            Logger.logC(TAG, "processStartOneAbandon mNeedAbandonSessionListResult is empty");
            return;
        }
        // The scan below stops at the first package still mapped to false; an empty name
        // afterwards means every package is marked abandoned.
        String abandonPkgName = "";
        Boolean abandoned = false;

       // 找到第一个还没有放弃的session包名
       Iterator sotaPkgIterator = mNeedAbandonSessionListResult.keySet().iterator();
       while (sotaPkgIterator.hasNext() && TextUtils.isEmpty(abandonPkgName)){
           String pkgName = (String)sotaPkgIterator.next();
           abandoned = (Boolean)mNeedAbandonSessionListResult.getOrDefault(pkgName, false);
           if (!abandoned) {
               abandonPkgName = pkgName;
           }
       }

        // 单个session没有放弃,直接调用放弃session
        if (!TextUtils.isEmpty(abandonPkgName)) {
            // When no staged session matched, the package is marked done and the method recurses
            // to the next one; when a session was abandoned, it returns and waits for the status-3
            // result in processInstallResult to continue.
            if (!this.abandonOneStagedAppSession(abandonPkgName)) {
                Logger.logC(TAG, "Not found stage session " + abandonPkgName + " fault set success");
                mNeedAbandonSessionListResult.put(abandonPkgName, true);
                processStartOneAbandon();
            }
        } else {
            printNeedAbandonSessionListResultProcess();
            Logger.logErrorC(TAG, "All sota app have abandoned, prepare feedback to caller");
            Bundle bundle = new Bundle();
            // Reports every key of the map, whether its session was abandoned or none was found,
            // with type 1.
            bundle.putStringArrayList("pkgList", new ArrayList(this.mNeedAbandonSessionListResult.keySet()));
            feedbackExeResult(getAbandonMethodName(), 1, bundle);
        }
    }

    public void printNeedAbandonSessionListResultProcess() {
        Iterator sessionPkgIterator = mNeedAbandonSessionListResult.keySet().iterator();
        while (sessionPkgIterator.hasNext()){
            String sessionPackageName = (String)sessionPkgIterator.next();
            Logger.logC(TAG,"finally abandoned sessionpkgName="+sessionPackageName+", result="+mNeedAbandonSessionListResult.getOrDefault(sessionPackageName, false));
        }
    }

    /**
     * Abandons every active staged session whose app package name contains pkgName as a substring,
     * so a combined name such as "x:y" is found by x or by y; returns true if at least one session
     * was abandoned.
     */
    public boolean abandonOneStagedAppSession(String pkgName) {
        boolean isAbandonSuccess = false;
        if (TextUtils.isEmpty(pkgName)) {
            Logger.logWarnC(TAG, "abandonOneStagedAppSession: pkgName is empty");
            return false;
        }
        PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessionInfoList = packageInstaller.getActiveStagedSessions();
        Iterator sessionInfoListIterator = sessionInfoList.iterator();
        while (sessionInfoListIterator.hasNext()){
            PackageInstaller.SessionInfo sessionInfo = (PackageInstaller.SessionInfo)sessionInfoListIterator.next();
            String sessionPkgName = sessionInfo.getAppPackageName();
            if (!TextUtils.isEmpty(sessionPkgName) && sessionPkgName.contains(pkgName)){
                packageInstaller.abandonSession(sessionInfo.getSessionId());
                Logger.logC(TAG,"submit abandon staged sota app session  ,sessionId = "+sessionInfo.getSessionId()+" ,sessionPkgName = "+sessionPkgName);
                isAbandonSuccess = true;
            }
        }

        return isAbandonSuccess;
    }

    public abstract String getUpdateSotaFlag();

    /**
     * Uses the caller's "pkgList" when present and non-empty; a null request or an empty or
     * missing list falls back to all staged sessions carrying the update flag.
     */
    public List getNeedAbandonPkgList(Bundle request) {
        List pkgList = new ArrayList();
        if (request == null) {
            Logger.logC(TAG, "getNeedAbandonPkgList bundle is null from caller");
            pkgList = getAllStagedSotaPkgList(mContext, getUpdateSotaFlag());
        } else {
            pkgList = request.getStringArrayList("pkgList");
            if (pkgList == null || pkgList.isEmpty()) {
                Logger.logC(TAG, "getNeedAbandonPkgList pkgList is empty from caller");
                pkgList = getAllStagedSotaPkgList(mContext, getUpdateSotaFlag());
            }
        }
        return pkgList;
    }

    public Map getNeedAbandonSessionListResult() {
        return mNeedAbandonSessionListResult;
    }

    // 获取已导入stage且带有sota标记的session对应的包名
    public List getAllStagedSotaPkgList(Context context, String updateSotaFlag) {
        // For a session whose app package name holds the flag plus "a:b", the flag is removed and
        // the rest split into a and b; sessions without a name or without the flag are skipped.
        ArrayList pkgList = new ArrayList();
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessionInfoList = packageInstaller.getActiveStagedSessions();
        Iterator sessionInfoListIterator = sessionInfoList.iterator();
        while (sessionInfoListIterator.hasNext()){
            PackageInstaller.SessionInfo sessionInfo = (PackageInstaller.SessionInfo)sessionInfoListIterator.next();
            String appPackageName = sessionInfo.getAppPackageName();
            if (TextUtils.isEmpty(appPackageName)){
                continue;
            }
            if (!appPackageName.contains(updateSotaFlag)) {
                continue;
            }
            String sotaPkgNames = appPackageName.replace(updateSotaFlag, "");
            if (sotaPkgNames.contains(":")) {
                String []splitPackageList = sotaPkgNames.split(":");
                if (splitPackageList != null) {
                    for (String split : splitPackageList) {
                        if (!TextUtils.isEmpty(split)) {
                            pkgList.add(split);
                        }
                    }
                }
            } else {
                pkgList.add(sotaPkgNames);
            }
        }
        return pkgList;
    }

    // 返回安装错误码
    public int changeToInstallState(int code) {
        // Bits are tested in the order 2, 4, 64 and the first one set decides, so code 6 gives
        // -1008, and a code with none of them set gives -1015.
        if ((code & 2) != 0) {
            return -1008;
        }
        if ((code & 4) != 0) {
            return -1009;
        }
        if ((code & 64) != 0) {
            return -1013;
        }
        Logger.logErrorC(TAG, "changeToInstallState , use other error");
        return -1015;
    }
}
