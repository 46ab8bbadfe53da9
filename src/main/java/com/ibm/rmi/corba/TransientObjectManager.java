package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps servants in memory under keys it generates (a counter, never reused).
 */
public class TransientObjectManager implements ObjectManagerInterface {

    private final Map servants = new HashMap();
    /**
     * Identity map, so two servants that are equal() still get separate keys.
     */
    private final Map keys = new IdentityHashMap();
    private long next;

    /** Stores; returns a key, the one it already has for a stored servant. */
    public synchronized UserKey storeServant(Object servant) {
        UserKey key = (UserKey) keys.get(servant);
        if (key == null) {
            // Keys are the counter as 8 big-endian bytes: the first servant gets 00 00 00 00 00 00
            // 00 01.
            key = new UserKeyImpl(ByteBuffer.allocate(8).putLong(++next).array());
            servants.put(key, servant);
            keys.put(servant, key);
        }
        return key;
    }

    /** The servant or null. */
    public synchronized Object lookupServant(UserKey key) {
        return servants.get(key);
    }

    /** Drops the servant. */
    public synchronized void deleteServant(UserKey key) {
        // An unknown key removes nothing from either map.
        keys.remove(servants.remove(key));
    }

    /** @return the servant */
    public Object preinvoke(Object servant, String method) {
        return servant;
    }

    /** Does nothing. */
    public void postinvoke(Object arg) {
    }
}
