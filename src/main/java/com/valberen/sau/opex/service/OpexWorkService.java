/*
 * Turns intents into messages handled on one background worker thread. startTask, sendEvent and
 * sendDownloadInfo start the service with an action, a handle_id and, for tasks, an optional delay
 * under android.intent.extra.TIME. onStartCommand posts HANDLE_EVENT as message 1 and HANDLE_TASK
 * as message 2 to a SauMessageHandler bound to a HandlerThread made in onCreate. All work is
 * refused, and the service stops itself, when verity is unlocked or opex merging is not supported.
 */
package com.valberen.sau.opex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadInfoData;

import sau.worker.SauMessageHandler;

import app.opex2.OpexUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;

public class OpexWorkService extends Service {

    public static final int NO_HANDLE = 0;

    /**
     * Set to this service in onCreate and handed to the handler as its back-reference.
     */
    public OpexWorkService instance;
    public HandlerThread workThread;
    /**
     * Null until onCreate runs; postMessage checks it before posting.
     */
    public SauMessageHandler workHandler;

    /**
     * Builds the same task intent as startTask, without delay or extras, and does not start it.
     */
    public static Intent createTaskIntent(int what, Context context) {
        Intent intent = new Intent(context, OpexWorkService.class);
        intent.setAction("opex.action.HANDLE_TASK");
        intent.putExtra("handle_id", what);
        return intent;
    }

    /**
     * No delay is added, so the event is posted at once unless the bundle itself carries the TIME
     * extra.
     */
    public static void sendEvent(int eventId, Context context, Bundle bundle) {
        Intent intent = new Intent(context, OpexWorkService.class);
        intent.setAction("opex.action.HANDLE_EVENT");
        intent.putExtra("handle_id", eventId);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startService(intent);
    }

    public static void startTask(Context context, int taskId, Bundle bundle, long delayTime) {
        Intent intent = new Intent(context, OpexWorkService.class);
        intent.setAction("opex.action.HANDLE_TASK");
        // A zero delay is not stored; onStartCommand's default of 0 gives the same result.
        if (delayTime != 0) {
            intent.putExtra("android.intent.extra.TIME", delayTime);
        }
        // The id is put before the bundle's extras, so a handle_id inside the bundle replaces
        // taskId.
        intent.putExtra("handle_id", taskId);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startService(intent);
    }

    public final void postMessage(int messageId, Bundle data, long delayMillis) {
        if (workHandler == null) {
            Logger.logError("O", "OpexWorkService", "work handler has not been initialized.");
            return;
        }
        // Negative ids are rejected; onStartCommand only posts 1 and 2.
        if (messageId < 0) {
            Logger.logError("O", "OpexWorkService", "can not handle this message: " + messageId);
            return;
        }
        Message message = workHandler.obtainMessage(messageId);
        // The data carries handle_id, so the handler gets both the message kind and the task or
        // event id.
        message.setData(data);

        workHandler.sendMessageDelayed(message, delayMillis);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Logger.logDebug("O", "OpexWorkService", "onCreate");
        instance = this;
        // 创建消息处理
        workThread = new HandlerThread("opex_work_thread", Process.THREAD_PRIORITY_BACKGROUND);
        workThread.start();
        Looper looper = workThread.getLooper();
        SauMessageHandler handler = new SauMessageHandler(looper);
        handler.service = instance;
        workHandler = handler;
    }

    @Override
    public final void onDestroy() {
        Logger.logDebug("O", "OpexWorkService", "onDestroy");
        if (workThread != null) {
            // Quitting the looper drops pending messages, including delayed tasks not yet run.
            workThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Every path returns START_NOT_STICKY, so a killed service is not restarted to
            // redeliver an intent.
            return START_NOT_STICKY;
        }
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexWorkService", "disable-verity, return");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!OpexUtils.isMergeEnabled()) {
            Logger.logErrorC("OpexWorkService", "onStartCommand: no support opex, return.");
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // A missing handle_id becomes -1 in the extras, so the handler always finds the key.
        int handleTaskId = intent.getIntExtra("handle_id", -1);
        long delayTime = intent.getLongExtra("android.intent.extra.TIME", 0L);
        extras.putInt("handle_id", handleTaskId);

        // Any other action posts nothing.
        switch (action) {
            case "opex.action.HANDLE_EVENT":
                postMessage(1, extras, delayTime);
                break;
            case "opex.action.HANDLE_TASK":
                postMessage(2, extras, delayTime);
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Flattens the download record into PARAM_* keys and sends it at once as event 30.
     */
    public static void sendDownloadInfo(Context context, DownloadInfoData data) {
        if (data == null) {
            Logger.logError("O", "OpexWorkService", "download data is null.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("PARAM_ID", data.mId);
        bundle.putInt("PARAM_STATUS", data.mStatus);
        bundle.putLong("PARAM_REASON", data.mReason);
        bundle.putString("PARAM_ERR_MSG", data.mErrorMsg);
        bundle.putLong("PARAM_TOTAL_BYTES", data.mTotalBytes);
        bundle.putLong("PARAM_CUR_BYTES", data.mCurrentBytes);
        bundle.putString("PARAM_EXTRA", data.mExtra);
        OpexWorkService.sendEvent(30, context, bundle);
    }
}
