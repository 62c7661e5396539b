/*
 * Starts push registration through PushRegistry with a PushRegisterListener built on the same
 * context, and logs both the request and any Exception the call throws.
 */
package pushhelper;

import android.content.Context;

import com.heytap.mcssdk.PushRegistry;

import app.opex.common.Logger;
import push.PushRegisterListener;

/**
 * Registers the app with the push service. The register id comes back through
 * PushRegisterListener, which stores it as "regisid" for the update queries.
 */
public final class PushHelper {

    private PushHelper() {
    }

    /**
     * reason only tells the log who asked. The app's push key and secret are not in the readable
     * code, so none are passed. A failure of the push SDK is logged and leaves the stored id.
     */
    public static void tryRegisterPush(Context context, String reason) {
        // A null context ends the call silently, before any logging.
        if (context == null) {
            return;
        }
        Logger.logC("PushUtil", "register push, reason: " + reason);
        try {
            PushRegistry.register(context, null, null, new PushRegisterListener(context));
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers never see a registration
            // failure.
            Logger.logErrorC("PushUtil", "register push failed: " + e);
        }
    }
}
