/*
 * Checks the app's start under HostSAUApplication. It checks the config URL and crypto
 * initialisation, that SAUAppService (type appInit) and then SauBinderUpdateService were started
 * in that order, and that a receiver was registered for the rom-update config action. It then
 * plays the system's part: it creates and starts the worker, registers the worker's binder as the
 * answer to a bind for that component, and creates and starts the binder service. Finally it idles
 * the main looper so the bind completes and the worker's interBinderHandler can be checked.
 */
package com.valberen.sau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valberen.sau.aidl.SauBinderUpdateService;
import com.valberen.sau.service.SAUAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import app.opex.common.SauConfigKeys;
import crypto.CryptoManager;

/**
 * The app's start as a device runs it: the host part (HostSAUApplication) sets the process up,
 * SAUApplication.onCreate runs to its end, and the host creates the two services it started.
 * Run alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class AppStartTest {

    @Test
    public void startReadsFeaturesAndStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(HostSAUApplication.SERVER_URL, SauConfigKeys.url);
        // HostSAUApplication clears this flag before the start, so true here shows the start
        // itself initialised the crypto manager.
        assertTrue(CryptoManager.initialized.get());

        ShadowApplication shadowApp = shadowOf(app);
        Intent appService = shadowApp.getNextStartedService();
        assertEquals(SAUAppService.class.getName(), appService.getComponent().getClassName());
        assertEquals("appInit", appService.getStringExtra("type"));
        Intent binderService = shadowApp.getNextStartedService();
        assertEquals(SauBinderUpdateService.class.getName(), binderService.getComponent().getClassName());
        assertTrue(shadowApp.getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")));

        // The worker is built and its binder registered before the binder service starts, so its
        // bind is answered from that registration rather than left unresolved.
        SAUAppService worker = Robolectric.buildService(SAUAppService.class, appService).create().startCommand(0, 1).get();
        // the system's side of SauBinderUpdateService binding to the worker
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SAUAppService.class),
                worker.onBind(new Intent("com.opluos.sau.BINDER_UPDATE")));
        Robolectric.buildService(SauBinderUpdateService.class, binderService).create().startCommand(0, 2);
        // The bind connection is delivered through the main looper, so it is idled before
        // interBinderHandler is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(worker.interBinderHandler);
    }
}
