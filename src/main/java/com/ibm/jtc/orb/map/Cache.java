package com.ibm.jtc.orb.map;

/** A thread-safe mapping from keys to values in which the first value stored for a key wins. */
public interface Cache {
    /** Returns the value cached for key, or null if there is none. */
    Object get(Object key);

    /**
     * Returns the value cached for key if there is one; otherwise caches value for key and
     * returns it.
     */
    Object get(Object key, Object value);
}
