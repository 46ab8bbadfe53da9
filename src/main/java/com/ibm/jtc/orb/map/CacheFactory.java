package com.ibm.jtc.orb.map;

/** Makes caches whose entries live in maps of a given kind. */
public interface CacheFactory {
    /** Returns a new, empty cache holding its entries in a map made by mapFactory. */
    Cache create(MapFactory mapFactory);
}
