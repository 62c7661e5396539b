package com.oplus.backup.sdk.component.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what the backup SDK's backup and restore plugin bases share. The host calls onCreate,
 * then onPrepare, onPreview, the plugin's own work (pause/continue/cancel in between) and onDestroy;
 * getFileDescriptor opens a file under the host's roots.
 */
public abstract class BRPlugin {
    private Context mContext;
    private BRPluginHandler mPluginHandler;
    private final List<ParcelFileDescriptor> mOpened = new ArrayList<>();

    public void onCreate(Context context, BRPluginHandler handler, BREngineConfig config) {
        mContext = context;
        mPluginHandler = handler;
    }

    public Context getContext() {
        return mContext;
    }

    public BRPluginHandler getPluginHandler() {
        return mPluginHandler;
    }

    /** Opens the file for writing (created, with its folders, and truncated); null on failure. */
    public FileDescriptor getFileDescriptor(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    /** Opens the file with a ParcelFileDescriptor mode; null on failure. */
    public FileDescriptor getFileDescriptor(String path, int mode) {
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path), mode);
            synchronized (mOpened) {
                mOpened.add(pfd);
            }
            return pfd.getFileDescriptor();
        } catch (Exception e) {
            return null;
        }
    }

    public abstract Bundle onPrepare(Bundle bundle);

    public abstract Bundle onPreview(Bundle bundle);

    public abstract void onPause(Bundle bundle);

    public abstract void onContinue(Bundle bundle);

    public abstract void onCancel(Bundle bundle);

    public abstract Bundle onDestroy(Bundle bundle);
}
