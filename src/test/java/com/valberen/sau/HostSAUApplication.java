/*
 * Prepares the Robolectric process in attachBaseContext, before SAUApplication's own start runs.
 * It sets system properties and the uid, clears static state the start builds, launches the update
 * server and seeds content providers registered directly with Robolectric's resolver. register
 * attaches a provider to the base context under its authority, feature inserts one app-feature
 * row, and the rom-update provider gets one config row. The server's public key is written into
 * the features, so the server must be running before they are seeded.
 */
package com.valberen.sau;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Process;
import android.os.SystemProperties;

import com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider;
import com.oplus.host.server.UpdateServer;
import com.oplus.romupdate.provider.RomUpdateProvider;
import com.oplus.statistics.provider.StatisticsProvider;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import app.config.ConfigReceiver;
import app.feature.AppFeatureQuery;

import crypto.CryptoManager;

/**
 * The host part of the start under Robolectric: what a device gives the app before its Application
 * runs. It prints the log (with the device's debug log on), gives the process the system uid, starts the update server
 * stand-in on this machine (once per process; its catalog folder is the system property sau.server.dir) and registers
 * the host's providers as a device set up for that server has them (app features with the server's URLs and public keys,
 * the rom-update config downloading over plain http, statistics). Everything else is SAUApplication's own onCreate.
 */
public class HostSAUApplication extends SAUApplication {

    /** The update server: this machine. */
    public static final String SERVER_URL = "http://localhost:18080/";

    /** Download over the server's plain http: the rom-update config list with the https switches off. */
    private static final String CONFIG_LIST = "<sau><AppDownloadUseHttps>0</AppDownloadUseHttps>"
            + "<ZipDownloadUseHttps>0</ZipDownloadUseHttps><DataResDownloadUseHttps>0</DataResDownloadUseHttps>"
            + "<HotfixDownloadUseHttps>0</HotfixDownloadUseHttps></sau>";

    @Override
    protected void attachBaseContext(Context base) {
        // super runs first so the base context is attached; everything after it prepares state
        // that the app's own onCreate will read.
        super.attachBaseContext(base);
        ShadowLog.stream = System.out;
        // a device with its debug log switched on, so the app's own log shows what ran
        SystemProperties.set("persist.sys.assert.panic", "true");
        // a stock device: verified boot enforcing
        SystemProperties.set("ro.boot.veritymode", "enforcing");
        // Makes Process.myUid report the system uid for the rest of the run.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        // a new process: the start builds its cryptor and config loader anew, for this device
        CryptoManager.initialized.set(false);
        ConfigReceiver.instance = null;
        // a device that supports opex modules
        SystemProperties.set("oplus.opex.merge", "true");
        UpdateServer server;
        try {
            String dir = System.getProperty("sau.server.dir");
            // An unset sau.server.dir passes null instead of a folder.
            server = UpdateServer.start(18080, dir == null ? null : new File(dir));
        } catch (Exception e) {
            // Any failure to start the server aborts the application's creation as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        ContentProvider features = register(base, new AppFeatureProvider(), AppFeatureProvider.AUTHORITY);
        // Feature values are strings of the form type:value, such as String:... or boolean:true.
        feature(features, "com.valberen.sau.url", "String:" + SERVER_URL);
        feature(features, "com.valberen.sau.opex.url", "String:" + SERVER_URL + "opex/");
        feature(features, "com.valberen.sau.print_log", "boolean:true");
        // The running server's key is given to both the app and the opex key features.
        feature(features, "com.oplus.sau.pubkey", "String:" + server.publicKey());
        feature(features, "com.oplus.sau.pubkey_ver", "String:1");
        feature(features, "com.valberen.sau.opex.pubkey", "String:" + server.publicKey());
        feature(features, "com.valberen.sau.opex.pubkey_ver", "String:1");
        ContentValues config = new ContentValues();
        config.put("filtername", "sys_sau_config_list");
        config.put("version", 1);
        config.put("xml", CONFIG_LIST);
        register(base, new RomUpdateProvider(), RomUpdateProvider.AUTHORITY).insert(
                ConfigReceiver.updateListUri, config);
        register(base, new StatisticsProvider(), StatisticsProvider.AUTHORITY);
    }

    /**
     * attachInfo gives the provider its context and authority before Robolectric's resolver routes
     * that authority to this instance; the instance is returned so the caller can insert into it
     * directly.
     */
    private static ContentProvider register(Context context, ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /**
     * One row per feature name; lists is stored as null, so the value travels only in parameters.
     */
    private static void feature(ContentProvider provider, String name, String parameters) {
        ContentValues values = new ContentValues();
        values.put("featurename", name);
        values.put("parameters", parameters);
        values.putNull("lists");
        provider.insert(AppFeatureQuery.CONTENT_URI, values);
    }
}
