/*
 * Short-named wrappers over app.opex.common.Logger for code in package d4, each forwarding its
 * arguments unchanged.
 */
package d4;

/**
 * Level-first logging used by the edify functions; writes through app.opex.common.Logger.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String level, String tag, String msg) {
        app.opex.common.Logger.logDebug(level, tag, msg);
    }

    /**
     * info alone takes no level and maps to logInfoC.
     */
    public static void info(String tag, String msg) {
        app.opex.common.Logger.logInfoC(tag, msg);
    }

    public static void warn(String level, String tag, String msg) {
        app.opex.common.Logger.logWarn(level, tag, msg);
    }

    public static void error(String level, String tag, String msg) {
        app.opex.common.Logger.logError(level, tag, msg);
    }
}
