package com.ibm.CORBA.iiop;

/**
 * Finds the servants of objects registered with {@link com.ibm.rmi.corba.ORB#register}; given to
 * the ORB in the init property com.ibm.CORBA.ObjectResolver.
 */
public interface ObjectResolver
{
    /** Returns the object for a user key, or null. */
    org.omg.CORBA.Object resolve(byte[] userKey);
}
