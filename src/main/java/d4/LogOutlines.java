/*
 * Static forwarders to app.opex.common.Logger that pass the level, tag and message through
 * unchanged.
 */
package d4;

import app.opex.common.Logger;

/**
 * The app's own logging outlines used by the patch parsers; all go through Logger.
 */
public final class LogOutlines {
    private LogOutlines() {
    }

    public static void logDebug(String level, String tag, String msg) {
        Logger.logDebug(level, tag, msg);
    }

    public static void logInfoC(String tag, String msg) {
        Logger.logInfoC(tag, msg);
    }

    public static void logInfo(String level, String tag, String msg) {
        Logger.logInfo(level, tag, msg);
    }

    public static void logErrorC(String tag, String msg, Throwable e) {
        // The throwable is folded into the message through its toString, so only its class and
        // message are logged, not its stack trace.
        Logger.logErrorC(tag, msg + " " + e);
    }

    public static void logC(String tag, String msg) {
        Logger.logC(tag, msg);
    }

    public static void logWarn(String level, String tag, String msg) {
        Logger.logWarn(level, tag, msg);
    }
}
