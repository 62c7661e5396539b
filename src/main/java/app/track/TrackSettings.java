/*
 * Creates one process-wide LruCacheStore from a default CacheConfig when the class is first
 * initialized.
 */
package app.track;

import java.util.regex.Pattern;

import cache.CacheConfig;
import cache.LruCacheStore;

public abstract class TrackSettings {
    public static final LruCacheStore config;

    static {
        // The compiled pattern is not kept.
        Pattern.compile("^[a-zA-Z0-9\\_\\-]{1,64}$");
        config = new LruCacheStore(new CacheConfig());
    }
}
