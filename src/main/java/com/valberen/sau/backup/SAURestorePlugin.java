/*
 * Restores integer shared-preference values from a saved JSON file during a restore run driven by
 * a host backup engine. onCreate keeps the handler and engine config. onPrepare reads
 * Setting/SAU/SAU.xml under the restore root, parses it as a JSON object whose top-level keys are
 * preference file names, and records how many there are. onRestore then writes each named file in
 * key order, reporting progress after each one. onDestroy reports the result code and counts.
 * Pause, continue and cancel arrive through separate callbacks and reach the restore loop through
 * shared flags and mPauseLock.
 */
package com.valberen.sau.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.crypto.util.SauUtils;

import app.opex.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SAURestorePlugin extends RestorePlugin {
    private static final int DEFAULT_BUFFER_SIZE = 512;

    private static final String PARENT_FOLDER = "Setting";
    private static final String RESTORE_FOLDER = PARENT_FOLDER + File.separator + "SAU";
    private static final String RESTORE_FILE = "SAU.xml";
    private static final String TAG = "SAURestorePlugin";

    private BRPluginHandler mBRPluginHandler;
    private JsonObject mContent;
    /**
     * Serves both as the index into mSpNames of the next file to restore and as the number of
     * files finished, which is reported as progress.
     */
    private int mCompleteCount;

    /**
     * Checked once per file in the onRestore loop, so the file being written when cancel arrives
     * still completes.
     */
    private boolean mIsCancel;
    private boolean mIsPause;

    private int mMaxCount;
    /**
     * Starts true, so onDestroy reports success unless onRestore sets it false.
     */
    private boolean mRestoreSuccess = true;

    private BREngineConfig mRestoreConfig;
    /**
     * Holds the preference file names in the order of the JSON object's keys; onRestore reads it
     * by mCompleteCount. It is a raw List, so entries are cast to String.
     */
    private List mSpNames = new ArrayList<>();

    private Object mPauseLock = new Object();

    /**
     * Reads the whole file through a descriptor from the host and returns its text, or null when
     * there is no descriptor or any exception occurs.
     */
    private String getContent(String path) {
        FileInputStream fis = null;
        try {
            FileDescriptor fd = getFileDescriptor(path, ParcelFileDescriptor.MODE_READ_ONLY);
            if (fd != null) {
                fis = new FileInputStream(fd);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int count = 0;
                while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, count);
                }
                // Decoding once after all bytes are collected keeps multi-byte UTF-8 characters
                // that span two 512-byte chunks intact.
                return bos.toString("utf-8");
            } else {
                Logger.logWarnC(TAG, "getContent. fd is null!");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Stores every entry of configObject as an int under its key; other keys already in the
     * preference file are left as they are.
     */
    private boolean restoreData(String str, JsonObject configObject) {
        int restoreInt;
        if (configObject == null || str == null) {
            Logger.logC(TAG, "the data will be restore is null");
            return false;
        }

        Logger.logC(TAG, "start to restore sp : " + str);
        SharedPreferences.Editor edit = this.getContext().getSharedPreferences(str, Context.MODE_PRIVATE).edit();
        for (Map.Entry item : configObject.entrySet()) {
            String key = (String) item.getKey();
            try {
                // The value is the JsonElement's JSON text, so the number 7 parses to 7, but the
                // string "7" becomes "\"7\"" and is stored as -1.
                restoreInt = Integer.parseInt(item.getValue() + "");
            } catch (NumberFormatException ex) {
                restoreInt = -1;
                Logger.logC(TAG, "the value belong key : " + key + " is not a int number : " + ex.getMessage());
            }
            edit.putInt(key, restoreInt);
        }
        // The commit is synchronous, but its result is ignored, so this method returns true once
        // both arguments are non-null.
        edit.commit();
        return true;
    }

    @Override
    public void onCancel(Bundle bundle) {
        mIsCancel = true;
        // Clearing the pause flag before notifying lets a paused onRestore leave its wait loop and
        // then see the cancel.
        this.mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            Logger.logC(TAG, "onCancel mLock.notifyAll()");
        }
    }

    @Override
    public void onContinue(Bundle bundle) {
        this.mIsPause = false;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            Logger.logC(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onCreate(Context context, BRPluginHandler bRPluginHandler,
            BREngineConfig bREngineConfig) {
        super.onCreate(context, bRPluginHandler, bREngineConfig);
        this.mBRPluginHandler = bRPluginHandler;
        this.mRestoreConfig = bREngineConfig;
        Logger.logC(TAG, "onCreate:" + bREngineConfig);
    }

    @Override
    public Bundle onDestroy(Bundle params) {
        Bundle bundle = new Bundle();

        // result codes: 1 success, 2 fail, 3 cancel
        int backupResult = 2;
        if (mRestoreSuccess) {
            backupResult = 1;
        } else if (mIsCancel) {
            backupResult = 3;
        }

        ProgressHelper.putBRResult(bundle, backupResult);
        ProgressHelper.putMaxCount(bundle, mMaxCount);
        ProgressHelper.putCompletedCount(bundle, mCompleteCount);
        Logger.logC(TAG, "onDestroy:" + bundle);
        return bundle;
    }

    @Override
    public void onPause(Bundle bundle) {
        // Only sets the flag; onRestore waits at the start of its next file, not in the middle of
        // one.
        this.mIsPause = true;
    }

    @Override
    public Bundle onPrepare(Bundle params) {
        // The file is read and parsed as JSON, not as XML.
        String contentStr = this.getContent(
                mRestoreConfig.getRestoreRootPath() + File.separator + RESTORE_FOLDER + File.separator + RESTORE_FILE);
        if (!TextUtils.isEmpty(contentStr)) {
            Logger.logC(TAG, "the data will restore is : " + contentStr);
            JsonElement restoreConfigElement = null;
            try {
                restoreConfigElement = SauUtils.parseJson(contentStr);
            } catch (Exception e) {
                Logger.logC(TAG, "parse data from restore file exception : " + e.getMessage());
            }
            if (restoreConfigElement != null) {
                // Each top-level value is expected to be an object mapping preference keys to
                // ints.
                this.mContent = restoreConfigElement.getAsJsonObject();
                // One count per preference file, e.g. {"a":{...},"b":{...}} gives 2.
                this.mMaxCount = this.mContent.size();
                // get sp name
                for (Map.Entry item : this.mContent.entrySet()) {
                    this.mSpNames.add((String) item.getKey());
                }
                Logger.logC(TAG, "these sharepreference will be restore : " + mSpNames);
            }
        } else {
            Logger.logWarnC(TAG, "content is empty");
        }

        if (this.mContent == null) {
            Logger.logC(TAG, "can not get data from restore file");
        }
        Bundle bundle = new Bundle();
        // Stays 0 when the file is missing, empty or unparseable, which sends onRestore to its
        // fallback branch.
        bundle.putInt("max_count", this.mMaxCount);
        Logger.logC(TAG, "onPrepare:" + bundle);
        return bundle;
    }

    @Override
    public Bundle onPreview(Bundle bundle) {
        return null;
    }

    @Override
    public void onRestore(Bundle params) {
        JsonObject spConfigObject = null;
        Logger.logC(TAG, "onRestore");
        if (this.mMaxCount > 0 && this.mContent != null) {
            // Runs on the caller's thread; pause and cancel flags are set from other callbacks.
            while (!this.mIsCancel && this.mCompleteCount < this.mMaxCount) {
                synchronized (this.mPauseLock) {
                    // The loop rechecks the flag after every wake-up, and interrupts are
                    // swallowed, so the thread keeps waiting while still paused.
                    while (this.mIsPause) {
                        try {
                            Logger.logC(TAG, "on pause wait lock here");
                            this.mPauseLock.wait();
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                // Indexing by the completed count keeps key order and resumes at the same file
                // after a pause.
                String spName = (String) this.mSpNames.get(this.mCompleteCount);
                try {
                    JsonElement spConfigElement = this.mContent.get(spName);
                    if (spConfigElement == null) {
                        // A missing or non-object entry ends the whole restore as failed; files
                        // already written stay written.
                        this.mRestoreSuccess = false;
                        return;
                    } else {
                        spConfigObject = spConfigElement.getAsJsonObject();
                    }
                } catch (Exception e) {
                    Logger.logErrorC(TAG, "can not get sharepreference file's data : " + spName + "  " + e.getMessage());
                    spConfigObject = null;
                }
                if (spConfigObject == null) {
                    this.mRestoreSuccess = false;
                    return;
                } else {
                    if (!this.restoreData(spName, spConfigObject)) {
                        this.mRestoreSuccess = false;
                        return;
                    }
                }
                // Counted only after the file is committed, so progress never includes a file that
                // failed.
                ++this.mCompleteCount;
                Bundle bundle = new Bundle();
                ProgressHelper.putMaxCount(bundle, this.mMaxCount);
                ProgressHelper.putCompletedCount(bundle, this.mCompleteCount);
                this.mBRPluginHandler.updateProgress(bundle);
            }
            // False when the loop ended because of cancel before all files were done.
            this.mRestoreSuccess = this.mCompleteCount >= this.mMaxCount;
            return;
        }

        int restoreOsVersion = mRestoreConfig.getOldPhoneOSVersion();
        // With nothing loaded, an old-phone OS version below 26 counts as success; otherwise the
        // empty restore is reported as failure.
        if (restoreOsVersion < 26) {
            Logger.logErrorC(TAG, "old version " + restoreOsVersion + " not support sau config return.");
            mRestoreSuccess = true;
        } else {
            Logger.logC(TAG, "there nothing to restore because restoreCount is : " + this.mMaxCount + " or restoreContent is null");
            mRestoreSuccess = false;
        }
    }
}
