/*
 * Traces an installer commit result through the app. InstallResultReceiver turns the
 * PackageInstaller status intent into an INSTALL_RESULT start of SAUAppService. The service, run
 * on its handler thread, then updates the pending row and several preferences.
 * deliverInstallResult seeds a row and its stored request code, sends the status, finds the
 * forwarded intent among the started services and runs it on a created service. The tests then
 * check the upgrade broadcast and the force, fail-count and forbid preferences. The staging test
 * instead starts the screen-off action and waits for the service to stage a module and forward its
 * own result.
 */
package com.valberen.sau.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.update.db.UpdateInfo;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.service.SAUAppService;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The PackageInstaller commit result for a pending app or module update, through InstallResultReceiver to SAUAppService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class InstallJobsTest {
    private static final String PKG = "com.example.t8";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A pending update row (version 7, waiting for its install result) and the installer's result for it. */
    private void deliverInstallResult(int status) {
        ContentValues row = new ContentValues();
        row.put("pkg_name", PKG);
        row.put("new_version_code", 7);
        row.put("type", 1);
        row.put("module_type", 0);
        row.put("upgrade_status", 9);
        app.getContentResolver().insert(UpdateInfo.contentUri, row);
        // The stored request code, under the package name plus a suffix, equals EXTRA_REQUEST_CODE
        // in the intent below: both are 12.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(PKG + "sp_install_request_code", 12).commit();
        ServiceController<SAUAppService> controller = Robolectric.buildService(SAUAppService.class).create();

        Intent commit = new Intent("com.valberen.sau.APP_INSTALL_RESULT")
                .putExtra("EXTRA_PACKAGE_NAME", PKG).putExtra("EXTRA_REQUEST_CODE", 12).putExtra("EXTRA_INSTALL_TYPE", 1)
                .putExtra("android.content.pm.extra.STATUS", status);
        // The receiver only asks to start the service. Robolectric records the start without
        // running it, so the test picks it up and runs it on the controller.
        new InstallResultReceiver().onReceive(app, commit);
        ShadowApplication shadowApp = shadowOf(app);
        Intent forwarded = shadowApp.getNextStartedService();
        // Other service starts may be queued ahead of the result, so anything whose action is not
        // INSTALL_RESULT is skipped.
        while (forwarded != null && !"com.valberen.sau.INSTALL_RESULT".equals(forwarded.getAction())) {
            forwarded = shadowApp.getNextStartedService();
        }
        assertNotNull(forwarded);
        assertEquals(SAUAppService.class.getName(), forwarded.getComponent().getClassName());
        controller.withIntent(forwarded).startCommand(0, 1);
        // Idling the handler thread's looper runs the service's queued result handling at once,
        // before the row is queried.
        shadowOf(controller.get().handlerThread.getLooper()).idle();

        Cursor left = app.getContentResolver().query(UpdateInfo.contentUri, new String[]{"pkg_name"}, "pkg_name=?", new String[]{PKG}, null);
        // Both the success and the failure test go through here, so either status removes the
        // pending row.
        assertEquals(0, left.getCount());
        left.close();
    }

    private Intent upgradeBroadcast() {
        // Takes the first upgrade broadcast, or null when none was sent; the failure test relies
        // on the null.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.OPLUS_SAU_UPGRADE".equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void successResultDeletesRowAndBroadcastsUpgrade() {
        // The force flag is set true beforehand and read with a default of true. Getting false
        // means the success path stored false.
        app.getSharedPreferences("force_update_pkg", 0).edit().putBoolean(PKG, true).commit();
        // 0 is PackageInstaller.STATUS_SUCCESS; the failure test passes 1, STATUS_FAILURE.
        deliverInstallResult(0);

        Intent upgrade = upgradeBroadcast();
        assertNotNull(upgrade);
        assertEquals(PKG, upgrade.getStringExtra("pkgName"));
        // newCode comes from the row's new_version_code, 7.
        assertEquals(7, upgrade.getIntExtra("newCode", -1));
        assertFalse(app.getSharedPreferences("force_update_pkg", 0).getBoolean(PKG, true));
    }

    @Test
    public void fourthFailedInstallForbidsThatVersion() {
        // Three earlier failures are stored, so this result is the fourth.
        app.getSharedPreferences("install_fail_times", 0).edit().putInt(PKG, 3).commit();
        deliverInstallResult(1);

        assertNull(upgradeBroadcast());
        // The forbidden version is the row's new version, 7. The fail counter reads 0, not the
        // default -1, so it was reset, not removed.
        assertEquals(7, app.getSharedPreferences("forbid_pkg_version", 0).getInt(PKG, 0));
        assertEquals(0, app.getSharedPreferences("install_fail_times", 0).getInt(PKG, -1));
    }

    /** At screen off a downloaded module (module_type 1) is staged; its result keeps the row at 12 for the reboot. */
    @Test
    public void screenOffStagesTheModuleAndKeepsItForTheReboot() throws Exception {
        PackageInfo module = new PackageInfo();
        module.packageName = "com.android.t8module";
        module.versionCode = 1;
        // The installed module is at version 1, below the row's new version of 7.
        shadowOf(app.getPackageManager()).installPackage(module);
        byte[] bytes = new byte[5000];
        File file = new File(app.getFilesDir(), "t8module.apex");
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put("pkg_name", module.packageName);
        row.put("new_version_code", 7);
        row.put("type", 1);
        row.put("module_type", 1);
        row.put("force_install", 1);
        row.put("upgrade_status", 7);
        row.put("file_name", file.getAbsolutePath());
        // The checksum is computed from the same 5000 bytes written to the file, so the downloaded
        // file matches the row's md5_all.
        row.put("md5_all", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));
        app.getContentResolver().insert(UpdateInfo.contentUri, row);
        ServiceController<SAUAppService> controller = Robolectric.buildService(SAUAppService.class).create();

        controller.withIntent(new Intent("com.valberen.sau.SCREENOFF_UPGRADE_EXECUTE")).startCommand(0, 1);
        Intent forwarded = null;
        // Up to 200 rounds of 50 ms, about ten seconds. Each round idles both the service's
        // handler thread and the main looper so work queued on either runs. The loop stops once an
        // INSTALL_RESULT start appears.
        for (int i = 0; i < 200 && forwarded == null; i++) {
            Thread.sleep(50);
            shadowOf(controller.get().handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            forwarded = shadowOf(app).getAllStartedServices().stream()
                    .filter(s -> "com.valberen.sau.INSTALL_RESULT".equals(s.getAction())).findFirst().orElse(null);
        }
        List<PackageInstaller.SessionInfo> staged = app.getPackageManager().getPackageInstaller().getActiveStagedSessions();
        // Exactly one staged session is active after the screen-off run.
        assertEquals(1, staged.size());
        // The forwarded result is run on the same service instance with start id 2.
        controller.withIntent(forwarded).startCommand(0, 2);
        shadowOf(controller.get().handlerThread.getLooper()).idle();

        Cursor left = app.getContentResolver().query(UpdateInfo.contentUri, new String[]{"upgrade_status"}, "pkg_name=?", new String[]{module.packageName}, null);
        assertTrue(left.moveToFirst());
        // Unlike an app install, the module's row is not deleted: it stays in the table at status
        // 12.
        assertEquals(12, left.getInt(0));
        left.close();
    }
}
