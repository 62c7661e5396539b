/*
 * Holds a single shared CacheMap whose map is an empty HashMap, built once when the class
 * initializes.
 */
package app.cache;

import java.util.HashMap;

import app.map.CacheMap;

public abstract class CacheHolder {

    public static final CacheMap cache;

    static {
        CacheMap cacheMap = new CacheMap();
        cacheMap.map = new HashMap<>();
        cache = cacheMap;
    }
}
