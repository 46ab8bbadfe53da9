package com.ibm.rmi.iiop;

/**
 * The IIOP level of the ORB classes; the concrete ORB is {@link com.ibm.CORBA.iiop.ORB}.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
}
