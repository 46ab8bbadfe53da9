package com.ibm.CORBA.iiop;

/**
 * The location service daemon plugin, found by {@link com.ibm.rmi.corba.ORB#getLSDPlugin()}.
 */
public interface LSDPlugin extends Plugin
{
}
