/*
 * Drives OpexWorkService through its start intents under Robolectric; start sends an action with a
 * handle_id and idles the service's work thread. serveUpdate puts a fresh RSA public key into both
 * SauConfigKeys and the opex crypto entry, and points opexUrl at a MockWebServer whose dispatcher
 * encrypts the query reply with encryptFor. downloaded inserts a row for a real zip on disk. The
 * tests write to fixed host paths under /data, so tearDown restores the saved key and removes this
 * business's directory and record lines.
 */
package app.opex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Base64;

import app.opex.common.CommonUtil;
import app.opex.common.OpexHelper;
import app.opex.common.SauConfigKeys;
import app.opex.common.SauFileUtil;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.opex.service.OpexWorkService;

import crypto.CryptoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The opex check/download event and the install task, entered through OpexWorkService's intents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class OpexJobsTest {
    private static final String BIZ = "t7biz";
    /**
     * This is a real file on the host, shared with every run, so tearDown edits it line by line
     * instead of deleting it.
     */
    private static final Path RECORD = Paths.get("/data/oplus/os/opex/OpexNewPackage");

    private ServiceController<OpexWorkService> controller;
    private OpexWorkService service;
    private final MockWebServer server = new MockWebServer();
    private String oldOpexKey;

    @Before
    public void setUp() throws Exception {
        // The property is set before the service is created, so it is already in place for
        // anything create reads.
        SystemProperties.set("oplus.opex.merge", "true");
        controller = Robolectric.buildService(OpexWorkService.class).create();
        service = controller.get();
        // CryptoManager's entry outlives the test, so its key is saved here and restored in
        // tearDown.
        oldOpexKey = CryptoManager.getInstance().cryptor.getEntry("opex").publicKey;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        CryptoManager.getInstance().cryptor.getEntry("opex").publicKey = oldOpexKey;
        CommonUtil.deleteDirContents("/data/oplus/os/opex/mount/" + BIZ, true);
        if (Files.exists(RECORD)) {
            // Keeps every line that doesn't name this business's directory; if no lines remain,
            // the file is deleted.
            List<String> keep = Files.readAllLines(RECORD).stream().filter(l -> !l.contains("/" + BIZ + "/")).collect(Collectors.toList());
            if (keep.isEmpty()) {
                Files.delete(RECORD);
            } else {
                Files.write(RECORD, keep);
            }
        }
    }

    private void start(String action, int id) {
        Intent intent = new Intent(service, OpexWorkService.class).setAction(action).putExtra("handle_id", id);
        // startCommand(0, 1) passes flags 0 and start id 1. The work the service posts runs only
        // when the work thread's looper is idled on the next line.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(service.workThread.getLooper()).idle();
    }

    /** An update server offering BIZ version 3 (image hash "h") to the opex query, encrypted for the request's key. */
    private void serveUpdate() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The client protects its request key with this public key, and the dispatcher holds the
        // private half to unwrap it.
        SauConfigKeys.opexPubkey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        CryptoManager.getInstance().cryptor.getEntry("opex").publicKey = SauConfigKeys.opexPubkey;
        Settings.Secure.putInt(service.getContentResolver(), "user_setup_complete", 1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path, such as the download, gets "zip", whose 3 bytes match the
                // offered zipSize and imgSize of 3.
                if (!request.getPath().equals("/opex/queryUpdate")) {
                    return new MockResponse().setBody("zip");
                }
                try {
                    JSONObject info = new JSONObject().put("versionCode", 3).put("type", 1).put("zipHash", "h")
                            .put("zipSize", 3).put("imgHash", "h").put("imgSize", 3)
                            .put("autoUrl", server.url("/t7biz.zip").toString()).put("manualUrl", "")
                            .put("downloadType", 2).put("installType", 1).put("versionType", 1).put("isHotfix", 0);
                    JSONObject entry = new JSONObject().put("businessCode", BIZ).put("code", 200).put("info", info);
                    String body = new JSONObject().put("code", 200).put("data", new JSONArray().put(entry)).toString();
                    // The reply is encrypted with the key unwrapped from this request's
                    // protectedKey header.
                    return new MockResponse().setBody(encryptFor(request.getHeader("protectedKey"), keys, body));
                } catch (Exception e) {
                    // A failure while building the reply becomes status 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // Set after start; the assertions expect the query to arrive at /opex/queryUpdate under
        // this base.
        SauConfigKeys.opexUrl = server.url("/opex/").toString();
    }

    @Test
    public void checkEventQueriesServerWritesRowAndEnqueuesDownload() throws Exception {
        serveUpdate();
        // screen off and enough battery: the check goes on to download
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        shadowOf(service.getSystemService(PowerManager.class)).turnScreenOn(false);

        start("opex.action.HANDLE_EVENT", 40);

        // takeRequest returns the first recorded request, so the query must be the first call.
        assertEquals("/opex/queryUpdate", server.takeRequest().getPath());
        OpexInfo row = OpexHelper.queryOpexInfoByBiz(service, BIZ);
        assertNotNull(row);
        assertEquals(3, row.versionCode);
        assertEquals("h", row.imgHash);
        assertEquals(1, row.status);
        assertTrue(row.downloadId > 0);
        // The download file is named from the business code and the version: t7biz plus _3.zip.
        assertTrue(row.downloadPath.endsWith("opex_download/t7biz_3.zip"));
    }

    @Test
    public void checkEventSkipsAVersionWhoseDownloadFailedTooOften() throws Exception {
        serveUpdate();
        // The recorded failed version 3 and hash "h" both match the offer, so the check writes no
        // row, although it still queries the server.
        DownloadDbHelper downloadFailures = new DownloadDbHelper(service, 2);
        downloadFailures.setFailedVer(3, BIZ);
        downloadFailures.setFailedHash(BIZ, "h");

        start("opex.action.HANDLE_EVENT", 40);

        assertEquals("/opex/queryUpdate", server.takeRequest().getPath());
        assertNull(OpexHelper.queryOpexInfoByBiz(service, BIZ));
    }

    /** The server side of the opex scene: unwraps the request's key with the private key and encrypts the reply. */
    private static String encryptFor(String protectedKey, KeyPair keys, String body) throws Exception {
        // The header is JSON holding, under "opex", the RSA-wrapped key in Base64; its plaintext
        // is in turn the Base64 of the raw AES key bytes.
        String wrapped = new JSONObject(protectedKey).getJSONObject("opex").getString("protectedKey");
        Cipher rsa = Cipher.getInstance("RSA/None/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] key = Base64.decode(new String(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))), Base64.NO_WRAP);
        // A fresh random 16-byte IV for each reply, sent alongside the cipher text.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // CTR needs no padding, so the cipher text is exactly as long as the UTF-8 body.
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new JSONObject()
                .put("cipher", Base64.encodeToString(aes.doFinal(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).toString();
    }

    private OpexInfo downloaded(String hashOverride) throws Exception {
        // A zip named for version 5 with a single opex.cfg entry holding cfgVer 1.
        File zip = new File(service.getFilesDir(), BIZ + "_5.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("opex.cfg"));
            out.write("{\"cfgVer\":1}".getBytes(StandardCharsets.UTF_8));
        }
        OpexInfo info = new OpexInfo();
        info.businessCode = BIZ;
        info.versionCode = 5;
        info.status = 20;
        info.installType = 1;
        info.downloadPath = zip.getAbsolutePath();
        // Size and SHA-256 are taken from the file as written, so the row matches the file unless
        // hashOverride is given.
        info.imgSize = zip.length();
        info.imgHash = hashOverride != null ? hashOverride : SauFileUtil.sha256Of(zip);
        OpexHelper.insertOpexInfo(service, info);
        return info;
    }

    @Test
    public void installTaskMountsDownloadedOpexWithMatchingHash() throws Exception {
        OpexInfo info = downloaded(null);

        start("opex.action.HANDLE_TASK", 41);

        // After the task, the row has moved from status 20 to 22, and the zip is copied into the
        // version's mount directory. That directory is listed in the record file, and the
        // downloaded file is removed.
        assertEquals(22, OpexHelper.queryOpexInfoByBiz(service, BIZ).status);
        assertTrue(new File("/data/oplus/os/opex/mount/t7biz/5/t7biz_5.zip").isFile());
        assertTrue(Files.readAllLines(RECORD).contains("/data/oplus/os/opex/mount/t7biz/5"));
        assertTrue(!new File(info.downloadPath).exists());
    }

    /** A version the mount service reports mounted is not installed again, and its directory stays. */
    @Test
    public void installTaskKeepsTheDirectoryOfAMountedVersion() throws Exception {
        downloaded(null);
        Path image = Paths.get("/data/oplus/os/opex/mount/t7biz/5/mounted.img");
        Path results = Paths.get("/data/oplus/os/opex/OpexResult");
        Files.createDirectories(image.getParent());
        // One byte is enough, since only the file's survival is checked.
        Files.write(image, new byte[]{1});
        // Writes a result line for t7biz version 5, which the task is expected to take as already
        // mounted.
        Files.write(results, "s/t7biz/5\n".getBytes(StandardCharsets.UTF_8));
        try {
            start("opex.action.HANDLE_TASK", 41);
        } finally {
            // Deleted in finally so that the result line can't affect other tests.
            Files.delete(results);
        }

        assertTrue(Files.isRegularFile(image));
    }

    @Test
    public void installTaskWithWrongHashRecordsTheFailedVersionAfterThreeTries() throws Exception {
        // A hash that can't match the zip's SHA-256.
        downloaded("0badhash");

        start("opex.action.HANDLE_TASK", 41);

        DownloadDbHelper installFailures = new DownloadDbHelper(service, 4);
        // The install failure record keeps version 5 and the bad hash, the row is removed, and no
        // mount directory is left.
        assertEquals(5, installFailures.getFailedVer(BIZ));
        assertEquals("0badhash", installFailures.getFailedHash(BIZ));
        assertNull(OpexHelper.queryOpexInfoByBiz(service, BIZ));
        assertTrue(!new File("/data/oplus/os/opex/mount/t7biz/5").exists());
    }
}
