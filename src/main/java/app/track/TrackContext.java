/*
 * Reads the running app's package name, version name and label from PackageManager into an
 * AppInfo, which a TrackContext holds next to its Context. When the package lookup fails, the
 * shared AppInfo.EMPTY is used instead, and getInfo retries the lookup on each call until a real
 * AppInfo is obtained.
 */
package app.track;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

public final class TrackContext {
    public static final HashMap CACHE = new HashMap();
    public final Context context;
    public AppInfo info;

    public TrackContext(Context context) {
        this.context = context;
        this.info = loadAppInfo(context);
    }

    public static AppInfo loadAppInfo(Context context) {
        AppInfo info;
        PackageInfo packageInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("OplusTrack-OTrackContext", "createDefaultConfig PackageManager.NameNotFoundException.");
            packageInfo = null;
        }
        // A failed lookup yields the shared EMPTY instance rather than null, so loadAppInfo never
        // returns null.
        if (packageInfo == null) {
            info = AppInfo.EMPTY;
        } else {
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            CharSequence loadLabel = packageInfo.applicationInfo.loadLabel(packageManager);
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageName;
            appInfo.versionName = versionName;
            appInfo.appLabel = loadLabel.toString();
            info = appInfo;
        }
        return info;
    }

    public final AppInfo getInfo() {
        // AppInfo does not override equals, so this matches only the EMPTY instance itself, never
        // a loaded AppInfo whose fields happen to be empty.
        if (AppInfo.EMPTY.equals(this.info)) {
            this.info = loadAppInfo(this.context);
        }
        return this.info;
    }
}
