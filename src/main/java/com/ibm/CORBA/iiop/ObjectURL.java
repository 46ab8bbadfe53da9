package com.ibm.CORBA.iiop;

/**
 * A parsed stringified object reference (IOR:, corbaloc: or corbaname:).
 */
public interface ObjectURL {

    /** @return true for an "IOR:" string */
    boolean isIOR();
}
