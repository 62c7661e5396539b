/*
 * Checks storage reached through the content resolver. The database provider's insert, update,
 * query and delete are run on the DataresInfo and OpexInfo tables. The zip provider's write_sp and
 * read_sp calls store and read an int in a preferences file chosen by a numeric code. Each test
 * registers its provider under the authority it uses, and the second grants a permission before
 * calling.
 */
package com.valberen.sau.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.opex.common.ConfigReader;
import app.opex.data.OpexInfo;
import app.update.db.DataresInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sau.db tables and the preferences provider, reached through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    @Test
    public void providerStoresUpdatesAndDeletesRows() {
        // The manifest's provider for this authority (OpexProvider) extends SAUProvider and
        // inherits this table API.
        Robolectric.setupContentProvider(SAUProvider.class, "com.oplus.sau.db");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] code = {"abc"};

        ContentValues values = new ContentValues();
        values.put("business_code", "abc");
        values.put("new_version", 3);
        values.put("upgrade_status", 1);
        // Only three columns are given; the update and query below touch no others.
        resolver.insert(DataresInfo.contentUri, values);
        ContentValues status = new ContentValues();
        status.put("upgrade_status", 8);
        // update returns the number of rows the selection matched, so 1 shows exactly one row had
        // business code abc.
        assertEquals(1, resolver.update(DataresInfo.contentUri, status, "business_code=?", code));
        try (Cursor c = resolver.query(DataresInfo.contentUri, new String[] {"new_version", "upgrade_status"},
                "business_code=?", code, null)) {
            assertTrue(c.moveToFirst());
            // new_version still reads 3, so the update changed only the column it was given.
            assertEquals(3, c.getInt(0));
            assertEquals(8, c.getInt(1));
        }
        assertEquals(1, resolver.delete(DataresInfo.contentUri, "business_code=?", code));

        OpexInfo info = new OpexInfo();
        info.businessCode = "abc";
        info.versionCode = 7;
        info.zipHash = "h";
        info.zipSize = 100L;
        // toContentValues maps the object's fields to column names. The query reads by column
        // name, so PROJECTION's order does not matter.
        resolver.insert(OpexInfo.contentUri, info.toContentValues());
        try (Cursor c = resolver.query(OpexInfo.contentUri, OpexInfo.PROJECTION, "business_code=?", code, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(7, c.getInt(c.getColumnIndexOrThrow("version_code")));
            assertEquals("h", c.getString(c.getColumnIndexOrThrow("zip_hash")));
            assertEquals(100L, c.getLong(c.getColumnIndexOrThrow("zip_size")));
        }
    }

    @Test
    public void setupZipProviderWritesAndReadsThePreferencesFileOfItsCode() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SetupZipProvider.class, "com.oplus.sau.zip");
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        Uri uri = Uri.parse("content://com.oplus.sau.zip/");
        Bundle request = new Bundle();
        // sp_code picks the preferences file. The value to write travels in the bundle under the
        // same key that is passed as arg, here "pkg" with 4. Both calls pass type 2.
        request.putInt("sp_code", 6);
        request.putInt("type", 2);
        request.putInt("pkg", 4);
        app.getContentResolver().call(uri, "write_sp", "pkg", request);

        // Code 6 is download_fail_times in the provider's table and in ConfigReader's.
        assertEquals(4, app.getSharedPreferences("download_fail_times", 0).getInt("pkg", 0));
        // A ConfigReader built with the same code reads the same file, so both code tables agree.
        assertEquals(4, new ConfigReader(app, 6).getInt("pkg"));
        // With "pkg" removed from the request, a 4 in the reply can only have been read from the
        // file, not copied from the bundle.
        request.remove("pkg");
        assertEquals(4, app.getContentResolver().call(uri, "read_sp", "pkg", request).getInt("pkg"));
    }
}
