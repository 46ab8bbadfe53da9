package com.ibm.CORBA.iiop;

/**
 * The performance monitoring plugin, found by {@link com.ibm.rmi.corba.ORB#getPMIServer()}.
 */
public interface PMIPlugin extends Plugin
{
    /**
     * Tells how long a server took to look up the servant of a request.
     *
     * @param time the lookup time in milliseconds
     */
    void postObjectReferenceLookup(long time);
}
