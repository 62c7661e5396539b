package com.oplus.backup.sdk.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the backup SDK's plugin service base. The backup host finds the plugins through
 * the service's manifest metadata (meta-data {@code backup_plugin} and {@code restore_plugin}, each
 * a plugin's class name) and drives them directly; the service itself carries nothing.
 */
public class BRPluginService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
