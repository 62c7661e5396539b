/*
 * Drives the shelf service through its binder as a client would. Each test installs a calling
 * package, optionally with the platform-key private flag, and names it as the package of the
 * current binder uid. It then creates SauShelfService and sends a Request through the IShelfCtrl
 * interface wrapped around onBind's binder, collecting every Response the service posts to an
 * ICallObserver. The install test also serves an apk through a content provider and runs the
 * service's handler looper and executor until they are done. It then replays the installer's
 * forwarded result into onStartCommand, so the final state reaches the same observer. The service
 * field is set only by callAs, so a test must call callAs before it reads the field.
 */
package com.oplus.ota.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The shelf service's binder contract: call(Request, ICallObserver) answered through onCallResult. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBinderCallTest {

    /**
     * Assigned by each callAs; the install test later reads it for its executor and to deliver the
     * forwarded install result.
     */
    private SauShelfService service;

    /**
     * Returns the live list the observer fills, not a snapshot: answers posted later, on the shelf
     * handler looper or after onStartCommand, are appended to the same list, which is why the
     * install test reads its last element only after idling.
     */
    private List<Response> callAs(boolean platformSigned, String methodName, Bundle bundle) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.oplus.ota";
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = "com.oplus.ota";
        // The private flag is the only difference between the two callers the tests build; without
        // it the call is answered with FAIL_ILLEGAL_PKG.
        if (platformSigned) {
            caller.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_SIGNED_WITH_PLATFORM_KEY;
        }
        shadowOf(context.getPackageManager()).installPackage(caller);
        // Maps the test's own calling uid to the package installed above, so a lookup of the
        // calling uid's name yields this package.
        shadowOf(context.getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.oplus.ota");

        service = Robolectric.buildService(SauShelfService.class).create().get();
        // In one process Stub.asInterface returns the local implementation, so call is invoked
        // directly on this thread.
        IShelfCtrl ctrl = IShelfCtrl.Stub.asInterface(service.onBind(new Intent()));
        List<Response> results = new ArrayList<>();
        Request request = new Request();
        request.methodName = methodName;
        request.bundle = bundle;
        // The anonymous Stub is the observer for this request; the install test relies on more
        // than one Response arriving on it and checks only the last.
        ctrl.call(request, new ICallObserver.Stub() {
            @Override
            public void onCallResult(Response response) {
                results.add(response);
            }
        });
        return results;
    }

    @Test
    public void platformCallerGetsItsResultThroughTheObserver() throws Exception {
        // An unknown method name is answered exactly once, echoing the name, with
        // UNDEFINED_METHOD.
        List<Response> results = callAs(true, "noSuchMethod", null);
        assertEquals(1, results.size());
        assertEquals("noSuchMethod", results.get(0).methodName);
        assertEquals(ShelfConstants.CALL_RESULT.UNDEFINED_METHOD, results.get(0).resultCode);
    }

    /** A caller without the platform signature is refused on its own observer; its method is not run. */
    @Test
    public void callerWithoutPlatformSignatureIsNotServed() throws Exception {
        List<Response> results = callAs(false, "noSuchMethod", null);
        assertEquals(1, results.size());
        assertEquals(ShelfConstants.CALL_RESULT.FAIL_ILLEGAL_PKG, results.get(0).resultCode);
    }

    /** The calling app's file provider: the size and the bytes of the package file it hands over. */
    public static class CallerFiles extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; it must be assigned before any
         * query or openFile reaches the provider.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection: every query returns one row holding the
         * file's length under _size.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_size"});
            cursor.addRow(new Object[]{file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** installStageAppList: the app is staged, and the installer's result reaches the caller as the app's final state. */
    @Test
    public void stagedAppInstallReachesTheCallerWithItsResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.shelf";
        installed.versionCode = 1;
        // Version 1 is what the package manager reports, against the versionCode 2 sent in the
        // request below.
        shadowOf(context.getPackageManager()).installPackage(installed);
        CallerFiles.file = new File(context.getCacheDir(), "shelf.apk");
        // A 40000-byte file of zeros: only its size and readability are served, not real apk
        // content.
        Files.write(CallerFiles.file.toPath(), new byte[40000]);
        // Registered under the authority used in app.path, so the content uri handed to the
        // service resolves to CallerFiles.
        Robolectric.buildContentProvider(CallerFiles.class).create("com.oplus.ota.files");
        ShelfInfo app = new ShelfInfo();
        app.packageName = "com.example.shelf";
        app.versionCode = 2;
        app.path = "content://com.oplus.ota.files/shelf.apk";
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("appList", new ArrayList<>(List.of(app)));

        List<Response> results = callAs(true, ShelfConstants.ShelfMethodName.INSTALL_STAGE_APP_LIST, bundle);
        // Picks the newest thread with the shelf handler's name: each test builds a new service,
        // earlier loopers with that name can still be listed, and the highest thread id belongs to
        // this service.
        Looper shelfLooper = ShadowLooper.getAllLoopers().stream()
                .filter(l -> "sau shelf handler".equals(l.getThread().getName()))
                .max(Comparator.comparingLong(l -> l.getThread().getId())).get();
        // Runs what the handler has queued, then shuts the executor down and waits up to ten
        // seconds; shutdown still lets tasks already submitted finish.
        shadowOf(shelfLooper).idle();
        service.getExecutor().shutdown();
        assertTrue(service.getExecutor().awaitTermination(10, TimeUnit.SECONDS));

        // staged as one parent session holding the app's child, until the reboot applies it
        List<PackageInstaller.SessionInfo> staged = context.getPackageManager().getPackageInstaller().getActiveStagedSessions();
        assertEquals(1, staged.size());
        assertEquals("sota_app-com.example.shelf", staged.get(0).getAppPackageName());
        assertEquals(1, staged.get(0).getChildSessionIds().length);

        // the installer's result reaches InstallResultReceiver, which hands it to the service
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SauShelfService.ACTION_SERVICE_SOTA_INSTALL_RESULT.equals(forwarded.getAction())) {
            forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Delivered by hand because Robolectric only records startService intents and does not run
        // them.
        service.onStartCommand(forwarded, 0, 1);
        // The answer to the caller is posted through the shelf handler again, so that looper is
        // idled before the list is read.
        shadowOf(shelfLooper).idle();

        Response last = results.get(results.size() - 1);
        assertEquals(ShelfConstants.ShelfMethodName.INSTALL_STAGE_APP_LIST, last.methodName);
        assertEquals(ShelfConstants.CALL_RESULT.SUCCESS, last.resultCode);
        ShelfInfo reported = (ShelfInfo) last.bundle.getParcelableArrayList("appList").get(0);
        // Install state 0 with message success is the final state checked for the one staged app.
        assertEquals(0, reported.installState);
        assertEquals("success", reported.installStateMsg);
    }
}
