/*
 * Process-wide singleton that owns the current ObjectIndex and hands out CryptoSession objects
 * from that index's pool. obtain and release each read the volatile cryptor once, so a session
 * stays tied to the index that was installed when it was obtained.
 */
package crypto;

import app.index.ObjectIndex;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the process's cryptor (the scene index built at start-up) and lends out sessions from its
 * pool. Every obtain is paired with a release.
 */
public final class CryptoManager {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final CryptoManager INSTANCE = new CryptoManager();

    public volatile ObjectIndex cryptor;

    private CryptoManager() {
    }

    public static CryptoManager getInstance() {
        return INSTANCE;
    }

    public static CryptoSession obtain() {
        ObjectIndex index = INSTANCE.cryptor;
        // With no index installed the returned session is unbound, and every encrypt, decrypt or
        // key call on it throws "cryptor not initialized".
        if (index == null) {
            return new CryptoSession(null);
        }
        CryptoSession session = (CryptoSession) index.pool.acquire();
        // A pool miss yields a fresh session bound to this same index.
        return session != null ? session : new CryptoSession(index);
    }

    public static void release(CryptoSession session) {
        ObjectIndex index = INSTANCE.cryptor;
        // Unbound sessions, and sessions from an index that has since been replaced, are dropped
        // rather than pooled.
        if (index != null && session != null && session.cryptor == index) {
            try {
                index.pool.release(session);
            } catch (IllegalStateException e) {
                // already in the pool
            }
        }
    }
}
