/*
 * Checks under Robolectric how SAUAppService handles datares downloads. startService seeds one
 * DataresInfo row through OpexProvider and then creates the service. The first test downloads BODY
 * from a MockWebServer through the app's DownloadManager. The second test feeds hand-made
 * DownloadInfoData records to the service's state callback. Both tests idle the service's handler
 * thread and then read the row back by business code.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.providers.downloads.DownloadInfoData;
import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.datares.DataResService;
import com.valberen.sau.opex.db.OpexProvider;
import com.valberen.sau.service.SAUAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.datares.DownloadHelper;
import app.update.db.DataresInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** SAUAppService's download-state callback routes a finished datares download to its handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class DownloadRoutingJobsTest {
    /**
     * BODY is both what the server sends and the source of the seeded row's size and md5, so only
     * a transfer of exactly these bytes matches the row.
     */
    private static final byte[] BODY = "datares package body".getBytes();

    @Test
    public void finishedDataresDownloadIsVerifiedAndHandedToDataResService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SAUAppService service = startService("dl1");
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(BODY)));
        server.start();
        File dest = new File(app.getCacheDir(), "dl1.zip");
        // The request's extra joins the seeded row's business code, file name and new version 3
        // with &.
        try {
            ((DownloadManager) DownloadHelper.getInstance().downloadManager).enqueue(
                    new DownloadManager.Request(Uri.parse(server.url("/dl1.zip").toString()))
                            .setDestinationUri(Uri.fromFile(dest)).setExtra("datares&dl1&dl1.zip&3"));
            // Polls up to 100 times at 100 ms each, about ten seconds, and stops as soon as the
            // status reaches 4. The assert below catches a timeout.
            for (int i = 0; i < 100 && status("dl1") != 4; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.shutdown();
        }
        // Work posted to the handler thread runs only when its looper is idled, so this has to
        // come before the checks.
        shadowOf(service.handlerThread.getLooper()).idle();
        assertEquals(4, status("dl1"));
        assertEquals(dest.getPath(), column("dl1", "download_file"));
        assertTrue(dataResStarts(app).contains("dl1"));
    }

    @Test
    public void corruptOrForeignDownloadIsNotApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SAUAppService service = startService("dl2");
        File file = new File(app.getCacheDir(), "dl2.zip");
        // The content has the same length as BODY with the last byte changed, so the size check
        // passes and only the md5 differs.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("datares package bodX".getBytes());
        }
        DownloadInfoData data = new DownloadInfoData();
        data.mPackage = "com.other";
        data.mExtra = "datares&dl2&dl2.zip&3";
        data.mStatus = 8;
        data.mFileName = file.getPath();
        // Current and total bytes are equal, so the record reads as a complete transfer.
        data.mCurrentBytes = data.mTotalBytes = BODY.length;
        List<DownloadInfoData> list = new ArrayList<>();
        list.add(data);
        service.downloadStatesCallback.onDownloadUpdated(list);
        shadowOf(service.handlerThread.getLooper()).idle();
        // A record from another package leaves the row at its seeded status 2.
        assertEquals(2, status("dl2"));

        // The same list object is sent again with only the package changed.
        data.mPackage = "com.oplus.sau";
        service.downloadStatesCallback.onDownloadUpdated(list);
        shadowOf(service.handlerThread.getLooper()).idle();
        // md5 mismatch: a failed download (status 5), counted, file deleted, nothing applied
        assertEquals(5, status("dl2"));
        assertEquals(1, app.getSharedPreferences("datares_download_fail_times", 0).getInt("dl2&3", 0));
        assertFalse(file.exists());
        assertFalse(dataResStarts(app).contains("dl2"));
    }

    private static SAUAppService startService(String code) throws Exception {
        Robolectric.setupContentProvider(OpexProvider.class, "com.oplus.sau.db");
        ContentValues row = new ContentValues();
        row.put("business_code", code);
        row.put("new_version", 3);
        row.put("file_name", code + ".zip");
        row.put("file_size", BODY.length);
        // %032x keeps leading zeros: a digest starting with byte 0x0f would print only 31 digits
        // through BigInteger alone.
        row.put("file_md5", String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(BODY))));
        row.put("expect_path", "/res/" + code);
        row.put("upgrade_status", 2);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DataresInfo.contentUri, row);
        // The service is created only after the provider and the row exist.
        return Robolectric.buildService(SAUAppService.class).create().get();
    }

    private static List<String> dataResStarts(Application app) {
        List<String> codes = new ArrayList<>();
        // Collects the code extra of every started intent aimed at DataResService; intents without
        // an explicit component are skipped.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && DataResService.class.getName().equals(intent.getComponent().getClassName())) {
                codes.add(intent.getStringExtra("code"));
            }
        }
        return codes;
    }

    private static int status(String code) {
        return Integer.parseInt(column(code, "upgrade_status"));
    }

    private static String column(String code, String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataresInfo.contentUri,
                new String[] {name}, "business_code=?", new String[] {code}, null)) {
            // Fails the test when no row has the code, instead of returning nothing.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
