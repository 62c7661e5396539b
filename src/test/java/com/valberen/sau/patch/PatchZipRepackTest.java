/*
 * Builds a zip with one plain file and one patch entry. It then drives the PatchZip singleton
 * through open, removeEntry, createEntry, copyAllEntryFromOriginal and close, and reads the result
 * back. The output directory comes from the update path set on the PatchParser singleton
 * beforehand. The target name is the original's base name with _repack appended: ota.zip becomes
 * ota_repack.zip under that path.
 */
package com.valberen.sau.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PatchZip turning an incremental package into a repacked one. */
@RunWith(RobolectricTestRunner.class)
public class PatchZipRepackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void repackDropsPatchEntriesAddsPatchedFilesAndRecopiesTheRest() throws Exception {
        // 16 characters repeated 200 times make 3200 highly repetitive characters, which deflate
        // to far fewer bytes than are stored.
        String text = "0123456789abcdef".repeat(200);
        File original = tmp.newFile("ota.zip");
        // Stored without compression, so the copy's deflated size differs from the original's.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(original))) {
            out.setLevel(Deflater.NO_COMPRESSION);
            put(out, "system/etc/config.txt", text);
            put(out, "patch/system/bin/tool.p", "patch data");
        }
        File patched = tmp.newFile("tool");
        Files.write(patched.toPath(), "patched tool".getBytes(StandardCharsets.UTF_8));
        // The expected target is this string with ota_repack.zip appended directly, so the
        // trailing slash keeps the assert matching.
        String updatePath = tmp.getRoot().getAbsolutePath() + "/update/";
        PatchParser.getInstance().setUpdatePath(updatePath);

        PatchZip zip = PatchZip.getInstance();
        zip.open(original.getAbsolutePath());
        zip.removeEntry("patch/system/bin/tool.p");
        // The new entry's content is read from the file at the given path; its name drops the
        // patch/ prefix and the .p suffix.
        zip.createEntry("system/bin/tool", patched.getAbsolutePath());
        // The asserts below show the result holds the created entry and the untouched original
        // entry, without the removed patch entry.
        zip.copyAllEntryFromOriginal(null, 0);
        zip.close();

        assertEquals(updatePath + "ota_repack.zip", zip.getTargetZip());
        // Entries are compared by decompressed content, because the recompressed sizes differ from
        // the stored ones.
        try (ZipFile result = new ZipFile(zip.getTargetZip())) {
            assertNull(result.getEntry("patch/system/bin/tool.p"));
            assertEquals("patched tool", read(result, "system/bin/tool"));
            assertEquals(text, read(result, "system/etc/config.txt"));
        }
    }

    private static void put(ZipOutputStream out, String name, String content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private static String read(ZipFile zip, String name) throws Exception {
        // getEntry returns null for a missing name, and getInputStream then fails, so a missing
        // entry ends the test with an exception, not a failed assert.
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
