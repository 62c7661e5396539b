/*
 * Checked exception raised when a crypto key, cipher, RSA or JSON step fails, optionally wrapping
 * the underlying cause.
 */
package crypto;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
