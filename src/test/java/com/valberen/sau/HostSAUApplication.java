package com.valberen.sau;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Process;
import android.os.SystemProperties;

import com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider;
import com.oplus.romupdate.provider.RomUpdateProvider;
import com.oplus.statistics.provider.StatisticsProvider;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import app.feature.AppFeatureQuery;

/**
 * The host part of the start under Robolectric: what a device gives the app before its Application
 * runs. It prints the log (with the device's debug log on), gives the process the system uid, and registers the host's providers
 * (app features pointing the servers at this machine, rom-update config, statistics). Everything
 * else is SAUApplication's own onCreate.
 */
public class HostSAUApplication extends SAUApplication {

    /** The update server: this machine. */
    public static final String SERVER_URL = "http://localhost:18080/";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ShadowLog.stream = System.out;
        // a device with its debug log switched on, so the app's own log shows what ran
        SystemProperties.set("persist.sys.assert.panic", "true");
        // a stock device: verified boot enforcing
        SystemProperties.set("ro.boot.veritymode", "enforcing");
        ShadowProcess.setUid(Process.SYSTEM_UID);
        ContentProvider features = register(base, new AppFeatureProvider(), AppFeatureProvider.AUTHORITY);
        feature(features, "com.valberen.sau.url", "String:" + SERVER_URL);
        feature(features, "com.valberen.sau.opex.url", "String:" + SERVER_URL + "opex/");
        feature(features, "com.valberen.sau.print_log", "boolean:true");
        register(base, new RomUpdateProvider(), RomUpdateProvider.AUTHORITY);
        register(base, new StatisticsProvider(), StatisticsProvider.AUTHORITY);
    }

    private static ContentProvider register(Context context, ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    private static void feature(ContentProvider provider, String name, String parameters) {
        ContentValues values = new ContentValues();
        values.put("featurename", name);
        values.put("parameters", parameters);
        values.putNull("lists");
        provider.insert(AppFeatureQuery.CONTENT_URI, values);
    }
}
