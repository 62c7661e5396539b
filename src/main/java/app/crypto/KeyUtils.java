/*
 * Creates symmetric key records and encrypts text with a supplied RSA public key, moving key
 * material and ciphertext as Base64 without line breaks. generateKeyData copies name, algorithm
 * and lifetime from a KeyedItem and generates a 256-bit AES key. It then takes the key id either
 * from the expiry time or from a counter shared by every call in the process.
 */
package app.crypto;

import android.util.Base64;

import app.crypto.model.KeyData;
import app.crypto.model.KeyedItem;
import app.scene.AlgorithmNotSupportedException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public abstract class KeyUtils {

    /**
     * Source of sequential key ids for items that do not use timestamp ids; it starts at 0, and
     * getAndIncrement hands each caller a distinct value even across threads.
     */
    public static final AtomicLong sequenceCounter = new AtomicLong();

    public static KeyData generateKeyData(KeyedItem ki) throws AlgorithmNotSupportedException, NoSuchAlgorithmException {
        KeyData kd = new KeyData();
        kd.setName(ki.getName());
        kd.setAlgorithm(ki.checkAlgorithm());
        kd.setValidSeconds(ki.getValidSeconds());

        // Generate key
        KeyGenerator keyGen;
        String alg = ki.checkAlgorithm();

        // Only "AES" is accepted; any other name throws AlgorithmNotSupportedException, and the
        // partly filled KeyData is discarded.
        switch (alg) {
            case "AES":
                keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                break;
            default:
                throw new AlgorithmNotSupportedException(alg);
        }

        SecretKey key = keyGen.generateKey();

        kd.setKeyMaterial(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));

        //use the expires timestamp as the keyId if configured
        long ts = System.currentTimeMillis() + kd.getValidSeconds() * 1000;

        if (ki.isUseTimestampId()) {
            kd.setKeyId(String.valueOf(ts));
        } else {
            // Use sequence number for key id. From 0 to max(long)
            kd.setKeyId(String.valueOf(sequenceCounter.getAndIncrement()));
        }
        // Expiry is now plus validSeconds in epoch milliseconds, so 3600 seconds gives now +
        // 3,600,000; with timestamp ids the key id is this same number.
        kd.setExpiresAt(ts);
        return kd;
    }

    public static String rsaEncrypt(String plainText, String alg, String rsaKey) throws
            AlgorithmNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // rsaKey must be Base64 of an X.509 SubjectPublicKeyInfo public key; the text is encrypted
        // with OAEP padding and returned as Base64 without line breaks.
        if ("RSA".equals(alg)) {
            String cipherAlg = "RSA/None/OAEPPadding";
            Cipher encryptCipher = Cipher.getInstance(cipherAlg);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(rsaKey, Base64.NO_WRAP));
            KeyFactory keyFactory = KeyFactory.getInstance(alg);

            // Encrypt with the RSA public key.
            encryptCipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(x509KeySpec));
            byte[] encryptBytes = encryptCipher.doFinal(plainText.getBytes());
            return Base64.encodeToString(encryptBytes, Base64.NO_WRAP);
        }
        if ("EC".equals(alg)) {
            throw new RuntimeException("还没实现ec");
        }
        throw new AlgorithmNotSupportedException(alg);
    }
}
