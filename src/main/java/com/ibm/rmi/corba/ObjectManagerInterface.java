package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * Keeps the servants of a server subcontract under their user keys.
 */
public interface ObjectManagerInterface {

    /** Stores a servant under a new key and returns the key. */
    UserKey storeServant(Object servant);

    /** @return the servant stored under the key, or null */
    Object lookupServant(UserKey key);

    /** Removes the servant stored under a key. */
    void deleteServant(UserKey key);

    /** Called before a servant serves operation method; the result goes to postinvoke. */
    Object preinvoke(Object servant, String method);

    /** Called after a servant served a request, with what preinvoke returned. */
    void postinvoke(Object arg);
}
