/*
 * Sends five parameter intents straight to one service instance and then reads the file back. A
 * later value for the same code and key must replace the earlier one. Different codes keep
 * separate entries for the same key, and a request with an empty key is left out.
 */
package com.valberen.sau.datares;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valberen.sau.HostSAUApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ResParamService merges each parameter it is sent into the fixed /data/oplus/common/sau_res/set_param.xml
 * (no setting names it; the resource query sends that file along).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class ResParamJobsTest {

    @Test
    public void parametersAreMergedIntoTheSetParamFile() throws Exception {
        File file = new File("/data/oplus/common/sau_res", "set_param.xml");
        // Deleted first so entries from an earlier run cannot show up in this run's comparison. It
        // is deleted again after reading.
        file.delete();
        ResParamService service = Robolectric.buildService(ResParamService.class).create().get();
        send(service, "res1", "k", "1");
        send(service, "res1", "j", "1");
        // Replaces res1/k's value 1 with 2. The expected XML shows the entry keeps its first
        // position, ahead of j.
        send(service, "res1", "k", "2");
        send(service, "res2", "k", "3");
        send(service, "res2", "", "3");    // dropped: an empty key

        String xml = new String(Files.readAllBytes(file.toPath()), "utf-8");
        file.delete();
        // Compares from <infos> onward, so whatever the writer puts before it, such as an XML
        // declaration, does not matter.
        assertEquals("<infos>"
                + "<SetParam code=\"res1\" paramKey=\"k\" paramValue=\"2\" />"
                + "<SetParam code=\"res1\" paramKey=\"j\" paramValue=\"1\" />"
                + "<SetParam code=\"res2\" paramKey=\"k\" paramValue=\"3\" />"
                + "</infos>", xml.substring(xml.indexOf("<infos>")));
    }

    private static void send(ResParamService service, String code, String key, String value) {
        Intent intent = new Intent("com.valberen.sau.DATARES_SET_PARAMETER")
                .putExtra("code", code).putExtra("paramKey", key).putExtra("paramValue", value);
        service.onStartCommand(intent, 0, 1);
        // Idling the parameter thread's looper runs the queued merge before the next send. The
        // five sends therefore reach the file one after another, in order.
        shadowOf(service.paramThread.getLooper()).idle();
    }
}
