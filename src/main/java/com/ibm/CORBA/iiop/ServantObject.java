package com.ibm.CORBA.iiop;

/** The servant of a proxied invocation, kept per thread by the ORB. */
public interface ServantObject
{
}
