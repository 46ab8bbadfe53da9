package com.ibm.CORBA.iiop;

/**
 * Finds the server subcontract that serves an object key.
 */
public interface SubcontractRegistry {

    /**
     * @param id a subcontract id
     * @return the subcontract registered with that id, or null
     */
    ServerSubcontract getServerSubcontract(int id);

    /**
     * @param key an object key
     * @return the subcontract that serves the key, or null
     */
    ServerSubcontract getServerSubcontract(ObjectKey key);

    /** Registers the default subcontracts 0 and 1. */
    void registerDefaultSubcontracts();

    /**
     * @param id the subcontract id written into object keys
     * @param sc the subcontract
     */
    void registerServerSubcontract(int id, ServerSubcontract sc);
}
