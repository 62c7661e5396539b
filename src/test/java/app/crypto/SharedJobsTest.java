/*
 * Checks KeyUtils. generateKeyData builds a scene key from a KeyedItem. rsaEncrypt wraps the key's
 * Base64 text with a 2048-bit RSA public key, and the test decrypts the result with the private
 * half using OAEP padding.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.crypto.model.KeyData;
import app.crypto.model.KeyedItem;
import app.scene.AlgorithmNotSupportedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/** The request key: a fresh AES-256 key per scene, sent protected by the scene's RSA public key. */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {

    /**
     * Only the symmetric algorithm varies between calls; the rest is one enabled RSA scene with an
     * expiry of 86400 seconds, one day.
     */
    private static KeyedItem scene(String symmetric) {
        KeyedItem item = new KeyedItem();
        item.sceneName = "CRYPTO_SCENE";
        item.symmetricAlgorithm = symmetric;
        item.asymmetricAlgorithm = "RSA";
        item.expireSeconds = 86400;
        item.enabled = true;
        return item;
    }

    @Test
    public void protectsAFreshSceneKeyWithThePublicKey() throws Exception {
        long before = System.currentTimeMillis();
        KeyData key = KeyUtils.generateKeyData(scene("AES"));
        // 32 decoded bytes is the 256-bit key length.
        assertEquals(32, Base64.decode(key.getKeyMaterial(), Base64.NO_WRAP).length);
        // before is read ahead of generation, so an expiry counted from a later clock is at least
        // before plus 86,400,000 ms.
        assertTrue(key.getExpiresAt() >= before + 86400L * 1000);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String protectedKey = KeyUtils.rsaEncrypt(key.getKeyMaterial(), "RSA", publicKey);

        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = cipher.doFinal(Base64.decode(protectedKey, Base64.NO_WRAP));
        // The plaintext is the Base64 key text itself, not its decoded bytes.
        assertEquals(key.getKeyMaterial(), new String(plain));
    }

    @Test
    public void refusesUnknownAlgorithms() {
        assertThrows(AlgorithmNotSupportedException.class, () -> KeyUtils.generateKeyData(scene("DES")));
        // The public key is empty, so the algorithm has to be refused before any key is parsed.
        assertThrows(AlgorithmNotSupportedException.class, () -> KeyUtils.rsaEncrypt("k", "DSA", ""));
    }
}
