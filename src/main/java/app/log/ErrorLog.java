/*
 * Thin wrapper over android.util.Log; both error forms write at error level, and trace has an
 * empty body.
 */
package app.log;

import android.util.Log;

/**
 * Log of the animation loader. trace marks a step and writes nothing.
 */
public final class ErrorLog {
    /**
     * All messages go out under this one tag.
     */
    private static final String TAG = "EffectAnim";

    public static void trace() {
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
