package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.SptDataMessage;

/**
 * Stand-in for the push SDK's service base. The push host delivers a data message by starting
 * the service with the extras "content" and "globalID"; onStartCommand hands it to
 * processMessage.
 */
public class AppPushService extends Service {
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_GLOBAL_ID = "globalID";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CONTENT)) {
            processMessage(this, new SptDataMessage(intent.getStringExtra(EXTRA_GLOBAL_ID),
                    intent.getStringExtra(EXTRA_CONTENT)));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, SptDataMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
