package com.ibm.jtc.orb.map;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * The map factories: HASH holds its keys strongly, WEAK drops an entry once its key is
 * no longer strongly reachable elsewhere.
 */
public final class MapFactories {
    /** Makes HashMaps. */
    public static final MapFactory HASH = HashMap::new;

    /** Makes WeakHashMaps. */
    public static final MapFactory WEAK = WeakHashMap::new;

    /**
     * Holds only the two factories and is never instantiated.
     */
    private MapFactories() {
    }
}
