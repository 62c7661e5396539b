/*
 * Runs on a worker thread to record a downloaded zip as patched. It holds a partial wake lock,
 * builds the zip's path inside CommonUtil.getZipDir, writes patch_finished and that path through
 * the ZipInfo provider, and posts message 5007. When CommonUtil.isGotaSwitchOn is true it stops
 * before touching the database. mWakelock is the only state carried between steps and is nulled
 * after each release.
 */
package com.valberen.sau.patch;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;

import app.feedback.UpgradeFeedbackTask;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.Tracker;

import app.update.db.ZipInfo;

/**
 * Marks the downloaded zip named in its info as patched and posts message 5007. No patch is
 * applied in this class.
 */
public class ZipPatchRunnable implements Runnable {
	private static final String TAG = "ZipPatchRunnable";
	private Context mContext;
	private Handler mHandler;
	private PowerManager.WakeLock mWakelock = null;
	private ZipPatchInfo mInfo;
	private String mSourceZip = null;

	public ZipPatchRunnable(Context context, Handler handler, ZipPatchInfo info){
		this.mContext = context;
		this.mHandler = handler;
		this.mInfo = info;
	}

	/**
	 * Version strings fall back to the current ones when the prefs are empty. Example: fromVer V1,
	 * data version D2 and no stored targets give both fromVer and toVer as V1_D2.
	 */
	private void reportPatchFailedResult() {
		// Report the patch failure
		String fromVer = CommonUtil.getOtaVersionWithoutTest();
		String fromDataVersion = CommonUtil.getDataVersionId(mContext);
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("new_ver", Context.MODE_PRIVATE);
		String toDataVersion = sharedPreferences.getString("zip_to_data_version", "");
		String toVer = sharedPreferences.getString("zip_to_ver","");
		if("".equals(toDataVersion)){
			toDataVersion = fromDataVersion;
		}
		if("".equals(toVer)) {
			toVer = fromVer;
		}
		fromVer = fromVer + "_" + fromDataVersion;
		toVer = toVer + "_" + toDataVersion;
		String failInfo = "patch resource file not found : " + mSourceZip;
		UpgradeFeedbackTask task = new UpgradeFeedbackTask(mContext, fromVer,
				toVer, -1, -1, failInfo);
		mHandler.post(task);
	}

	private void sendPatchResult() {
		Message msg = mHandler.obtainMessage(5007);
		mHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		// Returns before the wake lock is taken, so nothing needs releasing and no message is
		// posted.
		if (mInfo.name == null) {
			Logger.logInfoZ(TAG, "zip get database exception!!");
			return;
		}
		// The lock has no timeout, so each return after this point releases it explicitly.
		if (mWakelock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "sau:ZipPatchRunnable");
			mWakelock.acquire();

			/* track the zip patch usage event */
			Tracker.track("sau_zip_patch");
		}
		File dir = CommonUtil.getZipDir(mContext);
		File targetDir;
		// With the switch on, targetDir is null and the run ends below with only the lock
		// released.
		if (CommonUtil.isGotaSwitchOn()) {
			targetDir = null;
		} else {
			targetDir = new File("/data/ota_package/SAU" + CommonUtil.fileSeparator + "zip");
			if (!targetDir.exists()) {
				Logger.logInfoDebug("Z", "CommonUtil", "getZipTargetDir mkdirs " + targetDir.mkdirs());
			}
		}
		if (targetDir == null) {
			Logger.logC(TAG,"forbidden Dir");
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}

		mSourceZip = dir.getAbsolutePath() + File.separator + mInfo.name;

		Logger.logWarnC(TAG, "do not allow zip patch, skip applypatch");

		// mark the downloaded zip as patched
		Logger.logInfoZ("DbHelper", "zip update patch finished  newPatchPath=" + mSourceZip);
		ContentValues values = new ContentValues();
		values.put("patch_finished", Integer.valueOf(1));
		values.put("patch_finished_path", mSourceZip);
		// Only rows with download_finished=1 and a matching zip_system_Name are updated. The
		// recorded patch path is the downloaded zip itself.
		mContext.getContentResolver().update(ZipInfo.contentUri, values, "download_finished=1 AND zip_system_Name=?", new String[]{mInfo.name});
		sendPatchResult();

		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}
	}
}
