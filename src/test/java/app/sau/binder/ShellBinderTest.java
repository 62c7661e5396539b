/*
 * Drives SauBinderUpdateService through raw Parcel transactions on the binder from onBind, the way
 * a remote client would. The calling uid is mapped to the service's own package so that the
 * caller-ownership check passes. A caller first registers an observer with transaction 13 and
 * later receives callbacks on it; RecordingObserver decodes those callbacks. Work posted to
 * workHandler is run by idling its looper. The download test instead waits in real time, because
 * the transfer runs on other threads.
 */
package app.sau.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.valberen.sau.aidl.SauBinderUpdateService;
import com.valberen.sau.service.SAUAppService;

import java.math.BigInteger;
import java.security.MessageDigest;

import app.update.db.UpdateInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellBinderTest {

    /** Client side of IUpdateAppObserver: records the last callback. */
    static final class RecordingObserver extends Binder {
        int code = -1;
        int granted = -1;
        /**
         * volatile because the test thread reads it in a sleep loop while a binder callback writes
         * it.
         */
        volatile int downloadStatus = -1;
        String pkg;

        @Override
        protected boolean onTransact(int c, Parcel data, Parcel reply, int flags) {
            // Throws if the parcel was not written for the IUpdateAppObserver interface.
            data.enforceInterface("com.valberen.sau.aidl.IUpdateAppObserver");
            code = c;
            // The reads must follow the write order. Code 3 carries the package, three longs that
            // are skipped, then the status; every other code carries the granted flag, then the
            // package.
            if (c == 3) {
                pkg = data.readString();
                data.readLong();
                data.readLong();
                data.readLong();
                downloadStatus = data.readInt();
            } else {
                granted = data.readInt();
                pkg = data.readString();
            }
            // Writing no exception lets a proxy that reads the reply treat the callback as
            // successful.
            reply.writeNoException();
            return true;
        }
    }

    private SauBinderUpdateService service;
    private IBinder stub;
    private String me;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SauBinderUpdateService.class).create().get();
        stub = service.onBind(new Intent());
        me = service.getPackageName();
        // Mapping the test's uid to the service package makes `me` a valid caller name. The
        // refusal test passes a name outside this mapping.
        shadowOf(service.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), me);
    }

    /**
     * Arguments are written in the order given, by runtime type: String, Integer, and anything
     * else as a binder. That order must match what the service reads for the code.
     */
    private void call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.valberen.sau.aidl.ISauUpdateAidlInterface");
        for (Object a : args) {
            if (a instanceof String) data.writeString((String) a);
            else if (a instanceof Integer) data.writeInt((Integer) a);
            else data.writeStrongBinder((IBinder) a);
        }
        stub.transact(code, data, reply, 0);
        reply.recycle();
        data.recycle();
    }

    /** A registered caller asks for the permission check (code 15); its observer gets the result. */
    @Test
    public void permissionCheckAnswersTheRegisteredObserver() throws Exception {
        RecordingObserver observer = new RecordingObserver();
        // Transaction 13 registers the observer under `me`; the later callbacks go to it.
        call(13, me, observer);
        // The last argument decides the answer: 4 gives granted 1, and 3 (below) gives 0. Both
        // come back through callback code 9.
        call(15, me, "", 4);
        // The answer is posted to workHandler, so its looper must be idled before the observer
        // holds it.
        shadowOf(service.workHandler.getLooper()).idle();
        assertEquals(9, observer.code);
        assertEquals(1, observer.granted);
        assertEquals(me, observer.pkg);

        call(15, me, "", 3);
        shadowOf(service.workHandler.getLooper()).idle();
        assertEquals(0, observer.granted);
    }

    /** A caller that asked for an app download (code 2) hears its end (status 8), past the first report of a total not yet known. */
    @Test
    public void requestedDownloadReachesTheFinishedCallback() throws Exception {
        byte[] body = new byte[4096];
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.start();
        // The worker binder is handed straight to serviceConnection, so the shell service has its
        // worker without a real bind.
        SAUAppService worker = Robolectric.buildService(SAUAppService.class).create().get();
        service.serviceConnection.onServiceConnected(null, worker.onBind(new Intent("com.opluos.sau.BINDER_UPDATE")));
        // The mock server serves plain http, so this preference is turned off.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("app_download_use_https", false).commit();
        ContentValues row = new ContentValues();
        row.put("pkg_name", "com.example.dl");
        row.put("url", server.url("/dl.apk").toString());
        row.put("size", body.length);
        // The MD5 of the 4096 zero bytes is written as 32 lowercase hex digits, padded with
        // leading zeros.
        row.put("md5_patch", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))));
        row.put("download_file_name", "dl.apk");
        service.getContentResolver().insert(UpdateInfo.contentUri, row);
        RecordingObserver observer = new RecordingObserver();
        call(13, me, observer);
        // Transaction 2 asks for the download of com.example.dl on behalf of `me`.
        call(2, me, "com.example.dl", 0);
        // Waits up to 100 × 100 ms, about 10 s, for status 8. Earlier progress callbacks, such as
        // the first one with no known total, leave other values.
        for (int i = 0; i < 100 && observer.downloadStatus != 8; i++) {
            Thread.sleep(100);
        }
        server.shutdown();
        assertEquals(8, observer.downloadStatus);
        assertEquals("com.example.dl", observer.pkg);
    }

    /** A caller name that is not one of the calling uid's packages is refused. */
    @Test
    public void callerNotOwningTheUidIsRefused() {
        boolean refused = false;
        try {
            // The caller name is not among the uid's packages, so the transaction throws
            // RemoteException.
            call(3, "com.example.other", "com.example.app");
        } catch (RemoteException e) {
            refused = true;
        }
        assertTrue(refused);
    }
}
