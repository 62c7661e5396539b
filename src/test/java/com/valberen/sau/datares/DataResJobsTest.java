/*
 * Writes a small full package to the cache directory and registers it as a provider row with
 * download_file pointing at it. It then starts DataResService with the row's business code and
 * polls the row until the worker is idle. The first half checks the refusal: the row's status and
 * error columns, the deleted zip, the per-version fail counter and the result intent sent to
 * SAUAppService. The second half sets the row to 8 and replays the same intent on the same
 * instance, and nothing must change.
 */
package com.valberen.sau.datares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.opex.db.OpexProvider;
import com.valberen.sau.service.SAUAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.update.db.DataresInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DataResService applies a downloaded data-resource package. The apply writes only under the fixed
 * /data/oplus/common/sau_res (no setting names it) after the package's signature has passed against
 * the device's certificates, so under Robolectric the step that runs is the signature gate: an
 * unsigned full package is refused and the row, counters and SAUAppService hear of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class DataResJobsTest {

    @Test
    public void unsignedPackageIsRefusedAndARepeatedRequestIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider has to be registered under the authority DataresInfo.contentUri points at
        // before the insert, the service's reads and column() can reach the table.
        Robolectric.setupContentProvider(OpexProvider.class, "com.oplus.sau.db");
        byte[] res = "resource a".getBytes();
        File zip = new File(app.getCacheDir(), "res1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sau_resource.xml"));
            // The manifest lists one add entry whose allMd5 matches the bytes stored under
            // resource/. The package content is therefore consistent, and the refusal the test
            // expects comes from the signature step.
            out.write(("<patchs><file><type>add</type><name>a.txt</name><allMd5>" + md5(res)
                    + "</allMd5><path></path></file></patchs>").getBytes());
            out.putNextEntry(new ZipEntry("resource/a.txt"));
            out.write(res);
        }
        ContentValues row = new ContentValues();
        row.put("business_code", "res1");
        row.put("current_version", 1);
        row.put("new_version", 2);
        row.put("update_type", 1);
        row.put("file_name", "res1.zip");
        row.put("expect_path", "/res/res1");
        // The service takes the package from this path, and the test later checks that the file is
        // gone.
        row.put("download_file", zip.getPath());
        row.put("upgrade_status", 4);
        app.getContentResolver().insert(DataresInfo.contentUri, row);

        Intent update = new Intent("com.valberen.sau.DATARES_UPDATE").putExtra("code", "res1");
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1. The real work runs
        // on the service's own thread, so the call returns before the job ends.
        DataResService service = Robolectric.buildService(DataResService.class, update).create().startCommand(0, 1).get();
        // Waits at most 100 rounds of 100 ms, about ten seconds. It stops only when the worker is
        // no longer running and the row reads 9, so the assertions below see a finished job.
        for (int i = 0; i < 100 && (service.running.get() || !"9".equals(column("upgrade_status"))); i++) {
            Thread.sleep(100);
        }
        assertEquals("9", column("upgrade_status"));
        assertEquals("-8", column("error_type"));
        assertEquals("sign verify fail", column("error_key"));
        assertFalse(zip.exists());
        // The counter key joins the business code and the new version with '&': res1 and 2 give
        // "res1&2". One failed apply leaves it at 1.
        assertEquals(1, app.getSharedPreferences("datares_upgrade_fail_times", 0).getInt("res1&2", 0));
        Intent result = null;
        // Every matching intent overwrites the last one, so if the result was started several
        // times the latest is checked. If none was started, result stays null and the next line
        // fails.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if ("com.valberen.sau.DATARES_INSTALL_RESULT".equals(started.getAction())) {
                result = started;
            }
        }
        assertEquals(SAUAppService.class.getName(), result.getComponent().getClassName());
        assertEquals("res1", result.getStringExtra("extra_datares_install_buscode"));
        assertEquals(0, result.getIntExtra("extra_datares_install_result", -1));

        // a row already applied (status 8) is not applied again
        ContentValues applied = new ContentValues();
        applied.put("upgrade_status", 8);
        app.getContentResolver().update(DataresInfo.contentUri, applied, "business_code=?", new String[] {"res1"});
        // Called directly on the same instance instead of through the controller. Idling its work
        // thread's looper runs the queued job at once, so no polling is needed.
        service.onStartCommand(update, 0, 2);
        shadowOf(service.workThread.getLooper()).idle();
        assertFalse(service.running.get());
        assertEquals("8", column("upgrade_status"));
        // The counter still reads 1, which shows the ignored request did not count as another
        // failure.
        assertEquals(1, app.getSharedPreferences("datares_upgrade_fail_times", 0).getInt("res1&2", 0));
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest that
        // starts with zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String column(String name) {
        // Looks up the row by business code res1. If the row is gone, assertTrue fails the test.
        // The value is read as a string, so numeric columns are compared as text such as "9".
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataresInfo.contentUri,
                new String[] {name}, "business_code=?", new String[] {"res1"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
