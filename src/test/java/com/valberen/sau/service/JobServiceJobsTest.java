/*
 * Drives the periodic update job in JobUpdateService under HostSAUApplication and watches what it
 * starts, broadcasts and schedules. The job works on a thread of its own, so checksStarted polls
 * the started services until the one with handle_id 40 appears, then lists the SAUAppService
 * actions in start order. The first test also polls until the job finishes. Destroying the service
 * leaves job 20191010 pending again with an eight-hour delay, while in the deep sleep cases the
 * job skips its checks.
 */
package com.valberen.sau.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import com.valberen.sau.HostSAUApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class JobServiceJobsTest {
    private Application app;
    private ServiceController<JobUpdateService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a device that has been up a while, not just back from deep sleep
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Clearing earlier starts means the later checks see only what this service starts.
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildService(JobUpdateService.class).create();
    }

    private static JobParameters job() {
        // Apart from the job id, 20191010, every argument is null, 0 or false; that id is the one
        // looked up as the pending job after destroy.
        return new JobParameters(null, null, 20191010, null, null, null, 0, false, false, false, null, null, null);
    }

    /** SAUAppService actions started so far (the job's thread runs on its own; wait for its last start). */
    private List<String> checksStarted() throws InterruptedException {
        // 200 tries 50 ms apart give the job about 10 seconds.
        for (int i = 0; i < 200; i++) {
            try {
                List<Intent> started = new ArrayList<>(shadowOf(app).getAllStartedServices());
                // The start with handle_id 40 is taken as the job's last one, so once it is seen
                // the list is complete.
                if (started.stream().anyMatch(s -> s.getIntExtra("handle_id", 0) == 40)) {
                    return started.stream().filter(s -> s.getComponent() != null
                                    && SAUAppService.class.getName().equals(s.getComponent().getClassName()))
                            .map(Intent::getAction).collect(Collectors.toList());
                }
            } catch (RuntimeException concurrent) {
                // the list changed while copied: look again
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the job's checks never started");
    }

    /** The periodic job reports the stored zip result, starts the three checks, and is rescheduled when the service goes. */
    @Test
    public void periodicJobStartsTheChecksAndIsRescheduled() throws Exception {
        // commit stores the result before the job runs, so the job has a result to report.
        app.getSharedPreferences("has_update", 0).edit().putInt("zip_report_result", 1).commit();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // With pending jobs cleared first, a job found after destroy can only come from the
        // reschedule.
        scheduler.cancelAll();

        assertTrue(controller.get().onStartJob(job()));
        assertEquals(Arrays.asList("com.valberen.sau.CHECK_DATARES_UPDATE", "com.valberen.sau.CHECK_SYS_APP_UPDATE",
                "com.valberen.sau.CHECK_ZIP_UPDATE"), checksStarted());
        // Up to 100 polls of 50 ms, about 5 seconds, for the job's thread to finish the job.
        for (int i = 0; i < 100 && !shadowOf(controller.get()).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).getIsJobFinished());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> "oplus.intent.action.OPLUS_SAU_REPORT_RESULT".equals(b.getAction())));

        controller.destroy();
        JobInfo next = scheduler.getPendingJob(20191010);
        assertNotNull(next);
        // 8 × 3600 × 1000 = 28,800,000 ms, which is eight hours.
        assertEquals(8 * 3600 * 1000L, next.getMinLatencyMillis());
    }

    /** Just after deep sleep gave the network back, or while in deep sleep mode, the job only finishes. */
    @Test
    public void deepSleepSkipsTheChecks() {
        // A network restore one second before now counts as just after deep sleep.
        SystemProperties.set("sys.deepsleep.restore.network", String.valueOf(SystemClock.elapsedRealtime() - 1000));
        assertTrue(controller.get().onStartJob(job()));
        assertTrue(shadowOf(controller.get()).getIsJobFinished());

        // Resetting the property to 0 leaves the deep sleep setting as the only reason to skip the
        // second run.
        SystemProperties.set("sys.deepsleep.restore.network", "0");
        Settings.System.putInt(app.getContentResolver(), "oplus_deep_sleep_status", 1);
        assertTrue(controller.get().onStartJob(job()));
        // setUp cleared the started services, so an empty list means neither run started a
        // service.
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }
}
