/*
 * Singleton wrapper around android.os.UpdateEngine. init binds the callback once. applyUpdate
 * scans the OTA zip for a stored payload.bin, works out its byte offset, records the install and
 * starts the engine, while the callback keeps vab_last_status and vab_listening current and arms
 * the reboot check on success. reset clears both the engine and those preferences. A Context must
 * be supplied through init(Context) first; without one, preferences are skipped and no reboot
 * alarm is set.
 */
package ota.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UpdateEngineCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.opex.common.Logger;

/**
 * Applies an A/B (virtual A/B) OTA zip through the platform update engine. The engine's status is
 * kept in the vab_update preferences (vab_listening, vab_last_status) that resumeVabUpdate and
 * ApexUtils read; a payload applied without error arms the A/B reboot check.
 */
public final class UpdateEngine {
    private static final String TAG = "UpdateEngine";
    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static UpdateEngine sInstance;

    private android.os.UpdateEngine mEngine;
    private Context mContext;
    /**
     * Stays false after a failed bind, so every later init call tries to bind again.
     */
    private boolean mBound;

    private final UpdateEngineCallback mCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            Logger.logC(TAG, "onStatusUpdate status=" + status + " percent=" + percent);
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                // Only the latest status is kept; percent is logged but not stored.
                prefs.edit().putInt("vab_last_status", status).apply();
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Logger.logC(TAG, "onPayloadApplicationComplete errorCode=" + errorCode);
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                // Listening ends on every completion, whether it succeeded or failed.
                prefs.edit().putBoolean("vab_listening", false).apply();
            }
            // Only SUCCESS arms the reboot check, with 0 as the time argument.
            if (errorCode == android.os.UpdateEngine.ErrorCodeConstants.SUCCESS && mContext != null) {
                AbUpdateUtils.setCheckRebootAlarm(mContext, 0L);
            }
        }
    };

    public static synchronized UpdateEngine getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateEngine();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The application context is kept so that the singleton holds no Activity.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Binds to the platform engine once, so status callbacks reach this process.
     */
    public synchronized void init() {
        if (mBound) {
            return;
        }
        try {
            // The engine object is reused across retries; only bind is repeated.
            if (mEngine == null) {
                mEngine = new android.os.UpdateEngine();
            }
            mBound = mEngine.bind(mCallback);
        } catch (Exception e) {
            Logger.logErrorC(TAG, "bind update engine failed: " + e);
        }
        Logger.logC(TAG, "init bound=" + mBound);
    }

    public void reset() {
        init();
        try {
            // If no engine could be created, mEngine is null here, and the resulting exception is
            // caught and logged like any other.
            mEngine.resetStatus();
        } catch (Exception e) {
            Logger.logErrorC(TAG, "reset failed: " + e);
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Not listening with status 0 is the cleared state.
            prefs.edit().putBoolean("vab_listening", false).putInt("vab_last_status", 0).apply();
        }
    }

    /**
     * Hands the zip's payload.bin (stored uncompressed) and payload_properties.txt to the engine.
     */
    public void applyUpdate(String zipPath) {
        init();
        File file = new File(zipPath);
        long offset = 0;
        // -1 means no stored payload.bin has been found yet.
        long payloadOffset = -1;
        long payloadSize = 0;
        // Each local header is 30 bytes plus the name and extra field, followed by the entry data.
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Adds each local header before its data, e.g. payload.bin (11 name bytes) with no
                // extra field gives 30 + 11 = 41. The running total presumes local entries follow
                // each other directly, in the order ZipFile lists them.
                offset += 30 + name.getBytes().length + (entry.getExtra() == null ? 0 : entry.getExtra().length);
                if (entry.isDirectory()) {
                    continue;
                }
                // Only an uncompressed payload can be passed by offset, because the engine reads
                // the raw bytes straight from the file.
                if (PAYLOAD_BIN.equals(name) && entry.getMethod() == ZipEntry.STORED) {
                    payloadOffset = offset;
                    // For a stored entry the compressed and uncompressed sizes are equal.
                    payloadSize = entry.getCompressedSize();
                }
                offset += entry.getCompressedSize();
            }
        } catch (Exception e) {
            // An unreadable or invalid zip stops here, before any preference or install record is
            // written.
            Logger.logErrorC(TAG, "read " + zipPath + " failed: " + e);
            return;
        }
        if (payloadOffset < 0) {
            Logger.logErrorC(TAG, "no stored " + PAYLOAD_BIN + " in " + zipPath);
            return;
        }
        ArrayList properties = AbUpdateUtils.readZipEntryLines(file, PAYLOAD_PROPERTIES);
        // Missing properties leave an empty list, and the payload is still applied.
        if (properties == null) {
            properties = new ArrayList();
        }
        if (mContext != null) {
            // The install path is recorded before the engine starts, so it exists even if
            // applyPayload throws.
            AbUpdateUtils.writeLastInstall(mContext, zipPath);
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // vab_listening is set before the call, so a completion callback that arrives quickly
            // finds it set and clears it.
            prefs.edit().putBoolean("vab_listening", true).apply();
        }
        Logger.logC(TAG, "applyPayload " + zipPath + " offset=" + payloadOffset + " size=" + payloadSize);
        try {
            mEngine.applyPayload("file://" + file.getAbsolutePath(), payloadOffset, payloadSize, AbUpdateUtils.toStringArray(properties));
        } catch (Exception e) {
            Logger.logErrorC(TAG, "applyPayload failed: " + e);
            // A rejected apply clears the flag again, so the stored state does not show an update
            // in progress.
            if (prefs != null) {
                prefs.edit().putBoolean("vab_listening", false).apply();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE; null until init(Context) has supplied a context.
        return mContext == null ? null : mContext.getSharedPreferences("vab_update", 0);
    }
}
