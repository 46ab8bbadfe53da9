package com.ibm.CORBA.iiop;

/**
 * The client side of an object reference, installed as the delegate of a stub.
 */
public interface ClientSubcontract {

    /** @return the reference that calls go to */
    IOR marshal();
}
