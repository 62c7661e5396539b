/*
 * Process-wide holder of the app-feature rows, the provider Uri they come from and two volatile
 * switches, enabled and mode, that callers read without locking.
 */
package app.feature;

import android.net.Uri;

import java.util.ArrayList;

/**
 * The app-feature rows the app loads once at start. Readers and writers lock on
 * AppFeatureCache.class. Query mode 1 answers from the cache only.
 */
public class AppFeatureCache {
    /**
     * One static list shared by every instance; getCachedFeatureInfo hands out this same list, so
     * callers take the class lock before reading or changing it.
     */
    public static final ArrayList<AppFeatureData> cursorCache = new ArrayList<>();
    public static final Uri uri = Uri.parse("content://com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider/app_feature");
    public static volatile boolean enabled;
    public static volatile int mode;

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getQueryMode() {
        return mode;
    }

    public ArrayList<AppFeatureData> getCachedFeatureInfo() {
        return cursorCache;
    }
}
