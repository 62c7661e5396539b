/*
 * Merges one bsdiff patch into a new APK on a worker thread and reports the outcome through the
 * caller's Handler. It fills the source and output paths of the shared PatchInfo through
 * PatchUtil, runs PatchUtil.doPatch2, then judges success only by comparing the output file's MD5
 * with md5All. The same PatchInfo instance, now holding status and reason, is sent as message
 * 3002, so the receiver sees the caller's object changed in place. A partial wake lock covers the
 * run.
 */
package com.valberen.sau.patch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.opex.common.Tracker;

public class PatchRunnable implements Runnable {

    private static final String TAG = "PatchRunnable";
    /**
     * 180000 ms; because acquire is given this timeout, the lock frees itself after three minutes
     * even if run never reaches the release at the end.
     */
    private static final int PATCH_TIMEOUT = 60 * 3 * 1000;

    private Context mContext;
    private Handler mHandler;

    private PatchInfo mInfo;

    public PatchRunnable(Context context, Handler handler, PatchInfo info){
        this.mContext = context;
        this.mHandler = handler;
        this.mInfo = info;
    }

    /**
     * The message is handled on the Handler's thread, not on this worker thread.
     */
    private void sendPatchResult(PatchInfo info) {
        Message msg = mHandler.obtainMessage(3002);
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    @Override
    public void run() {
        // Nothing is posted on this path, so the receiver gets no result for a null info.
        if (mInfo == null) {
            Logger.logErrorC(TAG, "PatchRunnable PatchInfo is null!");
            return;
        }
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sau:sau_patch");
        wakeLock.acquire(PATCH_TIMEOUT);
        /* track the patch usage event */
        Tracker.track("sau_patch");
        // A path recorded for an earlier patched file is preferred over the installed APK. This
        // may be null if the package is not installed, and doPatch2 then does nothing.
        mInfo.originApkFileName = PatchUtil.getToBePatchApkFilePath(mContext, mInfo.packageName);
        //use the same patch info object! Caution!!!!
        mInfo.newApkFileName = PatchUtil.createNewApkFileName(mContext,
            mInfo.packageName, mInfo.moduleType);

        long start = System.currentTimeMillis();
        Logger.logInfoC(TAG, "start to do patch " + mInfo.toString());
        // doPatch2 catches IOException and returns nothing, so success is decided below only from
        // the output file and its MD5.
        PatchUtil.doPatch2(mInfo.patchFileName, mInfo.originApkFileName, mInfo.newApkFileName);
        File newApkFile = new File(mInfo.newApkFileName);
        if (newApkFile.exists()) {
            String newMd5 = SauFileUtil.getInstance().md5Of(newApkFile);
            // A null MD5 result counts as failure, as does any mismatch.
            if (newMd5 != null && newMd5.equalsIgnoreCase(mInfo.md5All)) {
                mInfo.status = PatchInfo.STATUS_PATCH_SUCCEED;
            } else {
                //print full md5_all info when md5_all verification fail
                File targetPatchFile = new File(mInfo.patchFileName);
                File oldApkFile = new File(mInfo.originApkFileName);
                String patchFileMD5 =  SauFileUtil.getInstance().md5Of(targetPatchFile);
                String oldApkFileMD5 = SauFileUtil.getInstance().md5Of(oldApkFile);
                Logger.logInfoC(TAG, "md5All verify failed!!  package:" + mInfo.packageName +
                    ", newMd5=" + newMd5 + ", mInfo.md5All=" + mInfo.md5All);
                mInfo.status = PatchInfo.STATUS_PATCH_FAIL;
                int otaInstalledVer = CommonUtil.getInstalledVersionCode(mContext, mInfo.packageName);
                // The reason becomes "[1223]md5_all verification fail. patch=<path>:<md5>,
                // oldApk=<path>:<md5>, originVersion:<code>, newApk=<path>:<md5>, from server
                // md5_all:<md5All>".
                mInfo.reason = String.format(PatchInfo.FAIL_REASON_MD5_ALL_VERIFICATION,
                        mInfo.patchFileName + ":" + patchFileMD5,
                        mInfo.originApkFileName + ":" + oldApkFileMD5 + ", originVersion:" + otaInstalledVer,
                        mInfo.newApkFileName + ":" + newMd5 + ", from server md5_all:" + mInfo.md5All);
            }
        } else {
            // Reached when the merge threw or was skipped because a path was null, since doPatch2
            // reports neither case.
            Logger.logErrorC(TAG, "patch return, but file not exists! " + mInfo.newApkFileName);
            mInfo.status = PatchInfo.STATUS_PATCH_FAIL;
            mInfo.reason = PatchInfo.FAIL_REASON_BSPATCH_RETURN_ERROR;
        }
        long end = System.currentTimeMillis();

        long diff = end - start;

        Logger.logInfoC(TAG, "[Per] [patch] [" + mInfo.packageName + "] cost " + diff + "ms");
        sendPatchResult(mInfo);
        // The result is posted first, and the wake lock is held 200 ms longer. An interrupt only
        // ends this pause early.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The isHeld check avoids releasing a lock that the timeout already freed, which would
        // throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
