package com.valberen.sau.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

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

    /** The backup host gets the update toggles as JSON in Setting/SAU/SAU.xml and result 1. */
    @Test
    public void backupWritesTheToggleFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("app_update_toggle", 0).edit().putInt("com.example.app", 1).commit();
        String root = tmp.getRoot().getAbsolutePath();
        SAUBRPlugin plugin = new SAUBRPlugin();
        plugin.onCreate(context, new BRPluginHandler(), new BREngineConfig(root, root, 30));

        plugin.onBackup(new Bundle());

        String json = new String(Files.readAllBytes(new File(root, "Setting/SAU/SAU.xml").toPath()), StandardCharsets.UTF_8);
        JsonObject toggles = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("app_update_toggle");
        assertEquals(1, toggles.get("com.example.app").getAsInt());
        assertEquals(1, plugin.onDestroy(new Bundle()).getInt("br_result", -1));
    }
}
