/*
 * Builds an encrypted push message the way the push server would, delivers it to SauPushService
 * through Robolectric, and checks what follows. The expected effects are the opex quick-update
 * restrictions written to the opex_push_quick_query preferences under
 * businessCode&expectVersion&field keys, a flag under the current OTA version, and an
 * OpexWorkService start with handle_id 40. The key prefix lives in the static
 * CryptoUtil.keyPrefixes. It is set before the message is built and reset after each test, so the
 * shared slot does not carry into other tests.
 */
package com.valberen.sau.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import app.opex.common.CommonUtil;

import com.valberen.sau.opex.service.OpexWorkService;

import crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push data message delivered to SauPushService and carried out by push.quick.PushWorkTask. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /** A test key prefix for version tag 1 (the device's prefixes are not in the tree). */
    private static final String PREFIX = "t7-test-";
    /** Key header: version tag 1, then the 8 key characters at 4..12. */
    private static final String HEADER = "1000ABCDEFGH000";

    @After
    public void tearDown() {
        // keyPrefixes is static and outlives the test, so slot 1 is reset here even when an
        // assertion failed.
        CryptoUtil.keyPrefixes[1] = "";
    }

    /** Encrypts a push payload as the push server does for SauPushService.processMessage. */
    private static String pushContent(String json) throws Exception {
        // Key = prefix plus header characters 4..12, that is "t7-test-" + "ABCDEFGH": 8 + 8 = 16
        // bytes, an AES-128 key.
        byte[] key = (PREFIX + HEADER.substring(4, 12)).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // The IV is the MD5 digest of the key, 16 bytes, the AES block size. CTR with no padding
        // keeps the ciphertext as long as the JSON.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
        // The header follows the ciphertext in clear. NO_WRAP keeps line breaks out of the Base64
        // part of the content.
        return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) + HEADER;
    }

    @Test
    public void opexQuickPushStoresItsRestrictionsAndStartsTheOpexCheck() throws Exception {
        // Slot 1 is the one named by the version tag at the start of HEADER.
        CryptoUtil.keyPrefixes[1] = PREFIX;
        String content = pushContent("{\"action\":\"opexQuickUpdate\",\"businessCode\":\"t7biz\",\"expectVersion\":3,"
                + "\"powerRestrict\":30,\"screenOnRestrict\":1,\"downloadFirstdayRestrict\":1}");
        Intent message = new Intent(RuntimeEnvironment.getApplication(), SauPushService.class)
                .putExtra("content", content).putExtra("globalID", "msg-7");

        // The assertions follow with no waiting, so the test relies on the command having been
        // handled by the time startCommand returns.
        Robolectric.buildService(SauPushService.class, message).create().startCommand(0, 1);

        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences quick = app.getSharedPreferences("opex_push_quick_query", 0);
        // The flag's key is the OTA version string as CommonUtil computes it, not a fixed name.
        assertTrue(quick.getBoolean(CommonUtil.getOtaVersionWithoutTest(), false));
        // Each restriction key joins businessCode, expectVersion and field name with &, for
        // example t7biz, 3 and powerRestrict.
        assertEquals(30, quick.getInt("t7biz&3&powerRestrict", -1));
        assertEquals(1, quick.getInt("t7biz&3&screenOnRestrict", -1));
        assertEquals(1, quick.getInt("t7biz&3&downloadFirstdayRestrict", -1));
        // Intents with no component are filtered out before getClassName is called. get() throws
        // if no OpexWorkService start was recorded.
        Intent check = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null && OpexWorkService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        assertEquals("opex.action.HANDLE_EVENT", check.getAction());
        assertEquals(40, check.getIntExtra("handle_id", -1));
    }
}
