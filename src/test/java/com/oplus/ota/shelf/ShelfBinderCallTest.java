package com.oplus.ota.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf service's binder contract: call(Request, ICallObserver) answered through onCallResult. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBinderCallTest {

    private List<Response> callAs(boolean platformSigned) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.oplus.ota";
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = "com.oplus.ota";
        if (platformSigned) {
            caller.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_SIGNED_WITH_PLATFORM_KEY;
        }
        shadowOf(context.getPackageManager()).installPackage(caller);
        shadowOf(context.getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.oplus.ota");

        SauShelfService service = Robolectric.buildService(SauShelfService.class).create().get();
        IShelfCtrl ctrl = IShelfCtrl.Stub.asInterface(service.onBind(new Intent()));
        List<Response> results = new ArrayList<>();
        Request request = new Request();
        request.methodName = "noSuchMethod";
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
        List<Response> results = callAs(true);
        assertEquals(1, results.size());
        assertEquals("noSuchMethod", results.get(0).methodName);
        assertEquals(ShelfConstants.CALL_RESULT.UNDEFINED_METHOD, results.get(0).resultCode);
    }

    @Test
    public void callerWithoutPlatformSignatureIsNotServed() throws Exception {
        assertTrue(callAs(false).isEmpty());
    }
}
