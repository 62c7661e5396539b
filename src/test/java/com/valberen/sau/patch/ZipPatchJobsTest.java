/*
 * Runs one patch step against a SAUProvider database holding two downloaded zip rows and checks
 * which row it marks. Rows a and b differ only in their names. The step gets a ZipPatchInfo naming
 * a's system zip and runs on the test thread. The test then reads both rows back and looks for
 * message 5007 on the handler it gave the step.
 */
package com.valberen.sau.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.update.db.ZipInfo;

import com.valberen.sau.db.SAUProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipPatchJobsTest {

    /** The patch step marks the downloaded zip it was given as patched, leaves another downloaded zip alone, and posts 5007. */
    @Test
    public void patchMarksOnlyItsOwnDownloadedZip() {
        // Registers the provider under this authority so that the resolver calls below reach it.
        Robolectric.setupContentProvider(SAUProvider.class, "com.oplus.sau.db");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        for (String name : new String[] {"a", "b"}) {
            ContentValues row = new ContentValues();
            row.put("zip_Name", name + ".zip");
            row.put("zip_system_Name", "sau_system_" + name + ".zip");
            // Both rows start out downloaded, so only the name in the info can explain why one is
            // patched and the other is not.
            row.put("download_finished", 1);
            resolver.insert(ZipInfo.contentUri, row);
        }
        ZipPatchInfo info = new ZipPatchInfo();
        // This matches row a's zip_system_Name, not its zip_Name.
        info.name = "sau_system_a.zip";
        Handler handler = new Handler(Looper.getMainLooper());

        // run is called directly, so its database writes and its message post are done before the
        // queries below.
        new ZipPatchRunnable(context, handler, info).run();

        try (Cursor c = resolver.query(ZipInfo.contentUri, new String[] {"patch_finished", "patch_finished_path"},
                "zip_Name=?", new String[] {"a.zip"}, null)) {
            assertTrue(c.moveToNext());
            assertEquals(1, c.getInt(0));
            assertTrue(c.getString(1).endsWith("/sau_system_a.zip"));
        }
        try (Cursor c = resolver.query(ZipInfo.contentUri, new String[] {"patch_finished", "patch_finished_path"},
                "zip_Name=?", new String[] {"b.zip"}, null)) {
            assertTrue(c.moveToNext());
            assertEquals(0, c.getInt(0));
            // A null path shows that nothing was written to row b.
            assertNull(c.getString(1));
        }
        assertTrue(handler.hasMessages(5007));
    }
}
