/*
 * Base for background tasks that reset and then recompute the opex reminder state kept in system
 * settings and shared preferences. execute runs a fixed sequence: it stops early if shouldRun is
 * false, clears the detected and downloaded flags, and calls the subclass's prepareState and
 * runTask. It then rebuilds the reminder and releases any wake lock still held. updateOpexReminder
 * drops opex entries that are marked disused or recorded as failed for their current version and
 * image hash. It then scans the remaining entries to set both flags and the is_opex_need_dialog
 * preference.
 */
package app.opex3;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;
import push.quick.OpexQuickConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class OpexTask {
	public final Context context;
	public final Bundle extras;

	/**
	 * Set only by acquireWakeLock; it stays null if a subclass never calls that, and execute
	 * releases it if it is still held.
	 */
	public PowerManager.WakeLock wakeLock;

	public OpexTask(Context context, Bundle extras) {
		this.context = context;
		this.extras = extras;
	}

	public final void acquireWakeLock(String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// The 10-second timeout releases the lock on its own if execute never reaches its release
		// step.
		wakeLock.acquire(10000);
	}

	/**
	 * Checked first in execute; false skips every later step, including the status reset.
	 */
	public abstract boolean shouldRun();

	public abstract void prepareState();

	/**
	 * run task logic (a task with nothing to do after prepareState keeps this empty one)
	 */
	public void runTask() {
	}

	/**
	 * Clears the Secure detected flag and the System downloaded flag to 0 before the subclass
	 * runs; updateOpexReminder sets them back to 1 only for entries that still need a dialog.
	 */
	public void resetOpexStatus() {
		Settings.Secure.putInt(context.getContentResolver(), "com.oplus.opex.detected_status", 0);
		Settings.System.putInt(context.getContentResolver(), "com.oplus.opex.downloaded_status", 0);
	}

	public void execute() {

		if (!shouldRun()) {
			return;
		}

		resetOpexStatus();

		prepareState();
		//run opexTask
		runTask();

		updateOpexReminder();

		// Releases only a lock that was acquired and has not yet timed out, because releasing a
		// lock that is no longer held throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public void updateOpexReminder() {
		Context context = this.context;

		// An empty list returns before the preference is written, so is_opex_need_dialog keeps its
		// earlier value.
		List<OpexInfo> opexInfoList = OpexHelper.queryAllOpexInfos(context);

		if (opexInfoList.isEmpty()) {
			Logger.logDebug("O", "BaseTask", "no opex, return");
			return;
		}

		boolean needDialog = false;

		// cleared once any opex is in state 1; the preference write below is then logged without a tag
		boolean logDialogSwitch = true;

		boolean downloading = false;

		ArrayList<OpexInfo> opexInfosForRemove = new ArrayList<>();

		// 判断不合法的opex，一种是不使用，一种是下载过程失败次数过多，达到上限，将此类opex从待重新下载列表中移除
		for (OpexInfo opexInfo : opexInfoList) {
			if (opexInfo.disuseType == 1 || opexInfo.disuseType == 2) {
				Logger.logDebug("O", "BaseTask", "remove disuse opex: " + opexInfo.businessCode + ", version:" + opexInfo.versionCode);
				opexInfosForRemove.add(opexInfo);
			}

			// 判断一个opex如果连续下载失败次数达到上限，不会重新尝试下载
			DownloadDbHelper dbHelper = new DownloadDbHelper(context, 2);
			// The entry is dropped when the helper's recorded failed version and hash both equal
			// its current versionCode and imgHash; a different version or image keeps it eligible.
			int failedVersion = dbHelper.getFailedVer(opexInfo.businessCode);
			String errorReason = dbHelper.getFailedHash(opexInfo.businessCode);
			if (failedVersion == opexInfo.versionCode && errorReason.equals(opexInfo.imgHash)) {
				Logger.logDebug("O", "BaseTask", "remove download failed times limit opex: " + opexInfo.businessCode + ", version:" + opexInfo.versionCode);
				opexInfosForRemove.add(opexInfo);
			}

			DownloadDbHelper installDbHelper = new DownloadDbHelper(context, 4);
			int installFailedVersion = installDbHelper.getFailedVer(opexInfo.businessCode);
			String installErrorReason = installDbHelper.getFailedHash(opexInfo.businessCode);
			if (installFailedVersion == opexInfo.versionCode && installErrorReason.equals(opexInfo.imgHash)) {
				Logger.logDebug("O", "BaseTask", "remove install failed times limit opex: " + opexInfo.businessCode + ", version:" + opexInfo.versionCode);
				opexInfosForRemove.add(opexInfo);
			}
		}
		// One entry can be added up to three times, and removeAll drops every copy; removing after
		// the loop avoids changing the list while iterating over it.
		opexInfoList.removeAll(opexInfosForRemove);

		for (OpexInfo opexInfo : opexInfoList) {
			//判断当前opex是否需要用户确认弹框
			boolean isOpexNeedDialog = opexInfo.needDialog == 1;
			// Only entries with needDialog == 1 change the flags. Status 1 with downloadType 3
			// marks a download in progress, and statuses 0, 2 and 3 with downloadType 3 set
			// detected_status. Statuses 5, 12, 20 and 22 with installType 2 set downloaded_status.
			switch (opexInfo.status) {
				case 1:
					if (opexInfo.downloadType == 3 && isOpexNeedDialog) {
						downloading = true;
						needDialog = true;
					}
					logDialogSwitch = false;
					break;
				case 0:
				case 2:
				case 3:
					if (opexInfo.downloadType == 3 && isOpexNeedDialog) {
						Logger.logDebug("O", "BaseTask", "not silent download opex detected, set detected status 1, businessCode = " + opexInfo.businessCode + "， needDialog = " + opexInfo.needDialog);
						Settings.Secure.putInt(context.getContentResolver(), "com.oplus.opex.detected_status", 1);
						needDialog = true;
					}
					break;
				case 5:
				case 12:
				case 20:
				case 22:
					if (opexInfo.installType == 2 && isOpexNeedDialog) {
						Logger.logDebug("O", "BaseTask", "not silent install opex detected, set download status 1, businessCode = " + opexInfo.businessCode + "， needDialog = " + opexInfo.needDialog);
						Settings.System.putInt(context.getContentResolver(), "com.oplus.opex.downloaded_status", 1);
						needDialog = true;
					}
					break;
				default:
					break;
			}
		}

		// A status-1 dialog entry forces both flags back to 0, overriding what the loop wrote,
		// while needDialog stays true.
		if (downloading) {
			Logger.logDebug("O", "BaseTask", "some opex is downloading, not reminder");
			Settings.Secure.putInt(context.getContentResolver(), "com.oplus.opex.detected_status", 0);
			Settings.System.putInt(context.getContentResolver(), "com.oplus.opex.downloaded_status", 0);
		}

		// Example: needDialog true with OpexQuickConfig enabled stores false.
		boolean dialogSwitch = needDialog && !OpexQuickConfig.isEnabled(context);

		String logTag = logDialogSwitch ? "setDialogSwitchToSP" : "";
		// A null context skips the preference write and only logs a warning.
		if (context == null) {
			Logger.logWarn("O", "SharedPrefsHelper", logTag.concat(": null context"));
		} else {
			OpexHelper.getSharedPrefsHelper(context).putBoolean("is_opex_need_dialog", dialogSwitch);
			if (!TextUtils.isEmpty(logTag)) {
				Logger.logDebug("O", "SharedPrefsHelper", logTag + ": set " + dialogSwitch);
			}
		}

	}

}
