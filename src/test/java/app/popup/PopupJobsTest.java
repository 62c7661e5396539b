/*
 * Checks the unlock popup from end to end. An offered update row is inserted through OpexProvider,
 * and the device is made to look charged and on the home screen. SAUAppService is then created so
 * that its receiver exists. Each ACTION_USER_PRESENT broadcast must be pumped through the main
 * looper and the service's handler thread before the dialog appears. After the first dialog is
 * dismissed, a second unlock shows nothing new, because the stored last_pop_dialog_time falls
 * within the 24-hour window.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.OplusActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.opex.db.OpexProvider;
import com.valberen.sau.service.SAUAppService;

import app.opex.common.UpdateDialogManager;
import app.update.db.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On unlock, SAUAppService's receiver pops the update dialog of an offered update, once a day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class PopupJobsTest {

    @Test
    public void unlockShowsTheUpdateDialogOnceIn24Hours() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider must be registered under this authority before the insert below; otherwise
        // UpdateInfo.contentUri has nothing to resolve to.
        Robolectric.setupContentProvider(OpexProvider.class, "com.oplus.sau.db");
        ContentValues row = new ContentValues();
        row.put("pkg_name", "com.example.game");
        row.put("new_version_code", 5);
        // may_display 1 together with upgrade_status 0 is the row state this test treats as an
        // offered update.
        row.put("may_display", 1);
        row.put("upgrade_status", 0);
        row.put("dialog_title", "Game 5");
        row.put("dialog_content", "New levels");
        app.getContentResolver().insert(UpdateInfo.contentUri, row);
        // a device on the home screen, charged, on mobile data (Robolectric's default network)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        OplusActivityManager.topActivity = new ComponentName("com.android.launcher", "Home");
        UpdateDialogManager.instance = null; // the app's singleton outlives earlier test applications
        // The service is created last, so its receiver starts with the prepared row, battery level
        // and top activity already in place.
        SAUAppService service = Robolectric.buildService(SAUAppService.class).create().get();

        unlock(service);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Game 5", shadowOf(dialog).getTitle().toString());
        // A non-zero stored time proves the popup was recorded, and the second unlock depends on
        // that record.
        assertNotEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_pop_dialog_time", 0));

        dialog.dismiss();
        unlock(service);
        // The shown count stays at 1, so the second unlock opened no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Three idles are needed in this order: the main looper delivers the broadcast, the handler
     * thread does the check, and the main looper runs the dialog work posted back to it.
     */
    private static void unlock(SAUAppService service) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
