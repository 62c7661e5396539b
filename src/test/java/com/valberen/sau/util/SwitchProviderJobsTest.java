/*
 * Registers each settings provider under its authority and queries it through
 * ContentResolver.call, as the Settings app would. The first provider returns the switch's
 * metadata and reports it checked according to the can_sau_app_auto_update system setting. The
 * second reports item visibility from the system_ext area property and
 * SauConfigKeys.hideAutoDownloadSwitch. Both static inputs are put back in finally so that later
 * tests do not see them.
 */
package com.valberen.sau.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import com.valberen.sau.HostSAUApplication;

import app.opex.common.SauConfigKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings tile providers: the enhanced auto-update switch and its visibility. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class SwitchProviderJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsGetsTheEntryAndItsState() {
        String authority = "com.oplus.sau.sauenhancedswitchprovider";
        Robolectric.setupContentProvider(SAUEnhancedSwitchProvider.class, authority);

        // as the Settings app: the entries at the provider, then the state of an entry's key at its switch_uri
        Bundle meta = (Bundle) app.getContentResolver().call(Uri.parse("content://" + authority), "getSwitchData", null, null)
                .getParcelableArrayList("switch_data").get(0);
        // Only the first entry of switch_data is read; its category, key hint and switch URI are
        // checked.
        assertEquals("com.oplus.settings.category.ia.strengthen_service", meta.getString("com.android.settings.category"));
        String key = meta.getString("com.android.settings.keyhint");
        assertEquals("sau_app_auto_update_enhanced_service", key);
        Uri switchUri = Uri.parse(meta.getString("com.android.settings.switch_uri"));
        // The switch URI points back to this same provider, so isChecked calls are answered by it.
        assertEquals("content://" + authority, switchUri.toString());
        // An unset setting reads as unchecked. Setting it to 1 checks the switch and 0 unchecks it
        // again.
        assertFalse(checked(switchUri, key));
        Settings.System.putInt(app.getContentResolver(), "can_sau_app_auto_update", 1);
        assertTrue(checked(switchUri, key));
        Settings.System.putInt(app.getContentResolver(), "can_sau_app_auto_update", 0);
        assertFalse(checked(switchUri, key));
    }

    @Test
    public void switchIsVisibleOnDomesticOrOperatorDevicesOnly() {
        String authority = "com.oplus.sau.sausettingsenhancedswitchvisibilityprovider";
        Robolectric.setupContentProvider(SAUSettingsEnhancedSwitchVisibilityProvider.class, authority);
        Uri uri = Uri.parse("content://" + authority);
        // The static flag is saved here and restored in finally, since it outlives this test.
        boolean hide = SauConfigKeys.hideAutoDownloadSwitch;
        try {
            SauConfigKeys.hideAutoDownloadSwitch = false;
            SystemProperties.set("ro.oplus.image.system_ext.area", "export");
            // export with the flag off gives 0, domestic gives 1, and export with the flag on also
            // gives 1.
            assertEquals(0, visible(uri));
            SystemProperties.set("ro.oplus.image.system_ext.area", "domestic");
            assertEquals(1, visible(uri));
            SystemProperties.set("ro.oplus.image.system_ext.area", "export");
            SauConfigKeys.hideAutoDownloadSwitch = true;
            assertEquals(1, visible(uri));
        } finally {
            SauConfigKeys.hideAutoDownloadSwitch = hide;
            SystemProperties.set("ro.oplus.image.system_ext.area", "");
        }
    }

    private boolean checked(Uri uri, String key) {
        // A reply without checked_state reads as false, the same as unchecked.
        return app.getContentResolver().call(uri, "isChecked", key, null).getBoolean("checked_state", false);
    }

    private int visible(Uri uri) {
        // -1 marks a reply with no visibility value, telling it apart from 0 and 1.
        return app.getContentResolver().call(uri, "getVisibilityAttr", null, null)
                .getInt("com.oplus.settings.item_visible", -1);
    }
}
