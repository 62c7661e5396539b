/*
 * Runs the app end to end against the update server. The catalog is a generated sample when no
 * folder is given; each app is installed at its oldest apk version, the device is set up as left
 * overnight, and the periodic job is started by hand. Progress comes from runSystem, which creates
 * and starts every service the app has asked for, idles the main looper and advances the clock.
 * The test loops it until downloaded sees every expected version, runs it further, and, when the
 * catalog holds zip files, keeps going until recovery has been handed one. Service controllers are
 * kept in a map, so each service is created once and later starts reuse it.
 */
package com.valberen.sau;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.opex.common.CommonUtil;
import app.update.db.UpdateInfo;

import com.oplus.host.server.UpdateServer;
import com.oplus.ota.OplusRecoverySystem;
import com.valberen.sau.service.JobUpdateService;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The run against the update server stand-in: the device holds each catalog app at its oldest catalog version, is
 * left overnight (set up, screen off, charging, on wifi), and its periodic job comes due. The system's part (starting
 * the services the app starts, the passing time) is played here; then each app's newest version is downloaded, and a
 * catalog's system zip is handed to recovery.
 * With -Dsau.server.dir the catalog is that folder; without it, a catalog of one app with a patch from its base.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ServerRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; its size also serves as the start id in runSystem.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void periodicJobDownloadsTheCatalogsAppUpdates() throws Exception {
        // Only the catalog folder of the returned server is used by this test.
        File catalog = UpdateServer.start(18080, null).catalog.dir;
        // The sample is written only when no folder was given, and it is removed in finally even
        // when an assertion fails.
        File sample = System.getProperty("sau.server.dir") == null ? sampleApp(catalog) : null;
        try {
            // Only apps with at least two versions are expected; apps with a single version are
            // installed but never checked.
            Map<String, Integer> expected = installOldestVersions(catalog);
            leftOvernight();
            Robolectric.buildService(JobUpdateService.class).create().get().onStartJob(
                    new JobParameters(null, null, 20191010, null, null, null, 0, false, false, false, null, null, null));
            // Up to 300 rounds, each advancing the clock one second and sleeping 200 ms, stopping
            // as soon as every expected version is downloaded.
            for (int i = 0; i < 300 && !downloaded(expected); i++) {
                runSystem();
            }
            // A further 25 rounds run regardless, so work queued after the downloads can still
            // progress before recovery and the log are checked.
            for (int i = 0; i < 25; i++) {
                runSystem();
            }
            File[] zips = new File(catalog, "zip").listFiles((dir, name) -> name.endsWith(".zip"));
            if (zips != null && zips.length > 0) {
                // Recovery is waited for only when the catalog's zip folder holds at least one
                // .zip file.
                for (int i = 0; i < 300 && OplusRecoverySystem.installed.isEmpty(); i++) {
                    runSystem();
                }
                System.out.println("run: handed to recovery " + OplusRecoverySystem.installed);
            }
            File log = new File(catalog, "feedback.log");
            // The server's feedback log is printed when present, for reading the run; nothing in
            // it is asserted.
            for (String line : log.isFile() ? Files.readAllLines(log.toPath()) : Arrays.<String>asList()) {
                System.out.println("server logged: " + line);
            }
            assertTrue("downloaded " + expected, downloaded(expected));
        } finally {
            if (sample != null) {
                CommonUtil.deleteDirContents(sample.getPath(), true);
            }
        }
    }

    /** Version 1 and 2 of one app, and a bsdiff patch from 1 to 2. */
    private static File sampleApp(File catalog) throws Exception {
        File pkg = new File(catalog, "app/com.example.run");
        pkg.mkdirs();
        byte[] base = "base apk of com.example.run, version 1".getBytes(StandardCharsets.UTF_8);
        byte[] next = "base apk of com.example.run, version 2 with more".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(pkg, "1.apk").toPath(), base);
        Files.write(new File(pkg, "2.apk").toPath(), next);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(base, next, patch);
        // %032x keeps leading zeros, so the digest is always 32 lowercase hex digits; the patch is
        // named by target version and base md5, as 2-<md5>.patch.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(base)));
        Files.write(new File(pkg, "2-" + md5 + ".patch").toPath(), patch.toByteArray());
        // Returns the app folder rather than the package folder, so the cleanup in finally covers
        // everything under app.
        return new File(catalog, "app");
    }

    /** Each catalog app installed at its oldest version, from that apk; gives the newest version of those with two. */
    private Map<String, Integer> installOldestVersions(File catalog) {
        Map<String, Integer> expected = new TreeMap<>();
        File[] pkgs = new File(catalog, "app").listFiles(File::isDirectory);
        for (File pkg : pkgs == null ? new File[0] : pkgs) {
            TreeMap<Integer, File> versions = new TreeMap<>();
            // Only names made of digits followed by .apk count; the TreeMap orders them by number,
            // so 9.apk comes before 10.apk.
            for (File apk : pkg.listFiles((dir, name) -> name.matches("\\d+\\.apk"))) {
                versions.put(Integer.parseInt(apk.getName().replace(".apk", "")), apk);
            }
            if (versions.isEmpty()) {
                continue;
            }
            PackageInfo installed = new PackageInfo();
            installed.packageName = pkg.getName();
            installed.versionCode = versions.firstKey();
            installed.versionName = String.valueOf(versions.firstKey());
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = pkg.getName();
            // sourceDir points at the oldest apk's file, the one the sample's patch is made from
            // and whose md5 names it.
            installed.applicationInfo.sourceDir = versions.firstEntry().getValue().getAbsolutePath();
            shadowOf(app.getPackageManager()).installPackage(installed);
            if (versions.size() > 1) {
                expected.put(pkg.getName(), versions.lastKey());
            }
        }
        return expected;
    }

    /** Set up, screen off an hour ago, charging, on wifi, with room on /data, up for a while. */
    private void leftOvernight() {
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        Settings.System.putLong(app.getContentResolver(), "com.oplus.appmanager.last_screenoff",
                ShadowSystem.currentTimeMillis() - Duration.ofHours(1).toMillis());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Registers /data with 1 << 20 (1048576) blocks, all of them free and available.
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 20, 1 << 20);
        // Ten minutes of uptime pass before the job is started.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
    }

    /** The system's part for a moment: the services the app started get their start command; a second passes. */
    private void runSystem() throws Exception {
        // getNextStartedService removes each intent it returns, and starts recorded while services
        // handle their commands are drained in the same pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = started.getComponent();
            if (component == null) {
                // Implicit intents are resolved through the package manager; unresolved ones and
                // services of other packages are skipped.
                ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
                component = resolved == null ? null : new ComponentName(app, resolved.serviceInfo.name);
            }
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            System.out.println("run: start " + component.getShortClassName() + " " + started.getAction());
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                // Created only on a service's first start; later intents for it reuse the
                // controller and only rerun startCommand.
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class));
                services.put(component.getClassName(), service.create());
            }
            // withIntent swaps in this start's intent, so onStartCommand sees its action and
            // extras rather than the first one's.
            service.withIntent(started).startCommand(0, services.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A real 200 ms pause gives background threads, which the shadow clock does not drive,
        // time to make progress.
        Thread.sleep(200);
    }

    /** Each expected app has its update row, downloaded, or the app has broadcast its upgrade to that version. */
    private boolean downloaded(Map<String, Integer> expected) {
        for (Map.Entry<String, Integer> pkg : expected.entrySet()) {
            // An upgrade broadcast naming the package with newCode equal to the expected version
            // is enough on its own; a missing newCode reads as 0.
            if (shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.OPLUS_SAU_UPGRADE"
                    .equals(i.getAction()) && pkg.getKey().equals(i.getStringExtra("pkgName"))
                    && i.getIntExtra("newCode", 0) == pkg.getValue())) {
                continue;
            }
            try (Cursor row = app.getContentResolver().query(UpdateInfo.contentUri, new String[] {"new_version_code",
                    "download_finished"}, "pkg_name=?", new String[] {pkg.getKey()}, null)) {
                // Otherwise the package's first UpdateInfo row must hold the expected
                // new_version_code and download_finished 1; a null cursor, no row or another
                // version means not yet.
                if (row == null || !row.moveToFirst() || row.getInt(0) != pkg.getValue() || row.getInt(1) != 1) {
                    return false;
                }
            }
        }
        return true;
    }
}
