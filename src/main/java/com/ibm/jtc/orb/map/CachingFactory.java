package com.ibm.jtc.orb.map;

/** A factory that returns the object cached for a key, making and caching it when absent. */
public interface CachingFactory {
    /** Returns the object for key, made and cached on the first request. */
    Object get(Object key);
}
