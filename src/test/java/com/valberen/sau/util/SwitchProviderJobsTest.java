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
import app.opex.common.SauSettingsEntry;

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
    public void switchEntryRegistersItsBundleAndReadsTheSetting() {
        String authority = "com.oplus.sau.sauenhancedswitchprovider";
        SAUEnhancedSwitchProvider provider = Robolectric.setupContentProvider(SAUEnhancedSwitchProvider.class, authority);

        Bundle meta = provider.c.get(0);
        assertEquals("com.oplus.settings.category.ia.strengthen_service", meta.getString("com.android.settings.category"));
        assertEquals("sau_app_auto_update_enhanced_service", meta.getString("com.android.settings.keyhint"));
        assertEquals("content://" + authority, meta.getString("com.android.settings.switch_uri"));
        SauSettingsEntry entry = (SauSettingsEntry) provider.b.get("sau_app_auto_update_enhanced_service");
        assertFalse(entry.isSauSwitchOn());
        Settings.System.putInt(app.getContentResolver(), "can_sau_app_auto_update", 1);
        assertTrue(entry.isSauSwitchOn());
        Settings.System.putInt(app.getContentResolver(), "can_sau_app_auto_update", 0);
        assertFalse(entry.isSauSwitchOn());
    }

    @Test
    public void switchIsVisibleOnDomesticOrOperatorDevicesOnly() {
        String authority = "com.oplus.sau.sausettingsenhancedswitchvisibilityprovider";
        Robolectric.setupContentProvider(SAUSettingsEnhancedSwitchVisibilityProvider.class, authority);
        Uri uri = Uri.parse("content://" + authority);
        boolean hide = SauConfigKeys.hideAutoDownloadSwitch;
        try {
            SauConfigKeys.hideAutoDownloadSwitch = false;
            SystemProperties.set("ro.oplus.image.system_ext.area", "export");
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

    private int visible(Uri uri) {
        return app.getContentResolver().call(uri, "getVisibilityAttr", null, null)
                .getInt("com.oplus.settings.item_visible", -1);
    }
}
