/*
 * Tests the readers that turn mount-related text and results into lists of records. Each test
 * feeds a Stream into a consumer that appends to a list the test owns, then checks that list. For
 * ResultCollector, the int argument picks what is read: 1 reads slash-separated result lines into
 * MountResult, 0 reads path records into OpexInfo, and 2 turns MountResult objects into OpexInfo.
 * TaskConsumer2 reads `mount` output lines and uses the HashSet it is given to drop repeats.
 */
package app.opex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.opex.data.OpexInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readers behind the mount-result jobs: OpexResult lines, `mount` output, OpexNewPackage lines. */
@RunWith(RobolectricTestRunner.class)
public class OpexMountLinesTest {

    @Test
    public void resultFileLinesGiveSuccessesAndNegatedFailureCodes() {
        ArrayList<MountResult> results = new ArrayList<>();
        // The line "f/short" has too few fields and adds nothing, so three lines give two results.
        // In the failure line, code 7 is stored as -7. Everything after the fourth field,
        // "bad/sig", is kept whole as the message, slash included.
        Stream.of("s/abc/3", "f/def/2/7/bad/sig", "f/short").forEach(new ResultCollector(results, 1));

        assertEquals(2, results.size());
        MountResult ok = results.get(0);
        assertTrue(ok.isSuccess);
        assertEquals("abc", ok.bizCode);
        assertEquals(3, ok.verCode);
        MountResult failed = results.get(1);
        assertFalse(failed.isSuccess);
        assertEquals("def", failed.bizCode);
        assertEquals(-7, failed.failedType);
        assertEquals("bad/sig", failed.failedMsg);
    }

    @Test
    public void overlayMountLinesGiveEachModuleOnce() {
        ArrayList<OpexInfo> mounted = new ArrayList<>();
        // The two abc@12 lines collapse into one entry. Neither the /system overlay, which has no
        // module path, nor the ext4 line for xyz@4 adds an entry.
        Stream.of("overlay on /mnt/opex/abc@12/app type overlay (ro)",
                "overlay on /mnt/opex/abc@12/lib type overlay (ro)",
                "overlay on /system type overlay (ro)",
                "/dev/block/dm-1 on /mnt/opex/xyz@4/ type ext4")
                .forEach(new TaskConsumer2(0, new HashSet<String>(), mounted));

        assertEquals(1, mounted.size());
        assertEquals("abc", mounted.get(0).businessCode);
        assertEquals(12, mounted.get(0).versionCode);
    }

    @Test
    public void newPackageRecordsAndSuccessfulResultsBecomeModules() {
        ArrayList<OpexInfo> records = new ArrayList<>();
        // With mode 0, the last two path segments become the business code ("abc") and the version
        // (3).
        Stream.of("/data/oplus/os/opex/mount/abc/3").forEach(new ResultCollector(records, 0));
        assertEquals("abc", records.get(0).businessCode);
        assertEquals(3, records.get(0).versionCode);

        MountResult failed = new MountResult();
        failed.bizCode = "def";
        MountResult ok = new MountResult();
        ok.isSuccess = true;
        ok.bizCode = "ghi";
        ok.verCode = 5;
        ArrayList<OpexInfo> mounted = new ArrayList<>();
        // With mode 2, only results whose isSuccess is true become modules. The default-built
        // "def" result is dropped, leaving one entry.
        Stream.of(failed, ok).forEach(new ResultCollector(mounted, 2));
        assertEquals(1, mounted.size());
        assertEquals("ghi", mounted.get(0).businessCode);
        assertEquals(5, mounted.get(0).versionCode);
    }
}
