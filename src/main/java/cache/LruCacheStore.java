/*
 * Copies the timeouts from a CacheConfig and owns an LruCache limited to 100 entries, each counted
 * as size one by default.
 */
package cache;

import android.util.LruCache;

public final class LruCacheStore {
    public final int timeoutSeconds;
    public final long timeoutMillis;
    public final LruCache lruCache;

    public LruCacheStore(final CacheConfig cacheConfig) {
        this.timeoutSeconds = cacheConfig.timeoutSeconds;
        this.timeoutMillis = cacheConfig.timeoutMillis;
        this.lruCache = new LruCache(100);
    }
}
