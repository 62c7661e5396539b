/*
 * Fixes a cache timeout of 120 seconds, stored both as seconds and as milliseconds.
 */
package cache;

public final class CacheConfig {
    public final int timeoutSeconds;
    public final long timeoutMillis;

    public CacheConfig() {
        timeoutSeconds = Math.max(120, 0);
        timeoutMillis = Math.max(120000L, 0L);
    }
}
