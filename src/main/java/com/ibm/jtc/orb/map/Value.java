package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map value that remembers its key, so that it can remove itself from the map once the
 * object it refers to has been collected.
 */
public interface Value {
    /** Returns the key this value is stored under, or null once the key was cleared. */
    Object getKey();

    /** Removes the entry of map for key if that entry is this value. */
    void remove(Map map, Object key);
}
