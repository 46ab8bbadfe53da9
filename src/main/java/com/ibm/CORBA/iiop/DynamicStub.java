package com.ibm.CORBA.iiop;

/**
 * An object that stands for a stub it holds.
 */
public interface DynamicStub {

    /** @return the stub that carries the delegate */
    org.omg.CORBA.portable.ObjectImpl getStub();
}
