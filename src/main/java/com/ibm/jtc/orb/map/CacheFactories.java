package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * The cache factories: PLAIN caches hold their values strongly; SOFT caches hold them through
 * SoftReferences, so the garbage collector may drop a value under memory pressure, after which
 * the cache answers null for its key.
 */
public final class CacheFactories {
    /** Makes caches that hold their values strongly. */
    public static final CacheFactory PLAIN = mapFactory -> new MapCache(mapFactory.create(), false);

    /** Makes caches that hold their values softly. */
    public static final CacheFactory SOFT = mapFactory -> new MapCache(mapFactory.create(), true);

    /**
     * Holds only the two factories and is never instantiated.
     */
    private CacheFactories() {
    }

    /** A cache over a map, synchronized on itself. */
    private static final class MapCache implements Cache {
        private final Map map;
        private final boolean soft;

        MapCache(Map map, boolean soft) {
            this.map = map;
            this.soft = soft;
        }

        /** The value or null. */
        public synchronized Object get(Object key) {
            Object v = map.get(key);
            // A soft entry stays in the map after the collector clears its referent, and then
            // reads as null.
            return soft && v != null ? ((SoftReference) v).get() : v;
        }

        /** Gets, else puts value. */
        public synchronized Object get(Object key, Object value) {
            // The nested synchronized get reenters the same monitor. A cleared soft value or a
            // stored null counts as absent, so this call replaces it.
            Object old = get(key);
            if (old != null) {
                return old;
            }
            // A soft cache wraps each value here; get unwraps it.
            map.put(key, soft ? new SoftReference(value) : value);
            return value;
        }
    }
}
