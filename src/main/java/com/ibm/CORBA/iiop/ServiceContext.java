package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public interface ServiceContext {

    /** @return the context id */
    int getId();

    /** @return the context data (a CDR encapsulation) */
    byte[] getData();
}
