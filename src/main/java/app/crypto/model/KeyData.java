/*
 * A plain holder filled through setters. Only the key material, key id, lifetime and expiry have
 * getters, so those are the values other code can read back.
 */
package app.crypto.model;

/**
 * A generated symmetric key of one scene: Base64 key material, its id and when it expires.
 */
public class KeyData {
    private String name;
    private String algorithm;
    /**
     * Lifetime in seconds; expiresAt is stored separately and is not derived from it here.
     */
    private long validSeconds;
    private String keyMaterial;
    private String keyId;
    /**
     * Set by the caller; nothing here compares it with the clock.
     */
    private long expiresAt;

    public void setName(String name) {
        this.name = name;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setValidSeconds(long validSeconds) {
        this.validSeconds = validSeconds;
    }

    public long getValidSeconds() {
        return this.validSeconds;
    }

    public void setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
    }

    public String getKeyMaterial() {
        return this.keyMaterial;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyId() {
        return this.keyId;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }
}
