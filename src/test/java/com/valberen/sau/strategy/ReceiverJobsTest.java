/*
 * Feeds broadcasts straight into StrategyReceiver and AppReceiver and checks what they leave
 * behind: service starts found by action through started(), preference values, the interval of the
 * pending update job, and rows in the update-info provider. The package-removed case runs on the
 * receiver's executor. The test therefore shuts that executor down and waits for it before reading
 * any results.
 */
package com.valberen.sau.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.datares.DataResService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.opex.common.UpdateJobScheduler;
import app.update.db.UpdateInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ReceiverJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the recorded starts means started() only finds starts made in this test.
        shadowOf(app).clearStartedServices();
    }

    private Intent started(String action) {
        // Returns the first start with the action. The failure message names the action that was
        // never started.
        return shadowOf(app).getAllStartedServices().stream().filter(i -> action.equals(i.getAction()))
                .findFirst().orElseThrow(() -> new AssertionError(action + " not started"));
    }

    /** Boot arms the kill-self alarm, starts the apex result check and the opex boot event; the time alarm records the first right time. */
    @Test
    public void bootAndTimeBroadcastsAreRouted() {
        StrategyReceiver receiver = new StrategyReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The kill-self start carries a delay of 120000 ms, two minutes.
        assertEquals(120000, started("com.valberen.sau.KILL_SELF_WHEN_IDLE").getIntExtra("delay", 0));
        // The apex check is addressed to this app by package, not by component.
        assertEquals(app.getPackageName(), started("com.oplus.sau.CHECK_APEX_UPGRADE_RESULT").getPackage());
        assertEquals(10, started("opex.action.HANDLE_EVENT").getIntExtra("handle_id", 0));

        // Automatic time is switched on before the time broadcast; that is the state under which
        // this test expects the first right time to be recorded.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.AUTO_TIME, "1");
        receiver.onReceive(app, new Intent("com.valberen.sau.CORRECT_TIME"));
        // Any positive value passes; the exact time is not checked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("first_right_time", 0) > 0);
    }

    /** The test quick-check broadcasts turn the update job's 10-minute interval on and off where the job is next scheduled. */
    @Test
    public void quickCheckBroadcastsSetTheJobInterval() {
        StrategyReceiver receiver = new StrategyReceiver();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Each broadcast is followed by a scheduleUpdateJob call because the interval is read back
        // from the scheduler's pending job, not from the receiver.
        receiver.onReceive(app, new Intent("com.valberen.sau.broadcast.TEST_QUCIK_CHECK"));
        UpdateJobScheduler.scheduleUpdateJob(app);
        // 600000 ms is 10 minutes.
        assertEquals(600000, scheduler.getPendingJob(20191010).getMinLatencyMillis());

        receiver.onReceive(app, new Intent("com.valberen.sau.broadcast.CANCEL_TEST_QUCIK_CHECK"));
        UpdateJobScheduler.scheduleUpdateJob(app);
        // After the cancel broadcast the interval is back to 8 * 3600 * 1000 = 28,800,000 ms.
        assertEquals(8 * 3600 * 1000, scheduler.getPendingJob(20191010).getMinLatencyMillis());
    }

    /** An uninstalled app is listed for the data-resource check, and its update row goes. */
    @Test
    public void removedAppIsHandedToTheDataResCheck() throws Exception {
        String pkg = "com.example.gone";
        ContentResolver resolver = app.getContentResolver();
        ContentValues row = new ContentValues();
        row.put("pkg_name", pkg);
        // A row for the package is inserted first, so that its deletion can be seen afterwards.
        resolver.insert(UpdateInfo.contentUri, row);

        AppReceiver receiver = new AppReceiver();
        // The package name travels in the data URI as package:<name>. EXTRA_REPLACING false marks
        // a removal rather than an update in place.
        Intent removed = new Intent("oplus.intent.action.PACKAGE_REMOVED", Uri.parse("package:" + pkg));
        removed.putExtra(Intent.EXTRA_REPLACING, false);
        receiver.onReceive(app, removed);
        // shutdown lets queued work run to the end, and awaitTermination holds the assertions for
        // up to 10 seconds until it has.
        receiver.executor.shutdown();
        assertTrue(receiver.executor.awaitTermination(10, TimeUnit.SECONDS));

        // The removed package is flagged in removed_data_app under its own name.
        assertTrue(app.getSharedPreferences("removed_data_app", 0).getBoolean(pkg, false));
        Intent check = started("com.valberen.sau.DATARES_CHECK_UNINSTALL_APP");
        assertEquals(DataResService.class.getName(), check.getComponent().getClassName());
        assertEquals(pkg, check.getStringExtra("pkg"));
        // try-with-resources closes the cursor. A count of zero means the update row was deleted.
        try (Cursor c = resolver.query(UpdateInfo.contentUri, null, "pkg_name=?", new String[] {pkg}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
