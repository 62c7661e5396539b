package app.opex.common;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

public final class LogSwitchObserver extends ContentObserver {
    public final Context appContext;

    public LogSwitchObserver(Context context) {
        super(null);
        appContext = context;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Only the exact value "1" turns logging on; a missing setting or any other value turns it
        // off.
        boolean switchOn = true;
        if (!"1".equals(Settings.System.getString(appContext.getContentResolver(), "log_switch_type"))) {
            switchOn = false;
        }
        // Writes and logs only on a real change, so repeated notifications stay quiet.
        if (Logger.enabled != switchOn) {
            Logger.enabled = switchOn;
            Log.i("SAUApplication", "log switch changed, now is: " + Logger.enabled);
        }
    }
}
