/*
 * Covers two paths. PushHelper.tryRegisterPush saves the register id held by PushRegistry into
 * default preferences as regisid, and saves nothing while that id is null. Action event 60, sent
 * to SauMessageHandler with an OpexWorkService, resets the opex detected status and removes the
 * notification that notifyInstallSuccess posted.
 */
package pushhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.heytap.mcssdk.PushRegistry;
import com.valberen.sau.opex.service.OpexWorkService;

import app.opex2.OpexNotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Push registration and the opex warning-dialog event (60, task 91). */
@RunWith(RobolectricTestRunner.class)
public class PushRegisterJobsTest {

    @Test
    public void pushRegistrationStoresTheRegisterIdOnlyWhenThePushServiceAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        // registerId is static, so each case sets it and the test clears it at the end for other
        // tests.
        PushRegistry.registerId = null;
        PushHelper.tryRegisterPush(context, "proc start");
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("regisid", null));

        PushRegistry.registerId = "reg-1";
        PushHelper.tryRegisterPush(context, "job is triggered");
        assertEquals("reg-1", PreferenceManager.getDefaultSharedPreferences(context).getString("regisid", null));
        PushRegistry.registerId = null;
    }

    @Test
    public void warningDialogEventClearsTheOpexReminder() {
        OpexWorkService service = Robolectric.setupService(OpexWorkService.class);
        // The status is set to 1 and a notification posted first, so the event has something to
        // reset.
        Settings.Secure.putInt(service.getContentResolver(), "com.oplus.opex.detected_status", 1);
        OpexNotificationHelper.getInstance(service).notifyInstallSuccess();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // Exactly one notification exists before the event, so the empty list afterwards shows it
        // was removed.
        assertEquals(1, Shadows.shadowOf(nm).size());

        // Called directly with the service as context and a null third argument.
        sau.worker.SauMessageHandler.handleActionEvent(service, 60, null);

        assertEquals(0, Settings.Secure.getInt(service.getContentResolver(), "com.oplus.opex.detected_status", -1));
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
    }
}
