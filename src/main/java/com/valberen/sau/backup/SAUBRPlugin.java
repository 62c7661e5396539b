/*
 * Backs up the SharedPreferences files named in SAUBRPluginService.SP_FILE_NAMES by implementing
 * the backup engine's plugin callbacks. onBackup reads each file in list order into one JSON
 * object keyed by file name. It writes that object to Setting/SAU/SAU.xml under the engine's
 * backup root and then reports progress. onPause, onContinue and onCancel can arrive while
 * onBackup runs, and they steer its loop through the shared flags and mPauseLock. onDestroy turns
 * those flags into a result code.
 */
package com.valberen.sau.backup;

import android.content.Context;
import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import app.opex.common.Logger;

public class SAUBRPlugin extends BackupPlugin {
    /**
     * Built in the static block below as "Setting" plus the path separator plus "SAU", giving
     * Setting/SAU on Android.
     */
    private static final String BACKUP_FOLDER;
    private static final String BACKUP_FILE = "SAU.xml";
    private static final String PARENT_FOLDER = "Setting";
    private static final String TAG = "SAUBRPlugin";
    private boolean mBackupSuccess;
    private BREngineConfig mBackupConfig;
    /**
     * Counts files read so far and doubles as the index of the next name to read from
     * SP_FILE_NAMES.
     */
    private int mCompleteCount;
    private boolean mIsCancel;
    private boolean mIsPause;
    private int mMaxCount;
    /**
     * Guards the pause wait in onBackup; onContinue and onCancel notify on it to wake that wait.
     */
    private Object mPauseLock = new Object();

    static {
        StringBuilder sb = new StringBuilder();
        sb.append(PARENT_FOLDER);
        sb.append(File.separator);
        sb.append("SAU");
        BACKUP_FOLDER = sb.toString();
    }


    /**
     * Returns null for a null name. It also returns null when a value is null or is not an
     * Integer, since the assignment below then throws. An empty preferences file yields an empty
     * JsonObject.
     */
    private JsonObject backupItem(String spName) {
        if (spName == null) {
            Logger.logC(TAG, "backup file name is null");
            return null;
        }
        Logger.logC(TAG, "sp name is :" + spName);

        // Mode 0 is Context.MODE_PRIVATE.
        Map<String, Integer> all = (Map<String, Integer>) getContext().getSharedPreferences(spName, 0).getAll();
        JsonObject configObject = new JsonObject();
        try {
            for (Map.Entry<String, Integer> entry : all.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                Objects.requireNonNull(value);
                JsonPrimitive intConfigValue = new JsonPrimitive(value);
                configObject.add(key, intConfigValue);
            }

            return configObject;
        } catch (Exception e) {
            Logger.logC(TAG, "back up data fail : " + e.getMessage());
            return null;
        }
    }

    /**
     * One count per preference file, so with only the name added in SAUBRPluginService's static
     * block this is 1.
     */
    private int getMaxCount() {
        return SAUBRPluginService.SP_FILE_NAMES.size();
    }

    /**
     * True only if every listed name is a key of backupObj, so a cancel before the last file makes
     * it false.
     */
    private boolean isAllTargetFileGet(JsonObject backupObj) {
        if (backupObj == null) {
            return false;
        }
        Iterator it = SAUBRPluginService.SP_FILE_NAMES.iterator();
        while (it.hasNext()) {
            if (!backupObj.has((String) it.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds 100 per stored entry plus a fixed 1000; for example, one file with 3 entries gives 3 *
     * 100 + 1000 = 1300.
     */
    private long statisticSize() {
        long size = 0;
        Iterator it = SAUBRPluginService.SP_FILE_NAMES.iterator();
        while (it.hasNext()) {
            size += ((long) getContext().getSharedPreferences((String) it.next(), 0).getAll().size()) * 100;
        }
        return size + 1000;
    }

    public void onBackup(Bundle bundle) {
        Logger.logC(TAG, "onBackup start");
        BufferedWriter bufferedWriter = null;
        try {
            String backupRootPath = this.mBackupConfig.getBackupRootPath();
            StringBuilder sb = new StringBuilder();
            sb.append(backupRootPath);
            sb.append(File.separator);
            sb.append(BACKUP_FOLDER);
            sb.append(File.separator);
            sb.append(BACKUP_FILE);
            // A null descriptor skips writing and leaves mBackupSuccess false.
            FileDescriptor fileDescriptor = getFileDescriptor(sb.toString());
            if (fileDescriptor == null) {
                Logger.logWarnC(TAG, "fileDescriptor is null");
            } else {
                bufferedWriter
                        = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileDescriptor), "UTF-8"));
                // With no names to back up, nothing is written and mBackupSuccess stays false.
                if (this.mMaxCount > 0) {
                    JsonObject backupObj = new JsonObject();
                    while (true) {
                        // Cancel is noticed only here, between files; a file already being read
                        // finishes first.
                        if (this.mIsCancel || this.mCompleteCount >= this.mMaxCount) {
                            break;
                        }
                        synchronized (this.mPauseLock) {
                            // A while, not an if, re-checks the flag after each wake, so a
                            // spurious wakeup or a swallowed interrupt waits again while still
                            // paused.
                            while (this.mIsPause) {
                                try {
                                    Logger.logC(TAG, "on pause wait lock here");
                                    this.mPauseLock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        String spName = (String) SAUBRPluginService.SP_FILE_NAMES.get(this.mCompleteCount);
                        JsonObject spConfig = backupItem(spName);
                        // A file that cannot be read ends the loop, and the backup fails below.
                        if (spConfig != null) {
                            this.mCompleteCount++;
                            backupObj.add(spName, spConfig);
                        } else {
                            break;
                        }
                    }
                    // With one name, once it is read backupObj is {"app_update_toggle":{...}} and
                    // mCompleteCount is 1, so the check passes; progress is sent once, after the
                    // write, not per file.
                    if (isAllTargetFileGet(backupObj)) {
                        bufferedWriter.write(backupObj.toString());
                        bufferedWriter.flush();
                        Bundle bundle2 = new Bundle();
                        ProgressHelper.putMaxCount(bundle2, this.mMaxCount);
                        ProgressHelper.putCompletedCount(bundle2, this.mCompleteCount);
                        getPluginHandler().updateProgress(bundle2);
                        this.mBackupSuccess = true;
                    } else {
                        Logger.logC(TAG, "can not get all target file's data");
                        this.mBackupSuccess = false;
                        // leaves without the end log; the writer is still closed below
                        return;
                    }
                }
            }
        } catch (IOException e4) {
            // An I/O failure leaves mBackupSuccess false, so onDestroy reports 2 unless a cancel
            // was set.
            e4.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
        }
        Logger.logC(TAG, "onBackup end");
    }

    public void onCancel(Bundle bundle) {
        // The pause is cleared first so a thread in the wait loop can leave it and then see
        // mIsCancel at the loop head.
        this.mIsCancel = true;
        this.mIsPause = false;
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            Logger.logC(TAG, "onCancel mLock.notifyAll()");
        }
    }

    public void onContinue(Bundle bundle) {
        this.mIsPause = false;
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            Logger.logC(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    /**
     * Must run before onBackup, which reads the mBackupConfig and mMaxCount set here.
     */
    public void onCreate(Context context, BRPluginHandler bRPluginHandler, BREngineConfig bREngineConfig) {
        super.onCreate(context, bRPluginHandler, bREngineConfig);
        this.mMaxCount = getMaxCount();
        this.mBackupConfig = bREngineConfig;
        Logger.logC(TAG, "onCreate");
    }

    public Bundle onDestroy(Bundle bundle) {
        Bundle bundle2 = new Bundle();
        // Gives 1 on success, 3 on cancel without success and 2 otherwise; success wins even if a
        // cancel arrived after the write.
        int i = 2;
        if (this.mBackupSuccess) {
            i = 1;
        } else if (this.mIsCancel) {
            i = 3;
        }
        ProgressHelper.putBRResult(bundle2, i);
        ProgressHelper.putMaxCount(bundle2, this.mMaxCount);
        ProgressHelper.putCompletedCount(bundle2, this.mCompleteCount);
        StringBuilder sb = new StringBuilder();
        sb.append("onDestroy:");
        sb.append(bundle2);
        sb.append(" , completeCount:");
        sb.append(this.mCompleteCount);
        sb.append(",mMaxCount:");
        sb.append(this.mMaxCount);
        sb.append(",brResult:");
        sb.append(i);
        Logger.logC(TAG, sb.toString());
        return bundle2;
    }

    public void onPause(Bundle bundle) {
        // Only sets the flag, and onBackup blocks on it at the start of its next file, not
        // mid-file.
        this.mIsPause = true;
    }

    public Bundle onPrepare(Bundle bundle) {
        Bundle bundle2 = new Bundle();
        // Uses a raw "max_count" key, unlike the ProgressHelper setters used in the other
        // callbacks.
        bundle2.putInt("max_count", this.mMaxCount);
        StringBuilder sb = new StringBuilder();
        sb.append("onPrepare:");
        sb.append(bundle2);
        Logger.logC(TAG, sb.toString());
        return bundle2;
    }

    public Bundle onPreview(Bundle bundle) {
        Bundle bundle2 = new Bundle();
        long size = statisticSize();
        ProgressHelper.putMaxCount(bundle2, this.mMaxCount);
        ProgressHelper.putPreviewDataSize(bundle2, size);
        StringBuilder sb = new StringBuilder();
        sb.append("onPreview:");
        sb.append(bundle2);
        Logger.logC(TAG, sb.toString());
        return bundle2;
    }
}
