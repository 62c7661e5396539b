/*
 * Borrows a session for each decryption and returns it afterwards, so callers never handle
 * sessions or keys themselves; it also provides an MD5 hex helper and a per-version prefix table
 * for push messages.
 */
package crypto;

import app.opex.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Response decryption of the update server ("CRYPTO_SCENE"), and the push-message key helpers.
 */
public final class CryptoUtil {
    /**
     * Key prefixes of the push messages, by the version digit at the head of the key header. Their
     * values are not part of this source tree; an empty prefix gives no valid key, so such
     * messages are not decrypted.
     */
    public static final String[] keyPrefixes = {"", "", "", "", "", "", "", "", "", ""};

    private CryptoUtil() {
    }

    /**
     * Decrypts a {"cipher","iv"} response with the key its request was sent with. When decryption
     * fails the response is returned as it came.
     */
    public static JSONObject decrypt(JSONObject response) throws JSONException {
        CryptoSession session = CryptoManager.obtain();
        try {
            // The whole object is re-serialised and only its "cipher" and "iv" fields are read. If
            // the decrypted text is not a JSON object, that JSONException reaches the caller
            // rather than the fallback.
            return new JSONObject(session.decrypt(response.toString(), "CRYPTO_SCENE"));
        } catch (CryptoException e) {
            Logger.logC("ResponseParser", "decrypt failed: " + e.getMessage());
            // A plaintext response has no "cipher" field, fails here and is returned unchanged, so
            // plaintext also passes through this path.
            return response;
        } finally {
            // finally returns the session even when a JSONException escapes.
            CryptoManager.release(session);
        }
    }

    /** Lower-case hex of the MD5 digest. */
    public static String toHexDigest(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 so that %02x prints two digits,
                // e.g. -1 becomes "ff"; a 16-byte MD5 digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
