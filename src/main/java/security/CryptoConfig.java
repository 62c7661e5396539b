/*
 * Plain holder of three public strings that callers set and read directly; it has no logic.
 */
package security;

/**
 * What the server needs to recover one scene's key: the key encrypted with the scene's public key,
 * the key id, and the negotiation version of that public key.
 */
public class CryptoConfig {
    public String protectedKey;
    public String version;
    public String negotiationVersion;
}
