/*
 * Exercises the config loader. Each load writes the sys_sau_config_list row through the provider
 * at ConfigReceiver.updateListUri and runs a CheckBoxRunnable on the test thread. The test then
 * checks what the loader wrote to the default SharedPreferences, Settings.Secure and
 * SystemProperties.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.garberex.appcompat.checkbox.CheckBoxRunnable;
import com.valberen.sau.HostSAUApplication;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SAU config row of the rom-update provider, loaded by the app's config loader thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ConfigJobsTest {
    private static final String[] FILTER = {"sys_sau_config_list"};
    private Application app;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // The start's own loader reads the same table (the host's row): let it finish first.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(CheckBoxRunnable.class.getName()))) {
                t.getKey().join(5000);
            }
        }
    }

    /**
     * Only lowPower varies, so a changed low_power_thresh shows a re-parse. The
     * ForbidRequestCheckPkg entries "a" and " b " are expected back trimmed, as "&a&b&".
     */
    private static String xml(int lowPower) {
        return "<sau><LowPowerThresh>" + lowPower + "</LowPowerThresh><LaunchTimeThresh>5</LaunchTimeThresh>"
                + "<HotFixCheckEnable>false</HotFixCheckEnable><ZipDownloadUseHttps>0</ZipDownloadUseHttps>"
                + "<ForbidRequestCheckPkg>a</ForbidRequestCheckPkg><ForbidRequestCheckPkg> b </ForbidRequestCheckPkg></sau>";
    }

    private void load() {
        // run() is called directly, so loading has finished when load returns.
        new CheckBoxRunnable(ConfigReceiver.getInstance(app), app, 1).run();
    }

    @Test
    public void loaderParsesANewerRowOnceIntoTheSettings() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues row = new ContentValues();
        row.put("filtername", FILTER[0]);
        row.put("version", 7);
        row.put("xml", xml(15));
        // Updates the row matched by filtername; later loads compare their version against this
        // version 7.
        resolver.update(ConfigReceiver.updateListUri, row, "filtername=?", FILTER);
        load();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(15, prefs.getInt("low_power_thresh", 0));
        assertEquals("&a&b&", prefs.getString("forbid_request_check_list", null));
        // ZipDownloadUseHttps 0 reads as false, and HotFixCheckEnable false also sets
        // disable_hotfix to 1.
        assertFalse(prefs.getBoolean("zip_download_use_https", true));
        assertFalse(prefs.getBoolean("hotfix_check_enable", true));
        assertEquals(1, Settings.Secure.getInt(resolver, "disable_hotfix", 0));
        // LaunchTimeThresh 5 is written as the string "5".
        assertEquals("5", SystemProperties.get("persist.sys.sau.launchcheck"));

        // the same version with other content is not parsed again
        row.put("xml", xml(30));
        resolver.update(ConfigReceiver.updateListUri, row, "filtername=?", FILTER);
        load();
        assertEquals(15, prefs.getInt("low_power_thresh", 0));

        // a newer version is
        row.put("version", 8);
        // Version 8 with xml(30) replaces the threshold 15 with 30.
        resolver.update(ConfigReceiver.updateListUri, row, "filtername=?", FILTER);
        load();
        assertEquals(30, prefs.getInt("low_power_thresh", 0));
    }
}
