package app.opex.common;

import android.os.SystemProperties;
import android.util.Log;

public abstract class Logger {
    /**
     * Read once at class load and false when the property is unset; it is not final because other
     * code assigns it.
     */
    public static boolean enabled = SystemProperties.getBoolean("persist.sys.assert.panic", false);

    public static void logZ(String str, String str2) {
        logDebug("Z", str, str2);
    }

    public static void logD(String str, String str2) {
        logDebug("D", str, str2);
    }

    public static void logA(String str, String str2) {
        logDebug("A", str, str2);
    }

    public static void logC(String str, String str2) {
        logDebug("C", str, str2);
    }

    public static void logInfoZ(String str, String str2) {
        logInfo("Z", str, str2);
    }

    public static void logInfoD(String str, String str2) {
        logInfo("D", str, str2);
    }

    public static void logInfoA(String str, String str2) {
        logInfo("A", str, str2);
    }

    public static void logInfoC(String str, String str2) {
        logInfo("C", str, str2);
    }

    public static void logDebug(String str, String str2, String str3) {
        if (enabled) {
            Log.d("SAUApplication", str + ": " + str2 + ": " + str3);
        }
    }

    public static void logInfo(String str, String str2, String str3) {
        if (enabled) {
            Log.i("SAUApplication", str + ": " + str2 + ": " + str3);
        }
    }

    public static void logWarnC(String str, String str2) {
        logWarn("C", str, str2);
    }

    public static void logWarn(String str, String str2, String str3) {
        if (enabled) {
            Log.w("SAUApplication", str + ": " + str2 + ": " + str3);
        }
    }

    public static void logErrorC(String str, String str2) {
        logError("C", str, str2);
    }

    public static void logError(String str, String str2, String str3) {
        if (enabled) {
            Log.e("SAUApplication", str + ": " + str2 + ": " + str3);
        }
    }

    public static void logRequestZ(String str) {
        logRequestDebug("Z", str);
    }

    public static void logRequestD(String str) {
        logRequestDebug("D", str);
    }

    public static void logRequestA(String str) {
        logRequestDebug("A", str);
    }

    /**
     * Logs at info level; the debug property defaults to true here, so only the shared flag
     * matters unless the property is set to false. The message follows a fixed RequestBuilder
     * label instead of a caller tag.
     */
    public static void logRequestDebug(String str, String str2) {
        if (SystemProperties.getBoolean("oplus.sau.debug", true) && enabled) {
            Log.i("SAUApplication", str + ": RequestBuilder: " + str2);
        }
    }

    public static void logInfoDebugC(String str, String str2) {
        logInfoDebug("C", str, str2);
    }

    /**
     * Here the debug property defaults to false, so nothing is logged unless it is set; the prefix
     * has no space after its colon.
     */
    public static void logInfoDebug(String str, String str2, String str3) {
        if (SystemProperties.getBoolean("oplus.sau.debug", false) && enabled) {
            Log.i("SAUApplication", str + ":" + str2 + ": " + str3);
        }
    }
}
