/*
 * Runs the restore plugin named in the service metadata through a host's call order: onCreate,
 * onPrepare, an optional onCancel, onRestore, then onDestroy. Each run is judged by the result
 * code in the onDestroy bundle and by what lands in the app_update_toggle preferences. The first
 * test makes its input by running the backup plugin into a temporary root and then clearing the
 * preferences. It then restores twice from that same root, first cancelled and then not. The
 * second test restores from an empty folder under two old OS versions.
 */
package com.valberen.sau.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new plugin is built for every call, so nothing carries over from one restore to the next.
     * The same path is given as both directories of the engine config, and -1 comes back if
     * onDestroy's bundle has no br_result.
     */
    private int restore(String root, int oldOsVersion, boolean cancelled) throws Exception {
        RestorePlugin plugin = ShellBackupTest.plugin("restore_plugin");
        plugin.onCreate(RuntimeEnvironment.getApplication(), new BRPluginHandler(), new BREngineConfig(root, root, oldOsVersion));
        plugin.onPrepare(new Bundle());
        if (cancelled) {
            // Cancelling between prepare and restore is the case that must give 3 and leave the
            // toggles unwritten.
            plugin.onCancel(new Bundle());
        }
        plugin.onRestore(new Bundle());
        return plugin.onDestroy(new Bundle()).getInt("br_result", -1);
    }

    /** The toggles the backup plugin wrote to SAU.xml come back on the new phone; the host gets result 1, or 3 when it cancelled first. */
    @Test
    public void restoreSetsTheTogglesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences toggles = context.getSharedPreferences("app_update_toggle", 0);
        toggles.edit().putInt("com.example.app", 0).putInt("com.example.other", 1).commit();
        String root = tmp.getRoot().getAbsolutePath();
        BackupPlugin backup = ShellBackupTest.plugin("backup_plugin");
        backup.onCreate(context, new BRPluginHandler(), new BREngineConfig(root, root, 30));
        backup.onBackup(new Bundle());
        // After this clear, any toggle value read later can only have come from a restore.
        toggles.edit().clear().commit();

        assertEquals(3, restore(root, 30, true));
        // -5 is only the lookup default, so getting it proves the cancelled restore wrote nothing.
        // SAU.xml is still under root for the next call.
        assertEquals(-5, toggles.getInt("com.example.app", -5));
        assertEquals(1, restore(root, 30, false));
        assertEquals(0, toggles.getInt("com.example.app", -5));
        assertEquals(1, toggles.getInt("com.example.other", -5));
    }

    /** With no SAU.xml, a backup from an old OS (< 26) counts as done, a newer one as failed. */
    @Test
    public void missingFileFailsOnlyForNewerBackups() throws Exception {
        String empty = tmp.newFolder("empty").getAbsolutePath();
        // The same empty folder gives 1 for OS version 25 and 2 for OS version 30, so only the
        // version decides the result.
        assertEquals(1, restore(empty, 25, false));
        assertEquals(2, restore(empty, 30, false));
    }
}
