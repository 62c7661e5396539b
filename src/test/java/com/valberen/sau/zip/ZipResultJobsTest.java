/*
 * Stores a successful zip update result with its from and to versions in preferences, then sends
 * OPLUS_SAU_REPORT_RESULT to UpdateResultReceiver. The feedback request is read at a MockWebServer
 * through the helpers of UpdateCheckJobsTest, which supply the server's key pair, encrypt the
 * reply and decrypt the request parameters. Once the server answers resultCode 1, the test polls
 * until the stored result and fail reason are gone. The public key swapped in by those helpers is
 * put back after the test.
 */
package com.valberen.sau.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.opex.common.SauConfigKeys;
import app.update.patch.UpdateCheckJobsTest;

import com.valberen.sau.HostSAUApplication;

import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored zip update result, reported to the server when OPLUS_SAU_REPORT_RESULT arrives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ZipResultJobsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured when the test instance is built, before serverKeys installs the test key, so
     * tearDown can restore it.
     */
    private final String oldKey = SauConfigKeys.pubkey;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        UpdateCheckJobsTest.useKey(oldKey);
    }

    @Test
    public void reportPostsStoredSuccessAndClearsItOnceAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyPair keys = UpdateCheckJobsTest.serverKeys(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Every request gets an encrypted reply with resultCode 1. A failure while
                    // building it becomes HTTP 500 instead of an exception inside the dispatcher.
                    return UpdateCheckJobsTest.reply(request, keys, new JSONObject().put("resultCode", 1));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // All update server requests now go to the mock server.
        SauConfigKeys.url = server.url("/").toString();
        SharedPreferences hasUpdate = app.getSharedPreferences("has_update", 0);
        // commit, not apply, so the values are on disk before the broadcast is handled.
        hasUpdate.edit().putInt("zip_report_result", 1).putString("zip_report_fail_reason", "old").commit();
        app.getSharedPreferences("cur_ver", 0).edit().putString("zip_from_version", "V1").putString("zip_from_data_version", "D1").commit();
        app.getSharedPreferences("new_ver", 0).edit().putString("zip_to_ver", "V2").putString("zip_to_data_version", "D2").commit();

        new UpdateResultReceiver().onReceive(app, new Intent("oplus.intent.action.OPLUS_SAU_REPORT_RESULT"));

        // takeRequest waits up to 10 seconds, which allows the request to be sent from another
        // thread.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/Zip_Feedback", request.getPath());
        JSONObject sent = UpdateCheckJobsTest.params(request, keys);
        assertEquals(1, sent.getInt("result"));
        assertEquals(-1, sent.getInt("errorType"));
        assertEquals("", sent.getString("errorKey"));
        // Versions are joined with an underscore: V1 and D1 make V1_D1, and V2 and D2 make V2_D2.
        assertEquals("V1_D1", sent.getString("fromVersion"));
        assertEquals("V2_D2", sent.getString("toVersion"));
        // The entries are cleared after the reply is read, off the test thread: up to 50 waits of
        // 100 ms, 5 seconds, for the reason to go.
        for (int i = 0; i < 50 && hasUpdate.contains("zip_report_fail_reason"); i++) {
            Thread.sleep(100);
        }
        assertFalse(hasUpdate.contains("zip_report_result"));
        assertFalse(hasUpdate.contains("zip_report_fail_reason"));
    }
}
