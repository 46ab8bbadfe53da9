package com.ibm.CORBA.iiop;

/**
 * The ORB's interceptor manager as the ORB hands it out; the portable interceptor
 * implementation (com.ibm.rmi.pi.InterceptorManager) holds the operations.
 */
public interface InterceptorManager {
}
