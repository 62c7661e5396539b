/*
 * Asks the platform white-list manager to protect this app's package for a given time before a
 * stage of work. Both static fields must be set before any call, and the class is never
 * instantiated.
 */
package app.opex.common;

import android.app.OplusWhiteListManager;
import android.content.Context;

/**
 * Keeps the process protected while a stage of work runs: each stage asks the white-list manager
 * to protect this package for the stage's time (10 minutes unless given).
 */
public abstract class Tracker {
    public static Context context;
    public static OplusWhiteListManager whiteListManager;

    public static void track(String stage) {
        track(stage, 600000L);
    }

    public static void track(String stage, long timeoutMs) {
        // Each static is read once into a local, so the null check and the call below work on the
        // same objects even if another thread changes the fields.
        Context ctx = context;
        OplusWhiteListManager manager = whiteListManager;
        // An uninitialized tracker only logs a warning and returns, so the stage runs without
        // protection instead of failing.
        if (ctx == null || manager == null) {
            Logger.logWarnC("Tracker", "not initialized, skip " + stage);
            return;
        }
        Logger.logC("Tracker", "protect " + stage + " for " + timeoutMs + " ms");
        manager.addStageProtectInfo(ctx.getPackageName(), timeoutMs);
    }
}
