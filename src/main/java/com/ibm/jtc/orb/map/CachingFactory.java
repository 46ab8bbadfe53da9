package com.ibm.jtc.orb.map;

/** A factory that returns the object cached for a key, making and caching it when absent. */
public interface CachingFactory {
}
