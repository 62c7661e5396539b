/*
 * Checks the backup plugin named in SAUBRPluginService's manifest metadata, loaded by reflection
 * the way the backup host loads it. The first plugin copies the int toggles from the
 * app_update_toggle preferences into a JSON file under the engine root and reports result 1 from
 * onDestroy. A second plugin then meets a string value while running on its own thread with a time
 * limit, and must report 2.
 */
package com.valberen.sau.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShellBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The plugin the backup host finds named in SAUBRPluginService's manifest metadata. */
    @SuppressWarnings("unchecked")
    static <T> T plugin(String key) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without GET_META_DATA the returned metaData is null and the lookup below fails.
        ServiceInfo service = context.getPackageManager().getServiceInfo(
                new ComponentName(context, SAUBRPluginService.class), PackageManager.GET_META_DATA);
        // The cast to T is unchecked and erased, so a class of the wrong type only fails with
        // ClassCastException where the caller assigns the result; the named class also needs a
        // no-argument constructor reachable from here.
        return (T) Class.forName(service.metaData.getString(key)).getDeclaredConstructor().newInstance();
    }

    /** The backup host gets the update toggles as JSON in Setting/SAU/SAU.xml and result 1. */
    @Test
    public void backupWritesTheToggleFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the toggle is stored before onBackup runs.
        context.getSharedPreferences("app_update_toggle", 0).edit().putInt("com.example.app", 1).commit();
        String root = tmp.getRoot().getAbsolutePath();
        BackupPlugin plugin = plugin("backup_plugin");
        plugin.onCreate(context, new BRPluginHandler(), new BREngineConfig(root, root, 30));

        plugin.onBackup(new Bundle());

        String json = new String(Files.readAllBytes(new File(root, "Setting/SAU/SAU.xml").toPath()), StandardCharsets.UTF_8);
        JsonObject toggles = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("app_update_toggle");
        assertEquals(1, toggles.get("com.example.app").getAsInt());
        // The -1 default tells a missing br_result apart from either expected result.
        assertEquals(1, plugin.onDestroy(new Bundle()).getInt("br_result", -1));

        // A value that is not an int: the backup ends at once and reports 2.
        context.getSharedPreferences("app_update_toggle", 0).edit().putString("com.example.other", "on").commit();
        BackupPlugin failing = plugin("backup_plugin");
        failing.onCreate(context, new BRPluginHandler(), new BREngineConfig(root, root, 30));
        // onBackup runs on a thread of its own so that a backup that never ends is cut off by the
        // 10-second join instead of hanging the test.
        Thread backup = new Thread(() -> failing.onBackup(new Bundle()));
        backup.start();
        backup.join(10000);
        if (backup.isAlive()) {
            // onCancel is sent before failing so the stuck thread is asked to stop rather than
            // being left running.
            failing.onCancel(new Bundle());
            fail("the backup kept reading the same file");
        }
        assertEquals(2, failing.onDestroy(new Bundle()).getInt("br_result", -1));
    }
}
