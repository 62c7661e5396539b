package client;

import android.util.Log;

/** Stand-in for the deep-sleep prediction SDK client's logger. */
public class ClientLogger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
