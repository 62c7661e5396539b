/*
 * Public-field description of a scene's crypto settings; the getters read the fields directly, so
 * setting a field changes what they return.
 */
package app.crypto.model;

/**
 * One crypto scene: its name, the symmetric algorithm of its keys, the asymmetric algorithm and
 * public key that protect them, the server's negotiation version and how long a key lives.
 */
public class KeyedItem {
    public String sceneName;
    public String symmetricAlgorithm;
    public String asymmetricAlgorithm;
    public String negotiationVersion;
    public String publicKey;
    public long expireSeconds;
    public boolean enabled;
    public boolean useTimestampId;

    public String getName() {
        return this.sceneName;
    }

    /**
     * Returns the symmetric algorithm as stored, without checking it.
     */
    public String checkAlgorithm() {
        return this.symmetricAlgorithm;
    }

    public long getValidSeconds() {
        return this.expireSeconds;
    }

    public boolean isUseTimestampId() {
        return this.useTimestampId;
    }
}
