/*
 * Checks PatchRunnable on a bsdiff patch. setUp installs a fake package whose sourceDir is an old
 * text file, and writes a jbsdiff patch from those bytes to the new ones. runPatch builds a
 * PatchInfo and runs the runnable on the test thread. It then requires a 3002 message carrying
 * that PatchInfo on the handler.
 */
package app.crypto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import app.opex.common.SauFileUtil;

import com.valberen.sau.patch.PatchInfo;
import com.valberen.sau.patch.PatchRunnable;
import com.valberen.sau.patch.PatchUtil;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app patch (bsdiff) applied to the installed apk by the patch task the update handler posts. */
@RunWith(RobolectricTestRunner.class)
public class PatchJobsTest {
    private static final String PKG = "com.t5.patched";
    private Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] newApk;
    private File patch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("entry ").append(i).append(i % 7 == 0 ? " changed\n" : "\n");
        }
        newApk = text.toString().getBytes(StandardCharsets.UTF_8);
        // Removing " changed" yields the old text, since no other part of a line contains it.
        byte[] oldApk = text.toString().replace(" changed", "").getBytes(StandardCharsets.UTF_8);
        File installed = new File(app.getFilesDir(), "base.apk");
        Files.write(installed.toPath(), oldApk);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // The package manager reports this old file as the installed apk.
        info.applicationInfo.sourceDir = installed.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);

        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, diff);
        patch = new File(app.getFilesDir(), PKG + ".patch");
        Files.write(patch.toPath(), diff.toByteArray());
    }

    private PatchInfo runPatch(String md5All) {
        PatchInfo info = PatchUtil.createPatchInfo(PKG, 0, PatchInfo.TYPE_PATCH, patch.getAbsolutePath(), md5All, 0);
        new PatchRunnable(app, handler, info).run();
        // Handler.hasMessages(int, Object) matches the object by identity, so the message must
        // carry this very PatchInfo.
        assertTrue(handler.hasMessages(3002, info));
        // Clears the handler so that nothing runs later on the main looper.
        handler.removeCallbacksAndMessages(null);
        return info;
    }

    @Test
    public void patchesTheInstalledApkIntoTheNewOne() throws Exception {
        File expected = new File(app.getFilesDir(), "new.apk");
        Files.write(expected.toPath(), newApk);

        // The result must match the upper-cased md5 of the exact new bytes.
        PatchInfo info = runPatch(SauFileUtil.getInstance().md5Of(expected).toUpperCase());

        assertEquals(PatchInfo.STATUS_PATCH_SUCCEED, info.status);
        assertArrayEquals(newApk, Files.readAllBytes(new File(info.newApkFileName).toPath()));
    }

    @Test
    public void badPatchOrWrongResultFails() throws Exception {
        // "0123" can never equal a 32-digit md5, so the patch applies and only the result check
        // fails.
        PatchInfo wrongMd5 = runPatch("0123");
        assertEquals(PatchInfo.STATUS_PATCH_FAIL, wrongMd5.status);
        assertTrue(wrongMd5.reason.startsWith("[1223]md5_all"));

        Files.write(patch.toPath(), "not a bsdiff patch".getBytes(StandardCharsets.UTF_8));
        PatchInfo badPatch = runPatch("0123");
        assertEquals(PatchInfo.STATUS_PATCH_FAIL, badPatch.status);
        // The patch step fails first, so its own reason is reported even though "0123" is still
        // passed.
        assertEquals(PatchInfo.FAIL_REASON_BSPATCH_RETURN_ERROR, badPatch.reason);
    }
}
