/*
 * Keeps the given context and ignores both arguments of addStageProtectInfo.
 */
package android.app;

import android.content.Context;

/**
 * Stand-in for the vendor framework's OplusWhiteListManager (process protection white lists).
 * A stock device keeps no such lists; the app only builds one.
 */
public class OplusWhiteListManager {
    private final Context mContext;

    public OplusWhiteListManager(Context context) {
        mContext = context;
    }

    /** A stock device has no stage protection: nothing to do. */
    public void addStageProtectInfo(String pkg, long timeoutMs) {
    }
}
