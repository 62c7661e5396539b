package d4;

import app.opex.common.Logger;

/**
 * The app's own logging outlines used by the patch parsers; all go through Logger.
 */
public final class m_2 {
    private m_2() {
    }

    public static void c(String level, String tag, String msg) {
        Logger.logDebug(level, tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.logInfoC(tag, msg);
    }

    public static void o(String level, String tag, String msg) {
        Logger.logInfo(level, tag, msg);
    }

    public static void p(String tag, String msg, Throwable e) {
        Logger.logErrorC(tag, msg + " " + e);
    }

    public static void u(String tag, String msg) {
        Logger.logC(tag, msg);
    }

    public static void w(String level, String tag, String msg) {
        Logger.logWarn(level, tag, msg);
    }
}
