/*
 * Looks up an app code for a context. A value already in appCodes for the application context is
 * returned at once; otherwise the AppCode meta-data in the manifest of the context's package is
 * read.
 */
package trackhelper;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics app code of each application: read once from the manifest's "AppCode" meta-data
 * and kept per application.
 */
public final class TrackHelper {
    public static final Map<Application, String> appCodes = new HashMap<>();

    private TrackHelper() {
    }

    /** "" when the manifest names no app code. */
    public static String getAppCode(Context context) {
        Context app = context.getApplicationContext();
        // The map is keyed by the application context, so every context of one app shares one
        // entry.
        String cached = appCodes.get(app);
        if (cached != null) {
            return cached;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("AppCode") != null) {
                // String.valueOf turns a numeric meta-data value such as 12 into "12".
                return String.valueOf(info.metaData.get("AppCode"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: no app code
        }
        return "";
    }
}
