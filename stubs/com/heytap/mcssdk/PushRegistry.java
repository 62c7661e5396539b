package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushAdapter;

/**
 * Stand-in for the push SDK's register entry. The push service is host state: on a stock device
 * there is none and the callback gets code -1 with no id; when the host part sets
 * {@link #registerId}, it gets code 0 and that id. The callback runs on the caller's thread.
 */
public class PushRegistry {
    /** Host state: the id the push service hands out, or null when there is no push service. */
    public static volatile String registerId;

    /** The last app key a register call used. */
    public static volatile String lastAppKey;

    public static void register(Context context, String appKey, String appSecret, PushAdapter callback) {
        lastAppKey = appKey;
        String id = registerId;
        if (callback != null) {
            callback.onRegister(id != null ? 0 : -1, id);
        }
    }
}
