package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBLogger;

/**
 * Creates the ORB's loggers. A user's class named by com.ibm.CORBA.RasManager implements this
 * and has a public no-arg constructor.
 */
public interface ORBRasManager
{
    /** Creates the message logger. */
    ORBLogger createOrbMsgLogger(String org, String product, String component, String name);

    /** Creates the trace logger. */
    ORBLogger createOrbTrcLogger(String org, String product, String component, String name);
}
