/*
 * Maps KeyedItem entries by sceneName once, at construction, and getEntry looks them up, throwing
 * SceneNotFoundException for an unknown name. The object also holds a lock object, a synchronized
 * pool of up to 5 objects, an OpexLocalCfg built with 1, and a 60-second timeout for use alongside
 * the index.
 */
package app.index;

import androidx.core.util.Pools;

import app.crypto.KeyUtils;
import app.crypto.model.KeyedItem;
import app.opex.OpexLocalCfg;
import app.scene.SceneNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Index of entries by their key, with an object pool.
 */
public final class ObjectIndex {
    public final HashMap entries;
    public final OpexLocalCfg lruCache;
    public final Object lock = new Object();
    public final Pools.SynchronizedPool pool = new Pools.SynchronizedPool(5);
    public final int timeoutSeconds;

    public ObjectIndex(ArrayList entryList) {
        // Read for its class-initialization side effect.
        AtomicLong counter = KeyUtils.sequenceCounter;
        HashMap mapping = new HashMap();
        // Null items are skipped, and when two items share a sceneName the later one replaces the
        // earlier one.
        for (Object item : entryList) {
            KeyedItem entry = (KeyedItem) item;
            if (entry != null) {
                mapping.put(((KeyedItem) item).sceneName, item);
            }
        }
        this.entries = mapping;
        this.lruCache = new OpexLocalCfg(1);
        this.timeoutSeconds = 60;
    }

    /**
     * An absent name throws the exception instead of returning null.
     */
    public final KeyedItem getEntry(String str) throws SceneNotFoundException {
        KeyedItem entry = (KeyedItem) this.entries.get(str);
        if (entry != null) {
            return entry;
        }
        throw new SceneNotFoundException(str);
    }

}
