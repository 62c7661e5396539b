/*
 * Drives two providers' call() methods through the content resolver, with the calling package set
 * on each provider's shadow and permissions granted to the application. The toggle-record provider
 * answers get and record with a numeric result and keeps one value per calling package in the
 * app_update_toggle preferences. The tests trace both the success path and each rejection code.
 * The file provider's setWlanSwitch is checked to write market_wlan_setting for only one caller.
 */
package com.valberen.sau.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valberen.sau.HostSAUApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The call() entries of the toggle-record and file providers, reached through the resolver as an outside app would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ProviderCallJobsTest {

    private static final Uri TOGGLE = Uri.parse("content://com.oplus.sau.togglerecordprovider");
    private static final Uri FILE = Uri.parse("content://com.oplus.sau.saufileprovider");

    private final Application app = RuntimeEnvironment.getApplication();

    private ToggleRecordProvider toggleProvider(String caller) {
        // Each test registers a fresh provider, and the package set here is what the provider sees
        // as the caller.
        ToggleRecordProvider provider = Robolectric.setupContentProvider(ToggleRecordProvider.class,
                "com.oplus.sau.togglerecordprovider");
        shadowOf(provider).setCallingPackage(caller);
        return provider;
    }

    private int toggle(String method, String arg) {
        // Every case tested returns a bundle holding "result". A call that returned none would
        // throw here instead of failing an assertion.
        return app.getContentResolver().call(TOGGLE, method, arg, null).getInt("result");
    }

    @Test
    public void toggleValueIsStoredPerCallingPackage() {
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SAU");
        ToggleRecordProvider provider = toggleProvider("com.example.a");
        // -1 means no value has been recorded for this caller yet.
        assertEquals(-1, toggle("getToggleValue", null));
        // Result 1 means the value was stored: 2 is now under the caller's package name.
        assertEquals(1, toggle("recordToggleValue", "2"));
        assertEquals(2, app.getSharedPreferences("app_update_toggle", 0).getInt("com.example.a", -1));
        assertEquals(2, toggle("getToggleValue", null));

        // Switching the caller on the same provider instance shows that the key comes from the
        // calling package, not from state held in the provider.
        shadowOf(provider).setCallingPackage("com.example.b");
        assertEquals(-1, toggle("getToggleValue", null));
        assertEquals(1, toggle("recordToggleValue", "3"));
        assertEquals(3, toggle("getToggleValue", null));
        // Recording for com.example.b left com.example.a's value of 2 in place.
        assertEquals(2, app.getSharedPreferences("app_update_toggle", 0).getInt("com.example.a", -1));
    }

    @Test
    public void badToggleRequestsAreAnsweredWithTheirCodeAndStoreNothing() {
        toggleProvider("com.example.a");
        // Checked before the permission is granted, so this code comes back before the value is
        // looked at.
        assertEquals(2, toggle("recordToggleValue", "1"));    // caller without the permission
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SAU");
        assertEquals(3, toggle("recordToggleValue", ""));     // no value
        assertEquals(5, toggle("recordToggleValue", "on"));   // not a number
        // 4 is refused with code 7, while 2 and 3 were accepted above.
        assertEquals(7, toggle("recordToggleValue", "4"));    // above 3
        assertEquals(4, toggle("setToggleValue", "1"));       // unknown method
        // None of the rejected calls stored anything for the caller.
        assertFalse(app.getSharedPreferences("app_update_toggle", 0).contains("com.example.a"));
    }

    @Test
    public void onlyTheMarketSetsTheWlanSwitch() {
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        SauFileProvider provider = Robolectric.setupContentProvider(SauFileProvider.class,
                "com.oplus.sau.saufileprovider");
        shadowOf(provider).setCallingPackage("com.example.a");
        app.getContentResolver().call(FILE, "setWlanSwitch", "true", null);
        // A call from any other package is ignored without writing anything: the key is absent,
        // not even stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("market_wlan_setting"));

        shadowOf(provider).setCallingPackage("com.heytap.market");
        app.getContentResolver().call(FILE, "setWlanSwitch", "true", null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("market_wlan_setting", false));
    }
}
