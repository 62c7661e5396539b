/*
 * Provides per-scene AES/CTR encryption using keys cached in the shared ObjectIndex rather than in
 * the session. encrypt and decrypt both call getKey, which checks the scene through getItem and
 * then, under the index lock, reuses the scene's KeyData or generates a new one. getProtectedKey
 * wraps that same key with the scene's RSA public key, so the header and the ciphertext refer to
 * one key. Because the keys live in the index, every pooled session sees the same key for a given
 * scene.
 */
package crypto;

import android.util.Base64;

import app.crypto.KeyUtils;
import app.crypto.model.KeyData;
import app.crypto.model.KeyedItem;
import app.index.ObjectIndex;
import app.opex.common.OpexEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import security.CryptoConfig;

/**
 * Encrypts requests and decrypts responses of one scene with that scene's current symmetric key.
 * Keys live in the cryptor, so a response is read with the key its request was sent with; a key
 * is replaced once it expires. Ciphertext travels as {"cipher": Base64, "iv": Base64} (AES/CTR).
 */
public class CryptoSession {
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    /**
     * Package-visible so that CryptoManager.release can check which index this session belongs to;
     * null for an unbound session.
     */
    final ObjectIndex cryptor;

    public CryptoSession(ObjectIndex cryptor) {
        this.cryptor = cryptor;
    }

    public String encrypt(String plainText, String scene) throws CryptoException {
        KeyData keyData = getKey(scene);
        // A fresh random 16-byte IV, the AES block size, is used for every message, so the same
        // key is never run twice from one counter start; the IV travels alongside the ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toKey(keyData), new IvParameterSpec(iv));
            // With CTR and NoPadding the ciphertext has the same length as the UTF-8 plaintext,
            // e.g. 5 bytes in gives 5 bytes out.
            byte[] out = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            JSONObject json = new JSONObject();
            json.put("cipher", Base64.encodeToString(out, Base64.NO_WRAP));
            json.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            return json.toString();
        } catch (Exception e) {
            throw new CryptoException("encrypt failed for " + scene, e);
        }
    }

    public String decrypt(String cipherJson, String scene) throws CryptoException {
        // The key is fetched exactly as in encrypt, so the response is read with whatever key is
        // current for the scene at this moment.
        KeyData keyData = getKey(scene);
        try {
            JSONObject json = new JSONObject(cipherJson);
            // A missing "cipher" or "iv" field, or invalid Base64, throws here and ends up in the
            // catch below.
            byte[] data = Base64.decode(json.getString("cipher"), Base64.NO_WRAP);
            byte[] iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV taken from the message must be 16 bytes long; Cipher.init rejects any other
            // length, which also lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, toKey(keyData), new IvParameterSpec(iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException("decrypt failed for " + scene, e);
        }
    }

    /**
     * The header value: {scene: {"protectedKey", "version", "negotiationVersion"}}, where
     * protectedKey is the current key encrypted with the scene's public key.
     */
    public String getProtectedKey(String scene) throws CryptoException {
        // getItem supplies the RSA algorithm, the public key and the negotiation version, and
        // getKey supplies the key material and its id; getKey runs its own getItem check as well.
        KeyedItem item = getItem(scene);
        KeyData keyData = getKey(scene);
        CryptoConfig config = new CryptoConfig();
        try {
            // The Base64 key material string that toKey decodes is what gets RSA-encrypted here,
            // not the raw key bytes.
            config.protectedKey = KeyUtils.rsaEncrypt(keyData.getKeyMaterial(), item.asymmetricAlgorithm, item.publicKey);
            // version is the key id of the same KeyData that encrypt and decrypt use for this
            // scene.
            config.version = keyData.getKeyId();
            config.negotiationVersion = item.negotiationVersion;
            JSONObject configJson = new JSONObject();
            configJson.put("protectedKey", config.protectedKey);
            configJson.put("version", config.version);
            configJson.put("negotiationVersion", config.negotiationVersion);
            JSONObject json = new JSONObject();
            json.put(scene, configJson);
            return json.toString();
        } catch (JSONException e) {
            throw new CryptoException("protected key failed for " + scene, e);
        } catch (Exception e) {
            throw new CryptoException("rsa encrypt failed for " + scene, e);
        }
    }

    private KeyedItem getItem(String scene) throws CryptoException {
        // An unbound session fails every public call at this point.
        if (this.cryptor == null) {
            throw new CryptoException("cryptor not initialized");
        }
        KeyedItem item;
        try {
            // Any lookup exception, such as one for an unknown scene, is reported as "scene not
            // found".
            item = this.cryptor.getEntry(scene);
        } catch (Exception e) {
            throw new CryptoException("scene not found: " + scene, e);
        }
        if (!item.enabled) {
            throw new CryptoException("scene disabled: " + scene);
        }
        return item;
    }

    private KeyData getKey(String scene) throws CryptoException {
        KeyedItem item = getItem(scene);
        // The lock belongs to the shared index, not to the session, so two sessions cannot both
        // regenerate one scene's key and overwrite each other's entry.
        synchronized (this.cryptor.lock) {
            // The scene-to-key map is reached through the index's lruCache.first and is shared by
            // every session of that index.
            Map<String, KeyData> keys = ((OpexEventReporter) this.cryptor.lruCache.first).keys;
            KeyData keyData = keys.get(scene);
            // Expiry is inclusive: with expiresAt 1000 and a current time of 1000, a new key is
            // generated.
            if (keyData == null || keyData.getExpiresAt() <= System.currentTimeMillis()) {
                try {
                    keyData = KeyUtils.generateKeyData(item);
                } catch (Exception e) {
                    // If generation fails, the map is left untouched, holding the old entry or
                    // nothing.
                    throw new CryptoException("key generation failed for " + scene, e);
                }
                keys.put(scene, keyData);
            }
            return keyData;
        }
    }

    /**
     * The key material is Base64 text, and its decoded length (16, 24 or 32 bytes) sets the AES
     * key size.
     */
    private static SecretKeySpec toKey(KeyData keyData) {
        return new SecretKeySpec(Base64.decode(keyData.getKeyMaterial(), Base64.NO_WRAP), "AES");
    }
}
