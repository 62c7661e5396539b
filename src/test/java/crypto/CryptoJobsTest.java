/*
 * Sets up a device whose app-feature provider carries an RSA public key and its key version. A
 * real app-list query is then sent through CommonUtil.executeRequest to a MockWebServer playing
 * the server. The dispatcher unwraps the session key from the protectedKey header with the private
 * key and encrypts its reply with AES/CTR under a random IV. The test checks the request path, the
 * negotiation version and that the body holds no plain product name, then decrypts the reply with
 * CryptoUtil.decrypt.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Base64;

import app.feature.AppFeatureQuery;
import app.opex.common.CommonUtil;
import app.opex.common.SauConfigKeys;
import app.update.patch.RequestBuilder;

import com.valberen.sau.HostSAUApplication;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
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

/**
 * The update server exchange as the start sets it up: the app-feature public key protects the
 * session key a request is encrypted with, and the reply encrypted under it reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CryptoJobsTest.KeyedApp.class)
public class CryptoJobsTest {
    /**
     * Static so that KeyedApp, built before the test runs, and the dispatcher share one pair.
     */
    static final KeyPair KEYS = keyPair();

    /** A device whose app features carry the server's public key. */
    public static class KeyedApp extends HostSAUApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The base context is attached first, so its content resolver is there for the feature
            // writes.
            super.attachBaseContext(base);
            // The public key is written as single-line Base64 of its X.509 encoding.
            feature(base, "com.oplus.sau.pubkey", Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
            feature(base, "com.oplus.sau.pubkey_ver", "k7");
        }

        private static void feature(Context base, String name, String value) {
            ContentValues values = new ContentValues();
            // The parameters column gets the value behind a String: type prefix, for example
            // String:k7.
            values.put("parameters", "String:" + value);
            // This is an update matched on featurename, not an insert.
            base.getContentResolver().update(AppFeatureQuery.CONTENT_URI, values, "featurename=?", new String[] {name});
        }
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static KeyPair keyPair() {
        try {
            // Any failure becomes an AssertionError because a static field initializer cannot
            // throw a checked exception.
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server side: the session key out of the protectedKey header. */
    private static byte[] sessionKey(String header) throws Exception {
        // The header is JSON; the RSA-wrapped key sits as Base64 under CRYPTO_SCENE.protectedKey.
        String wrapped = new JSONObject(header).getJSONObject("CRYPTO_SCENE").getString("protectedKey");
        Cipher rsa = Cipher.getInstance("RSA/None/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        // Two Base64 layers: the RSA plaintext is itself Base64 text of the raw session key, so it
        // is decoded a second time.
        return Base64.decode(new String(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))), Base64.NO_WRAP);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // CTR with no padding keeps the output as long as the input; the same helper encrypts or
        // decrypts depending on mode.
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }

    @Test
    public void requestIsSentEncryptedAndTheReplyDecryptsWithItsKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A known product name, so its absence from the request body can be checked below.
        SystemProperties.set("ro.product.name", "T5P");
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // A fresh 16-byte IV for each reply, sent next to the ciphertext so that the
                    // client can decrypt it.
                    byte[] iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                    byte[] reply = "{\"resultCode\":1,\"pkgs\":\"a,b\"}".getBytes(StandardCharsets.UTF_8);
                    byte[] cipher = aes(Cipher.ENCRYPT_MODE, sessionKey(request.getHeader("protectedKey")), iv, reply);
                    // The body is JSON with Base64 cipher and iv fields, the object later passed
                    // to CryptoUtil.decrypt.
                    return new MockResponse().setBody(new JSONObject()
                            .put("cipher", Base64.encodeToString(cipher, Base64.NO_WRAP))
                            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).toString());
                } catch (Exception e) {
                    // A failure becomes HTTP 500 rather than an exception thrown from the
                    // dispatcher.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        SauConfigKeys.url = server.url("/").toString();

        Response response = CommonUtil.executeRequest(RequestBuilder.buildAppListQuery(app));

        // No timeout is needed: executeRequest has already returned, so the request has been
        // recorded.
        RecordedRequest request = server.takeRequest();
        assertEquals("/Query_App", request.getPath());
        String header = request.getHeader("protectedKey");
        // negotiationVersion carries the pubkey_ver app feature, k7.
        assertEquals("k7", new JSONObject(header).getJSONObject("CRYPTO_SCENE").getString("negotiationVersion"));
        // the payload itself is read back by app.update.patch.UpdateCheckJobsTest; here: nothing goes out plain
        // (quoted: Base64 has no quotes, while "T5P" alone may turn up in it by chance)
        assertFalse(request.getBody().readUtf8().contains("\"T5P\""));

        // the key the start took from the app features sealed the session key the reply is read with
        JSONObject reply = CryptoUtil.decrypt(new JSONObject(response.body().string()));
        // Reading pkgs back shows the session key the server unwrapped is the one the client
        // encrypted with.
        assertEquals("a,b", reply.getString("pkgs"));
    }
}
