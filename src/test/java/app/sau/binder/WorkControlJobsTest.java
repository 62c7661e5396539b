/*
 * Exercises the work-control binder that SAUAppService returns for the WORK_CTRL action. A
 * download is enqueued straight into the service's DownloadManager, and its id is stored under the
 * package in downloadIdStore. Transactions 3, 4 and 6 then pause, resume and cancel it by package
 * name. A throttled MockWebServer keeps the transfer running long enough for the pause to catch
 * it.
 */
package app.sau.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.service.SAUAppService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class WorkControlJobsTest {
    private static final String PKG = "com.example.app";
    /**
     * Each test gets its own server, which tearDown shuts down.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A caller transacting on IWorkCtrl, as the client's proxy does. */
    private static void call(IBinder ctrl, int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.valberen.sau.service.IWorkCtrl");
        for (Object a : args) {
            if (a instanceof String) data.writeString((String) a);
            else data.writeInt((Integer) a);
        }
        ctrl.transact(code, data, reply, 0);
        // readException rethrows any exception the service wrote into the reply, so a failed
        // control call fails the test.
        reply.readException();
        reply.recycle();
        data.recycle();
    }

    /** Pause, resume and cancel of a package's running download through the work-control binder. */
    @Test
    public void pauseResumeAndCancelReachTheDownload() throws Exception {
        // a slow server, so the download is still running when the caller pauses it
        for (int i = 0; i < 2; i++) {
            // At 16 KiB per 100 ms, 1 MiB takes about 6.4 s. Two responses are queued so that a
            // request made again after resume also gets a body.
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1 << 20]))
                    .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
        }
        server.start();
        SAUAppService service = Robolectric.buildService(SAUAppService.class).create().get();
        IBinder ctrl = service.onBind(new Intent("com.valberen.sau.WORK_CTRL"));
        DownloadManager manager = (DownloadManager) service.downloadHelper.downloadManager;
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse(server.url("/app.apk").toString()))
                .setDestinationUri(Uri.fromFile(new File(service.getCacheDir(), "app.apk"))));
        // The control calls find the download only through this package-to-id entry.
        service.downloadIdStore.putLong(PKG, id);

        call(ctrl, 3, PKG);
        // The pause takes effect on the download's own threads, so the test polls up to 200 × 50
        // ms, about 10 s.
        for (int i = 0; i < 200 && manager.getDownloadData(id).mStatus != DownloadManager.STATUS_PAUSED; i++) {
            Thread.sleep(50);
        }
        assertEquals(DownloadManager.STATUS_PAUSED, manager.getDownloadData(id).mStatus);

        // Transaction 4 takes the package and an int; after it, the download is no longer paused.
        call(ctrl, 4, PKG, 1);
        assertNotEquals(DownloadManager.STATUS_PAUSED, manager.getDownloadData(id).mStatus);

        call(ctrl, 6, PKG);
        // Cancel removes the download record, and the stored id for the package is reset to -1.
        assertNull(manager.getDownloadData(id));
        assertEquals(-1L, service.downloadIdStore.getLong(PKG, 0L));
    }
}
