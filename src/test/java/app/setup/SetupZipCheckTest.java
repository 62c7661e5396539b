/*
 * Builds a data zip that holds a setup script and a data_md5.xml description, then runs it through
 * the pre-setup steps in order. ZipQueryInfo.extractZip unpacks it, ZipUtils.parseDescription
 * fills an EventCache from the XML, and ZipUtils.checkFileMd5 compares the md5 of each listed file
 * under the unpack directory. A zip with a wrong md5 must still unpack and parse, but fail the
 * check.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.opex.common.SauFileUtil;
import cache.EventCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data zip checks before setup: unpack, read data_md5.xml, compare every listed md5. */
@RunWith(RobolectricTestRunner.class)
public class SetupZipCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name is fixed, and TemporaryFolder.newFile throws if the file already exists, so the
     * test deletes the first zip before building the second.
     */
    private File dataZip(String scriptMd5) throws Exception {
        File zip = tmp.newFile("sau_data_1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cache/setup.sh"));
            out.write("echo setup".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("data_md5.xml"));
            // The description lists cache/setup.sh with the given md5 and a reboot flag of 1.
            out.write(("<descriotions><file path=\"cache/setup.sh\" md5=\"" + scriptMd5 + "\"/>"
                    + "<reboot_flag flag=\"1\"/></descriotions>").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void unpackedDataZipPassesOnlyWithMatchingMd5s() throws Exception {
        File script = tmp.newFile("setup.sh");
        Files.write(script.toPath(), "echo setup".getBytes(StandardCharsets.UTF_8));
        // The expected md5 comes from a separate file with the same bytes as the zipped script, so
        // it matches the unpacked copy.
        String goodMd5 = SauFileUtil.md5Of(script);

        String dir = tmp.getRoot() + "/good/";
        assertTrue(ZipQueryInfo.extractZip(dataZip(goodMd5).getPath(), dir));
        EventCache config = new EventCache(1);
        assertTrue(ZipUtils.parseDescription(dir + "data_md5.xml", config));
        assertEquals(1, config.version);
        assertTrue(ZipUtils.checkFileMd5(dir, config));

        new File(tmp.getRoot(), "sau_data_1.zip").delete();
        String badDir = tmp.getRoot() + "/bad/";
        // "0000" cannot equal a real md5, so only the comparison step can fail.
        assertTrue(ZipQueryInfo.extractZip(dataZip("0000").getPath(), badDir));
        EventCache badConfig = new EventCache(1);
        assertTrue(ZipUtils.parseDescription(badDir + "data_md5.xml", badConfig));
        assertFalse(ZipUtils.checkFileMd5(badDir, badConfig));
    }
}
