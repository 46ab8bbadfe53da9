package com.ibm.CORBA.iiop;

/**
 * Finds the server subcontract that serves an object key.
 */
public interface SubcontractRegistry {

    /** @return the subcontract registered with that id, or null */
    ServerSubcontract getServerSubcontract(int id);

    /** @return the subcontract that serves the key, or null */
    ServerSubcontract getServerSubcontract(ObjectKey key);

    /** Registers the default subcontracts 0 and 1. */
    void registerDefaultSubcontracts();
}
