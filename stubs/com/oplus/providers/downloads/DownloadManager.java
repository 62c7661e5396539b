package com.oplus.providers.downloads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.providers.downloads.DownloadInfoData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor download manager (com.oplus.providers.downloads.DownloadManager): a small
 * working downloader. enqueue fetches the request's URL (http(s) or file) into its destination on
 * a background thread and reports every state change to the registered DownloadStatesCallback:
 * 1 pending, 2 running, 4 paused, 8 successful, 16 failed. The total is -1 until the length is
 * known. One instance per package; downloads live as long as the process.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    /** mReason values, as the platform download manager numbers them. */
    public static final int PAUSED_BY_APP = 5;
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private static final Map<String, DownloadManager> INSTANCES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DownloadManager");
        t.setDaemon(true);
        return t;
    });

    private final Context mContext;
    private final String mPackage;
    private final Map<Long, Task> mTasks = new ConcurrentHashMap<>();
    private volatile DownloadStatesCallback mCallback;

    private DownloadManager(Context context, String packageName) {
        mContext = context;
        mPackage = packageName;
    }

    public static DownloadManager getDownloadManagerInstance(Context context) {
        return getDownloadManagerInstance(context, context.getPackageName());
    }

    public static synchronized DownloadManager getDownloadManagerInstance(Context context, String packageName) {
        DownloadManager manager = INSTANCES.get(packageName);
        if (manager == null) {
            Context app = context.getApplicationContext();
            manager = new DownloadManager(app != null ? app : context, packageName);
            INSTANCES.put(packageName, manager);
        }
        return manager;
    }

    public void registerDownloadStatesCallback(DownloadStatesCallback callback) {
        mCallback = callback;
    }

    public void unregisterDownloadStatesCallback() {
        mCallback = null;
    }

    public long enqueue(Request request) {
        long id = NEXT_ID.getAndIncrement();
        File file;
        if (request.mDestinationUri != null && request.mDestinationUri.getPath() != null) {
            file = new File(request.mDestinationUri.getPath());
        } else {
            String name = request.mUri.getLastPathSegment();
            file = new File(mContext.getCacheDir(), name != null ? name : "download-" + id);
        }
        Task task = new Task(request, file);
        task.info.mId = id;
        task.info.mStatus = STATUS_PENDING;
        task.info.mTotalBytes = -1;
        task.info.mFileName = file.getAbsolutePath();
        task.info.mExtra = request.mExtra;
        task.info.mMimeType = request.mMimeType;
        task.info.mPackage = mPackage;
        mTasks.put(id, task);
        DownloadInfoData snapshot = task.snapshot();
        DownloadStatesCallback cb = mCallback;
        if (cb != null) {
            cb.onDownloadInserted(listOf(snapshot));
        }
        report(snapshot);
        submit(task, task.gen);
        return id;
    }

    /** A copy of the download's current state, or null for an unknown (or removed) id. */
    public DownloadInfoData getDownloadData(long id) {
        Task task = mTasks.get(id);
        return task == null ? null : task.snapshot();
    }

    public void pauseDownload(long id) {
        Task task = mTasks.get(id);
        if (task == null) {
            return;
        }
        DownloadInfoData changed = null;
        synchronized (task) {
            if (task.info.mStatus == STATUS_PENDING) {
                // not started yet: the queued run finds a newer generation and exits
                task.gen++;
                task.info.mStatus = STATUS_PAUSED;
                task.info.mReason = PAUSED_BY_APP;
                changed = task.info.copy();
            } else if (task.info.mStatus == STATUS_RUNNING) {
                task.pauseRequested = true;
            }
        }
        if (changed != null) {
            report(changed);
        }
    }

    public void resumeDownload(long id) {
        Task task = mTasks.get(id);
        if (task == null) {
            return;
        }
        DownloadInfoData changed = null;
        int gen = 0;
        synchronized (task) {
            if (task.info.mStatus == STATUS_PAUSED) {
                gen = ++task.gen;
                task.pauseRequested = false;
                task.info.mStatus = STATUS_PENDING;
                task.info.mReason = 0;
                changed = task.info.copy();
            } else {
                task.pauseRequested = false;
            }
        }
        if (changed != null) {
            report(changed);
            submit(task, gen);
        }
    }

    /** Starts the download again from byte 0, whatever its state. */
    public void restartDownload(long id) {
        Task task = mTasks.get(id);
        if (task == null) {
            return;
        }
        DownloadInfoData changed;
        int gen;
        synchronized (task) {
            gen = ++task.gen;
            task.pauseRequested = false;
            task.info.mStatus = STATUS_PENDING;
            task.info.mCurrentBytes = 0;
            task.info.mTotalBytes = -1;
            task.info.mDownloadSpeed = 0;
            task.info.mReason = 0;
            task.info.mErrorMsg = null;
            task.file.delete();
            changed = task.info.copy();
        }
        report(changed);
        submit(task, gen);
    }

    /** Removes the downloads (deleting their files when asked); returns how many were removed. */
    public int remove(boolean deleteFile, long... ids) {
        List<DownloadInfoData> removed = new ArrayList<>();
        for (long id : ids) {
            Task task = mTasks.remove(id);
            if (task == null) {
                continue;
            }
            synchronized (task) {
                task.gen++;
                task.removed = true;
                if (deleteFile) {
                    task.file.delete();
                }
                removed.add(task.info.copy());
            }
        }
        DownloadStatesCallback cb = mCallback;
        if (cb != null && !removed.isEmpty()) {
            cb.onDownloadDeleted(removed);
        }
        return removed.size();
    }

    public void setAllowedNetworkTypes(int networkTypes, long[] ids) {
        for (long id : ids) {
            Task task = mTasks.get(id);
            if (task != null) {
                task.request.mAllowedNetworkTypes = networkTypes;
            }
        }
    }

    private void submit(Task task, int gen) {
        EXECUTOR.execute(() -> task.run(gen));
    }

    private void report(DownloadInfoData data) {
        DownloadStatesCallback cb = mCallback;
        if (cb != null) {
            cb.onDownloadUpdated(listOf(data));
        }
    }

    private static List<DownloadInfoData> listOf(DownloadInfoData data) {
        List<DownloadInfoData> list = new ArrayList<>();
        list.add(data);
        return list;
    }

    private final class Task {
        final DownloadInfoData info = new DownloadInfoData();
        final Request request;
        final File file;
        /** Bumped by pause-before-start, resume, restart and remove; a run of an older one exits. */
        int gen;
        boolean pauseRequested;
        boolean removed;

        Task(Request request, File file) {
            this.request = request;
            this.file = file;
        }

        synchronized DownloadInfoData snapshot() {
            return info.copy();
        }

        /** True when the download was removed or a newer run replaced this one. */
        private synchronized boolean superseded(int myGen) {
            return removed || gen != myGen;
        }

        void run(int myGen) {
            long offset;
            DownloadInfoData changed;
            synchronized (this) {
                if (superseded(myGen)) {
                    return;
                }
                info.mStatus = STATUS_RUNNING;
                offset = info.mCurrentBytes > 0 && file.exists() ? file.length() : 0;
                if (offset == 0) {
                    file.delete();
                }
                info.mCurrentBytes = offset;
                changed = info.copy();
            }
            report(changed);
            long start = System.currentTimeMillis();
            long lastReport = start;
            long startBytes = offset;
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                URLConnection conn = new URL(request.mUri.toString()).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                if (conn instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) conn).getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        offset = 0;
                    } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                        finish(myGen, STATUS_FAILED, code, "HTTP " + code);
                        return;
                    }
                } else {
                    offset = 0;
                }
                long length = conn.getContentLengthLong();
                synchronized (this) {
                    if (superseded(myGen)) {
                        return;
                    }
                    info.mCurrentBytes = offset;
                    info.mTotalBytes = length >= 0 ? offset + length : -1;
                }
                startBytes = offset;
                long current = offset;
                byte[] buf = new byte[16384];
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(file, offset > 0)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        synchronized (this) {
                            if (superseded(myGen)) {
                                return;
                            }
                            info.mCurrentBytes = current;
                            info.mDownloadSpeed = speed(current - startBytes, now - start);
                            if (pauseRequested) {
                                pauseRequested = false;
                                info.mStatus = STATUS_PAUSED;
                                info.mReason = PAUSED_BY_APP;
                                changed = info.copy();
                            } else if (now - lastReport >= 500) {
                                lastReport = now;
                                changed = info.copy();
                            } else {
                                changed = null;
                            }
                        }
                        if (changed != null) {
                            report(changed);
                            if (changed.mStatus == STATUS_PAUSED) {
                                return;
                            }
                        }
                    }
                }
                long total = length >= 0 ? offset + length : current;
                synchronized (this) {
                    if (superseded(myGen)) {
                        return;
                    }
                    info.mTotalBytes = total;
                    info.mDownloadSpeed = speed(current - startBytes, System.currentTimeMillis() - start);
                }
                if (current != total) {
                    finish(myGen, STATUS_FAILED, ERROR_HTTP_DATA_ERROR, "size mismatch " + current + "/" + total);
                } else {
                    finish(myGen, STATUS_SUCCESSFUL, 0, null);
                }
            } catch (IOException | RuntimeException e) {
                finish(myGen, STATUS_FAILED, ERROR_HTTP_DATA_ERROR, e.toString());
                Log.w(TAG, "download " + info.mId + " failed: " + e);
            }
        }

        private void finish(int myGen, int status, long reason, String errorMsg) {
            DownloadInfoData changed;
            synchronized (this) {
                if (superseded(myGen)) {
                    return;
                }
                pauseRequested = false;
                info.mStatus = status;
                info.mReason = reason;
                info.mErrorMsg = errorMsg;
                changed = info.copy();
            }
            report(changed);
        }
    }

    private static long speed(long bytes, long millis) {
        return millis <= 0 ? bytes : bytes * 1000 / millis;
    }

    /** Stand-in for DownloadManager.Request: what to fetch, where to put it and how to tag it. */
    public static class Request {
        public static final int NETWORK_MOBILE = 1;
        public static final int NETWORK_WIFI = 2;
        public static final int VISIBILITY_VISIBLE = 0;
        public static final int VISIBILITY_HIDDEN = 2;

        final Uri mUri;
        Uri mDestinationUri;
        String mMimeType;
        String mExtra;
        CharSequence mTitle;
        int mNotificationVisibility;
        int mAllowedNetworkTypes = ~0;
        boolean mMeteredAllowed = true;
        boolean mVisibleInDownloadsUi = true;
        int mVisibleInUi;
        int mPriority;

        /**
         * Any URI scheme is accepted here, file included, and the run later opens it as a URL. The
         * platform DownloadManager.Request constructor instead throws IllegalArgumentException for
         * a URI whose scheme is not http or https.
         */
        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Request setExtra(String extra) {
            mExtra = extra;
            return this;
        }

        /**
         * The title is only stored, and nothing in this stub shows it. The platform download
         * manager shows the title in the download's notification and in its downloads list.
         */
        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * The visibility is only stored, and no notification is ever posted here. With the
         * platform download manager, visible (0) shows a notification while the download runs and
         * hidden (2) shows none.
         */
        public Request setNotificationVisibility(int visibility) {
            mNotificationVisibility = visibility;
            return this;
        }

        /**
         * The network flags are stored, but no run reads them, so a download here goes ahead over
         * any network. The platform download manager holds a download until one of the allowed
         * network types is available.
         */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        /**
         * The downloader here never reads this flag either, so downloads always go ahead over
         * metered networks. The platform download manager waits for an unmetered network when this
         * is false.
         */
        public Request setAllowedOverMetered(boolean allow) {
            mMeteredAllowed = allow;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            mVisibleInDownloadsUi = visible;
            return this;
        }

        public Request setVisibleInUi(int visible) {
            mVisibleInUi = visible;
            return this;
        }

        public Request setOplusPriority(int priority) {
            mPriority = priority;
            return this;
        }
    }
}
