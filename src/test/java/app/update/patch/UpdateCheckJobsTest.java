/*
 * Runs the installed-app update check that the CHECK_SYS_APP_UPDATE intent starts, against a
 * MockWebServer playing the server side of the encrypted protocol. The test installs one package
 * and swaps in a fresh RSA public key, so it can unwrap the AES key the app sends in the
 * protectedKey header. It answers /Query_App with that package and /Query_Update with one update
 * entry. It then checks both requests in order, decrypts the update query, and waits for the row
 * and preferences the app writes. The static helpers are public so other tests can reuse this
 * server side.
 */
package app.update.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;

import app.opex.common.SauConfigKeys;
import app.update.db.UpdateInfo;

import com.valberen.sau.HostSAUApplication;
import com.valberen.sau.service.SAUAppService;

import crypto.CryptoManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The installed-app update check, as the system starts it: SAUAppService CHECK_SYS_APP_UPDATE. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostSAUApplication.class)
public class UpdateCheckJobsTest {
    private static final String PKG = "com.example.t8";
    private final MockWebServer server = new MockWebServer();
    /**
     * Saves the key in use before the test; tearDown puts it back, because the static state
     * outlives the test.
     */
    private final String oldKey = SauConfigKeys.pubkey;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        useKey(oldKey);
    }

    /**
     * Writes the key to both the static config and the cryptor entry for the CRYPTO_SCENE scene,
     * so they always agree.
     */
    public static void useKey(String key) throws Exception {
        SauConfigKeys.pubkey = key;
        CryptoManager.getInstance().cryptor.getEntry("CRYPTO_SCENE").publicKey = key;
    }

    /** The test server's side of the scene: a fresh RSA pair whose public half the app encrypts its key with. */
    public static KeyPair serverKeys(Context context) throws Exception {
        // Uses the default key size of the RSA provider. Only the public half leaves the test.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        useKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Also marks device setup complete in secure settings.
        Settings.Secure.putInt(context.getContentResolver(), "user_setup_complete", 1);
        return keys;
    }

    /**
     * The protectedKey header is JSON. Its CRYPTO_SCENE.protectedKey field is Base64 of RSA-OAEP
     * ciphertext whose plaintext is itself Base64 text of the raw AES key. That key, with the
     * given iv, builds an AES/CTR cipher; the same key serves both requests and replies.
     */
    private static Cipher aes(RecordedRequest request, KeyPair keys, int mode, byte[] iv) throws Exception {
        String wrapped = new JSONObject(request.getHeader("protectedKey")).getJSONObject("CRYPTO_SCENE").getString("protectedKey");
        Cipher rsa = Cipher.getInstance("RSA/None/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] key = Base64.decode(new String(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** The request's payload in plain text. */
    public static JSONObject params(RecordedRequest request, KeyPair keys) throws Exception {
        // The body holds a "params" string that is itself JSON, with Base64 "iv" and "cipher"
        // fields.
        JSONObject sealed = new JSONObject(new JSONObject(request.getBody().readUtf8()).getString("params"));
        byte[] iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP);
        byte[] plain = aes(request, keys, Cipher.DECRYPT_MODE, iv).doFinal(Base64.decode(sealed.getString("cipher"), Base64.NO_WRAP));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    /** A reply encrypted with the key the request was sent with. */
    public static MockResponse reply(RecordedRequest request, KeyPair keys, JSONObject body) throws Exception {
        // A fresh random 16-byte iv for each reply, so CTR mode never reuses a counter stream
        // under the same key.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] out = aes(request, keys, Cipher.ENCRYPT_MODE, iv).doFinal(body.toString().getBytes(StandardCharsets.UTF_8));
        // The reply uses the same cipher and iv shape the request's params use.
        return new MockResponse().setBody(new JSONObject().put("cipher", Base64.encodeToString(out, Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).toString());
    }

    @Test
    public void checkQueriesAppListThenUpdatesAndWritesUpdateRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = PKG;
        installed.versionCode = 3;
        installed.versionName = "3.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = PKG;
        installed.applicationInfo.sourceDir = "/system/app/t8/t8.apk";
        shadowOf(context.getPackageManager()).installPackage(installed);
        KeyPair keys = serverKeys(context);
        // Routes by path, returns 404 for unknown paths, and turns any encryption or JSON error
        // into a 500 response.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().equals("/Query_App")) {
                        return reply(request, keys, new JSONObject().put("pkgs", PKG));
                    }
                    if (!request.getPath().equals("/Query_Update")) {
                        return new MockResponse().setResponseCode(404);
                    }
                    // The app writes the intro "new<br />ver" back as "new\r\nver", and md5All and
                    // newVerCode become the row's md5_all and new_version_code.
                    JSONObject entry = new JSONObject().put("resultCode", 1).put("type", 1).put("newVerCode", 5)
                            .put("newVerName", "5.0").put("md5", "m").put("md5All", "ma").put("size", 10).put("sizeAll", 20)
                            .put("url", server.url("/t8.apk").toString()).put("forceInstall", 0).put("canUseOld", 1)
                            .put("forceDownload", 0).put("sauType", 0).put("iconExists", 0).put("name", "t8.apk")
                            .put("intro", "new<br />ver").put("cfgMd5", "c");
                    return reply(request, keys, new JSONObject().put(PKG, entry));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // Points the app's requests at the mock server's base URL.
        SauConfigKeys.url = server.url("/").toString();

        ServiceController<SAUAppService> controller = Robolectric.buildService(SAUAppService.class).create();
        controller.withIntent(new Intent("com.valberen.sau.CHECK_SYS_APP_UPDATE")).startCommand(0, 1);
        // Runs the handler thread's work, including tasks delayed by up to 3 s.
        shadowOf(controller.get().handlerThread.getLooper()).idleFor(Duration.ofSeconds(3));

        // Each takeRequest waits up to 10 s, and the app list query must come before the update
        // query.
        assertEquals("/Query_App", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        RecordedRequest query = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/Query_Update", query.getPath());
        // A check started this way marks its query with auto = 1.
        assertEquals("1", query.getHeader("auto"));
        JSONObject sent = params(query, keys).getJSONArray("data").getJSONObject(0);
        assertEquals(PKG, sent.getString("pkgName"));
        assertEquals(3, sent.getInt("verCode"));
        // The installed package is sent with its version code 3 and type 0.
        assertEquals(0, sent.getInt("type"));

        String[] columns = {"new_version_code", "md5_all", "url", "description", "download_file_name", "upgrade_status"};
        Cursor row = null;
        // The row is written off the test thread, so the query is retried up to 100 times, 100 ms
        // apart. Each cursor that is still empty is closed before the next query.
        for (int i = 0; i < 100 && (row == null || !row.moveToFirst()); i++) {
            if (row != null) {
                row.close();
                Thread.sleep(100);
            }
            row = context.getContentResolver().query(UpdateInfo.contentUri, columns, "pkg_name=?", new String[]{PKG}, null);
        }
        assertTrue(row.getCount() == 1);
        // Indexes follow the columns array: 0 is new_version_code, 1 is md5_all, and so on through
        // upgrade_status at 5.
        assertEquals(5, row.getInt(0));
        assertEquals("ma", row.getString(1));
        assertEquals(server.url("/t8.apk").toString(), row.getString(2));
        assertEquals("new\r\nver", row.getString(3));
        assertEquals("t8.apk", row.getString(4));
        assertEquals(0, row.getInt(5));
        row.close();
        // The check also records version 5 under the package in "new_ver" and sets its flag in
        // "has_update".
        assertEquals(5, context.getSharedPreferences("new_ver", 0).getInt(PKG, -1));
        assertTrue(context.getSharedPreferences("has_update", 0).getBoolean(PKG, false));
    }
}
