/*
 * Holds one shared EventCache, created at class load with an empty map.
 */
package cache;

public abstract class CacheHolder {
    public static final EventCache eventCache = new EventCache(0);
}
