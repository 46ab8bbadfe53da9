package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * Makes the maps that hold the entries of a {@link Cache}.
 */
public interface MapFactory {
    /** Returns a new, empty map. */
    Map create();
}
