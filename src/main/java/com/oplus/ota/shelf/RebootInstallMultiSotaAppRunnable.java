/*
 * Stages one group of shelf packages, either APKs or APEX modules, as a single multi-package
 * install that the system applies when it next processes staged sessions. run() gives the group a
 * fresh request code under a class-wide lock, then installShelfApk() abandons any earlier staged
 * session of the same name, copies each file into a child session and commits the parent with a
 * broadcast PendingIntent. If the commit is accepted, postInstallTimeoutRunnable() schedules a
 * fallback on the shared Handler that reports status -1007. Failures along the way mark every item
 * through sendInstallResult() and post one message to the same Handler.
 */
package com.oplus.ota.shelf;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.Tracker;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Runnable that does its work in run(), where mRequestCode is set before installShelfApk() and
 * postInstallTimeoutRunnable() read it.
 */
public class RebootInstallMultiSotaAppRunnable implements Runnable {
    private static final String TAG = "RebootInstallMultiSotaAppRunnable";
    /**
     * Lowest request code; run() wraps back to it, and it is also the default when no code has
     * been stored yet.
     */
    private static final int REQUEST_CODE = 30000;

    // 这一组应用统一的请求码
    private int mRequestCode;
    /**
     * Receives result and timeout messages, and must be a SauShelfService.ShelfBinderHandler for
     * the timeout runner to be registered.
     */
    private Handler mHandler;
    /**
     * Raw list whose elements are cast to ShelfInfo; sendInstallResult() also casts it to
     * ArrayList when putting it in a Bundle.
     */
    private List mShelfAppList;
    private Context mContext;

    private String mGroupName;
    private final String mSOTAType;
    /**
     * True only when the type string is exactly "apex"; this picks the session flags, name prefix,
     * message codes and timeout formula.
     */
    private final boolean mIsSotaApex;
    /**
     * Used only by the APEX timeout formula; a value of zero or less selects the fixed 3000 ms
     * timeout.
     */
    private final int mTotalSize;
    /**
     * Milliseconds added per unit of mTotalSize in the APEX timeout.
     */
    private static final long APEX_TIMEOUT = 2 * 1000;
    private static final long ONE_MILLISECOND = 1 * 1000;
    /**
     * Highest request code; when the stored code equals this, the next one wraps to REQUEST_CODE.
     */
    private static final long REQUEST_CODE_RANGE = 50000;

    /**
     * Only stores its arguments; nothing is created or validated until run().
     */
    public RebootInstallMultiSotaAppRunnable(
            Context context,
            Handler handler,
            String groupName,
            List shelfAppList,
            String sotaType,
            int totalSize) {
        mContext = context;
        mHandler = handler;
        mShelfAppList = shelfAppList;
        mGroupName = groupName;
        mSOTAType = sotaType;
        mIsSotaApex = "apex".equals(sotaType);
        mTotalSize = totalSize;
    }

    // 配置安装会话参数
    private void configureSessionParams(PackageInstaller.SessionParams params, String fullPackageName) {
        // The parent session is staged and multi-package, and its app package name is the prefixed
        // group name that abandonStagedSotaAppSessionIfNeed() later matches against.
        params.setStaged();
        params.setAppPackageName(fullPackageName);
        params.setMultiPackage();
    }

    /**
     * Returns the delay, in milliseconds, before the timeout runnable fires.
     */
    private long getTimeoutTime() {
        long timeOut;
        if (mIsSotaApex) {
            if (mTotalSize > 0) {
                // For example, mTotalSize 3 gives 1000 + 3 * 2000 = 7000 ms, while a non-APEX
                // group of 2 apps gets 2 * 120000 = 240000 ms.
                timeOut = ONE_MILLISECOND + mTotalSize * APEX_TIMEOUT;
            } else {
                timeOut = 3 * 1000;
            }
        } else {
            // 2 minutes per app
            timeOut = 2 * 60 * 1000L * mShelfAppList.size();
        }
        Logger.logC(TAG, "timeout time is " + timeOut);
        return timeOut;
    }

    /**
     * Treats shelfInfo.path as a content or file Uri string and opens it through the
     * ContentResolver.
     */
    private InputStream openInputStream(ShelfInfo shelfInfo) throws FileNotFoundException {
        InputStream stream;
        Uri filePath = Uri.parse(shelfInfo.path);
        stream = mContext.getContentResolver().openInputStream(filePath);
        return stream;
    }

    /**
     * Gives every item in the group the same result code, so one failing file marks the whole
     * group with that code.
     */
    private void sendInstallResult(int result) {
        if (mShelfAppList != null && mHandler != null) {
            for (Object o : (List<?>) mShelfAppList) {
                ShelfInfo shelfInfo = (ShelfInfo) o;
                shelfInfo.installState = result;
                // Codes missing from RESULT_MAP still produce a message, "unknown_state_" followed
                // by the code.
                String stateMsg = (String) ShelfConstants.RESULT_MAP.get(result);
                if (stateMsg == null) {
                    stateMsg = "unknown_state_" + result;
                    Logger.logWarnC(TAG, "Unknown install state: " + result);
                }
                // The resulting message looks like "<state text>:<packageName>", with "unknown"
                // when the package name is null.
                shelfInfo.installStateMsg = new StringBuilder().append(stateMsg).append(":")
                        .append(shelfInfo.packageName != null ? shelfInfo.packageName : "unknown").toString();
            }

            android.os.Message msg;
            Bundle data = new Bundle();
            // APEX groups go out as message 22 under "apexList", and app groups as message 5 under
            // "appList".
            if (mIsSotaApex) {
                msg = mHandler.obtainMessage(22);
                data.putParcelableArrayList("apexList", (ArrayList) mShelfAppList);
            } else {
                msg = mHandler.obtainMessage(5);
                data.putParcelableArrayList("appList", (ArrayList) mShelfAppList);
            }

            data.putString("EXTRA_PACKAGE_NAME", mGroupName);

            msg.setData(data);
            mHandler.sendMessage(msg);
        } else {
            Logger.logErrorC(TAG, "sendInstallResult: mShelfAppList or mHandler is null");
        }
    }

    /**
     * Returns -1 when the Uri cannot be parsed, 0 when no DocumentFile is obtained, and otherwise
     * the reported length; installShelfApk() rejects anything 0 or below.
     */
    private long getFileSize(ShelfInfo shelfInfo) {
        long apkSize;
        Uri uri = Uri.parse(shelfInfo.path);
        if (uri == null) {
            Logger.logC(TAG, "uri is null");
            return -1;
        }
        DocumentFile documentFile = DocumentFile.fromSingleUri(mContext, uri);
        long fileSize = 0;
        if (documentFile == null) {
            return fileSize;
        } else {
            apkSize = documentFile.length();
        }

        return apkSize;
    }

    /**
     * Abandons at most one active staged session whose app package name matches fullPackageName,
     * so a new install of the same group does not clash with an old one.
     */
    public void abandonStagedSotaAppSessionIfNeed(final Context context, PackageInstaller packageInstaller, String fullPackageName, boolean isApex) {
        List<PackageInstaller.SessionInfo> list = packageInstaller.getActiveStagedSessions();
        for (PackageInstaller.SessionInfo info : list) {
            String sessionPkgName = info.getAppPackageName();
            boolean needAbandon = fullPackageName.equals(sessionPkgName);
            // Retry matching logic for retry scenario
            if (!needAbandon && isApex) {
                // For APEX, a session whose stored name lacks the prefix still matches: stored "x"
                // becomes "sota_apex_x" and is compared with fullPackageName.
                String retryPackageName = "sota_apex_" + sessionPkgName;
                needAbandon = retryPackageName.equals(fullPackageName);
                Logger.logC(TAG, "retry match result:" + needAbandon);
            }

            if (needAbandon) {
                // Cancel receiver alarm before abandoning session
                Intent intent = new Intent("com.valberen.sau.SOTA_APP_INSTALL_RESULT");
                intent.setPackage(context.getPackageName());
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Looks up the request code saved for this prefixed name; -1 means none was saved,
                // so there is no alarm to cancel.
                int oldRequestCode = sharedPref.getInt(fullPackageName + "_request_code", -1);
                if (oldRequestCode != -1) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, oldRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        am.cancel(pendingIntent);
                        Logger.logInfoC(TAG, "cancel receiver oldRequestCode =  " + oldRequestCode);
                    }
                }
                // The session is abandoned whether or not an alarm was found or cancelled.
                packageInstaller.abandonSession(info.getSessionId());
                Logger.logC(TAG, "abandon staged sota app session for install " + fullPackageName + " ,sessionId = " + info.getSessionId() + " ,sessionPkgName = " + fullPackageName);
                // Stops after the first match, so any further sessions with the same name stay
                // active.
                break;
            }
        }
    }

    /**
     * Returns true only once the parent session has been committed; the real install outcome
     * arrives later through the broadcast PendingIntent.
     */
    @SuppressLint("MissingPermission")
    public boolean installShelfApk(int requestCode) {
        PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();

        // Parent session that holds one staged child session per ShelfInfo.
        PackageInstaller.SessionParams multiPackageSessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        String fullPackageName = getFullPackageName();
        configureSessionParams(multiPackageSessionParams, fullPackageName);
        // The old session is cleared before the new one is created, so that afterwards only the
        // new session carries this name.
        abandonStagedSotaAppSessionIfNeed(mContext, packageInstaller, fullPackageName, mIsSotaApex);
        try {
            // The outer catch reports -1014 if the parent session cannot be created; any exception
            // thrown inside the opened session is caught by the inner handler, which also reports
            // -1014.
            int multiPksDraftSessionId = packageInstaller.createSession(multiPackageSessionParams);
            try (PackageInstaller.Session multiPksDraftSession = packageInstaller.openSession(multiPksDraftSessionId)) {
                for (Object o : mShelfAppList) {
                    ShelfInfo shelfInfo = (ShelfInfo) o;
                    if (TextUtils.isEmpty(shelfInfo.packageName)) {
                        Logger.logInfoC(TAG, "packageName is null or empty");
                        sendInstallResult(-1002);
                        return false;
                    }

                    if (TextUtils.isEmpty(shelfInfo.path)) {
                        Logger.logInfoC(TAG, "path is null or empty");
                        sendInstallResult(-1001);
                        return false;
                    }

                    // The size must be known in advance, because openWrite() and the copy loop
                    // both use it.
                    long apkSize = getFileSize(shelfInfo);
                    if (apkSize <= 0) {
                        Logger.logC(TAG, "apkSize equals or less than 0");
                        sendInstallResult(-1005);
                        return false;
                    }
                    // try-with-resources closes the input stream after each file, including on the
                    // early returns below.
                    try (InputStream stream = openInputStream(shelfInfo)) {
                        if (stream == null) {
                            sendInstallResult(-1004);
                            return false;
                        }

                        // Each child is staged like the parent and marked as APEX when the group
                        // is APEX.
                        PackageInstaller.SessionParams childSessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        childSessionParams.setStaged();
                        if (mIsSotaApex) {
                            childSessionParams.setInstallAsApex();
                        }
                        int childSessionId = packageInstaller.createSession(childSessionParams);
                        try (PackageInstaller.Session childSession = packageInstaller.openSession(childSessionId)) {
                            // The child's entry is named after the package and declared with the
                            // exact size, so the stream writes exactly that many bytes.
                            try (OutputStream fout = childSession.openWrite(shelfInfo.packageName, 0, apkSize)) {
                                byte[] buffer = new byte[32768];
                                int count;
                                // Reads at most 32768 bytes at a time; a 70000-byte file is copied
                                // as 32768, 32768 and 4464 bytes.
                                while (apkSize > 0) {
                                    count = stream.read(buffer, 0, (int) Math.min(buffer.length, apkSize));
                                    fout.write(buffer, 0, count);
                                    apkSize -= count;
                                }
                            }

                            // A child is added to the parent only after its data has been written.
                            multiPksDraftSession.addChildSessionId(childSessionId);
                        } catch (Exception e) {
                            // Abandons only this child session before reporting -1014 and
                            // returning.
                            packageInstaller.abandonSession(childSessionId);
                            Logger.logC(TAG, "session error " + e);
                            sendInstallResult(-1014);
                            return false;
                        }
                    } catch (FileNotFoundException e) {
                        Logger.logC(TAG, "file not found " + e);
                        sendInstallResult(-1006);
                        return false;
                    } catch (Exception e) {
                        Logger.logC(TAG, "exception " + e);
                        sendInstallResult(-1004);
                        return false;
                    }
                }

                // Reached only after every item has been copied and attached.
                Logger.logInfoC(TAG, "install " + mGroupName + " as Stage file. parentSessionId = " + multiPksDraftSessionId + " ChildSessionIds = " + Arrays.toString(multiPksDraftSession.getChildSessionIds()));
                Intent intent = new Intent("com.valberen.sau.SOTA_APP_INSTALL_RESULT");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("EXTRA_PACKAGE_NAME", mGroupName);
                intent.putExtra("EXTRA_START_TIME", System.currentTimeMillis());
                intent.putExtra("EXTRA_INSTALL_TYPE", 3);
                intent.putExtra("EXTRA_REQUEST_CODE", requestCode);
                intent.putExtra("EXTRA_SOTA_TYPE", mSOTAType);

                Logger.logC(TAG, "real start install, new receiver requestCode =  " + requestCode);
                // Saves the request code under the prefixed group name, the same key that
                // abandonStagedSotaAppSessionIfNeed() looks up on a later install.
                new ConfigReader(mContext, 0).putInt(requestCode, getFullPackageName() + "_request_code");
                // The request code separates this group's PendingIntent from other groups that use
                // the same action; FLAG_UPDATE_CURRENT replaces the extras of one that already
                // exists with the same code.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                try {
                    // The parent commit hands the session set to the installer, which reports back
                    // through this IntentSender.
                    multiPksDraftSession.commit(pendingIntent.getIntentSender());
                } catch (Exception e) {
                    Logger.logC(TAG, "commit session error " + e);
                    sendInstallResult(-1014);
                    return false;
                }

                return true;
            } catch (Exception e) {
                Logger.logInfoC(TAG, "openSession error" + e);
                sendInstallResult(-1014);
                return false;
            }
        } catch (Exception e) {
            Logger.logInfoC(TAG, "createSession error" + e);
            sendInstallResult(-1014);
            return false;
        }
    }

    /**
     * Must run after run() has set mRequestCode, because the runner is registered and looked up
     * under that code.
     */
    public void postInstallTimeoutRunnable() {
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.valberen.sau.SOTA_APP_INSTALL_RESULT");
                intent.setPackage(mContext.getPackageName());
                // FLAG_NO_CREATE only finds an existing PendingIntent with this code, so
                // cancelling here never creates a new one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }

                Bundle data = new Bundle();
                data.putString("EXTRA_PACKAGE_NAME", mGroupName);
                data.putLong("EXTRA_START_TIME", System.currentTimeMillis());
                data.putInt("EXTRA_INSTALL_TYPE", 3);
                data.putInt("EXTRA_REQUEST_CODE", mRequestCode);
                data.putString("EXTRA_SOTA_TYPE", mSOTAType);
                // The Bundle repeats the commit intent's extras and adds status -1007 with a
                // "install time out" message, sent as message 24 for APEX or 6 for apps.
                data.putInt(PackageInstaller.EXTRA_STATUS, -1007);
                data.putString(PackageInstaller.EXTRA_STATUS_MESSAGE, "install time out");
                android.os.Message msg;
                if (mIsSotaApex) {
                    msg = mHandler.obtainMessage(24);
                } else {
                    msg = mHandler.obtainMessage(6);
                }
                msg.setData(data);
                msg.sendToTarget();
            }
        };

        try {
            // If mHandler is not a ShelfBinderHandler, the cast failure is only logged, and the
            // runnable is still posted below.
            final SauShelfService.ShelfBinderHandler mainh = (SauShelfService.ShelfBinderHandler) mHandler;
            mainh.addInstallTimeoutRunner(mRequestCode, timeoutRunnable);
        } catch (Exception e) {
            Logger.logErrorC(TAG, e.getMessage() + ", error - type cast error!");
        }
        // The delay depends on APEX or app mode, as worked out in getTimeoutTime().
        long timeOut = getTimeoutTime();
        mHandler.postDelayed(timeoutRunnable, timeOut);
    }

    /**
     * Gives for example "sota_apex_<group>" for APEX and "sota_app-<group>" for apps; the saved
     * request-code key and the session matching both depend on it.
     */
    private String getFullPackageName() {
        return getPackageNameFlag() + mGroupName;
    }

    private String getPackageNameFlag() {
        return mIsSotaApex ? "sota_apex_" : "sota_app-";
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void run() {
        // A null or empty list returns without sending any message to the Handler.
        if (mShelfAppList == null || mShelfAppList.isEmpty()) {
            Logger.logErrorC(TAG, "InstallShelfAppRunnable ShelfAppList is empty!");
            return;
        }
        Logger.logInfoC(TAG, "prepare install groupName: " + mGroupName);
        for (Object o : mShelfAppList) {
            ShelfInfo shelfInfo = (ShelfInfo) o;
            Logger.logC(TAG, shelfInfo.toString());
        }
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Logger.logErrorC(TAG, "PowerManager is null, cannot acquire wake lock");
            return;
        }
        // The partial wake lock expires by itself after 10000 ms and is also released at the end
        // if it is still held.
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sau:sau_shelf_install");
        wakelock.acquire(10000);
        Tracker.track("sau_shelf_app_install");
        // Locks on the class, so that instances running at the same time each read and store a
        // different code.
        synchronized (RebootInstallMultiSotaAppRunnable.class) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

            // With nothing stored, the first code is 30001; stored 30005 gives 30006, and stored
            // 50000 wraps to 30000.
            int currentRequestCode = sharedPref.getInt("sp_sota_stage_install_request_code", REQUEST_CODE);
            // Only an exact match wraps, so a stored value above 50000 would keep increasing.
            if (currentRequestCode == REQUEST_CODE_RANGE) {
                currentRequestCode = REQUEST_CODE;
            } else {
                currentRequestCode += 1;
            }
            mRequestCode = currentRequestCode;

            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putInt("sp_sota_stage_install_request_code", mRequestCode);
            edit.commit();
        }
        // A failed install has already been reported by sendInstallResult(), so no timeout is
        // scheduled.
        boolean mInstallResult = installShelfApk(mRequestCode);
        if (!mInstallResult) {
            Logger.logErrorC(TAG, "installApk fail");
        } else {
            postInstallTimeoutRunnable();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
        }
        // Checked because the timed acquire may already have released the lock.
        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }
}
