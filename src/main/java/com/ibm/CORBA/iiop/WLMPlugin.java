package com.ibm.CORBA.iiop;

/**
 * The workload management plugin, found by {@link com.ibm.rmi.corba.ORB#getWLMPlugin()}.
 */
public interface WLMPlugin extends Plugin
{
}
