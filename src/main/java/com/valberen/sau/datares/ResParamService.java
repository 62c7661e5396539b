/*
 * Accepts parameter-setting intents for a data resource. It forwards code, paramKey and paramValue
 * in a Bundle as message 2001 to a handler on its own background HandlerThread, which is started
 * in onCreate and stopped with quitSafely in onDestroy.
 */
package com.valberen.sau.datares;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import app.opex.common.Logger;
import sau.worker.SauMessageHandler;

public class ResParamService extends Service {
    public static final int defaultValue = 0;
    public final HandlerThread paramThread = new HandlerThread("DataResParamThread", Process.THREAD_PRIORITY_BACKGROUND);
    public SauMessageHandler handler;

    /**
     * Binding always throws, so this service is usable only through startService intents.
     */
    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        this.paramThread.start();
        // The thread is started before getLooper is called; otherwise getLooper would return null.
        this.handler = new SauMessageHandler(this, this.paramThread.getLooper(), 4);
    }

    @Override // android.app.Service
    public void onDestroy() {
        this.paramThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Null intents, empty actions and actions other than DATARES_SET_PARAMETER are ignored, and
     * every path returns START_NOT_STICKY.
     */
    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logD("ResParamService", "onStartCommand");
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return Service.START_NOT_STICKY;
        }
        Logger.logD("ResParamService", "onStartCommand action=" + intent.getAction());
        if (action.equals("com.valberen.sau.DATARES_SET_PARAMETER")) {
            String code = null;
            String paramKey = null;
            String paramValue = null;
            try {
                code = intent.getStringExtra("code");
                paramKey = intent.getStringExtra("paramKey");
                paramValue = intent.getStringExtra("paramValue");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.logD("ResParamService", "paramKey=" + paramKey + ", paramValue=" + paramValue);
            // The request is forwarded only when all three extras are non-empty. An exception
            // while reading them leaves the remaining values null, so the request is dropped.
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(paramKey) && !TextUtils.isEmpty(paramValue)) {
                Message msg = this.handler.obtainMessage(2001);
                Bundle data = new Bundle();
                data.putString("paramKey", paramKey);
                data.putString("paramValue", paramValue);
                data.putString("code", code);
                msg.setData(data);
                this.handler.sendMessage(msg);
            }
        }
        return Service.START_NOT_STICKY;
    }
}
